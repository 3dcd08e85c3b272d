/*
 * Robolectric tests start the Main activity, mostly through setup(), and check its effects through
 * shadows: the WebView's last loaded URL, the views in the main layout, started intents and log
 * lines. Several tests call the JavaScript bridge that Main registers under the name "android".
 * Some bridge calls and the back key only take effect after the main looper runs its queued tasks,
 * so those tests call idle() before asserting. Log checks depend on ShadowLog keeping messages
 * within a test until clear() is called.
 */
package com.belmevex.android.justsearchfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Only the last URL loaded into the WebView is visible, so a later load during setup would
     * hide an earlier one.
     */
    private static String loadedUrl(Intent intent) {
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * The text/plain type is always set, but the extra is added only for non-null text, so passing
     * null gives a typed intent with no text.
     */
    private static Intent textIntent(String action, String extra, String text) {
        Intent intent = new Intent(action).setType("text/plain");
        return text == null ? intent : intent.putExtra(extra, text);
    }

    /**
     * The InterstitialAd class here writes this log line each time show() runs, so the count adds
     * up every show in the test.
     */
    private static long interstitialsShown() {
        return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.startsWith("Interstitial shown")).count();
    }

    /**
     * The cast fails if the object registered under "android" is not Main's bridge type.
     */
    private static Main.AndroidJavaScriptInterface bridge(Main main) {
        WebView webView = main.findViewById(R.id.webview);
        return (Main.AndroidJavaScriptInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    /**
     * Only exact matches under the tag "JustSearchFree" count, and earlier messages still match
     * unless the log is cleared.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("JustSearchFree").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void phoneStartLoadsIndexWithBannerAfterWebView() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        LinearLayout layout = main.findViewById(R.id.mainLayout);
        // The WebView must be at index 0 and the banner at index 1, with no other children.
        assertEquals(2, layout.getChildCount());
        assertEquals(webView, layout.getChildAt(0));
        assertTrue(layout.getChildAt(1) instanceof AdView);
    }

    /**
     * A 1024dp-wide screen is expected to load the tablet page instead of index.html.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void tabletStartLoadsIPad() {
        assertEquals("file:///android_asset/iPad.html", loadedUrl(new Intent()));
    }

    @Test
    public void sharedOrSearchedTextBecomesEncodedQuery() {
        // The query is percent-encoded: "a b&c" becomes a%20b%26c, so the space and the ampersand
        // cannot break the query string.
        assertEquals("file:///android_asset/index.html?q=a%20b%26c",
                loadedUrl(textIntent(Intent.ACTION_SEND, Intent.EXTRA_TEXT, "a b&c")));
        assertEquals("file:///android_asset/index.html?q=x%20y",
                loadedUrl(textIntent(Intent.ACTION_SEARCH, SearchManager.QUERY, "x y")));
        // ACTION_SEARCH still yields a query when no type is set, unlike ACTION_SEND below.
        assertEquals("file:///android_asset/index.html?q=x%20y",
                loadedUrl(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "x y")));
    }

    @Test
    public void intentWithoutTypeOrExtraLeavesQueryEmpty() {
        // ACTION_SEND with text but no text/plain type gives no query.
        assertEquals("file:///android_asset/index.html",
                loadedUrl(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "a")));
        assertEquals("file:///android_asset/index.html",
                loadedUrl(textIntent(Intent.ACTION_SEND, Intent.EXTRA_TEXT, null)));
    }

    @Test
    public void runsThroughPauseResumeStopAndDestroy() {
        // Pausing twice with a resume between them checks that the pause and resume handlers can
        // run again before stop and destroy.
        Robolectric.buildActivity(Main.class).setup().pause().resume().pause().stop().destroy();
        assertTrue(logged("Destroyed"));
    }

    @Test
    public void configurationChangeLeavesOneBanner() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the recreation, exactly two children must remain, so the new banner has to replace
        // the old one rather than be added beside it.
        controller.configurationChange(config);
        LinearLayout layout = controller.get().findViewById(R.id.mainLayout);
        assertTrue(logged("New Ad"));
        assertEquals(2, layout.getChildCount());
        assertTrue(layout.getChildAt(1) instanceof AdView);
    }

    @Test
    public void interstitialShowsOnceAndLoadsTheNext() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Main.AndroidJavaScriptInterface bridge = bridge(main);
        bridge.interstitial();
        // Nothing is shown before idle(), so the show must be posted to the main thread rather
        // than run inside interstitial().
        assertEquals(0, interstitialsShown());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, interstitialsShown());
        // A second call must show a second time, even though show() has already cleared the ad's
        // loaded flag.
        bridge.interstitial();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, interstitialsShown());
    }

    @Test
    public void storedValuesReplayEscapedThenEnd() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        Main.AndroidJavaScriptInterface bridge = bridge(main);
        bridge.storeValue("1", "plain");
        // The Java literal is a\b'c, holding a backslash and a single quote.
        bridge.storeValue("2", "a\\b'c");
        bridge.loadAll("cb");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("javascript:cb('1','plain')"));
        // The expected text is a\\b\'c: both characters are escaped so the value survives inside a
        // single-quoted JavaScript string.
        assertTrue(logged("javascript:cb('2','a\\\\b\\'c')"));
        // A call with no arguments is the last one, so the page can tell that the replay has
        // ended.
        assertEquals("javascript:cb()", shadowOf(webView).getLastLoadedUrl());

        // Clearing the log keeps the first replay's lines from matching the assertions that
        // follow.
        ShadowLog.clear();
        bridge.removeValue("2");
        bridge.loadAll("cb");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("javascript:cb('1','plain')"));
        assertFalse(logged("javascript:cb('2','a\\\\b\\'c')"));
    }

    @Test
    public void backKeyGoesToPageOnlyWhenCanceled() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        Main.AndroidJavaScriptInterface bridge = bridge(main);
        // Both key-down and key-up are sent, as a real back press would send them.
        bridge.cancelBackKey(true);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // While canceling is on, the back key calls the page's onBackKey() and the activity keeps
        // running.
        assertEquals("javascript:onBackKey()", shadowOf(webView).getLastLoadedUrl());
        assertFalse(main.isFinishing());

        bridge.cancelBackKey(false);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void vibratesAndReportsVersion() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Main.AndroidJavaScriptInterface bridge = bridge(main);
        bridge.vibrate();
        // One vibrate() call is expected to run the vibrator for 500 ms.
        assertEquals(500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(Build.VERSION.SDK_INT, bridge.getVersion());
    }

    @Test
    public void webLinksOpenInCustomTabAndFilesInWebView() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        for (String url : new String[] {"http://example.com/", "https://example.com/search?q=a"}) {
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent started for its own URL.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
            // The WebView is expected to stay on the start page, because the link opens outside
            // it.
            assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        }
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/iPad.html"));
        // A null here means no activity was started, so the file URL stays in the WebView.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("file:///android_asset/iPad.html", shadowOf(webView).getLastLoadedUrl());

        // The one-element array lets the lambda record a result, since lambdas may only use
        // effectively final locals.
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "hi", result));
        assertTrue(confirmed[0]);
    }

    @Test
    public void bundledPagesHoldTheSearchForm() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        for (String page : new String[] {"index.html", "iPad.html"}) {
            try (InputStream in = main.getAssets().open(page)) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // file as one token.
                String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                assertTrue(html.contains("<form id=\"form\">"));
                assertTrue(html.contains("<script src=\"search.js\"></script>"));
            }
        }
        // open() throws if the script is not bundled, which fails the test.
        main.getAssets().open("search.js").close();
    }
}
