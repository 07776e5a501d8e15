/*
 * Stand-in for Play services' Google sign-in. The sign-in screen (ACTION_SIGN_IN in com.google.android.gms)
 * answers with an intent: EXTRA_ID, EXTRA_DISPLAY_NAME, EXTRA_PHOTO_URL (strings) for an account, else
 * EXTRA_STATUS (int; none means 12501, cancelled). The last account is kept in the app's shared preferences.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import static com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes.SIGN_IN_CANCELLED;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_PHOTO_URL = "photoUrl";
    public static final String EXTRA_STATUS = "status";
    private static final String PREFS = "com.google.android.gms.signin";

    private GoogleSignIn() {}

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = p.getString(EXTRA_ID, null);
        return id == null ? null
                : new GoogleSignInAccount(id, p.getString(EXTRA_DISPLAY_NAME, null), p.getString(EXTRA_PHOTO_URL, null));
    }

    /**
     * options is ignored: every sign-in here gives id, name and photo, whatever the options ask
     * for.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) { return new GoogleSignInClient(activity); }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null) { return Tasks.forException(new ApiException(data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED))); }
        GoogleSignInAccount account = new GoogleSignInAccount(id,
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_PHOTO_URL));
        store(ActivityThread.currentApplication(), account);
        return Tasks.forResult(account);
    }

    static void store(Context context, GoogleSignInAccount a) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
        if (a != null) {
            e.putString(EXTRA_ID, a.getId()).putString(EXTRA_DISPLAY_NAME, a.getDisplayName())
                    .putString(EXTRA_PHOTO_URL, a.getPhotoUrl() == null ? null : a.getPhotoUrl().toString());
        }
        e.apply();
    }
}
