/*
 * Keeps posting the driver's position from a foreground service, so updates continue while the app
 * is in the background. A start intent carries a token, endpoint and interval; the service shows
 * an ongoing notification, then subscribes to GPS and network fixes on a dedicated worker thread.
 * The location listener only stores the newest fix, and a repeating upload task on the same looper
 * posts that fix as JSON every interval. A stop intent, a null intent, onDestroy or a 401/403
 * reply tears reporting down through stopReporting. lastStartId ties each post to the start it ran
 * under, so a rejection cannot cancel a newer start.
 */
package com.dorvinor.platform;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Foreground service that posts the driver's position to the server
 * while they are online, so updates keep arriving with the screen off
 * or the app in the background.
 */
public class DriverLocationService extends Service {

    /**
     * Matched against the intent action in onStartCommand; anything other than stop is handled as
     * a start.
     */
    public static final String ACTION_START = "com.dorvinor.platform.LOCATION_START";
    public static final String ACTION_STOP = "com.dorvinor.platform.LOCATION_STOP";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ENDPOINT = "endpoint";
    /**
     * The interval must be put as a long, because getLongExtra falls back to the default for other
     * types.
     */
    public static final String EXTRA_INTERVAL_MS = "intervalMs";

    private static final String TAG = "DriverLocation";
    private static final String CHANNEL_ID = "smedia-driving";
    /**
     * Passed to startForeground, which requires a nonzero id.
     */
    private static final int NOTIFICATION_ID = 4711;
    /**
     * Used when the start intent has no interval; onStartCommand raises any value below 2000 to
     * 2000.
     */
    private static final long DEFAULT_INTERVAL_MS = 5000;
    // Fixes less accurate than this are not sent.
    private static final float MAX_ACCURACY_METERS = 250f;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by upload and
     * send, hence volatile.
     */
    private volatile String token;
    private volatile String endpoint;
    private volatile long intervalMs = DEFAULT_INTERVAL_MS;
    private volatile boolean running;
    /**
     * The startId of the most recent accepted start, captured by send so that a rejection can tell
     * whether a newer start has arrived.
     */
    private volatile int lastStartId;

