// Stand-in for the Google Mobile Ads SDK's full-screen ad (an ads service, not rebuilt here). No
// ad is ever served: it never loads, so show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "InterstitialAd.loadAd(" + adUnitId + "): no ad served");
    }

    public boolean isLoaded() {
        // Always false here, while the SDK's version turns true once an ad finishes loading.
        return false;
    }

    public void show() {
    }
}
