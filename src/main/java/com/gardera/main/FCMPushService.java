/*
 * Receives Firebase Cloud Messaging events and handles each incoming message according to its
 * payloads. A refreshed token is logged and passed to an empty sendRegistrationToServer. A data
 * payload enqueues a one-off FCMWorker through WorkManager. A notification payload is shown as a
 * system notification that opens MainActivity when tapped. A message carrying both payloads does
 * both.
 */
package com.gardera.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMPushService extends FirebaseMessagingService {
    
    /**
     * On API 23 and later, where it exists, FLAG_IMMUTABLE is added to the caller's flags; older
     * releases get the flags unchanged. showNotification combines this with FLAG_ONE_SHOT, so the
     * tap intent fires at most once.
     */
    public static PendingIntent createPendingIntent(Context context, int requestCode, Intent intent, int flags) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    } else {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
    @Override
    public void onNewToken(String token) {
        Log.d("SimEmpire", "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("SimEmpire", "From: " + remoteMessage.getFrom());

        //是否有Data消息
        if (remoteMessage.getData().size() > 0) {
            Log.d("SimEmpire", "Message data payload: " + remoteMessage.getData());

            // Data messages are handed to WorkManager.
            scheduleJob();

        }

        //是否有Notification消息
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("SimEmpire", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification());
        }
    }

    private void sendRegistrationToServer(String token) {
        // The token is not forwarded anywhere.
    }

    /**
     * No input data or constraints are attached, so the worker runs as soon as WorkManager allows
     * and never sees the message payload.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(FCMWorker.class)
                .build();
        WorkManager.getInstance().beginWith(work).enqueue();
    }
   
    private void showNotification(RemoteMessage.Notification notifbody) {
       
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are finished so the tap
        // returns to that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = createPendingIntent(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        
        String channelId = this.getString(R.string.push_fcm_chanel);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(notifbody.getTitle())
                        .setContentText(notifbody.getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the settings the existing channel
            // has, so repeating this on every notification leaves them in place.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new push replaces the notification still showing instead of
        // stacking beside it.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
