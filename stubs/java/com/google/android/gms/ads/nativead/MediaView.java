// Stand-in for Google Mobile Ads' com.google.android.gms.ads.nativead.MediaView. Google Mobile Ads
// (play-services-ads) is not served on Maven Central; this plain stand-in serves no ad, so the view
// stays empty.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
