// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds. Google Mobile Ads
// (play-services-ads) is not served on Maven Central; this plain stand-in serves no ad, so there
// is nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
