package com.belmevex.android.justsearchfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would, with Robolectric as the host: mvn test -Dtest=Launch, with
 * -Dtext="..." to share text with it. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        String text = System.getProperty("text");
        Intent intent = text == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        System.out.println("Loaded: " + shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
