// Stand-in for Google Mobile Ads' com.google.android.gms.ads.nativead.NativeAd. Google Mobile Ads
// (play-services-ads) is not served on Maven Central; this plain stand-in serves no ad, so no
// instance is ever made. The getters are the assets the app's ad row shows.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getPrice();

    public abstract String getStore();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();

    public abstract MediaContent getMediaContent();

    public abstract Image getIcon();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
