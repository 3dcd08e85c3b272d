/*
 * Hosts a local HTML search page in a full-screen WebView and connects it to Android features.
 * onCreate sets up the WebView and picks a tablet or phone page by screen size in dp. It appends
 * any searched or shared text as a q parameter, and link taps are sent either back into the
 * WebView or out to a Chrome Custom Tab. The page calls the methods registered under the name
 * android to store and read preferences, vibrate, take over the back key and show an interstitial
 * ad; work on the WebView or ads is posted to mHandler. Lifecycle callbacks keep the banner ad and
 * cookie syncing in step with the activity.
 */
package com.belmevex.android.justsearchfree;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.customtabs.CustomTabsIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Iterator;
import java.util.Map;

public class Main extends Activity {

    private WebView mWebView;
    /**
     * Created while the activity is constructed on the main thread, so posted Runnables run there;
     * the JavaScript bridge methods are called on another thread and use it to reach the WebView
     * and ads.
     */
    private Handler mHandler = new Handler();
    private AdView adView = null;
    private InterstitialAd mInterstitialAd;

    private static final String LOG_TAG = "JustSearchFree";
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private CustomTabsIntent customTabsIntent;
    /**
     * Set by the page through cancelBackKey; while true, onKeyDown passes the back key to the page
     * instead of the default handling.
     */
    private boolean backKeyCanceled = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Request to show the window without the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come before findViewById and createAdView, which look up views in this layout.
        setContentView(R.layout.main);

        mWebView = findViewById(R.id.webview);
        createAdView();

        // Set WebView settings
        WebSettings webSettings = mWebView.getSettings();

        // Don't save form data
        webSettings.setSaveFormData(false);
        // Enable JavaScript
        webSettings.setJavaScriptEnabled(true);
        // Disable zoom
        webSettings.setSupportZoom(false);

        mWebView.setWebChromeClient(new MyWebChromeClient());

        // Inject JavaScript Interface
        mWebView.addJavascriptInterface(new AndroidJavaScriptInterface(), "android");

        // Overlay the vertical scrollbar on the content
        mWebView.setVerticalScrollbarOverlay(true);

        // Clear cache
        mWebView.clearCache(true);

        // Set color background for the WebView
        mWebView.setBackgroundColor(0xff303030);

        // Enable CookieSyncManager
        CookieSyncManager.createInstance(mWebView.getContext());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixels divided by density give dp, e.g. 1280 px at density 2.0 is 640 dp.
        double widthDp = metrics.widthPixels / metrics.density;
        double heightDp = metrics.heightPixels / metrics.density;

