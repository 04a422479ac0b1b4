// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest. Google Mobile Ads
// (play-services-ads) is not served on Maven Central; this plain stand-in serves no ad.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
