// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no real ads, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner. Here it loads nothing and stays empty. */
public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
