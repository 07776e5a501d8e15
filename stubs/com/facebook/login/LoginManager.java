// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. The login screen is started for a
// result (64206); the answer, through the CallbackManager: EXTRA_ERROR_MESSAGE, onError; RESULT_OK
// with EXTRA_USER_ID, EXTRA_ACCESS_TOKEN and EXTRA_EXPIRES (epoch millis; none, never), the current
// AccessToken and onSuccess; else onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN", EXTRA_PERMISSIONS = "permissions",
            EXTRA_USER_ID = "user_id", EXTRA_ACCESS_TOKEN = "access_token", EXTRA_EXPIRES = "expires",
            EXTRA_ERROR_MESSAGE = "error_message";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() { return instance; }

    /**
     * A CallbackManager not made by Factory.create fails this cast with ClassCastException; the
     * SDK throws FacebookException instead.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE, (resultCode, data) -> {
            Intent in = data != null ? data : new Intent();
            String error = in.getStringExtra(EXTRA_ERROR_MESSAGE);
            String userId = in.getStringExtra(EXTRA_USER_ID), token = in.getStringExtra(EXTRA_ACCESS_TOKEN);
            if (error == null && resultCode == Activity.RESULT_OK && (userId == null || token == null)) {
                error = "Login attempt failed: no access token was returned.";
            }
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK) {
                AccessToken accessToken = new AccessToken(token, userId, in.getLongExtra(EXTRA_EXPIRES, Long.MAX_VALUE));
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    /**
     * Clears only the current AccessToken; the SDK's logOut also clears the current Profile.
     */
    public void logOut() { AccessToken.setCurrentAccessToken(null); }
}
