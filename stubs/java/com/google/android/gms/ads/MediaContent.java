// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MediaContent. Google Mobile Ads
// (play-services-ads) is not served on Maven Central; this plain stand-in serves no ad, so no
// media content is ever made.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
    Drawable getMainImage();
}
