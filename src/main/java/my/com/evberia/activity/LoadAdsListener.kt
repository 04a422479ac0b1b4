/*
 * Ad listener whose only callback with a body is load failure, which logs the error message to
 * Firebase Crashlytics and to Logcat under MapsActivity.TAG; all other ad events are ignored.
 */
package my.com.evberia.activity

import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.crashlytics.FirebaseCrashlytics

class LoadAdsListener : AdListener() {
    override fun onAdClosed() {
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        FirebaseCrashlytics.getInstance().log(adError.message)
        Log.e(MapsActivity.TAG, "adError.message ${adError.message}")

    }

    override fun onAdClicked() {
    }

    override fun onAdOpened() {
    }

    override fun onAdLoaded() {
    }
}
