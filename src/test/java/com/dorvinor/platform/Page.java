package com.dorvinor.platform;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app opened as its launcher icon would open it, and driven as its web page and the person at
 * a permission prompt would: calls go in through Capacitor's androidBridge interface and replies
 * come back as window.Capacitor.fromNative(...).
 */
final class Page {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private ServiceController<DriverLocationService> service;
    private int calls;
    private int starts;

    Page() {
        // A device has a current WebView package, and Capacitor checks its version.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** Sends a DriverLocation call as the page does; returns its callback id. */
    String send(String method, String options) {
        String id = String.valueOf(++calls);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"DriverLocation\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The reply that the page receives for a call. */
    JSONObject reply(String id) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        for (int wait = 0; wait < 1000; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (id.equals(reply.getString("callbackId"))) return reply;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to call " + id);
    }

    JSONObject call(String method, String options) throws Exception {
        return reply(send(method, options));
    }

    /** Waits for the system's permission prompt and answers it; returns what it asked for. */
    String[] answer(boolean allow) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        for (int wait = 0; shadow.getLastRequestedPermission() == null && wait < 1000; wait++) Thread.sleep(10);
        ShadowActivity.PermissionsRequest prompt = shadow.getLastRequestedPermission();
        if (prompt == null) throw new AssertionError("no permission prompt");
        int[] results = new int[prompt.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(activity.getApplication()).grantPermissions(prompt.requestedPermissions);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results);
        return prompt.requestedPermissions;
    }

    /** Hands the service intents that the app started to the service, as the system would. */
    DriverLocationService runServices() {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // The system drops an intent for a service that the manifest does not declare.
            if (activity.getPackageManager().resolveService(intent, 0) == null) continue;
            if (service == null) service = Robolectric.buildService(DriverLocationService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++starts);
        }
        return service == null ? null : service.get();
    }
}