        // Shared or searched text becomes the query
        String query = "";
        // A search intent usually carries no MIME type, so it is taken by its action alone.
        try {
            Intent intent = getIntent();
            if (Intent.ACTION_SEARCH.equals(intent.getAction()) || "text/plain".equals(intent.getType())) {
                String sharedText = "";
                if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                    sharedText = intent.getStringExtra(SearchManager.QUERY);
                }
                if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                }
                // Only a non-null extra adds a query: text "a b" becomes "?q=a%20b". A text/plain
                // intent whose action is neither SEARCH nor SEND keeps sharedText empty and so
                // yields "?q=" with no value.
                if (sharedText != null)
                    query = "?q=" + Uri.encode(sharedText);
            }
        } catch (Exception e) {
            // Any failure here leaves query empty, so the page still loads, just without a search.
            e.printStackTrace();
        }

        // Load page iPad.html if it is a tablet, at least 640dp*640dp
        if ((widthDp >= 640) && (heightDp >= 640)) {
            mWebView.loadUrl("file:///android_asset/iPad.html" + query);
        }
        // Load page index.html if it isn't a tablet
        else {
            mWebView.loadUrl("file:///android_asset/index.html" + query);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL whose lowercase form starts with one of these three prefixes is loaded in
                // this WebView. Any other URL opens in the Custom Tab, and a launch failure is
                // only logged.
                if (url.toLowerCase().startsWith("http1") || url.toLowerCase().startsWith("https1") || url.toLowerCase().startsWith("file")) {
                    mWebView.loadUrl(url);
                } else {
                    try {
                        customTabsIntent.launchUrl(Main.this, Uri.parse(url));
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "Webview Error:" + e.getMessage());
                    }
                }
                // Returning true in both branches stops the WebView from navigating on its own;
                // the first branch loads the URL explicitly.
                return true;
            }
        });

        // Built before onCreate returns, ahead of any link tap the client above handles on the
        // main thread.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(0xff1e1e1e);
        builder.addDefaultShareMenuItem();
        customTabsIntent = builder.build();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        mInterstitialAd.setAdListener(new AdListener() {
          @Override
          public void onAdClosed() {
            // Loading the next ad as soon as one closes keeps one ready for the next
            // showInterstitial call.
            requestNewInterstitial();
          }
        });

        requestNewInterstitial();

    }

    private AdRequest createAdRequest() {
        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device. e.g.
        // "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."
        return new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("8117C18BCE54B2D9E2D25BB6BF787332")
                .addTestDevice("8F869C55B31562E9A6C4690BB47B23F8")
                .addTestDevice("B52B2B616C294B64F35E447D94444A91")
                .addTestDevice("7C2CCE7A8C32EC1AB517DA649135BECB")
                .addTestDevice("0989777BCBA17B682D2BA89190E52415")
                .addTestDevice("31739B8A8BFA8A12EC5B16AB9937B90F")
                .addTestDevice("72DB5B8C2DA607C878C2CE22DAA91C38")
                .build();
    }

    private void requestNewInterstitial() {
      mInterstitialAd.loadAd(createAdRequest());
    }

    private void showInterstitial() {
      // Does nothing if no ad has finished loading, so the page's request is dropped without
      // notice.
      if (mInterstitialAd.isLoaded()) {
        mInterstitialAd.show();
      }
    }

    private void createAdView() {
        LinearLayout rootLayout = findViewById(R.id.mainLayout);

        // Any existing banner is removed and destroyed first, so repeated calls leave only one
        // banner in the layout.
        if (adView != null) {
            rootLayout.removeView(adView);
            adView.destroy();
            adView = null;
        }

        adView = new AdView(this);
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.SMART_BANNER);
        // Added last, so the banner follows the views from the layout XML inside the root
        // LinearLayout.
        rootLayout.addView(adView);

        // Start loading the ad.
        adView.loadAd(createAdRequest());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Replaces the banner; createAdView removes and destroys the old one first.
        createAdView();
        Log.d(LOG_TAG, "New Ad");
    }

    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d(LOG_TAG, message);
            // Confirming at once lets the page's alert() return without any dialog; the message
            // only reaches the log.
            result.confirm();
            return true;
        }
    }

    final class AndroidJavaScriptInterface {
        // Storing a property
        @JavascriptInterface
        public void storeValue(String id, String value) {
            // getPreferences gives a store private to this activity, shared by storeValue,
            // removeValue and loadAll.
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(id, value);
            // commit writes synchronously, so the value is saved before the page's call returns.
            editor.commit();
            Log.d(LOG_TAG, "Stored: " + id + ": " + value);
        }

        @JavascriptInterface
        public void removeValue(String id) {
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(id);
            editor.commit();
            Log.d(LOG_TAG, "Removed: " + id);
        }

        // Load all stored properties
        @JavascriptInterface
        public void loadAll(final String id) {
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            Log.d(LOG_TAG, "Load All");
            // The map is read on the bridge thread; only the WebView calls are posted to the main
            // thread.
            final Map<String, ?> storage = pref.getAll();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator<String> iter = storage.keySet().iterator();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // The cast relies on every stored value being a String, as storeValue
                        // writes them.
                        String value = (String) storage.get(key);
                        // Escape \ and ' characters
                        value = value.replace("\\", "\\\\").replace("'", "\\'");
                        Log.d(LOG_TAG, value);
                        final String functionCall = "javascript:" + id + "('" + key + "','" + value + "')";
                        Log.d(LOG_TAG, functionCall);
                        // Each entry becomes one call to the page function named by id, with key
                        // and value as arguments.
                        mWebView.loadUrl(functionCall);
                    }

                    // A final call with no arguments tells the page that every entry has been
                    // delivered; with an empty store it is the only call.
                    mWebView.loadUrl("javascript:" + id + "()");
                }
            });
        }

        @JavascriptInterface
        public void cancelBackKey(boolean cancel) {
            // Written on the bridge thread and read by onKeyDown on the main thread.
            backKeyCanceled = cancel;
        }

        @JavascriptInterface
        public void vibrate() {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 500 milliseconds
            v.vibrate(500);
        }

        @JavascriptInterface
        public int getVersion() {
            // Lets the page branch on the Android API level.
            return Build.VERSION.SDK_INT;
        }

        @JavascriptInterface
        public void interstitial() {
            Log.d(LOG_TAG, "Interstitial");
            // Posted so the ad is shown from the main thread rather than from the bridge thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showInterstitial();
                }
            });
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Use a translucent window format
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key goes to the page, which must define onBackKey.
        // Repeats and other keys fall through to the default handling. Returning true consumes the
        // event, so the default back action is skipped.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && backKeyCanceled) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:onBackKey()");
                }
            });
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        // startSync runs before super.onResume and begins periodic cookie syncing; sync flushes
        // pending cookies now.
        CookieSyncManager.getInstance().startSync();
        CookieSyncManager.getInstance().sync();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Flushes cookies at pause, so they are saved before the activity can be stopped or
        // killed.
        CookieSyncManager.getInstance().sync();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Sync once more, then stop synchronizing
        CookieSyncManager.getInstance().sync();
        CookieSyncManager.getInstance().stopSync();
        super.onStop();
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            // Releases the banner before the activity is torn down.
            adView.destroy();
        }
        Log.d(LOG_TAG, "Destroyed");
        super.onDestroy();
    }
}
