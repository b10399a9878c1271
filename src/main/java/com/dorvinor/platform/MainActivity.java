package com.dorvinor.platform;

import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final int CHROME_LIGHT = Color.WHITE;
    private static final int CHROME_DARK = Color.parseColor("#10141A");

    // Close whichever menu or notification panel the page has open; returns
    // true when there was something to close.
    private static final String CLOSE_OPEN_MENU =
        "(function(){var open=document.querySelectorAll('.topbar details[open],.tabbar details[open]');var bell=document.querySelector('.topbar .notif-panel');if(!open.length&&!bell)return false;for(var i=0;i<open.length;i++)open[i].open=false;document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true}));return true;})()";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge picks it up.
        registerPlugin(DriverLocationPlugin.class);
        super.onCreate(savedInstanceState);

        // Let the page play sounds without a user tap.
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Hardware volume keys control the media stream the page's sounds play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        keepPageClearOfSystemBars();
        goBackInsideThePage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on return in case it changed.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Posted so it runs after resume finishes on the decor view's queue, not in the middle of
        // it.
        getWindow().getDecorView().post(this::hideNavigationBar);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hidden whenever focus returns, since the bar can reappear while another window holds
        // focus.
        if (hasFocus) hideNavigationBar();
    }

    // Save the cookie store whenever the page goes away, so the session
    // survives the process being stopped.
    @Override
    public void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        CookieManager.getInstance().flush();
    }

    private void goBackInsideThePage() {
        // Ask the page first. If something is open, close THAT and do nothing
        // else. Only when the page declines does the press reach the WebView's
        // history, and only when that has nowhere to go does it leave.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The bridge or its WebView may not exist yet. In that case back behaves as if the
                // page had nothing to handle.
                WebView webView = bridge == null ? null : bridge.getWebView();
                if (webView == null) {
                    leave();
                    return;
                }

                // The result arrives later on the main thread. The press is already consumed, so
                // every path must either act or call leave().
                webView.evaluateJavascript(CLOSE_OPEN_MENU, result -> {
                    // The result is JSON-encoded, so a boolean true arrives as the string "true".
                    if ("true".equals(result)) return;

                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        leave();
                    }
                });
            }

            // Let the default back handling run once, bypassing this callback.
            private void leave() {
                // Disabling first is required; otherwise the dispatcher would call this same
                // callback again and loop. It is re-enabled so the next press goes to the page
                // again.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    // Hide the navigation bar; a swipe shows it transiently.
    private void hideNavigationBar() {
        Window window = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                window,
                window.getDecorView()
        );
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.navigationBars());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repaints so the container and bar icons follow a switch between day and night.
        paintSystemBars();
    }

    private void keepPageClearOfSystemBars() {
        if (bridge == null || bridge.getWebView() == null) return;
        // Insets and padding go on the WebView's parent container, not the WebView itself.
        View containerView = (View) bridge.getWebView().getParent();
        if (containerView == null) return;

        // Colors are applied on every API level, before the API 35 cutoff below.
        paintSystemBars();

        // Only API 35+ needs the page padded here.
        if (Build.VERSION.SDK_INT < 35) return;

        // Pad the container by the system bars and cutout and consume them,
        // so the insets have exactly one consumer.
        int letterboxed = WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout();
        int keyboard = WindowInsetsCompat.Type.ime();
        ViewCompat.setOnApplyWindowInsetsListener(containerView, (view, insets) -> {
            Insets bars = insets.getInsets(letterboxed);
            // While the keyboard is open the bottom padding is the larger of
            // the keyboard and bar insets, so the two never stack.
            int bottom = insets.isVisible(keyboard)
                    ? Math.max(insets.getInsets(keyboard).bottom, bars.bottom)
                    : bars.bottom;
            // Example: bars bottom 48 and keyboard 300 give 300; with the keyboard hidden, 48.
            view.setPadding(bars.left, bars.top, bars.right, bottom);
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(letterboxed, Insets.NONE)
                    // Consumed too, so the keyboard inset is not applied twice.
                    .setInsets(keyboard, Insets.NONE)
                    .build();
        });
        // Forces a first pass now instead of waiting for the next inset change.
        ViewCompat.requestApplyInsets(containerView);
    }

    private void paintSystemBars() {
        // Only the night bit of uiMode is read; "not set" counts as light.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        int chrome = dark ? CHROME_DARK : CHROME_LIGHT;

        if (bridge != null && bridge.getWebView() != null) {
            View containerView = bridge.getWebView().getParent() instanceof View
                    ? (View) bridge.getWebView().getParent()
                    : null;
            if (containerView != null) containerView.setBackgroundColor(chrome);
        }

        Window window = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                window,
                window.getDecorView()
        );
        // Icon contrast follows the theme on every OS version.
        controller.setAppearanceLightStatusBars(!dark);

        if (Build.VERSION.SDK_INT < 35) {
            // Below API 35 the bars are painted with the chrome color; on 35+
            // setting bar colors has no effect.
            window.setStatusBarColor(chrome);
            // Light navigation-bar icons exist only from API 26. Below that the bar keeps its
            // default color so its icons stay readable.
            if (Build.VERSION.SDK_INT >= 26) {
                window.setNavigationBarColor(chrome);
                controller.setAppearanceLightNavigationBars(!dark);
            }
            return;
        }

        // On 35+ the bars are drawn over the container, whose color was set above. Only icon
        // contrast is chosen here.
        controller.setAppearanceLightNavigationBars(!dark);
    }
}
