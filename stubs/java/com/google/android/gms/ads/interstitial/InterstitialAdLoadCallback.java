// Stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback.
// Google Mobile Ads (play-services-ads) is not served on Maven Central; this plain stand-in serves
// no ad.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
