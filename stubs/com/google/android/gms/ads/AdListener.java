// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no real ads, no network.
package com.google.android.gms.ads;

/** Hears an ad's events; InterstitialAd calls onAdClosed when its ad is dismissed. */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
