package com.dorvinor.platform;

import static org.junit.Assert.*;

import android.content.pm.PackageInfo;
import android.media.AudioManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithTheBridgeAndThePlugin() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getWebView());
        assertNotNull(bridge.getPlugin("DriverLocation"));
        assertFalse(bridge.getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }
}
