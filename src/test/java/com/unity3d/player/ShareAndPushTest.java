/*
 * Checks the activity's sharing, push, analytics, expansion download, WeChat pay and image cache
 * paths in the Robolectric sandbox. Most checks read what each path leaves behind: started
 * intents, log lines under fixed tags, files on emulated external storage, scheduled alarms and
 * messages sent to Unity. External storage is mounted with space registered before each test. The
 * WorkManager singletons are cleared after each test, because sandbox statics outlive a single
 * test. WeChat's presence and version are simulated by installing a package with a chosen version
 * code, and md5() rebuilds the hex names that the cache and share code give their files.
 */
package com.unity3d.player;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.share.widget.ShareDialog;
import com.gardera.ec2.ExpansionAlarmReceiver;
import com.gardera.ec2.ExpansionDownloaderService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public class ShareAndPushTest extends UnityTestBase {
    private Application app;

    /**
     * The mounted state and StatFs figures let the cache and share code see writable storage with
     * room; the image cache test lowers the figures later to reach the low-space path.
     */
    @Before
    public void mountStorage() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
    }

    /** The sandbox keeps static state from test to test: forget a WorkManager started before or here. */
    @After
    public void forgetWorkManager() {
        // Clearing the startup initializer and both WorkManager instances makes the next
        // initialization build a new WorkManager instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
    }

    @Test
    public void facebookShareShowsThePhotoAndLogsEachAnswer() {
        // Three answers, paired by index with the codes below: OK with a post id, cancelled with
        // no data, and OK carrying an error message.
        Intent[] answers = {new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "p1"), null,
                new Intent().putExtra(ShareDialog.EXTRA_ERROR_MESSAGE, "boom")};
        int[] codes = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_OK};
        for (int i = 0; i < 3; i++) {
            // A 4 by 3 PNG, so the size check below proves the bytes were decoded into the shared
            // photo.
            activity.shareImage2FB(png(4, 3));
            ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ShareDialog.ACTION_SHARE, share.intent.getAction());
            Bitmap photo = (Bitmap) share.intent.getParcelableArrayListExtra(ShareDialog.EXTRA_PHOTOS).get(0);
            assertEquals(4, photo.getWidth());
            assertEquals(3, photo.getHeight());
            // Feeding the result back to the activity makes the share callback log one line per
            // round.
            shadowOf(activity).receiveResult(share.intent, codes[i], answers[i]);
        }
        // Only lines that mention facebook are compared, in round order.
        assertEquals(Arrays.asList("Share to facebook success.", "Cancel to share to facebook.",
                "Share to facebook failed with error, boom"),
                logs("SimEmpire").stream().filter(m -> m.contains("facebook")).collect(Collectors.toList()));
    }

    @Test
    public void wechatShareSavesTheShotAndSendsItAsFileProviderUriOrPath() throws Exception {
        long before = System.currentTimeMillis();
        activity.shareImage2WX("wxapp", 1, png(4, 3));
        long after = System.currentTimeMillis();
        // The cache folder sits under the app's external data path, named after the package.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.gardera.ec2/cache/TKGBlue");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        boolean named = false;
        // The name is the MD5 of screenshot- plus the save time in milliseconds, so every
        // millisecond between the two readings is tried.
        for (long t = before; t <= after; t++) {
            named |= saved[0].getName().equals(md5("screenshot-" + t) + ".cache");
        }
        assertTrue(saved[0].getName(), named);
        // WeChat is not installed yet, so the shot is still saved but no request is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // This version code gets a content URI through the app's FileProvider; the code one below
        // it, used next, gets a plain file path.
        installWeChat(654314752);
        activity.shareImage2WX("wxapp", 1, png(4, 3));
        Intent req = shadowOf(app).getNextStartedActivity();
        assertEquals(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, req.getIntExtra(ConstantsAPI.EXTRA_COMMAND_TYPE, 0));
        assertEquals(1, req.getIntExtra(SendMessageToWX.EXTRA_SCENE, -1));
        String path = req.getStringExtra(WXImageObject.EXTRA_IMAGE_PATH);
        // 32 hex digits, the MD5 file name, under the image_cache root.
        assertTrue(path, path.matches("content://com\\.gardera\\.ec2\\.fileprovider/image_cache/[0-9a-f]{32}\\.cache"));
        // The URI's last segment names the same file in the cache folder.
        assertTrue(new File(dir, path.substring(path.lastIndexOf('/') + 1)).isFile());

        installWeChat(654314751);
        activity.shareImage2WX("wxapp", 0, png(4, 3));
        req = shadowOf(app).getNextStartedActivity();
        // The scene argument is passed through: 0 here and 1 in the first request.
        assertEquals(0, req.getIntExtra(SendMessageToWX.EXTRA_SCENE, -1));
        path = req.getStringExtra(WXImageObject.EXTRA_IMAGE_PATH);
        assertEquals(dir.getPath(), new File(path).getParent());
        assertTrue(new File(path).isFile());
    }

    @Test
    public void bind2PushPostsTheTokenAndLogsTheAnswerOrTheFailure() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bind", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] answer = "bound".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bind";
        try {
            activity.bind2Push(url, "u1");
            // The bind runs off the test thread, so the test waits for its log line; the server is
            // stopped even if the wait fails.
            waitFor(() -> logs("SimEmpire").contains("Bind to push success: bound"));
        } finally {
            server.stop(0);
        }
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("POST "));
        // substring(5) drops POST and its space, leaving the JSON body.
        JSONObject body = new JSONObject(requests.get(0).substring(5));
        assertEquals(3, body.length());
        assertEquals("FCM", body.getString("pushType"));
        assertEquals("u1", body.getString("accountId"));
        // The posted token is the one FirebaseMessaging hands out in the sandbox.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), body.getString("token"));

        // The server is stopped by now, so this call must fail and log the reason.
        activity.bind2Push(url, "u1");
        waitFor(() -> logs("SimEmpire").stream().anyMatch(m -> m.startsWith("Bind to push failed, ")));
    }

    @Test
    public void firebaseEventsCarryEachJsonValueAsTextAndStillLogWithoutJson() {
        // Numbers arrive as text too, so level 3 is logged as level=3; hero comes first in the
        // logged bundle.
        activity.logFirebaseEvent("level_up", "{\"level\":3,\"hero\":\"ann\"}");
        // Text that is not JSON still logs the event, with empty parameters.
        activity.logFirebaseEvent("opened", "not json");
        assertEquals(Arrays.asList("Logging event: level_up {hero=ann, level=3}", "Logging event: opened {}"), logs("FA"));
    }

    @Test
    public void pushServiceRunsTheWorkerPostsTheNotificationAndLogsTheToken() throws Exception {
        // Clearing first means the provider set up next initializes WorkManager for this test,
        // whatever an earlier test left.
        forgetWorkManager();
        // The authority is the app package, com.gardera.ec2, with the androidx-startup suffix.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.gardera.ec2.androidx-startup");
        FCMPushService service = Robolectric.setupService(FCMPushService.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        WorkManager work = WorkManager.getInstance(app);
        String tag = FCMWorker.class.getName();
        assertTrue(work.getWorkInfosByTag(tag).get().isEmpty());

        // A data-only message hands its work to a worker tagged with FCMWorker's class name and
        // posts nothing.
        service.onMessageReceived(new RemoteMessage("sender", Map.of("k", "v"), null));
        waitFor(() -> {
            try {
                List<WorkInfo> infos = work.getWorkInfosByTag(tag).get();
                return infos.size() == 1 && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // A message with a notification part posts it directly on the push channel and starts no
        // new work, as the count of 1 below shows.
        service.onMessageReceived(new RemoteMessage("sender", null, new RemoteMessage.Notification("Title", "Body")));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification shown = posted.get(0);
        assertEquals("push_fcm_chanel", shown.getChannelId());
        assertEquals("Title", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Body", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Tapping the notification opens MainActivity.
        ShadowPendingIntent tap = shadowOf(shown.contentIntent);
        assertTrue(tap.isActivity());
        assertEquals(MainActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
        assertEquals(1, work.getWorkInfosByTag(tag).get().size());

        service.onNewToken("tok1");
        assertTrue(logs("SimEmpire").contains("Refreshed token: tok1"));
    }

    @Test
    public void expansionAlarmStartsTheDownloaderWhichSetsARetryAlarmWhenTheLicenceIsRefused() {
        // The receiver starts the downloader service.
        new ExpansionAlarmReceiver().onReceive(app, new Intent());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ExpansionDownloaderService.class.getName(), start.getComponent().getClassName());

        ExpansionDownloaderService service =
                Robolectric.buildService(ExpansionDownloaderService.class, start).create().startCommand(0, 1).get();
        assertTrue(logs("LVLDL").get(0).startsWith("Licence refused"));
        // The refusal schedules a broadcast back to the receiver as a retry, and the service stops
        // itself.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        ShadowPendingIntent retry = shadowOf(alarm.operation);
        assertTrue(retry.isBroadcast());
        assertEquals(ExpansionAlarmReceiver.class.getName(), retry.getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void wechatPayNeedsWeChatAndItsPayLevelThenSendsASignedRequestAndReportsEachAnswer() throws Exception {
        // The WeChat pay bridge is a private field of the activity, read by reflection.
        UAInterface wechat = ReflectionHelpers.getField(activity, "uaInterface");
        // Three tries: WeChat not installed, installed at 570425344, then one above that; only the
        // last starts a request.
        wechat.doWXPay("order1", "wxapp", "partner", "prepay", "secret");
        installWeChat(570425344);
        wechat.doWXPay("order1", "wxapp", "partner", "prepay", "secret");
        assertNull(shadowOf(app).getNextStartedActivity());

        installWeChat(570425345);
        wechat.doWXPay("order1", "wxapp", "partner", "prepay", "secret");
        Bundle req = shadowOf(app).getNextStartedActivity().getExtras();
        assertEquals(ConstantsAPI.COMMAND_PAY_BY_WX, req.getInt(ConstantsAPI.EXTRA_COMMAND_TYPE));
        // The request carries the order's ids and the fixed package value Sign=WXPay.
        String[][] fields = {{"appid", "wxapp"}, {"partnerid", "partner"}, {"prepayid", "prepay"}, {"packagevalue", "Sign=WXPay"}};
        for (String[] field : fields) {
            assertEquals(field[1], req.getString("_wxapi_payreq_" + field[0]));
        }
        // The signature covers the fields sorted by name, joined as key=value with &, then
        // key=secret; its upper-case MD5 must match, with nonce and timestamp taken from the
        // request.
        String signed = String.format("appid=wxapp&noncestr=%s&package=Sign=WXPay&partnerid=partner&prepayid=prepay&timestamp=%s&key=secret",
                req.getString("_wxapi_payreq_noncestr"), req.getString("_wxapi_payreq_timestamp"));
        assertEquals(md5(signed).toUpperCase(), req.getString("_wxapi_payreq_sign"));

        // Each answer code reaches Unity through the static callback: 0 reports success with the
        // order id, -2 a cancel, -4 a denial and -1 a command error.
        for (int code : new int[] {0, -2, -4, -1}) {
            UAInterface.wxPayCallback(new Intent().putExtra(ConstantsAPI.EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX)
                    .putExtra(ConstantsAPI.EXTRA_ERR_CODE, code));
        }
        // The first two entries come from the refused tries above.
        assertEquals(Arrays.asList("201,NotInstalled", "204,Current version not supported to pay", "200,order1",
                "202,User cancel", "300,Auth denied", "201,Command error"), sent("PayFinished"));
    }

    @Test
    public void imageCacheGivesBackSavedImagesRefreshingTheirTimeAndTrimsTheOldestWhenFull() throws Exception {
        ImageFileCache cache = new ImageFileCache(app);
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // Saved under the MD5 of its key plus .cache, at quality 80.
        cache.saveBitmap(bitmap, "pic", 80);
        File pic = new File(cache.getDirectory(), md5("pic") + ".cache");
        // Set far in the past, so the refresh on reading is visible.
        assertTrue(pic.setLastModified(1000));
        Bitmap back = cache.getImage("pic");
        assertEquals(4, back.getWidth());
        assertEquals(3, back.getHeight());
        // Reading the image sets its time to now.
        assertTrue(pic.lastModified() > 1_000_000);
        // An unknown key gives null.
        assertNull(cache.getImage("other"));

        // 16 MB of older files passes the 10 MB size: the oldest 0.4 * 5 + 1 files go.
        for (int i = 0; i < 4; i++) {
            File old = new File(cache.getDirectory(), "old" + i + ".cache");
            try (RandomAccessFile file = new RandomAccessFile(old, "rw")) {
                // 4 << 20 makes each file 4 MiB, 16 MiB across the four.
                file.setLength(4 << 20);
            }
            // The times run from 2000 to 5000 ms, all older than pic after its refresh, so old0 to
            // old2 are the three files that go.
            assertTrue(old.setLastModified(2000 + i * 1000));
        }
        // Trimming happens when a cache is constructed, so a new instance over the same folder
        // does it.
        new ImageFileCache(app);
        String[] left = cache.getDirectory().list();
        Arrays.sort(left);
        assertEquals(Arrays.asList(md5("pic") + ".cache", "old3.cache"), Arrays.asList(left));

        // Under 10 MB free nothing is saved.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        // With too little space reported, the save is skipped without an error.
        cache.saveBitmap(bitmap, "low", 80);
        assertFalse(new File(cache.getFullPath("low")).exists());
        // An empty folder with little space left has nothing to trim, in both caches.
        for (File file : cache.getDirectory().listFiles()) {
            assertTrue(file.delete());
        }
        // Both cache classes are constructed over little space and no files; the folder stays
        // empty.
        new ImageFileCache(app);
        new com.gardera.main.ImageFileCache(app);
        assertEquals(0, cache.getDirectory().list().length);
    }

    /**
     * Installs or replaces the WeChat package, with the given version code as the apiLevel the
     * code checks.
     */
    private void installWeChat(int apiLevel) {
        PackageInfo info = new PackageInfo();
        info.packageName = ConstantsAPI.WX_PACKAGE;
        info.versionCode = apiLevel;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG bytes.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String md5(String text) throws Exception {
        // Signum 1 keeps the digest positive, and %032x puts back the leading zeros BigInteger
        // drops.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
    }

    private static List<String> logs(String tag) {
        // Only the message text of each ShadowLog entry for the tag, in logged order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
