/*
 * Exposes location permission checks and starting and stopping the position service to the web
 * layer through the Capacitor bridge. Permission status is judged by fine location alone.
 * requestPermissions prompts only when that permission is missing, and its callback answers
 * through checkPermissions. start checks its inputs and the grant, then sends
 * DriverLocationService an intent with token, endpoint and interval; stop sends that service a
 * stop intent.
 */
package com.dorvinor.platform;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Bridges the WebView's notion of "online" to a native foreground
 * service. While a driver is online the service posts position beacons
 * to the server on its own.
 * <p>
 * Only a plain "granted" or "denied" ever reaches the web layer, the
 * denial reason never does.
 */
@CapacitorPlugin(name = "DriverLocation", permissions = { @Permission(alias = DriverLocationPlugin.LOCATION, strings = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }) })
public class DriverLocationPlugin extends Plugin {

    // Alias linking the annotation's permission group to requestPermissionForAlias; it also serves
    // as the key in the result object.
    static final String LOCATION = "location";

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        // A coarse-only grant reports denied, because only fine location is checked.
        result.put(LOCATION, granted(Manifest.permission.ACCESS_FINE_LOCATION) ? "granted" : "denied");
        call.resolve(result);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            checkPermissions(call);
            return;
        }
        // Capacitor finds the callback by its method name, so renaming afterLocation without
        // changing this string leaves the call unanswered.
        requestPermissionForAlias(LOCATION, call, "afterLocation");
    }

    @PermissionCallback
    private void afterLocation(PluginCall call) {
        checkPermissions(call);
    }

    @PluginMethod
    public void start(PluginCall call) {
        String token = call.getString("token");
        String endpoint = call.getString("endpoint");
        if (token == null || endpoint == null) {
            call.reject("token and endpoint are required");
            return;
        }
        // Refusing here is what lets the web layer know not to mark the
        // driver online.
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            call.reject("Location permission has not been granted");
            return;
        }
        Intent intent = new Intent(getContext(), DriverLocationService.class);
        intent.setAction(DriverLocationService.ACTION_START);
        intent.putExtra(DriverLocationService.EXTRA_TOKEN, token);
        intent.putExtra(DriverLocationService.EXTRA_ENDPOINT, endpoint);
        // Defaults to 5000 ms when intervalMs is absent, and is stored as a long extra.
        intent.putExtra(DriverLocationService.EXTRA_INTERVAL_MS, call.getInt("intervalMs", 5000).longValue());
        // From API 26 a service started this way must call startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= 26) {
            ContextCompat.startForegroundService(getContext(), intent);
        } else {
            getContext().startService(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), DriverLocationService.class);
        intent.setAction(DriverLocationService.ACTION_STOP);
        getContext().startService(intent);
        // Resolves once the intent is sent, without waiting for the service to stop.
        call.resolve();
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
