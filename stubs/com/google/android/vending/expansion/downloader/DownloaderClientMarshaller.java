/* Stand-in for the APK expansion downloader's entry point. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public final class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * Starts serviceClass and answers DOWNLOAD_REQUIRED when the main expansion file
     * (main.versionCode.packageName.obb in the OBB folder) is missing; else NO_DOWNLOAD_REQUIRED.
     */
    @SuppressWarnings("deprecation")
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        String pkg = context.getPackageName();
        PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
        File obbDir = context.getObbDir();
        if (obbDir != null && new File(obbDir, "main." + info.versionCode + "." + pkg + ".obb").isFile()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent service = new Intent(context, serviceClass);
        service.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(service);
        return DOWNLOAD_REQUIRED;
    }
}
