/*
 * Tests the DriverLocation plugin end to end: each test drives the app through Page as its web
 * page would, plays GPS fixes and the main looper's clock under Robolectric, and reads what the
 * service POSTs to a local HTTP server. The server records each request into a shared queue,
 * answering with the status in a field each test may change and, if a test sets the hold future,
 * only once that completes. POSTs reach the server off the main thread, so each assertion about a
 * beacon waits on the queue in real time after advancing the looper.
 */
package com.dorvinor.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

/** The page's DriverLocation calls and the service's beacons, against a beacon server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DriverLocationTest {

    /**
     * Expected request for the fix that fix(12.9f) plays: speed 10 m/s becomes 36 km/h (10 × 3.6),
     * and the fractions are dropped, 12.9 m giving 12 and a bearing of 90.5 giving 90.
     */
    private static final String BEACON = "POST Bearer secret {\"latitude\":52.52,\"longitude\":13.4,"
            + "\"capturedAt\":1700000000000,\"accuracyMeters\":12,\"speedKph\":36,\"heading\":90}";

    private final Page page = new Page();
    private final BlockingQueue<String> beacons = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile int status = 204;
    /** The server answers once this completes. */
    private volatile CompletableFuture<Void> hold = CompletableFuture.completedFuture(null);
    private final HttpServer server;
    private final String endpoint;

    public DriverLocationTest() throws Exception {
        // Port 0 lets the system pick a free port, read back into endpoint once the server is
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Read before the request is recorded and held, so a held request keeps the status it
            // arrived under even if the test changes status while it waits.
            int answer = status;
            // Recorded before hold.join(), so the test can see a beacon while its answer is still
            // held back.
            beacons.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            hold.join();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/beacons";
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port before the next test builds its own server.
        server.stop(0);
    }

    private void grant(String permission) {
        shadowOf(page.activity.getApplication()).grantPermissions(permission);
    }

    private String startOptions(long intervalMs) {
        return "{\"token\":\"secret\",\"endpoint\":\"" + endpoint + "\",\"intervalMs\":" + intervalMs + "}";
    }

    /** The page puts the driver online, and the system starts the service. */
    private ShadowService online(long intervalMs) throws Exception {
        // start is refused without fine location, so it is granted before the page's call.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(page.call("start", startOptions(intervalMs)).getBoolean("success"));
        // The page's start only queues an intent; runServices delivers it and returns the built
        // service.
        return shadowOf(page.runServices());
    }

    /** The device's GPS reports a fix of the given accuracy. */
    private void fix(float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setTime(1_700_000_000_000L);
        fix.setAccuracy(accuracy);
        fix.setSpeed(10f);
        fix.setBearing(90.5f);
        shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private static void advance(long ms) {
        // Moves the main looper's clock forward and runs every task that comes due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void checkPermissionsCountsFineLocationOnly() throws Exception {
        // Coarse location alone still counts as denied.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("{\"location\":\"denied\"}", page.call("checkPermissions", "{}").getString("data"));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("{\"location\":\"granted\"}", page.call("checkPermissions", "{}").getString("data"));
    }

    @Test
    public void requestPermissionsPromptsOnlyWhileNotGranted() throws Exception {
        // Sent without waiting, because the reply comes only once the prompt below is answered.
        String id = page.send("requestPermissions", "{}");
        String[] asked = page.answer(true);
        Arrays.sort(asked);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        assertEquals("{\"location\":\"granted\"}", page.reply(id).getString("data"));

        ShadowActivity.PermissionsRequest prompt = shadowOf(page.activity).getLastRequestedPermission();
        // Asked again once granted, it answers at once and the last prompt stays the same object,
        // so no second prompt was raised.
        assertEquals("{\"location\":\"granted\"}", page.call("requestPermissions", "{}").getString("data"));
        assertSame(prompt, shadowOf(page.activity).getLastRequestedPermission());
    }

    @Test
    public void startIsRejectedWithoutTokenEndpointOrPermission() throws Exception {
        assertEquals("token and endpoint are required",
                page.call("start", "{\"token\":\"secret\"}").getJSONObject("error").getString("message"));
        // With token and endpoint present, the missing permission is the next rejection.
        assertEquals("Location permission has not been granted",
                page.call("start", startOptions(2000)).getJSONObject("error").getString("message"));
        // Neither refused start left an intent that builds the service.
        assertNull(page.runServices());
    }

    @Test
    public void goingOnlinePostsBeaconsFromTheForeground() throws Exception {
        ShadowService service = online(500);
        // Tapping the foreground notification opens MainActivity.
        Intent open = shadowOf(service.getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        fix(12.9f);
        // Half a second asked for, two seconds kept to.
        advance(1999);
        // A real-time wait, since the POST would go out from another thread.
        assertNull(beacons.poll(300, TimeUnit.MILLISECONDS));
        advance(1);
        assertEquals(BEACON, beacons.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void goingOfflineStopsReporting() throws Exception {
        ShadowService service = online(2000);
        assertTrue(page.call("stop", "{}").getBoolean("success"));
        page.runServices();
        assertTrue(service.isStoppedBySelf());
        fix(12.9f);
        // Two full two-second intervals pass with a fix on hand, so a stopped service shows as no
        // beacon at all.
        advance(4000);
        assertNull(beacons.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void fixesLessAccurateThan250MetresAreNotSent() throws Exception {
        online(2000);
        // Just past the 250 m limit.
        fix(251f);
        advance(2000);
        assertNull(beacons.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aRejectedTokenStopsTheService() throws Exception {
        for (int rejected : new int[] {401, 403}) {
            status = rejected;
            // Started directly with its own extras, so each pass of the loop gets a fresh service.
            ShadowService service = shadowOf(start(0));
            fix(12.9f);
            advance(2000);
            assertEquals(BEACON, beacons.poll(5, TimeUnit.SECONDS));
            // The rejection arrives on another thread and the stop goes through the main looper,
            // so it is idled in 10 ms steps for up to 5 seconds.
            for (int wait = 0; !service.isStoppedBySelf() && wait < 500; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(service.isStoppedBySelf());
            // Another interval after stopping must produce no beacon.
            advance(2000);
            assertNull(beacons.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void aTokenRefreshedWhileARejectedPostIsOpenKeepsReporting() throws Exception {
        status = 401;
        // An unfinished future keeps the 401 for the old token from being answered.
        hold = new CompletableFuture<>();
        ShadowService service = online(2000);
        fix(12.9f);
        advance(2000);
        assertEquals(BEACON, beacons.poll(5, TimeUnit.SECONDS));
        // The page brings a refreshed token before the server has answered the old one.
        status = 204;
        assertTrue(page.call("start", startOptions(2000).replace("secret", "fresh")).getBoolean("success"));
        page.runServices();
        // Only now does the old token's 401 come back, after the refreshed start has been
        // delivered.
        hold.complete(null);
        String beacon = null;
        // Up to five two-second intervals, since the beacon carrying the fresh token may not be
        // the first one after release.
        for (int tick = 0; beacon == null && tick < 5; tick++) {
            advance(2000);
            beacon = beacons.poll(1, TimeUnit.SECONDS);
        }
        assertEquals(BEACON.replace("secret", "fresh"), beacon);
        // The late 401 for the old token must not stop the service now holding the fresh one.
        assertFalse(service.isStoppedBySelf());
    }

    @Test
    public void aNullIntentOrABackgroundRestartStopsWithoutReporting() throws Exception {
        DriverLocationService service = Robolectric.buildService(DriverLocationService.class).create().get();
        // Not sticky, so the system does not restart it again after it stops.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Redelivered on API 30+ without background location: never in the foreground.
        ShadowService restarted = shadowOf(start(Service.START_FLAG_REDELIVERY));
        assertTrue(restarted.isStoppedBySelf());
        assertNull(restarted.getLastForegroundNotification());
    }

    /** The service started directly, as the system does, with the given start flags. */
    private DriverLocationService start(int flags) {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(DriverLocationService.ACTION_START)
                .putExtra(DriverLocationService.EXTRA_TOKEN, "secret")
                .putExtra(DriverLocationService.EXTRA_ENDPOINT, endpoint)
                .putExtra(DriverLocationService.EXTRA_INTERVAL_MS, 2000L);
        // Created, then given one start command with the given flags and start id 1.
        return Robolectric.buildService(DriverLocationService.class, intent).create().startCommand(flags, 1).get();
    }
}
