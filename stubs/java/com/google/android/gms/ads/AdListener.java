// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener. Google Mobile Ads
// (play-services-ads) is not served on Maven Central; this plain stand-in serves no ad, so only
// onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
