/*
 * Connects a Unity game to the WeChat Open SDK for login and for sharing a mini-program card, and
 * reports the results back to Unity through reflective UnitySendMessage calls. init must run
 * first, because every static entry point goes through the single instance it creates. Login is a
 * chain of asynchronous WXHttp callbacks. A stored token is checked with sns/auth and refreshed if
 * it is rejected; with no token, an authorization request goes to the WeChat app, and onResp
 * continues with the code exchange and the user-info fetch. Tokens and profile data persist in
 * WeChatUserInfo, and one shared ProgressDialog field is dismissed by the callbacks before they
 * report to Unity.
 */
package com.ixberia.wechatsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatSDK {

	/**
	 * Unity object name passed as the first argument of UnitySendMessage by CallUnity, so it
	 * receives the login results.
	 */
	private static final String UnityObjectName = "P_SDK/WeChatAppAdapter";
	/**
	 * Object name used by CallUnityLog, which receives step-by-step trace messages instead of
	 * results.
	 */
	private static final String UnityObjectNameLog = "P_SDK/NativeCallBack";
	
	/**
	 * Cached the first time getActivity succeeds; it stays null, and is retried on the next call,
	 * while the Unity player class or field cannot be read.
	 */
	private static Activity unityActivity;	
	/**
	 * The single instance; it is null until init runs, and the static entry points dereference it
	 * without checking.
	 */
	private static WeChatSDK mWXChat;
	
	/**
	 * Replaced by each createProgressDialog call, so a dismiss always acts on the most recently
	 * shown dialog.
	 */
	private ProgressDialog mProgressDialog;	
	
	private IWXAPI mWXApi;
	/**
	 * Field initializers run before the constructor body, so the Unity activity must already be
	 * resolvable when init constructs the instance.
	 */
	private WeChatUserInfo m_WeChatUserInfo = new WeChatUserInfo(getActivity());
	
	/**
	 * init assigns this field and the secret only after the constructor returns, so the
	 * constructor cannot use them; the code exchange and the refresh call read them later.
	 */
	private String m_wx_appid;
	private String m_wx_secret;
	
	public static WeChatSDK getInstance()
	{
		return mWXChat;
	}
	
	public IWXAPI getWXApi() {
        return mWXApi;
    }
	
	/**
	 * Reads the static UnityPlayer.currentActivity field by reflection, so this class has no
	 * compile-time dependency on Unity; any reflection failure is swallowed and null is returned.
	 */
	public static Activity getActivity() {
    	if (unityActivity == null) {
 			try {
 				Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
 				Field fieldobj = classtype.getDeclaredField("currentActivity");
 				unityActivity = (Activity) fieldobj.get(classtype);
			} catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {}

    	}
    	
		return unityActivity;
	}
	
	/**
	 * Only the first call has any effect; later calls with a different app id or secret are
	 * ignored, because the instance already exists.
	 */
	public static void init(String wx_appid, String wx_secret)
    {
		if(mWXChat == null)
		{		
			mWXChat = new WeChatSDK(wx_appid);
			mWXChat.m_wx_appid = wx_appid;
			mWXChat.m_wx_secret = wx_secret;
		}
    }
	
	/**
	 * Requires init to have run. If a stored token exists, it is validated; otherwise
	 * authorization starts at once and no progress dialog is shown until onResp receives a code.
	 */
	public static void weChatLogin()
	{
		if (!mWXChat.mWXApi.isWXAppInstalled()) {
			Toast.makeText(getActivity(), "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String at = mWXChat.getAccess_token();
		String openid = mWXChat.getOpenID();
		// getValue returns an empty string when nothing has been stored, so a first login falls
		// into sendAuth here.
		if(at == null || at.length() <= 0)
		{
			mWXChat.sendAuth();	
		}
		else 
		{
			mWXChat.isAccessTokenIsInvalid(at, openid);	
		}	
	}
	
	/**
	 * Makes a request id from the type plus the current time in milliseconds, so "miniProgram"
	 * becomes "miniProgram" followed by the digits; a null type gives the digits alone.
	 */
	private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
	
	/**
	 * imgPic is a path inside the APK assets. If it cannot be opened, the share is dropped
	 * silently after the stack trace is printed.
	 */
	@SuppressWarnings("deprecation")
	public static void weChatShare(String ghid, String title, String desc, String imgPic)
	{
		WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
		miniProgramObj.webpageUrl = "http://www.qq.com";
		miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
		miniProgramObj.userName = ghid;    
		miniProgramObj.path = "";           
		WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
		msg.title = title;                 
		msg.description = desc;          
				
		AssetManager assManager = getActivity().getAssets();
		InputStream ims = null;
		try {
			ims = assManager.open(imgPic);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}  
        
        // The stream is closed right after decoding because the whole image is already in memory
        // as a bitmap.
        BitmapDrawable d = (BitmapDrawable)Drawable.createFromStream(ims, null);
        try {
			ims.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        Bitmap thumb = d.getBitmap();  
		
		// The thumbnail is a fixed 349x279 scaled copy; the full-size original is recycled because
		// only the copy is used afterwards.
		Bitmap b= Bitmap.createScaledBitmap(thumb, 349 ,279 , true);
		thumb.recycle();   
		
		msg.thumbData = Util.bmpToByteArray(b, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession; 
        
        // The install check comes after the message is built, so with no WeChat client the work
        // above is discarded and nothing is sent.
        if (!mWXChat.mWXApi.isWXAppInstalled()) {
			Toast.makeText(getActivity(), "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
			return;
		}
		
        mWXChat.mWXApi.sendReq(req);
	}
	
	/**
	 * The app id must be registered on the API object before any sendReq call, or WeChat will not
	 * route the requests back to this app.
	 */
	public WeChatSDK(String wx_appid)
	{
		mWXApi = WXAPIFactory.createWXAPI(getActivity(), wx_appid, false);
		mWXApi.registerApp(wx_appid);
	}
	
	/**
	 * The reply arrives later in onResp as a COMMAND_SENDAUTH response carrying the authorization
	 * code; the user-info scope is what lets getUserInfo succeed later.
	 */
	private void sendAuth(){            
        final SendAuth.Req req = new SendAuth.Req();           
        req.scope = "snsapi_userinfo";                         
        req.state = "wechat_sdk_ixberia";   
        mWXChat.mWXApi.sendReq(req);        
    }
	
	
	private String getAccess_token()
	{
		return m_WeChatUserInfo.getAccess_token();
	}
	
	private String getOpenID()
	{
		return m_WeChatUserInfo.getOpenid();
	}
	
	private String getRefresh_token()
	{
		return m_WeChatUserInfo.getRefresh_token();
	}
	
	//验证accesstoken是否有效
	public void isAccessTokenIsInvalid(String access_token, String open_id)
	{			
		// This dialog stays up through a possible refresh, and the later callbacks in the chain
		// dismiss it.
		createProgressDialog();
		CallUnityLog("AdLog", "==isAccessTokenIsInvalid");
		
		Map<String, Object> dic = new HashMap<String, Object>();		
		dic.put("access_token", access_token);
		dic.put("openid", open_id);

		// sns/auth replies with errcode 0 for a live token, which completes login from stored
		// data; any other errcode triggers a refresh before the user is prompted again.
		WXHttp.get("https://api.weixin.qq.com/sns/auth", dic, new WXHttp.WKHttpCallback() {		
			
			@Override
			public void OnCall(String results) {
				if(results != "-1")
				{
					try {
						JSONObject jsonObject = new JSONObject(results);
						// getInt throws when errcode is absent, so a body without it takes the
						// JSONException branch and reports an empty login.
						int error_code = jsonObject.getInt("errcode");
						if(error_code == 0)
						{
							LoginSuccCallUnity();
						}
						else
						{
							refreshAccessToken();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mProgressDialog.dismiss();	
						Toast.makeText(getActivity(), "验证accessToken失败-1",Toast.LENGTH_SHORT).show();
						CallUnity("NativeLoginCallBack","");
					}					
				}
				else
				{
					mProgressDialog.dismiss();	
					Toast.makeText(getActivity(), "验证accessToken失败-2",Toast.LENGTH_SHORT).show();
					CallUnity("NativeLoginCallBack","");
				}
			}
		});
	}
	
	/**
	 * Uses the stored refresh token and, unlike getAccessToken, reads each field through has(), so
	 * absent fields become null or 0 instead of throwing.
	 */
	private void refreshAccessToken()
	{	
		CallUnityLog("AdLog", "==refreshAccessToken");
		
		Map<String, Object> dic = new HashMap<String, Object>();
		
		dic.put("appid", m_wx_appid);
		dic.put("grant_type", "refresh_token");
		dic.put("refresh_token", getRefresh_token());
		
		WXHttp.get("https://api.weixin.qq.com/sns/oauth2/refresh_token", dic, new WXHttp.WKHttpCallback() {
			
			@Override
			public void OnCall(String results) {
				if(results != "-1")
				{
					try {
						JSONObject jsonObject = new JSONObject(results);
						String openid = null;
						if (jsonObject.has("openid")) 
						{
							openid = jsonObject.getString("openid");
						}
						String refresh_token = null;
						if (jsonObject.has("refresh_token")) 
						{
							refresh_token = jsonObject.getString("refresh_token");
						}
						int expires_in = 0;
						if (jsonObject.has("expires_in")) 
						{
							expires_in = jsonObject.getInt("expires_in");
						}
						String access_token = null;
						if (jsonObject.has("access_token")) 
						{
							access_token = jsonObject.getString("access_token");
						}	
						if (access_token == null) 
						{
							// an error answer, e.g. the refresh token has expired too: authorize again below
							throw new JSONException(results);
						}
						// Only the token fields are overwritten; the stored profile JSON is left
						// alone, so LoginSuccCallUnity reports the profile saved at the last full
						// login.
						m_WeChatUserInfo.setOpenid(openid);
						m_WeChatUserInfo.setAccess_token(access_token);
						m_WeChatUserInfo.setRefresh_token(refresh_token);
						m_WeChatUserInfo.setExpires_in(expires_in);
						
						LoginSuccCallUnity();
						
					} catch (JSONException e) {
						e.printStackTrace();
						// Falls back to a full authorization. onResp will then call
						// getAccessToken, which shows a fresh dialog.
						mProgressDialog.dismiss();
						sendAuth();					
					}					
				}
				else
				{
					mProgressDialog.dismiss();	
					Toast.makeText(getActivity(), "刷新AccessToken失败-2",Toast.LENGTH_SHORT).show();
					CallUnity("NativeLoginCallBack","");
				}
			}
		});
	}
	
	
	/**
	 * Dispatches on the response type. Pay responses are only logged; for authorization, success
	 * continues the login chain and a cancel or denial ends it with an empty result to Unity.
	 */
	public void onResp(BaseResp resp) {
    	Log.i("====", "WeChatSDK.onResp");
    	
    	String result = "";
    	
    	int type = resp.getType();
    	
    	if(type == ConstantsAPI.COMMAND_PAY_BY_WX)
    	{    		
    		if(WeChatSDK.getInstance() != null && resp.errStr != null)
    		{
    			Log.e("wxpay", "errstr=" + resp.errStr);
    		}
    	}
    	
    	else if(type == ConstantsAPI.COMMAND_SENDAUTH)
    	{
    		switch (resp.errCode) {
    		case BaseResp.ErrCode.ERR_OK:
    			// The cast is valid because COMMAND_SENDAUTH responses are SendAuth.Resp; the code
    			// can be exchanged only once, by getAccessToken.
    			getAccessToken(((SendAuth.Resp)resp).code);
    			break;
    		case BaseResp.ErrCode.ERR_USER_CANCEL:
    			result = "用户取消";
    			// no dialog exists yet when authorization was started directly from weChatLogin
    			if (mProgressDialog != null) {
    				mProgressDialog.dismiss();
    			}
				Toast.makeText(getActivity(), result,Toast.LENGTH_SHORT).show();
				CallUnity("NativeLoginCallBack","");
    			break;
    		case BaseResp.ErrCode.ERR_AUTH_DENIED:
    			result = "用户拒绝授权";
    			if (mProgressDialog != null) {
    				mProgressDialog.dismiss();
    			}
				Toast.makeText(getActivity(), result,Toast.LENGTH_SHORT).show();
				CallUnity("NativeLoginCallBack","");
    			break;
    		default:
    			break;
    		}		
    	}	
	}
	
	//获取accesstoken
	private void getAccessToken(String code)
	{					
		// A new dialog is created here because this step can start with no dialog showing, for
		// example after weChatLogin went straight to sendAuth.
		createProgressDialog();
		CallUnityLog("AdLog", "==getAccessToken");
		
		Map<String, Object> dic = new HashMap<String, Object>();
		
		dic.put("appid", m_wx_appid);
		dic.put("secret", m_wx_secret);
		dic.put("code", code);
		dic.put("grant_type", "authorization_code");		
		
		WXHttp.get("https://api.weixin.qq.com/sns/oauth2/access_token", dic, new WXHttp.WKHttpCallback() {
		
			@Override
			public void OnCall(String results) {
				if(results != "-1")
				{
					try {
						JSONObject jsonObject = new JSONObject(results);
						// getString throws when a key is missing, so an error body that carries
						// only errcode and errmsg lands in the catch branch with the "-1" toast.
						String access_token = jsonObject.getString("access_token");
						String openid = jsonObject.getString("openid");
						String refresh_token = jsonObject.getString("refresh_token");
						int expires_in = jsonObject.getInt("expires_in");	
						m_WeChatUserInfo.setOpenid(openid);
						m_WeChatUserInfo.setAccess_token(access_token);
						m_WeChatUserInfo.setRefresh_token(refresh_token);
						m_WeChatUserInfo.setExpires_in(expires_in);
						
						// The tokens are stored before the profile is fetched, so a failure in
						// getUserInfo still leaves a usable token for the next login.
						getUserInfo(access_token, openid);
						
					} catch (JSONException e) {
						e.printStackTrace();
						mProgressDialog.dismiss();	
						Toast.makeText(getActivity(), "用户Code验证失败-1",Toast.LENGTH_SHORT).show();
						CallUnity("NativeLoginCallBack","");
					}					
				}
				else
				{
					mProgressDialog.dismiss();	
					Toast.makeText(getActivity(), "用户Code验证失败-2",Toast.LENGTH_SHORT).show();
					CallUnity("NativeLoginCallBack","");
				}
			}
		});
	}
	
	/**
	 * Fetches the profile and stores the raw response body, which LoginSuccCallUnity later sends
	 * to Unity.
	 */
	private void getUserInfo(String access_token, String open_id)
	{
		CallUnityLog("AdLog", "==getUserInfo");
		
		Map<String, Object> dic = new HashMap<String, Object>();
		dic.put("access_token", access_token);
		dic.put("openid", open_id);
		
		WXHttp.get("https://api.weixin.qq.com/sns/userinfo",dic, new WXHttp.WKHttpCallback() {
			
			@Override
			public void OnCall(String results) {
				if(results != "-1")
				{
					try {
						JSONObject jsonObject = new JSONObject(results);
						String openid = jsonObject.getString("openid");
						String nickname = jsonObject.getString("nickname");
						int sex = jsonObject.getInt("sex");		
						String language = jsonObject.getString("language");
						String city = jsonObject.getString("city");
						// unionid is read with getString, so a reply without that field fails the
						// whole login through the catch branch.
						String unionid = jsonObject.getString("unionid");
						
						m_WeChatUserInfo.setOpenid(openid);
						m_WeChatUserInfo.setNickname(nickname);
						m_WeChatUserInfo.setSex(sex);
						m_WeChatUserInfo.setLanguage(language);
						m_WeChatUserInfo.setCity(city);
						m_WeChatUserInfo.setUnionid(unionid);
						// The raw body is kept as well as the separate fields, because
						// LoginSuccCallUnity rebuilds its message from this string alone.
						m_WeChatUserInfo.setUserinfoJson(results);
						
						mProgressDialog.dismiss();
						
						LoginSuccCallUnity();
						
					} catch (JSONException e) {
						e.printStackTrace();
						mProgressDialog.dismiss();	
						Toast.makeText(getActivity(), "获取用户信息失败-1",Toast.LENGTH_SHORT).show();
						CallUnity("NativeLoginCallBack","");
					}					
				}
				else
				{
					mProgressDialog.dismiss();	
					Toast.makeText(getActivity(), "获取用户信息失败!-2",Toast.LENGTH_SHORT).show();
					CallUnity("NativeLoginCallBack","");
				}
			}
		});       
	}
	
	/**
	 * Adds "logintype":"wechat" to the stored profile JSON and sends the result. If nothing is
	 * stored, the empty string makes the JSONObject constructor throw, info stays "", and Unity
	 * receives an empty result with a failure toast.
	 */
	private void LoginSuccCallUnity()
	{
		mProgressDialog.dismiss();
		String info = m_WeChatUserInfo.getUserinfoJson();
    	try {
			JSONObject jsonObject = new JSONObject(info);
			jsonObject.put("logintype","wechat");
			info = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	if(info != null && info.length() > 0)
    	{
    		CallUnity("NativeLoginCallBack",info);
    	}
    	else
    	{
    		Toast.makeText(getActivity(), "获取用户信息失败-1",Toast.LENGTH_SHORT).show();
    		CallUnity("NativeLoginCallBack","");
    	}
	}
	
	
	
	
	/**
	 * Returns true once UnitySendMessage has been invoked, and false when the Unity player class
	 * or method cannot be reached by reflection.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean CallUnity(String method, String message)
	{
		 try
	    	{
	    		Class c = Class.forName("com.unity3d.player.UnityPlayer");
				Method m = c.getMethod("UnitySendMessage", new Class[] {String.class, String.class, String.class});
	           	// UnitySendMessage is static, so the receiver argument passed to invoke is
	           	// ignored.
	           	m.invoke(c, new Object[] {UnityObjectName, method, message});
	           	
	           	Log.i("===", "CallUnity");
	           	return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
	   	 	
	   	 	return false;
	}
	
	/**
	 * Same reflective call as CallUnity, but aimed at the log object and without the logcat line;
	 * callers ignore the returned flag.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean CallUnityLog(String method, String message)
	{
		 try
	    	{
	    		Class c = Class.forName("com.unity3d.player.UnityPlayer");
				Method m = c.getMethod("UnitySendMessage", new Class[] {String.class, String.class, String.class});
	           	m.invoke(c, new Object[] {UnityObjectNameLog, method, message});
	           	
	           	return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
	   	 	
	   	 	return false;
	}
	
	
	/**
	 * The dialog cannot be cancelled by the back key or by a touch outside it, so it stays on
	 * screen until a callback dismisses it.
	 */
	private void createProgressDialog()
    {
    	
    	mProgressDialog = new ProgressDialog(getActivity());
                    	
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
    	mProgressDialog.setTitle("提示");
    	mProgressDialog.setMessage("登录中，请稍后...");
    	mProgressDialog.show();
    	
    }
	
}
