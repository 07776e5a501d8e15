/*
 * Connects the Unity game to QQ login through the Tencent SDK and to WeChat login, image sharing
 * and pay results through the WeChat open SDK. Every outcome is sent to the Unity object
 * "[AndroidInterface]" as LoginFinished or PayFinished. A login result has five comma-separated
 * fields. On success the first is empty and the next two are openid and access token; on failure
 * the first holds the message and the rest are empty, as in "cancel,,,,". QQ replies come back
 * through the IUiListener methods, while WeChat replies reach onResp through the static
 * handleIntent, so a handler must be constructed before WeChat calls back. WeChat login keeps
 * serverUrl, wxAppId and authState between sending the request and handling the reply, then
 * exchanges the code for a token on a background thread.
 */
package com.gardera.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.Util;

import java.io.IOException;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLoginHandler implements IWXAPIEventHandler, IUiListener {
    private static ThirdPartyLoginHandler instance;
    private Activity activity;
    /**
     * The launch intent handed in at construction; loginWeChat passes it to the WeChat SDK so that
     * a callback which started the app is processed.
     */
    private Intent intent;
    private Context context;
    /**
     * serverUrl and wxAppId are kept from loginWeChat for onResp, which arrives later without
     * them.
     */
    private String serverUrl = "";
    private String wxAppId = "";
    private String payTradeNo = "";
    private IWXAPI wxApi;
    private Tencent tencent;
    /**
     * The random state of the pending WeChat login. It is null when none is pending, so a reply
     * that arrives without a request is refused.
     */
    private String authState = null;

    public ThirdPartyLoginHandler(Activity activity, Intent intent, Context context) {
        this.activity = activity;
        this.intent = intent;
        this.context = context;
        // The most recently constructed handler becomes the static instance that handleIntent
        // uses.
        instance = this;
    }

    public static void handleIntent(Intent intent) {
        // wxApi is created only by shareImage or loginWeChat, and the reply is routed to this
        // handler's onResp.
        instance.getWxApi().handleIntent(intent, instance);
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    // QQ登录开始
    public void loginQQ(String appId) {
        // The Tencent instance is created once and reused until logoutQQ clears it.
        if (tencent == null) {
            String authorities = "com.gardera.ec2.fileprovider";
            Tencent.setIsPermissionGranted(true);
            tencent = Tencent.createInstance(appId, this.context, authorities);
        }
        String id = Util.getCachedString(this.context, "qq_openid");
        // An interactive login is needed when no openid was cached by an earlier onComplete or
        // when the SDK session has lapsed. Otherwise the stored session is loaded and fed to
        // onComplete, so Unity gets the same reply shape either way.
        if (id.isEmpty() || !tencent.isSessionValid()) {
            tencent.login(this.activity, "get_user_info,get_simple_userinfo,add_t", this);
        } else {
            JSONObject resp = tencent.loadSession(appId);
            tencent.initSessionCache(resp);
            onComplete(resp);
        }
    }

    @Override
    public void onComplete(Object response) {
        String result = "";
        if (response == null) {
            result = "response is NULL,,,,";
        } else {
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse != null && jsonResponse.length() == 0) {
                result = "response's length is 0,,,,";
            } else {
                try {
                    // A missing key makes getString throw, which is reported as a parse error. On
                    // success the three values are cached so the next loginQQ can reuse the
                    // session.
                    String openid = jsonResponse.getString("openid");
                    String access_token = jsonResponse.getString("access_token");
                    String expires_in = jsonResponse.getString("expires_in");
                    tencent.setAccessToken(access_token, expires_in);
                    tencent.setOpenId(openid);
                    Util.cacheString(this.context, "qq_openid", openid);
                    Util.cacheString(this.context, "qq_access_token", access_token);
                    Util.cacheString(this.context, "qq_expires_in", expires_in);
                    // For example, openid "A" and token "T" give ",A,T,,".
                    result = String.format("%s,%s,%s,%s,%s", "", openid, access_token, "", "");
                } catch (JSONException ex) {
                    result = "parse the response error,,,,";
                }
            }
        }
        UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", result);
    }

    @Override
    public void onError(UiError uiError) {
        Log.i("SimEmpire", "uiErrorCode:" + uiError.errorCode
                + "  uiErrorMsg:" + uiError.errorMessage
                + "  uiErrorDetail:" + uiError.errorDetail);
        // A failure puts the SDK's error message in the first field and leaves the other four
        // empty.
        UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", uiError.errorMessage + ",,,,");
    }

    @Override
    public void onCancel() {
        Log.i("SimEmpire", "onCancel");
        UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", "cancel,,,,");
    }

    @Override
    public void onWarning(int i) {

    }

    public void logoutQQ() {
        // Also clears the WeChat app id and trade number. Dropping tencent makes the next loginQQ
        // build a new instance.
        wxAppId = "";
        payTradeNo = "";
        if (tencent != null) {
            tencent.logout(this.context);
            tencent = null;
        }
    }

    public void shareImage(String appId, final int scene, ImageFileCache imageCache, String imageFileName) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this.context, appId, false);
        }
        // Without WeChat installed, the share is dropped and nothing is reported to Unity.
        if (!wxApi.isWXAppInstalled()) {
            return;
        }
        WXImageObject imgObj = new WXImageObject();
        // The path follows the same MD5 naming as ImageFileCache.saveBitmap, so the image must
        // have been saved under imageFileName first. scene selects the WeChat target as given by
        // the caller.
        imgObj.setImagePath(imageCache.getCachePath(imageFileName));
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("img");
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);
    }

    // 微信登录开始
    public void loginWeChat(String url, String appId) {
        serverUrl = url;
        wxAppId = appId;
        // Unlike shareImage, this creates and registers a fresh API object on every login call.
        wxApi = WXAPIFactory.createWXAPI(this.context, appId, false);
        wxApi.registerApp(appId);
        // 处理通过跳转微信启动应用的回调
        wxApi.handleIntent(intent, this);
        // 发送授权登陆请求
        if (!wxApi.isWXAppInstalled()) {
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", "NotInstalled,,,,");
            return;
        }
        // A new random state is made for each request, and onResp accepts only a reply that echoes
        // it.
        authState = UUID.randomUUID().toString();
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = authState;
        wxApi.sendReq(req);

    }

    private String buildTransactionId(String type) {
        // For example, type "img" gives "img" followed by the current milliseconds, and a null
        // type gives just the milliseconds.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(final BaseResp baseResp) {
        // Codes not listed below, including success, leave errorMsg empty, which the branches
        // below treat as success.
        String errorMsg = "";
        if (baseResp.errCode == BaseResp.ErrCode.ERR_COMM) {
            errorMsg = "Command error";
        }
        if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            errorMsg = "User cancel";
        }
        if (baseResp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
            errorMsg = "Failed";
        }
        if (baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            errorMsg = "Auth denied";
        }
        if (baseResp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
            errorMsg = "UnSupport";
        }
        if (baseResp.errCode == BaseResp.ErrCode.ERR_BAN) {
            errorMsg = "Ban";
        }
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            final SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            if (!errorMsg.isEmpty()) {
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", errorMsg + ",,,,");
                return;
            }
            // The state must match the pending request. Clearing it afterwards means a second
            // reply with the same state is refused.
            if (authState == null || !authState.equals(resp.state)) {
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", "Auth denied,,,,");
                return;
            }
            authState = null;
            requestAccessToken(serverUrl, wxAppId, resp.code);
        }
        // Pay results carry a numeric status and a detail. For example, a cancelled payment gives
        // "202,User cancel", and success gives "200," followed by payTradeNo.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String result = "";
            if (!errorMsg.isEmpty()) {
                if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    result = "202,"; // Cancel
                } else if (baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                    result = "300,"; // Auth denied
                } else {
                    result = "201,"; // Other error
                }
                result = result + errorMsg;
            } else {
                result = "200," + payTradeNo;
            }
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", result);
        }
    }

    private void requestAccessToken(final String serverUrl, final String appId, final String code) {
        // Runs on a new thread because the HTTP call blocks, and the result is sent to Unity from
        // that thread.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient();
                        String requestUrl = String.format(serverUrl + "/ac/helper?type=wechat_req_token&code=%s", code);
                        Request request = new Request.Builder().url(requestUrl).build();
                        String result = "";
                        try {
                            Response httpResponse = client.newCall(request).execute();
                            String resp = httpResponse.body().string();
                            JSONObject jsonObject = new JSONObject(resp);
                            // A reply with errcode reports its errmsg. A reply lacking errmsg, or
                            // lacking any of the success keys, throws JSONException.
                            if (jsonObject.has("errcode")) {
                                String errorMsg = jsonObject.getString("errmsg");
                                result = errorMsg + ",,,,";
                            } else {
                                String openid = jsonObject.getString("openid");
                                String access_token = jsonObject.getString("access_token");
                                String refresh_token = jsonObject.getString("refresh_token");
                                // Starts a separate thread and does not wait for it, so Unity gets
                                // the login result whatever the refresh outcome.
                                refreshWxToken(appId, refresh_token);
                                result = String.format("%s,%s,%s,%s,%s", "", openid, access_token, "", "");
                            }
                            // A failed request or an unreadable reply sends the catch's message.
                            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", result);
                        } catch (IOException | JSONException ex) {
                            ex.printStackTrace();
                            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", "Token request failed,,,,");
                        }
                    }
                }
        ).start();
    }

    /**
     * Calls WeChat's OAuth refresh endpoint with the app id and refresh token. Failures are only
     * printed, and nothing is sent to Unity.
     */
    private void refreshWxToken(final String appId, final String refresh_token) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient();
                        String requestUrl = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", appId, refresh_token);
                        Request request = new Request.Builder().url(requestUrl).build();
                        try {
                            Response httpResponse = client.newCall(request).execute();
                            // The response body is read but not used.
                            httpResponse.body().string();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                }
        ).start();
    }
    // 微信登录结束
}
