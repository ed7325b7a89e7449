/*
 * Drives WeChatSDK's login and share through the host's fake WeChat app and sign-in server. setUp
 * clears the SDK's static mWXChat and unityActivity, sets WeChat's next answer to ok, installs
 * WeChat and Unity's activity, and registers the app id with the server. Each test then calls init
 * with the registered secret or a wrong one. login() gathers everything Unity receives until
 * NativeLoginCallBack arrives: "==" lines naming the steps taken, then the final answer, which is
 * the user's JSON or an empty string.
 */
package com.ixberia.wechatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.unity3d.player.UnityPlayer;

import host.UnityHost;
import host.WeChatApp;
import host.WeChatServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics make Bitmap compress and decode work on real pixels, so the thumbnail's size can
 * be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatSDKTest {
	private static final String APPID = "wx6a1b2c3d4e5f6a7b";

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Both fields are private and static, so they are cleared by reflection with a null
		// target.
		for (String name : new String[] {"mWXChat", "unityActivity"}) {
			Field field = WeChatSDK.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		WeChatApp.lastShare = null;
		WeChatApp.setNextLogin("ok");
		UnityHost.start();
		WeChatServer.start();
		WeChatServer.registerApp(APPID, "game-secret");
		app = RuntimeEnvironment.getApplication();
	}

	/** Logs in and gives what Unity hears, the AdLog steps first. */
	private static String login() {
		// Clearing first means only this login's messages are returned.
		UnityPlayer.messages.clear();
		WeChatSDK.weChatLogin();
		UnityHost.settle(() -> UnityPlayer.messages.stream().anyMatch(m -> m[1].equals("NativeLoginCallBack")));
		StringBuilder heard = new StringBuilder();
		for (String[] m : UnityPlayer.messages) {
			heard.append(m[2]).append('\n');
		}
		return heard.toString();
	}

	@Test
	public void firstLoginAnswersTheUserAndStoresTheTokens() throws Exception {
		WeChatSDK.init(APPID, "game-secret");
		String[] heard = login().split("\n");
		// The user's JSON is the last message, after any step lines.
		JSONObject info = new JSONObject(heard[heard.length - 1]);
		assertEquals(WeChatServer.NICKNAME, info.getString("nickname"));
		assertEquals("wechat", info.getString("logintype"));
		// A new WeChatUserInfo on the application context shows the tokens were kept after login.
		WeChatUserInfo stored = new WeChatUserInfo(app);
		assertEquals(info.getString("openid"), stored.getOpenid());
		assertFalse(stored.getAccess_token().isEmpty());
		assertFalse(stored.getRefresh_token().isEmpty());
	}

	@Test
	public void repeatLoginChecksTheStoredTokenThenRefreshesIt() throws Exception {
		WeChatSDK.init(APPID, "game-secret");
		login();
		String token = new WeChatUserInfo(app).getAccess_token();
		// WeChat would now cancel, so the successful login that follows can only come from the
		// stored token, with a single check step logged.
		WeChatApp.setNextLogin("cancel");
		String heard = login();
		assertTrue(heard.startsWith("==isAccessTokenIsInvalid\n{"));
		assertTrue(heard.contains(WeChatServer.NICKNAME));

		// With the stored token expired, the check fails and a refresh gives a new access token
		// without asking WeChat.
		WeChatServer.expireTokens();
		heard = login();
		assertTrue(heard.startsWith("==isAccessTokenIsInvalid\n==refreshAccessToken\n{"));
		assertTrue(heard.contains(WeChatServer.NICKNAME));
		assertFalse(token.equals(new WeChatUserInfo(app).getAccess_token()));

		// the refresh token is refused too: WeChat is asked again and no dialog stays on screen
		new WeChatUserInfo(app).setRefresh_token("expired-refresh-token");
		// With both tokens refused, all four steps run: check, refresh, a new code exchange
		// through WeChat, and the user-info fetch.
		WeChatServer.expireTokens();
		WeChatApp.setNextLogin("ok");
		heard = login();
		assertTrue(heard.startsWith("==isAccessTokenIsInvalid\n==refreshAccessToken\n==getAccessToken\n==getUserInfo\n{"));
		assertFalse(new WeChatUserInfo(app).getAccess_token().isEmpty());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void failedLoginsAnswerEmptyWithTheReason() throws Exception {
		WeChatSDK.init(APPID, "wrong-secret");
		// With the wrong secret, each WeChat answer ends in an empty final message and its own
		// toast; ok still fails because the server rejects the code exchange.
		String[][] cases = {{"cancel", "用户取消"}, {"deny", "用户拒绝授权"}, {"ok", "用户Code验证失败-1"}};
		for (String[] c : cases) {
			WeChatApp.setNextLogin(c[0]);
			// The prefixed text ends in two newlines only when the last message is the empty
			// string.
			assertTrue(("\n" + login()).endsWith("\n\n"));
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		WeChatServer.stop();
		// With the server stopped, only the getAccessToken step is logged before the empty answer,
		// and the toast ends in -2 instead of -1.
		assertEquals("==getAccessToken\n\n", login());
		assertEquals("用户Code验证失败-2", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutWeChatNothingIsSent() {
		WeChatSDK.init(APPID, "game-secret");
		// Removing WeChat's package makes the SDK treat WeChat as not installed.
		shadowOf(app.getPackageManager()).removePackage("com.tencent.mm");
		WeChatSDK.weChatLogin();
		assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
		WeChatSDK.weChatShare("gh_0a1b2c3d4e5f", "t", "d", "share.png");
		// One toast for the login and one for the share, and neither call starts an activity.
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void shareSendsTheMiniProgramWithAScaledThumbnail() {
		WeChatSDK.init(APPID, "game-secret");
		// A thumbnail asset that does not exist means nothing is sent to WeChat.
		WeChatSDK.weChatShare("gh_0a1b2c3d4e5f", "t", "d", "missing.png");
		assertNull(shadowOf(app).getNextStartedActivity());
		WeChatSDK.weChatShare("gh_0a1b2c3d4e5f", "来玩我的游戏", "我在第三关等你", "share.png");
		UnityHost.settle(() -> WeChatApp.lastShare != null);
		// The SDK appends @app to the mini-program user name it is given.
		assertEquals("gh_0a1b2c3d4e5f@app", ((WXMiniProgramObject) WeChatApp.lastShare.message.mediaObject).userName);
		assertEquals("来玩我的游戏", WeChatApp.lastShare.message.title);
		assertEquals("我在第三关等你", WeChatApp.lastShare.message.description);
		byte[] thumb = WeChatApp.lastShare.message.thumbData;
		Bitmap decoded = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
		// The decoded thumbnail must be 349 by 279, the size the SDK scales share.png to.
		assertEquals(349, decoded.getWidth());
		assertEquals(279, decoded.getHeight());
	}
}
