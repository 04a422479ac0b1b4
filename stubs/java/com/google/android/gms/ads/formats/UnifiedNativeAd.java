// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.UnifiedNativeAd. Google Mobile
// Ads (play-services-ads) is not served on Maven Central; this plain stand-in serves no ad, so no
// instance is ever made.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
