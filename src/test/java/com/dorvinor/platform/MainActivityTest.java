/*
 * Tests MainActivity as Page opens it: the Capacitor bridge and DriverLocation plugin it loads,
 * how the back button is shared between the page, the WebView history and leaving, the background
 * and system bar colours across a day/night change, and the padding taken from system bars and the
 * keyboard. container, the WebView's parent view, is where the background colour and padding are
 * read.
 */
package com.dorvinor.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Page page = new Page();
    private final View container = (View) page.webView.getParent();

    @Test
    public void opensWithTheBridgeAndThePlugin() {
        Bridge bridge = page.activity.getBridge();
        assertSame(page.webView, bridge.getWebView());
        assertNotNull(bridge.getPlugin("DriverLocation"));
        // Media may play without a tap, and the volume keys adjust the music stream.
        assertFalse(page.webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(AudioManager.STREAM_MUSIC, page.activity.getVolumeControlStream());
    }

    @Test
    public void backAsksThePageThenTheHistoryThenLeaves() {
        ShadowWebView webView = shadowOf(page.webView);
        webView.setCanGoBack(true);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // Back first runs a script about open details elements; an answer of "true" means the page
        // handled it, so no history step is taken.
        assertTrue(webView.getLastEvaluatedJavascript().contains("details[open]"));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, webView.getGoBackInvocations());

        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // "false" with history available steps the WebView back once without finishing.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());

        webView.setCanGoBack(false);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        ValueCallback<String> leaving = webView.getLastEvaluatedJavascriptCallback();
        // "false" with no history left finishes the activity.
        leaving.onReceiveValue("false");
        assertTrue(page.activity.isFinishing());
        // The next press goes to the page again.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // A new callback shows the press after leaving still asks the page.
        assertNotSame(leaving, webView.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void barsFollowDayAndNightWithoutARestart() {
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
                page.activity.getWindow(), page.activity.getWindow().getDecorView());
        assertEquals(Color.WHITE, ((ColorDrawable) container.getBackground()).getColor());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());

        RuntimeEnvironment.setQualifiers("+night");
        page.controller.configurationChange(new Configuration(page.activity.getApplication().getResources().getConfiguration()));
        // The same activity object shows the change was handled in place, not by recreating it.
        assertSame(page.activity, page.controller.get());
        // Night swaps the white background for a dark one and the bars for light icons.
        assertEquals(Color.parseColor("#10141A"), ((ColorDrawable) container.getBackground()).getColor());
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void padsThePageByTheBarsOrTheKeyboardAndConsumesThem() {
        int ime = WindowInsetsCompat.Type.ime();
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(ime, Insets.of(0, 0, 0, 300))
                .setVisible(ime, true);
        // With the keyboard shown, its 300 px replaces the navigation bar's 48 px at the bottom,
        // while the status bar still gives 24 px at the top.
        WindowInsetsCompat left = ViewCompat.dispatchApplyWindowInsets(container, insets.build());
        assertEquals(24, container.getPaddingTop());
        assertEquals(300, container.getPaddingBottom());
        // No bar or keyboard inset is passed on to child views.
        assertEquals(Insets.NONE, left.getInsets(WindowInsetsCompat.Type.systemBars() | ime));

        ViewCompat.dispatchApplyWindowInsets(container, insets.setVisible(ime, false).build());
        // With the keyboard hidden, the bottom falls back to the navigation bar's 48 px.
        assertEquals(48, container.getPaddingBottom());
    }
}
