package com.unity3d.player;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Currency;

/**
 * Small helpers shared by the activity, the login bridge and the image cache: currency symbols,
 * the string cache, saving to the gallery and MD5 keys.
 */
public class Util {
    private static final String CACHE_NAME = "SimEmpireCache";

    // The currency's own symbol for an ISO 4217 code, e.g. "$" for USD; an unknown code is kept.
    public static String getCurrencySymbol(String currencyCode) {
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (IllegalArgumentException e) {
            return currencyCode;
        }
    }

    // A key never stored gives "".
    public static String getCachedString(Context context, String key) {
        return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void cacheString(Context context, String key, String value) {
        context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Without the storage permission it asks for it under request code 101 and answers
     * "request-permission"; otherwise it writes the image to the pictures folder and answers the
     * file's path.
     */
    public static String saveImageToGallery(byte[] imageBytes, Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            return "request-permission";
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(imageBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    // Lower-case hex MD5 of the text's UTF-8 bytes.
    public static String getMD5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
