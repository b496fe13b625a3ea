/*
 * Runs as a foreground service that polls an HTTP endpoint for notifications tied to the device
 * token kept in shared preferences, and raises a ringing, vibrating alert for each new one.
 * onCreate creates the notification channels, posts the ongoing monitor notification, then
 * schedules pollSafely on one background thread. Each poll compares the returned ids with the
 * "seen_ids" set in preferences and writes the updated set back. showAlert is called only after a
 * first baseline poll has set "initialized".
 */
package com.belnotec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DispatchPollingService extends Service {
    private static final String API = "https://dispatch-service.example/_api/notifications";
    public static final String PREFS = "bangbang_dispatch";
    public static final String KEY_DEVICE = "device_token";
    private static final String MONITOR_CHANNEL = "bangbang_provider_monitor";
    private static final String ALERT_CHANNEL = "bangbang_dispatch_v2";
    private static final int FOREGROUND_ID = 87001;
    /**
     * Created in onCreate and shut down in onDestroy; shutdownNow also interrupts a poll that is
     * in progress.
     */
    private ScheduledExecutorService scheduler;

    @Override public void onCreate() {
        super.onCreate();
        createChannels();
        Notification monitor = new NotificationCompat.Builder(this, MONITOR_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("帮帮接单提醒已开启")
                .setContentText("有新服务任务时会响铃并震动提醒")
                .setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW).build();
        // Runs after createChannels because on API 26+ this notification refers to
        // MONITOR_CHANNEL, which must already exist.
        startForeground(FOREGROUND_ID, monitor);
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Poll the server every eight seconds, starting one second after creation.
        scheduler.scheduleWithFixedDelay(this::pollSafely, 1, 8, TimeUnit.SECONDS);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is
     * ignored because all setup happens in onCreate.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }
    @Override public void onDestroy() { if (scheduler != null) scheduler.shutdownNow(); super.onDestroy(); }
    /**
     * Returning null means the service can be started but not bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    private void createChannels() {
        // Channels exist only from API 26; on older versions each notification's own priority,
        // sound and vibration settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel monitor = new NotificationChannel(MONITOR_CHANNEL, "帮帮接单监听", NotificationManager.IMPORTANCE_LOW);
        monitor.setDescription("保持服务者接单提醒在线");
        monitor.setSound(null, null);
        manager.createNotificationChannel(monitor);
        // Channel sound/vibration are immutable after creation.
        NotificationChannel alert = new NotificationChannel(ALERT_CHANNEL, "帮帮派单提醒", NotificationManager.IMPORTANCE_HIGH);
        alert.enableVibration(true);
        // Waits 0 ms, then vibrates 350, pauses 180, vibrates 350, pauses 180 and vibrates 650,
        // about 1.7 seconds in all.
        alert.setVibrationPattern(new long[]{0, 350, 180, 350, 180, 650});
        alert.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
        manager.createNotificationChannel(alert);
    }

    private void pollSafely() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            String device = prefs.getString(KEY_DEVICE, "");
            // A missing token reads as "" and fails this 8–100 character pattern, so no request is
            // sent until a valid token is stored.
            if (device == null || !device.matches("[A-Za-z0-9_-]{8,100}")) return;
            // The system property "bangbang.api" overrides the endpoint; without it API is used.
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("bangbang.api", API)).openConnection();
            try {
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("X-Device-Token", device);
                // On any non-200 status the method returns early, and the finally block still
                // disconnects.
                if (connection.getResponseCode() != 200) return;
                JSONArray notices = new JSONObject(read(connection.getInputStream())).optJSONArray("notifications");
                if (notices == null) return;
                // Copied because the set from getStringSet must not be modified; seen stays the
                // pre-poll snapshot while next collects the new ids.
                Set<String> seen = new HashSet<>(prefs.getStringSet("seen_ids", new HashSet<>()));
                boolean initialized = prefs.getBoolean("initialized", false);
                Set<String> next = new HashSet<>(seen);
                // Alert in reverse list order, from the last entry to the first.
                for (int index = notices.length() - 1; index >= 0; index--) {
                    JSONObject notice = notices.optJSONObject(index);
                    // Entries that are read or have no id are skipped and not recorded.
                    if (notice == null || notice.optBoolean("read", false)) continue;
                    String id = notice.optString("id", "");
                    if (id.isEmpty() || seen.contains(id)) continue;
                    next.add(id);
                    // On the first successful poll initialized is false, so notifications that
                    // already exist are recorded without ringing.
                    if (initialized) showAlert(notice);
                }
                // Once the stored history exceeds 40 ids, reset it to the ids of this response.
                if (next.size() > 40) {
                    // For example, 38 stored ids plus 3 new ones give 41, so the set is rebuilt
                    // from this response alone, read entries included.
                    next.clear();
                    for (int index = 0; index < notices.length(); index++) {
                        JSONObject notice = notices.optJSONObject(index);
                        if (notice != null && !notice.optString("id", "").isEmpty()) next.add(notice.optString("id"));
                    }
                }
                // Even when every visible notification is already seen, this
                // records the current device's baseline so future orders alert.
                prefs.edit().putStringSet("seen_ids", next).putBoolean("initialized", true).apply();
            } finally { connection.disconnect(); }
        } catch (Exception ignored) {}
    }

    private void showAlert(JSONObject notice) {
        long orderId = notice.optLong("orderId", 0);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (orderId > 0) intent.putExtra("bangbang_order_id", orderId);
        // A positive orderId such as 5 gives request code 5, and the modulo keeps larger ids
        // within int range; otherwise the id string's hash is used.
        int requestCode = orderId > 0 ? (int) (orderId % Integer.MAX_VALUE) : notice.optString("id", "notice").hashCode();
        // FLAG_UPDATE_CURRENT refreshes the order extra when the request code repeats;
        // FLAG_IMMUTABLE is required on API 31+.
        PendingIntent pending = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = new NotificationCompat.Builder(this, ALERT_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notice.optString("title", "帮帮新派单"))
                .setContentText(notice.optString("body", "请立即查看服务任务"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notice.optString("body", "请立即查看服务任务")))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVibrate(new long[]{0, 350, 180, 350, 180, 650})
                .setSound(sound)
                .setAutoCancel(true).setContentIntent(pending).build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tagging with ALERT_CHANNEL and reusing requestCode makes a repeat alert for the same
        // order replace the earlier one.
        if (manager != null) manager.notify(ALERT_CHANNEL, requestCode, notification);
    }

    /**
     * Reads the whole body as UTF-8 and joins lines without line breaks; try-with-resources closes
     * the stream.
     */
    private static String read(InputStream input) throws Exception { StringBuilder text = new StringBuilder(); try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) text.append(line); } return text.toString(); }
}
