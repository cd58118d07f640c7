/*
 * One static interstitial is shared by every caller, so each loadBanner replaces the previous ad
 * whether or not it was shown. show does nothing before any load, and nothing while the current
 * load is unfinished, so calling it early is harmless.
 */
package com.zentenia.ad;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * One full-screen ad: loaded when the screen starts, shown later when one has come.
 */
public class Banner {
    private static InterstitialAd interstitial;

    /** The screen passes 1 and false for the int and the flag, which this load has no use for. */
    public static void loadBanner(Activity activity, int number, String adUnitId, boolean flag) {
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(adUnitId);
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public static void show(Context context) {
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }
}
