/*
 * Object exposed to a WebView's JavaScript. When page script calls getData, its string is passed
 * to MainActivity.captchaFinished and the dialog hosting the page is then cancelled.
 */
package com.unity3d.player;

import android.app.Dialog;
import android.webkit.JavascriptInterface;

public class JsBridge {
    private Dialog webViewDialog;
    private MainActivity mainActivity;

    public JsBridge(MainActivity mainActivity, Dialog webViewDialog) {
        this.mainActivity = mainActivity;
        this.webViewDialog = webViewDialog;
    }

    @JavascriptInterface
    public void getData(String data) {
        mainActivity.captchaFinished(data);
        webViewDialog.cancel();
    }
}
