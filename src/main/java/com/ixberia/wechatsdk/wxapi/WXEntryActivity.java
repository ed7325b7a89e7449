/*
 * Receives WeChat's replies. Both the first launch and a later intent through onNewIntent go to
 * the SDK's IWXAPI, which calls back onResp. onResp forwards the response to WeChatSDK and closes
 * the activity, and incoming requests are ignored.
 */
package com.ixberia.wechatsdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixberia.wechatsdk.WeChatSDK;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

//WeChat starts <package>.wxapi.WXEntryActivity (an alias of this one in the manifest) with its answer
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeChatSDK.getInstance().getWXApi().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest reply instead of the intent that first launched
		// the activity.
		setIntent(intent);
		WeChatSDK.getInstance().getWXApi().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		WeChatSDK.getInstance().onResp(resp);
		finish();
	}
}
