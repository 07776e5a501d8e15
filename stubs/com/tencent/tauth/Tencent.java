/*
 * Stand-in for the QQ SDK. login starts QQ's login screen for a result (11101); the answer comes
 * back through onActivityResultData. The session lives in this instance only.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_API = 10102;
    /** Result extras: the response JSON string, or an error code, message and detail. */
    public static final String KEY_RESPONSE = "key_response";
    public static final String KEY_ERROR_CODE = "key_error_code";
    public static final String KEY_ERROR_MSG = "key_error_msg";
    public static final String KEY_ERROR_DETAIL = "key_error_detail";

    private final String appId;
    private String accessToken;
    private String openId;
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /** The app's privacy consent; the stand-in asks for none. */
    public static void setIsPermissionGranted(boolean granted) {
    }

    /**
     * context and authorities are ignored here, though the SDK uses them.
     */
    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    /** Without the QQ app the listener gets onError. */
    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent().setClassName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity");
        intent.putExtra("client_id", appId).putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
            return 0;
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ not installed", e.getMessage()));
            return -1;
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if ((requestCode != REQUEST_LOGIN && requestCode != REQUEST_API) || listener == null) {
            return false;
        }
        int code = data == null ? 0 : data.getIntExtra(KEY_ERROR_CODE, 0);
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (code != 0) {
            listener.onError(new UiError(code, data.getStringExtra(KEY_ERROR_MSG), data.getStringExtra(KEY_ERROR_DETAIL)));
        } else {
            String response = data.getStringExtra(KEY_RESPONSE);
            try {
                listener.onComplete(new JSONObject(response == null ? "{}" : response));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "bad response JSON", response));
            }
        }
        return true;
    }

    /** expiresIn: seconds from now; unreadable means expired. */
    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
        long seconds = 0;
        try {
            seconds = Long.parseLong(expiresIn.trim());
        } catch (RuntimeException ignored) {
        }
        expiresAt = System.currentTimeMillis() + seconds * 1000L;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isSessionValid() {
        return accessToken != null && !accessToken.isEmpty() && System.currentTimeMillis() < expiresAt;
    }

    /** The session as JSON (openid, access_token, expires_in = seconds left), or null without one. */
    public JSONObject loadSession(String appId) {
        if (accessToken == null || !this.appId.equals(appId)) {
            return null;
        }
        long left = Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000L);
        return new JSONObject(Map.of("openid", openId == null ? "" : openId,
                "access_token", accessToken, "expires_in", String.valueOf(left)));
    }

    public void initSessionCache(JSONObject session) {
        if (session != null && session.has("access_token")) {
            setAccessToken(session.optString("access_token"), session.optString("expires_in", "0"));
            setOpenId(session.optString("openid", null));
        }
    }

    public void logout(Context context) {
        accessToken = null;
        openId = null;
        expiresAt = 0;
    }
}
