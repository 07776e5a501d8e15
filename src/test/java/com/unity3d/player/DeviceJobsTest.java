package com.unity3d.player;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;

public class DeviceJobsTest extends UnityTestBase {
    @Test
    public void afterAgreementsSetsUpHiddenFieldAndChannel() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.ShowKeyboard("ab", EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("ab", lastSent("KeyboardListener"));
        assertTrue(shadowOf(imm).isSoftInputVisible());

        ViewGroup content = activity.findViewById(android.R.id.content);
        EditText field = (EditText) content.getChildAt(content.getChildCount() - 1);
        field.append("c");
        assertEquals("abc", lastSent("KeyboardListener"));

        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(3, sent("EnterBtnClick").size());
        assertEquals("true", lastSent("EnterBtnClick"));

        UnityPlayer.sentMessages().clear();
        View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        Rect frame = new Rect();
        decor.getWindowVisibleDisplayFrame(frame);
        assertEquals(String.valueOf(decor.getRootView().getHeight() - frame.bottom), lastSent("GotKeyBoardHeight"));

        activity.ShowKeyboard("x", EditorInfo.TYPE_CLASS_TEXT, 0);
        idle();
        activity.HideKeyboard();
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals("Notifications", nm.getNotificationChannel("push_fcm_chanel").getName().toString());
    }

    @Test
    public void toastAndBrowser() {
        activity.ShowToast("hello", true);
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        activity.openBrowser("https://example.com/page?a=1");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page?a=1", view.getDataString());
    }

    @Test
    public void updateAlertAndQuitAlert() {
        activity.showUpdateAlertView(0, "");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String url = "https://example.com/update";
        activity.showUpdateAlertView(1, url);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(forced.isShowing());
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());

        activity.showUpdateAlertView(2, url);
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close", optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(optional.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.showQuitAlert();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", shadowOf(quit).getTitle().toString());
        assertEquals("Do you want to quit the game?", shadowOf(quit).getMessage().toString());
        assertEquals("Cancel", quit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(quit.isShowing());
        assertFalse(activity.isFinishing());

        activity.showQuitAlert();
        AlertDialog quit2 = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", quit2.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        quit2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkModelFitReportsDisplayAndNotch() throws Exception {
        JSONObject fit = new JSONObject(activity.CheckModelFit());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, fit.getInt("width"));
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, fit.getInt("height"));
        assertEquals(0, fit.getInt("diffLR"));
        assertEquals(0, fit.getInt("diffT"));
        assertEquals(0, fit.getInt("diffB"));

        ShadowBuild.setManufacturer("OPPO");
        assertEquals(0, new JSONObject(activity.CheckModelFit()).getInt("diffLR"));
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertEquals(50, new JSONObject(activity.CheckModelFit()).getInt("diffLR"));

        for (String maker : new String[] {"HUAWEI", "Xiaomi", "vivo"}) {
            ShadowBuild.setManufacturer(maker);
            assertEquals(maker, 0, new JSONObject(activity.CheckModelFit()).getInt("diffLR"));
        }
    }

    @Test
    public void clipboardGivesPlainTextBack() {
        activity.copy2ClipboardText("copied text");
        assertEquals("copied text", activity.getClipboardText());

        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newHtmlText("h", "plain", "<b>html</b>"));
        assertEquals("", activity.getClipboardText());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void deviceIdentity() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", activity.getAndroidId());

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setImei("111");
        shadowOf(tm).setImei(1, "222");
        assertEquals("111,222", activity.getIMEI());
        // Robolectric's PackageManager grants its own package whatever the manifest asks; without asking, denied.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        String[] asked = info.requestedPermissions;
        info.requestedPermissions = new String[0];
        assertEquals("", activity.getIMEI());
        info.requestedPermissions = asked;
        shadowOf(tm).setImei(1, "");
        assertEquals("111", activity.getIMEI());

        ShadowBuild.setModel("X1");
        ShadowBuild.setBrand("acme");
        assertEquals("X1@acme", activity.getPhoneType());
        assertEquals("FR", activity.getCountryZipCode());

        ShadowWebSettings.setDefaultUserAgent("Agent\t1\u00e9/");
        assertEquals("Agent\\u00091\\u00e9/", activity.getDefaultUserAgent());
    }

    @Test
    public void macIsWlan0AddressOrEmpty() throws Exception {
        NetworkInterface wlan0 = NetworkInterface.getByName("wlan0");
        byte[] mac = wlan0 == null ? null : wlan0.getHardwareAddress();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; mac != null && i < mac.length; i++) {
            expected.append(i == 0 ? "" : ":").append(String.format("%02X", mac[i] & 0xff));
        }
        assertEquals(expected.toString(), activity.getMac());
    }

    @Test
    public void cachedStringComesBack() {
        activity.cacheStringValue("level", "7");
        assertEquals("7", activity.getCachedStringValue("level"));
        assertEquals("", activity.getCachedStringValue("never"));
    }

    @Test
    public void save2AlbumAsksForPermissionThenSaves() throws Exception {
        byte[] image = {1, 2, 3, 4};
        activity.save2Album(null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.save2Album(image);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(sent("Save2AlbumFinished").isEmpty());

        activity.onRequestPermissionsResult(101, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("failed", lastSent("Save2AlbumFinished"));

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(101, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("ok", lastSent("Save2AlbumFinished"));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));
        assertEquals(2, sent("Save2AlbumFinished").size());
    }

    @Test
    public void captchaDialogAnswersThroughJsBridge() throws Exception {
        activity.showCaptcha();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.dialogWebView);
        assertEquals("file:///android_asset/captcha.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("captcha.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("jsBridge.getData"));
        }
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("jsBridge");
        assertNotNull(bridge);

        bridge.getData("not json");
        idle();
        assertNull(lastSent("CaptchaFinished"));

        bridge.getData("{\"ret\":2}");
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertNull(lastSent("CaptchaFinished"));

        String pass = "{\"ret\":0,\"ticket\":\"t1\",\"randstr\":\"r\"}";
        WebView web2 = again.findViewById(R.id.dialogWebView);
        ((JsBridge) shadowOf(web2).getJavascriptInterface("jsBridge")).getData(pass);
        idle();
        assertEquals(pass, lastSent("CaptchaFinished"));
        assertFalse(again.isShowing());
    }
}
