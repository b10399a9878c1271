package com.dorvinor.platform;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as the device: MainActivity opens as from the launcher, then the
 * page's DriverLocation calls go out in order, the person answers the permission prompt, the GPS
 * reports the fixes given and the service runs for the seconds given. Not part of the test run;
 * the README's start command runs it, with -Dcalls, -Danswer, -Dfixes and -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Page page = new Page();
        Bridge bridge = page.activity.getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("loaded " + shadowOf(page.webView).getLastLoadedUrl()
                + " with plugins " + ((Map<?, ?>) plugins.get(bridge)).keySet());

        for (String call : System.getProperty("calls", "checkPermissions").split(";")) {
            // A call is its method's name, then its options as JSON, if any.
            int options = call.indexOf('{');
            String method = (options < 0 ? call : call.substring(0, options)).trim();
            String id = page.send(method, options < 0 ? "{}" : call.substring(options));
            if (method.equals("requestPermissions") && page.activity.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                boolean allow = !"deny".equals(System.getProperty("answer"));
                page.answer(allow);
                System.out.println("permission prompt answered: " + (allow ? "allow" : "deny"));
            }
            System.out.println(method + " -> " + page.reply(id));
            DriverLocationService service = page.runServices();
            if (method.equals("start") && service != null) drive(page, service);
        }
    }

    /** Plays the GPS and lets the looper clock run, a tenth of a second at a time. */
    private static void drive(Page page, DriverLocationService service) throws InterruptedException {
        String[] fixes = System.getProperty("fixes", "").trim().split("\\s+");
        LocationManager locations = (LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE);
        long steps = Long.getLong("seconds", 10) * 10;
        for (long step = 0; step < steps && !shadowOf(service).isStoppedBySelf(); step++) {
            int next = (int) (step * fixes.length / steps);
            if (step == next * steps / fixes.length && !fixes[next].isEmpty()) {
                // latitude,longitude[,accuracy m[,speed m/s[,bearing]]]
                String[] value = fixes[next].split(",");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(value[0]));
                fix.setLongitude(Double.parseDouble(value[1]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                if (value.length > 2) fix.setAccuracy(Float.parseFloat(value[2]));
                if (value.length > 3) fix.setSpeed(Float.parseFloat(value[3]));
                if (value.length > 4) fix.setBearing(Float.parseFloat(value[4]));
                shadowOf(locations).simulateLocation(fix);
                System.out.println("gps " + fixes[next]);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        if (shadowOf(service).isStoppedBySelf()) System.out.println("service stopped itself");
    }
}