    private LocationManager locations;
    private HandlerThread worker;
    private Handler handler;
    /**
     * Null until the first fix arrives, and upload sends nothing while it is null.
     */
    private volatile Location latest;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only the newest fix is kept, so the interval sets the post rate. For example, with
            // GPS at one fix per second and a 5000 ms interval, each post carries the latest of
            // about five fixes.
            latest = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    private final Runnable upload = new Runnable() {
        @Override
        public void run() {
            // Ends the loop if stopReporting ran while this task was already executing.
            if (!running) return;
            Location fix = latest;
            if (fix != null) send(fix);
            // A rejected post stops reporting on the main thread, which nulls handler. Reading it
            // once means that case ends the loop rather than throwing.
            Handler current = handler;
            // If no new fix has arrived, the next tick resends the same fix.
            if (current != null) current.postDelayed(this, intervalMs);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like an explicit stop.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopReporting();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Android may restart this service on its own after it was killed,
        // redelivering the last intent. On Android 11+ such a background restart
        // without background location cannot go into the foreground, so
        // startForeground() would throw and take the process down.
        boolean restarted = (flags & START_FLAG_REDELIVERY) != 0;
        if (restarted && Build.VERSION.SDK_INT >= 30
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "restarted in the background without background location; stopping");
            stopSelf();
            return START_NOT_STICKY;
        }
        token = intent.getStringExtra(EXTRA_TOKEN);
        endpoint = intent.getStringExtra(EXTRA_ENDPOINT);
        // An interval of 500 becomes 2000, and a missing extra gives 5000.
        intervalMs = Math.max(2000, intent.getLongExtra(EXTRA_INTERVAL_MS, DEFAULT_INTERVAL_MS));
        if (token == null || endpoint == null) {
            Log.w(TAG, "start without a token or endpoint; refusing");
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // Reporting starts only after this succeeds, so location updates never run outside the
            // foreground.
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (RuntimeException denied) {
            // Never let this take the process down with it.
            Log.w(TAG, "not allowed to run in the foreground; stopping", denied);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Set only once the start is accepted, so a refused start leaves pending rejections
        // comparing against the previous start.
        lastStartId = startId;
        startReporting();
        // Redeliver the start intent if the system kills the service.
        return START_REDELIVER_INTENT;
    }

    @SuppressLint("MissingPermission") // guarded by the plugin's permission check
    private void startReporting() {
        // A repeated start only refreshes token, endpoint and interval, which the running loop
        // picks up on its next tick; it creates no second thread or subscription.
        if (running) return;
        running = true;
        // The blocking HTTP posts in send run on this thread, never the main one. Listener
        // callbacks share the looper, so fixes and uploads are handled one at a time.
        worker = new HandlerThread("driver-location");
        worker.start();
        handler = new Handler(worker.getLooper());
        locations = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS fixes are requested at most every 1000 ms or 5 m, network fixes every 5000 ms or
            // 25 m. If neither provider is enabled, the loop still runs but sends nothing.
            if (locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locations.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 1000, 5, listener, worker.getLooper());
            }
            if (locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locations.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 5000, 25, listener, worker.getLooper());
            }
        } catch (SecurityException denied) {
            Log.w(TAG, "location permission missing", denied);
            stopReporting();
            stopSelf();
            return;
        }
        // The first post waits one full interval, which gives the providers time to deliver a fix.
        handler.postDelayed(upload, intervalMs);
    }

    /**
     * Every step checks for null, so this can run more than once, for example on stop and again in
     * onDestroy.
     */
    private void stopReporting() {
        running = false;
        if (locations != null) {
            try { locations.removeUpdates(listener); } catch (SecurityException ignored) {}
        }
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // With running already false, an upload that is still in progress returns without
        // rescheduling itself.
        if (worker != null) worker.quitSafely();
        handler = null;
        worker = null;
    }

    @Override
    public void onDestroy() {
        stopReporting();
        super.onDestroy();
    }

    /** Fire and forget. A missed beacon is superseded by the next one. */
    private void send(Location fix) {
        // A fix reporting 300 m accuracy is dropped, while a fix with no accuracy at all is still
        // sent.
        if (fix.hasAccuracy() && fix.getAccuracy() > MAX_ACCURACY_METERS) {
            return;
        }
        HttpURLConnection connection = null;
        // Captured before the blocking post, because a new start can reach the main thread while
        // this post waits.
        int sentFor = lastStartId;
        try {
            JSONObject body = new JSONObject();
            body.put("latitude", fix.getLatitude());
            body.put("longitude", fix.getLongitude());
            body.put("capturedAt", fix.getTime());
            if (fix.hasAccuracy()) body.put("accuracyMeters", (int) fix.getAccuracy());
            // Converts metres per second to km/h; for example, 10 m/s becomes 36.
            if (fix.hasSpeed()) body.put("speedKph", (int) (fix.getSpeed() * 3.6f));
            if (fix.hasBearing()) body.put("heading", (int) fix.getBearing());

            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Blocks for up to the 8000 ms timeouts. Statuses other than 401 and 403 are ignored.
            int status = connection.getResponseCode();
            // The token was rejected; carrying on would post forever.
            if (status == 401 || status == 403) {
                Log.w(TAG, "beacon rejected with " + status + "; stopping");
                // Torn down on the main thread, where starts arrive, unless a start has come since
                // this post, as it may bring a refreshed token. stopSelf(sentFor) also spares a
                // start still on its way.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Runs on the main thread, like onStartCommand, so this comparison cannot
                    // interleave with a start being handled.
                    if (sentFor != lastStartId) return;
                    stopReporting();
                    // stopSelf(int) stops the service only if sentFor is still its most recent
                    // startId.
                    stopSelf(sentFor);
                });
            }
        } catch (Exception e) {
            Log.d(TAG, "beacon post failed", e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 onward; on older versions the builder's
        // priority governs how the notification is shown.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Driving", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while you are online and sharing your position.");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification brings the existing MainActivity forward instead of stacking a
        // new one.
        PendingIntent pending = PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("You are online")
                .setContentText("Sharing your position so jobs can reach you.")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pending)
                .build();
    }
}
