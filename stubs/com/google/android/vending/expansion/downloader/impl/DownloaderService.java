/*
 * Stand-in for the expansion downloader service. On start it asks the licence server (which
 * refuses), logs that, sets an alarm for the app's alarm receiver to try again and stops.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    public static final String EXTRA_PENDING_INTENT = "EPI";
    public static final String ACTION_RETRY = "android.intent.action.DOWNLOAD_WAKEUP";
    public static final long RETRY_DELAY_MS = 60_000L;
    private static final String TAG = "LVLDL";

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The library's service checks the licence with Google Play and then downloads the
        // expansion files; here the check always refuses, so nothing is ever downloaded.
        int response = LicenseServer.checkLicense(getPackageName(), getPublicKey(), getSALT());
        if (response != LicenseServer.LICENSED) {
            Log.w(TAG, "Licence refused (response " + response + "); expansion files not downloaded, retrying later");
            Intent retry = new Intent(ACTION_RETRY);
            retry.setClassName(getPackageName(), getAlarmReceiverClassName());
            PendingIntent alarm = PendingIntent.getBroadcast(this, 0, retry,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, alarm);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
