/*
 * Bridges Unity to the WeChat and QQ SDKs for login, payment and image sharing, and reports
 * results to the Unity object "[AndroidInterface]" through UnitySendMessage as comma-separated
 * strings. The constructor stores the new object in a static field, so the static callbacks used
 * by the WeChat entry activity reach the same IWXAPI and handler. getApi returns null until
 * doWXPay, shareImage2WX or doLoginWechat creates that API object. WeChat answers arrive in
 * onResp, which checks login answers against the saved state and exchanges the auth code for
 * tokens on a background thread, and maps payment answers to numeric codes. QQ login uses this
 * object as the Tencent SDK's listener.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class UAInterface implements IWXAPIEventHandler, IUiListener {
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    /**
     * Overwritten by each constructor call; the static callbacks use whichever instance was
     * created last.
     */
    private static UAInterface instance = null;

    /**
     * baseApi and appId are set by doLoginWechat and read again in onResp when the auth code is
     * exchanged. orderId is set by doWXPay and echoed in the payment success message.
     */
    private String baseApi = "";
    private String appId = "";
    private String orderId = "";
    /**
     * Holds the state sent with the pending WeChat login. Null means no login answer is expected,
     * so any login answer is refused.
     */
    private String loginState  = null;

    private Tencent mTencent;
    private IWXAPI api;
    private Intent intent;
    private Activity mainActivity;
    private Context mContext;

    public UAInterface(Activity mainActivity, Intent intent, Context contex) {
        this.mainActivity = mainActivity;
        this.intent = intent;
        this.mContext = contex;
        instance = this;
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, so "img" at time 12345 gives
        // "img12345". A null type yields the time alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static void wxLoginCallback(Intent intent) {
        // Both static callbacks dispatch through the last-constructed instance's IWXAPI, and the
        // SDK then calls onReq or onResp on that instance.
        instance.getApi().handleIntent(intent, instance);
    }

    public static void wxPayCallback(Intent intent) {
        instance.getApi().handleIntent(intent, instance);
    }

    public void doWXPay(String orderId, String appId, String partnerId, String prepayId, String KEY) {
        this.orderId = orderId;

        PayReq req = new PayReq();
        req.appId			= appId;
        // The nonce is a random integer from 0 to 999999 in decimal, and the timestamp is in whole
        // seconds.
        req.nonceStr		= String.valueOf((int)(Math.random()*1000000));
        req.packageValue	= "Sign=WXPay";
        req.partnerId		= partnerId;
        req.prepayId		= prepayId;
        req.timeStamp		= String.valueOf(System.currentTimeMillis()/1000L);
        // Signing must come after every other field is set, because signRequest reads those fields
        // into the signed string.
        req.sign 			= signRequest(req, KEY);

        // An API object already created by a login or share is reused as is. Only when none exists
        // is one created, registered and given the launch intent.
        if (this.api == null) {
            this.api = WXAPIFactory.createWXAPI(this.mContext, appId, false);
            this.api.registerApp(appId);
            this.api.handleIntent(this.intent, this);
        }

        // Each result string starts with a numeric code. This method sends 201 for not installed
        // or 204 for a version too old, and onResp later sends 200, 201, 202 or 300.
        if (!this.api.isWXAppInstalled()) {
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "201,NotInstalled");
        } else if (this.api.getWXAppSupportAPI() < 570425345) {
            // Minimum WeChat API level that supports payment
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "204,Current version not supported to pay");
        } else {
            // The payment outcome arrives later through onResp with type COMMAND_PAY_BY_WX, not
            // from this call.
            this.api.sendReq(req);
        }
    }

    public void shareImage2WX(String appId, int scene, ImageFileCache cache, String fileName) {
        if (this.api == null) {
            // Unlike doWXPay and doLoginWechat, this path creates the API object without
            // registering the app.
            this.api = WXAPIFactory.createWXAPI(this.mContext, appId, false);
        }

        if (!this.api.isWXAppInstalled())
            return;

        String currentImgFullPath = cache.getFullPath(fileName);

        // On Android N or later with a new enough WeChat, the raw path is replaced by a
        // FileProvider content URI readable by the WeChat package. If the file is missing,
        // getFileUri gives null and that becomes the image path.
        if (checkVersionValid(mContext) && checkAndroidNotBelowN()){
            File imgFile = new File(currentImgFullPath);
            currentImgFullPath = cache.getFileUri(mContext, imgFile);
        }

        final WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(currentImgFullPath);

        final WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message     = msg;
        // scene is passed through unchanged and selects the share target as defined by the SDK's
        // SendMessageToWX.Req constants.
        req.scene       = scene;

        this.api.sendReq(req);
    }

    public boolean checkAndroidNotBelowN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    // WeChat API level from which sharing through a FileProvider URI works
    public boolean checkVersionValid(Context context) {
        boolean res = this.api.getWXAppSupportAPI() >= 654314752;
        return res;
    }

    public void doLoginQQ(String appId) {
        // The Tencent instance is created once and kept until doLogout clears it, so later calls
        // reuse the same session.
        if (mTencent == null) {
            Tencent.setIsPermissionGranted(true);
            mTencent = Tencent.createInstance(appId, mContext, "com.gardera.ec2.fileprovider");
        }

        String token = Util.getCachedString(mContext, "qq_openid");

        // A cached openid plus a session the SDK still reports as valid skips the login screen.
        // The stored session is loaded and fed straight into onComplete, as if a fresh login had
        // returned it.
        if (!token.isEmpty() && mTencent.isSessionValid()) {
            JSONObject response = mTencent.loadSession(appId);
            mTencent.initSessionCache(response);
            onComplete(response);
            return;
        }

        // Otherwise the SDK runs its login flow and reports through onComplete, onError or
        // onCancel on this object. The scope string lists the requested permissions.
        mTencent.login(this.mainActivity, "get_user_info,get_simple_userinfo,add_t", this);
    }

    public void doLogout() {
        // Clears the WeChat app id and order id, but keeps the IWXAPI and the values cached by
        // onComplete. Only the Tencent session is logged out and dropped, so the next QQ login
        // builds a new instance.
        this.appId = "";
        this.orderId = "";

        if (this.mTencent != null) {
            this.mTencent.logout(this.mContext);
            this.mTencent = null;
        }
    }

    public void doLoginWechat(String inBaseApi, String inAppId) {
        this.baseApi = inBaseApi;
        this.appId = inAppId;

        // Every login builds and registers a fresh IWXAPI for the given app id, replacing any
        // earlier one, so later pay and share calls use it.
        api = WXAPIFactory.createWXAPI(mContext, appId, false);
        api.registerApp(appId);

        api.handleIntent(intent, this);

        if(!api.isWXAppInstalled()) {
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", "NotInstalled,,,,");
            return;
        }

        // The state is the current time in milliseconds. onResp accepts a login answer only if its
        // state equals this value, and a second login before the first is answered replaces it.
        loginState = String.valueOf(System.currentTimeMillis());

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = loginState;

        api.sendReq(req);
    }

    public IWXAPI getApi() {
        return api;
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat to the app are only read here; no action or message to Unity
        // follows.
        final int type = baseReq.getType();//微信最基础的请求类型，列如分享，授权登录等

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // errStr stays empty unless errCode matches one of the six codes below. The login and pay
        // branches both read an empty errStr as success.
        String errStr = "";
        int resultCode = baseResp.errCode;

        if (resultCode == BaseResp.ErrCode.ERR_COMM) {
            errStr = "Command error";
        }

        if (resultCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            errStr = "User cancel";
        }

        if (resultCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
            errStr = "Failed";
        }

        if (resultCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            errStr = "Auth denied";
        }

        if (resultCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
            errStr = "UnSupport";
        }

        if (resultCode == BaseResp.ErrCode.ERR_BAN){
            errStr = "Ban";
        }

        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (!errStr.isEmpty()) {
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", errStr + ",,,,");
            } else if (loginState == null || !loginState.equals(((SendAuth.Resp) baseResp).state)) {
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", "Auth denied,,,,");
            } else {
                final SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                // Cleared after one match, so a repeated answer with the same state is refused.
                loginState = null;
                // The exchange runs on its own thread, and LoginFinished is sent from there rather
                // than from this call.
                getAssetTokenByCode(this.baseApi, this.appId, resp.code);
            }
        }

        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (!errStr.isEmpty()) {
                // ERR_AUTH_DENIED maps to 300, ERR_USER_CANCEL to 202 and the other listed errors
                // to 201. For example, a cancelled payment sends "202,User cancel".
                int errCode = (baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) ? 300 : (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) ? 202 : 201;
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", errCode + "," + errStr);
            } else {
                // Success echoes the order id saved by doWXPay.
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "200," + this.orderId);
            }
        }
    }

    // Exchanges the WeChat auth code for tokens through the game's backend
    private void getAssetTokenByCode(final String baseApi, final String appId,final String code) {
        // Runs on a new thread because OkHttp's execute blocks, and UnitySendMessage is called
        // from that worker thread.
        new Thread(new Runnable() {
			@Override
			public void run() {
				okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

				final String finalUrl = String.format(baseApi + "/ac/helper?type=wechat_req_token&code=%s", code);
				okhttp3.Request req = new okhttp3.Request.Builder().url(finalUrl).build();

				try {
					String loginMessage;
					final String result = client.newCall(req).execute().body().string();

					final JSONObject res = new JSONObject(result);

					// An errcode key marks failure and errmsg becomes the message. Otherwise
					// openid, access_token and refresh_token must all be present, or a
					// JSONException follows.
					if (res.has("errcode")) {
					    loginMessage = res.getString("errmsg") + ",,,,";
					} else {
						final String openId = res.getString("openid");
						final String token = res.getString("access_token");
						final String refreshToken = res.getString("refresh_token");

						// The refresh runs on yet another thread and its answer is discarded. The
						// login message carries the token from this response.
						refreshAccessToken(appId, refreshToken);

						// Five comma-separated fields, with openid second and token third. Failure
						// messages put their text first and leave the other four empty, as in
						// "Token request failed,,,,".
						loginMessage = String.format("%s,%s,%s,%s,%s", "", openId, token, "", "");
					}

					UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", loginMessage);

				} catch (IOException | JSONException e) {
					e.printStackTrace();
					// Network errors and unparseable or incomplete JSON all end in this one
					// failure message.
					UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", "Token request failed,,,,");
				}
			}
		}).start();
    }

    private void refreshAccessToken(final String appId, final String refreshToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

                final String fullUrl = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", appId, refreshToken);
                okhttp3.Request request = new okhttp3.Request.Builder().url(fullUrl).build();

                try {
                    // The body is read and discarded; nothing is stored or sent to Unity.
                    client.newCall(request).execute().body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public String signRequest(PayReq req, String KEY){
        try {
            // Fields are joined in the fixed key order shown, with the key last, before hashing.
            String s = String.format("appid=%s&noncestr=%s&package=%s&partnerid=%s&prepayid=%s&timestamp=%s&key=%s", req.appId, req.nonceStr, req.packageValue, req.partnerId, req.prepayId, req.timeStamp, KEY);
            MessageDigest digest = MessageDigest.getInstance("MD5");

            byte[] bytes = digest.digest(s.getBytes());
            StringBuilder hexString = new StringBuilder();

            for (byte b : bytes) {
                // Masking with 0xFF maps a negative byte into 0 to 255, and one-digit values get a
                // leading zero, so each byte gives two hex characters. For example, byte -1
                // becomes "ff" and byte 10 becomes "0a", and the joined result is uppercased.
                String hex = Integer.toHexString(0xFF & b);

                if (hex.length() == 1) {
                    hex = "0" + hex;
                }

                hexString.append(hex);
            }

            return hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // An empty signature is returned if MD5 is unavailable.
        return "";
    }

    public void onCancel() {
        Log.i("Unity", "onCancel");
        UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", "cancel,,,,");
    }

    public void onComplete(Object response) {
        String loginMessage;

        if (response == null) {
            loginMessage = "response is NULL,,,,";
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", loginMessage);
            return;
        }

        // The cast throws ClassCastException for any non-null response that is not a JSONObject.
        JSONObject jsonResponse = (JSONObject) response;

        if (jsonResponse != null && jsonResponse.length() == 0) {
            loginMessage = "response's length is 0,,,,";
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", loginMessage);
            return;
        }

        try {
            String openId = jsonResponse.getString("openid");
            String token = jsonResponse.getString("access_token");
            String expires = jsonResponse.getString("expires_in");

            // The token and expiry go into the live session and are also cached. The cached
            // qq_openid is what lets doLoginQQ skip the login screen next time.
            this.mTencent.setAccessToken(token, expires);
            this.mTencent.setOpenId(openId);

            Util.cacheString(mContext, "qq_openid", openId);
            Util.cacheString(mContext, "qq_access_token", token);
            Util.cacheString(mContext, "qq_expires_in", expires);

            loginMessage = String.format("%s,%s,%s,%s,%s", "", openId, token, "", "");
        } catch (JSONException e) {
            loginMessage = "parse the response error,,,,";
        }

        UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", loginMessage);
        return;
    }

    public void onError(UiError error) {
        Log.i("Unity", "uiErrorCode:" + error.errorCode + "  uiErrorMsg:" + error.errorMessage + "  uiErrorDetail:" + error.errorDetail);
        // The SDK's error message becomes the first of the five fields, with the rest empty.
        UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", error.errorMessage + ",,,,");
    }

    public void onWarning(int i) {

    }
}
