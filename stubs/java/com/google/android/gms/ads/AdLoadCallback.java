// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdLoadCallback. Google Mobile Ads
// (play-services-ads) is not served on Maven Central; this plain stand-in serves no ad, so only
// onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
