// Stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAd. Google
// Mobile Ads (play-services-ads) is not served on Maven Central; this plain stand-in serves no ad:
// load ends in the callback's onAdFailedToLoad on the main thread, so no instance is ever made.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(
                new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.", LoadAdError.DOMAIN)));
    }

    public abstract void show(Activity activity);
}
