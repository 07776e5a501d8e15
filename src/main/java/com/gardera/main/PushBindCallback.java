/*
 * Receives the asynchronous result of the push-binding POST that MainActivity.bind2Push sends, and
 * only logs it: failures with the exception message, successes with the response body text.
 */
package com.gardera.main;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class PushBindCallback implements Callback {
    final MainActivity mainActivity;
    PushBindCallback(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d("SimEmpire", "Bind to push failed, " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        assert(response.body() != null);
        Log.d("SimEmpire", "Bind to push success: " + response.body().string());
    }
}
