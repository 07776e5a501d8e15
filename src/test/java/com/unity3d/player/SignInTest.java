/*
 * Drives each third-party sign-in of the launcher activity and checks what Unity is told under
 * "LoginFinished". Each text has five comma-separated fields: error text, then id, token, display
 * name and photo URL. Google, Facebook and QQ logins start a screen for a result; the helpers pop
 * that screen and feed back an answer. WeChat logins send an auth request and get the reply
 * through WXEntryActivity. The token exchange goes to a loopback HTTP server that records each
 * query in asked.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.gardera.ec2.wxapi.WXEntryActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SignInTest extends UnityTestBase {
    /**
     * Has all three fields; the parse-error case below drops expires_in.
     */
    private static final String QQ_OK = "{\"openid\":\"o1\",\"access_token\":\"t1\",\"expires_in\":\"7776000\"}";
    private HttpServer server;
    private final List<String> asked = new ArrayList<>();

    @Before
    public void resetAccounts() {
        // Each test starts with no Facebook session; the profile is u1 with no name or photo, so a
        // login as another user gets a Graph error.
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.testOnlySetProfile("u1", null, null);
    }

    @After
    public void stopServer() {
        // Only the WeChat tests start a server; stop(0) frees its port without waiting for open
        // exchanges.
        if (server != null) server.stop(0);
    }

    /** The screen the activity started last, checked to be for that request code. */
    private IntentForResult screen(int requestCode) {
        // Robolectric removes the entry it returns, so each call sees the next screen, and a later
        // null means nothing new was started.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no screen started", started);
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private String answer(IntentForResult screen, int resultCode, Intent data) {
        // Delivers the result as onActivityResult would. idle() then runs any posted work before
        // the last report is read.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        idle();
        return lastSent("LoginFinished");
    }

    private Intent qq(String response) {
        return new Intent().putExtra(Tencent.KEY_RESPONSE, response);
    }

    private Intent facebookLogin(String userId, String token, long expires) {
        return new Intent().putExtra(LoginManager.EXTRA_USER_ID, userId)
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token).putExtra(LoginManager.EXTRA_EXPIRES, expires);
    }

    @Test
    public void googleSignInReportsTheScreensAnswerThenTheRememberedAccount() {
        activity.doLoginGoogle();
        // A cancel with no status is reported as "cancel"; the next case expects status 7 to
        // become the error text.
        assertEquals("cancel,,,,", answer(screen(9872326), Activity.RESULT_CANCELED, new Intent()));
        activity.doLoginGoogle();
        assertEquals("7,,,,", answer(screen(9872326), Activity.RESULT_CANCELED,
                new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, 7)));

        activity.doLoginGoogle();
        Intent account = new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g1")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ann").putExtra(GoogleSignIn.EXTRA_PHOTO_URL, "http://p/a.png");
        assertEquals(",g1,,Ann,http://p/a.png", answer(screen(9872326), Activity.RESULT_OK, account));

        // The fourth login shows no screen but reports the account from the third again, so four
        // reports are expected.
        activity.doLoginGoogle();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("cancel,,,,", "7,,,,", ",g1,,Ann,http://p/a.png", ",g1,,Ann,http://p/a.png"),
                sent("LoginFinished"));
    }

    @Test
    public void facebookLoginFetchesTheProfileAndACurrentTokenSkipsTheScreen() {
        // Gives the profile a name and photo, so the Graph answer fills fields four and five.
        GraphRequest.testOnlySetProfile("u1", "Bob", "http://p/b.png");
        activity.doLoginFacebook();
        IntentForResult login = screen(CallbackManagerImpl.LOGIN_REQUEST_CODE);
        assertEquals(List.of("public_profile"), login.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        // An expiry of Long.MAX_VALUE keeps the token current, which is why the second login below
        // skips the screen.
        assertEquals(",u1,tok1,Bob,http://p/b.png",
                answer(login, Activity.RESULT_OK, facebookLogin("u1", "tok1", Long.MAX_VALUE)));

        activity.doLoginFacebook();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(2, sent("LoginFinished").size());
        assertEquals(",u1,tok1,Bob,http://p/b.png", lastSent("LoginFinished"));
    }

    @Test
    public void facebookGraphErrorsAreReportedAndSessionErrorsLogOut() {
        // Logging in as u2 while the profile is u1 is expected to give the #803 alias error. The
        // token from the login still becomes current.
        activity.doLoginFacebook();
        assertEquals("(#803) Some of the aliases you requested do not exist: u2,,,,",
                answer(screen(CallbackManagerImpl.LOGIN_REQUEST_CODE), Activity.RESULT_OK, facebookLogin("u2", "tok2", Long.MAX_VALUE)));
        assertEquals("tok2", AccessToken.getCurrentAccessToken().getToken());

        // An expired token from the login: the Graph answers 190 and the program logs out.
        AccessToken.setCurrentAccessToken(null);
        // An expiry of 1 is long past. The error is expected to clear the current token, unlike
        // the alias error above.
        activity.doLoginFacebook();
        assertEquals("Error validating access token: Session has expired,,,,",
                answer(screen(CallbackManagerImpl.LOGIN_REQUEST_CODE), Activity.RESULT_OK, facebookLogin("u1", "tok3", 1L)));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void facebookLoginReportsCancelAndError() {
        activity.doLoginFacebook();
        // A null result intent still counts as a cancel; an error message, when given, replaces
        // "cancel".
        assertEquals("cancel,,,,", answer(screen(CallbackManagerImpl.LOGIN_REQUEST_CODE), Activity.RESULT_CANCELED, null));
        activity.doLoginFacebook();
        assertEquals("denied,,,,", answer(screen(CallbackManagerImpl.LOGIN_REQUEST_CODE), Activity.RESULT_CANCELED,
                new Intent().putExtra(LoginManager.EXTRA_ERROR_MESSAGE, "denied")));
        assertEquals(2, sent("LoginFinished").size());
    }

    @Test
    public void qqLoginCachesTheOpenIdAndAnswersFromTheSessionNextTime() {
        activity.doLoginQQ("qqapp");
        assertEquals(",o1,t1,,", answer(screen(Tencent.REQUEST_LOGIN), Activity.RESULT_OK, qq(QQ_OK)));
        // The openid is cached, and the second login is answered from the session without a
        // screen.
        assertEquals("o1", activity.getCachedStringValue("qq_openid"));

        activity.doLoginQQ("qqapp");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of(",o1,t1,,", ",o1,t1,,"), sent("LoginFinished"));
    }

    @Test
    public void qqLoginReportsCancelErrorAndUnusableResponses() {
        activity.doLoginQQ("qqapp");
        assertEquals("cancel,,,,", answer(screen(Tencent.REQUEST_LOGIN), Activity.RESULT_CANCELED, null));
        activity.doLoginQQ("qqapp");
        // An error code with a message reports the message as the error text.
        assertEquals("no network,,,,", answer(screen(Tencent.REQUEST_LOGIN), Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_ERROR_CODE, -6).putExtra(Tencent.KEY_ERROR_MSG, "no network")));
        activity.doLoginQQ("qqapp");
        // An empty JSON object reports a zero-length response. A response without expires_in
        // reports a parse error.
        assertEquals("response's length is 0,,,,", answer(screen(Tencent.REQUEST_LOGIN), Activity.RESULT_OK, qq("{}")));
        activity.doLoginQQ("qqapp");
        assertEquals("parse the response error,,,,", answer(screen(Tencent.REQUEST_LOGIN), Activity.RESULT_OK,
                qq("{\"openid\":\"o1\",\"access_token\":\"t1\"}")));
        // No failed login caches an openid.
        assertEquals("", activity.getCachedStringValue("qq_openid"));
    }

    private void installWeChat() {
        // Installing this package lets the WeChat SDK find the app; without it a login reports
        // NotInstalled.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = ConstantsAPI.WX_PACKAGE;
        wechat.versionCode = 0x28000000;
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    /** WeChat's answer to the auth request, delivered as WeChat does: by starting WXEntryActivity. */
    private ActivityController<WXEntryActivity> wechatAnswers(int errCode, String code, String state) {
        // setup() runs the entry activity's start-up, so it handles the answer as when WeChat
        // launches it.
        return Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer(errCode, code, state)).setup();
    }

    private Intent wechatAnswer(int errCode, String code, String state) {
        // Carries the extras of a SendAuth response: command type, error code, code and state.
        return new Intent(activity, WXEntryActivity.class)
                .putExtra(ConstantsAPI.EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_SENDAUTH)
                .putExtra(ConstantsAPI.EXTRA_ERR_CODE, errCode)
                .putExtra(SendAuth.EXTRA_RESP_CODE, code).putExtra(SendAuth.EXTRA_RESP_STATE, state);
    }

    /** The auth request the program sent to WeChat; returns its state. */
    private String wechatAuthRequest() {
        // The auth request is read from the application's started activities and consumed, so each
        // call sees the next request.
        Intent toWeChat = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull("WeChat not started", toWeChat);
        assertEquals(ConstantsAPI.WX_PACKAGE, toWeChat.getComponent().getPackageName());
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, toWeChat.getIntExtra(ConstantsAPI.EXTRA_COMMAND_TYPE, 0));
        assertEquals("wxapp", toWeChat.getStringExtra(ConstantsAPI.EXTRA_APP_ID));
        assertEquals("snsapi_userinfo", toWeChat.getStringExtra(SendAuth.EXTRA_SCOPE));
        String state = toWeChat.getStringExtra(SendAuth.EXTRA_STATE);
        // The state must be set for the reply to be checked against it.
        assertTrue(state != null && !state.isEmpty());
        return state;
    }

    /** The game server's token exchange: code good gives tokens, broken a page that isn't JSON, else an error. */
    private String startGameServer() throws Exception {
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ac/helper", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // The handler runs on the server's own thread while the test reads asked, so both
            // sides lock it.
            synchronized (asked) { asked.add(exchange.getRequestURI().getPath() + "?" + query); }
            // The query ending picks the reply: code=good gives tokens, code=broken an HTML page,
            // and any other code an errcode JSON.
            String body = query.endsWith("code=good")
                    ? "{\"openid\":\"wo1\",\"access_token\":\"wt1\",\"refresh_token\":\"wr1\"}"
                    : query.endsWith("code=broken") ? "<html>Bad Gateway</html>"
                    : "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the count of UTF-8 bytes, not of characters.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void wechatLoginExchangesTheCodeThroughTheGameServer() throws Exception {
        String baseApi = startGameServer();
        installWeChat();

        activity.doLoginWechat(baseApi, "wxapp");
        idle();
        wechatAnswers(0, "good", wechatAuthRequest());
        // await lets the main looper and other threads run, so the exchange can finish before the
        // report is read.
        assertEquals(",wo1,wt1,,", await("LoginFinished", 1).get(0));

        activity.doLoginWechat(baseApi, "wxapp");
        idle();
        wechatAnswers(0, "bad", wechatAuthRequest());
        assertEquals("invalid code,,,,", await("LoginFinished", 2).get(1));
        synchronized (asked) {
            // The code is sent to the game server as type=wechat_req_token with the code WeChat
            // returned.
            assertEquals(List.of("/ac/helper?type=wechat_req_token&code=good", "/ac/helper?type=wechat_req_token&code=bad"), asked);
        }
    }

    @Test
    public void wechatLoginRefusesAForeignOrRepeatedStateAndReportsAFailedExchange() throws Exception {
        String baseApi = startGameServer();
        installWeChat();
        activity.doLoginWechat(baseApi, "wxapp");
        idle();
        String state = wechatAuthRequest();
        // A state never issued is denied. The real state with code broken reaches the server and
        // fails the exchange.
        wechatAnswers(0, "good", "forged");
        wechatAnswers(0, "broken", state);
        assertEquals(List.of("Auth denied,,,,", "Token request failed,,,,"), await("LoginFinished", 2));
        // The state was already used, so it is denied without a server call, and lastSent sees it
        // with no wait.
        wechatAnswers(0, "good", state);
        assertEquals("Auth denied,,,,", lastSent("LoginFinished"));

        // The earlier login handler, WeChat's answer handed to it as its entry screen would.
        com.gardera.main.MainActivity earlier = Robolectric.buildActivity(com.gardera.main.MainActivity.class).setup().get();
        earlier.doLoginWechat(baseApi, "wxapp");
        idle();
        // The earlier handler takes the reply through its static handleIntent and makes the fourth
        // report.
        com.gardera.main.ThirdPartyLoginHandler.handleIntent(wechatAnswer(0, "broken", wechatAuthRequest()));
        assertEquals("Token request failed,,,,", await("LoginFinished", 4).get(3));
        synchronized (asked) {
            // Only the two broken codes reached the server; the forged and repeated answers never
            // did.
            assertEquals(List.of("/ac/helper?type=wechat_req_token&code=broken", "/ac/helper?type=wechat_req_token&code=broken"), asked);
        }
    }

    @Test
    public void wechatLoginReportsNotInstalledAndCancel() throws Exception {
        // No server runs here; nothing is sent because WeChat is not installed.
        activity.doLoginWechat("http://127.0.0.1:9", "wxapp");
        idle();
        assertEquals("NotInstalled,,,,", lastSent("LoginFinished"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        installWeChat();
        activity.doLoginWechat("http://127.0.0.1:9", "wxapp");
        idle();
        // An error code of -2 is expected to report "User cancel".
        ActivityController<WXEntryActivity> entry = wechatAnswers(-2, null, wechatAuthRequest());
        // A later answer reaches the same entry screen as a new intent.
        entry.newIntent(wechatAnswer(-4, null, null));
        assertEquals(List.of("NotInstalled,,,,", "User cancel,,,,", "Auth denied,,,,"), await("LoginFinished", 3));
    }

    @Test
    public void logoutForgetsQQFacebookAndGoogle() {
        activity.doLoginQQ("qqapp");
        answer(screen(Tencent.REQUEST_LOGIN), Activity.RESULT_OK, qq(QQ_OK));
        activity.doLoginGoogle();
        answer(screen(9872326), Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g1"));
        // Sets the Facebook token directly rather than through a login.
        AccessToken.setCurrentAccessToken(new AccessToken("tok1", "u1", Long.MAX_VALUE));

        // After logout the Facebook token is gone. QQ and Google start their screens again instead
        // of answering from their sessions, so only the two earlier reports exist.
        activity.doLogout();
        idle();
        assertNull(AccessToken.getCurrentAccessToken());
        activity.doLoginQQ("qqapp");
        screen(Tencent.REQUEST_LOGIN);
        activity.doLoginGoogle();
        screen(9872326);
        assertEquals(2, sent("LoginFinished").size());
    }
}
