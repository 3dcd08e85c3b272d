// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no real ads, no network.
package com.google.android.gms.ads;

/** A banner's size; a smart banner spans the screen's width. */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
