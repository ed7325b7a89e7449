// Stand-in for the WeChat app (stubs/host, see README): installed as the package com.tencent.mm on the
// Robolectric device, it takes the requests the real Open SDK sends it and answers them as WeChat does,
// through the SDK's MMessageActV2, then runs the game's entry activity with that answer.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

import org.robolectric.Robolectric;

public class WeChatApp {
    private static final String PACKAGE = "com.tencent.mm";
    /** The last share WeChat received. */
    public static SendMessageToWX.Req lastShare;
    private static String nextLogin = "ok";
    private static Class<? extends Activity> entryActivity;

    /** What the user does with the next login request: ok, cancel or deny. */
    public static void setNextLogin(String answer) {
        nextLogin = answer;
    }

    /** Installs WeChat; entry is the class behind the game's <package>.wxapi.WXEntryActivity. */
    public static void install(Application app, Class<? extends Activity> entry) {
        entryActivity = entry;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Answers every request sent to WeChat since the last call; tells whether there was one. */
    public static boolean answerRequests(Application app) {
        boolean answered = false;
        for (Intent sent; (sent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (sent.getComponent() == null || !PACKAGE.equals(sent.getComponent().getPackageName())) {
                continue;
            }
            Bundle extras = sent.getExtras();
            BaseResp resp;
            if (extras.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH) {
                SendAuth.Req req = new SendAuth.Req(extras);
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.transaction = req.transaction;
                auth.state = req.state;
                auth.errCode = nextLogin.equals("cancel") ? BaseResp.ErrCode.ERR_USER_CANCEL
                        : nextLogin.equals("deny") ? BaseResp.ErrCode.ERR_AUTH_DENIED : BaseResp.ErrCode.ERR_OK;
                if (auth.errCode == BaseResp.ErrCode.ERR_OK) {
                    auth.code = WeChatServer.issueCode(Uri.parse(extras.getString("_mmessage_content")).getQueryParameter("appid"));
                }
                nextLogin = "ok";
                resp = auth;
            } else {
                lastShare = new SendMessageToWX.Req(extras);
                WXMiniProgramObject mini = (WXMiniProgramObject) lastShare.message.mediaObject;
                System.out.println("WeChat received share: mini program " + mini.userName + ", title \""
                        + lastShare.message.title + "\", description \"" + lastShare.message.description
                        + "\", thumbnail " + lastShare.message.thumbData.length + " bytes, scene " + lastShare.scene);
                resp = new SendMessageToWX.Resp();
                resp.transaction = lastShare.transaction;
            }
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = extras.getString("_mmessage_appPackage");
            args.bundle = new Bundle();
            resp.toBundle(args.bundle);
            args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
            args.launchMode = ConstantsAPI.LaunchApplication.LAUNCH_MODE_USING_START_ACTIVITY;
            MMessageActV2.send(new ContextWrapper(app) {
                @Override
                public String getPackageName() {
                    return PACKAGE;
                }
            }, args);
            Robolectric.buildActivity(entryActivity, shadowOf(app).getNextStartedActivity()).setup();
            answered = true;
        }
        return answered;
    }
}
