/* Stand-in for Firebase Analytics: logEvent writes the event and each key=value to the log (tag FA). */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        StringBuilder s = new StringBuilder("Logging event: ").append(name).append(" {");
        if (params != null) {
            String sep = "";
            for (String key : new TreeSet<>(params.keySet())) {
                s.append(sep).append(key).append('=').append(params.get(key));
                sep = ", ";
            }
        }
        // Firebase would queue the event for upload; here it is only written to the log.
        Log.i("FA", s.append('}').toString());
    }
}
