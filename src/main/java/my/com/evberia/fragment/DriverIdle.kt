/*
 * Shows a locked screen for an idle driver with a slide-to-act control. While the slider is
 * pressed or dragged, the lock image and three texts switch between a locked and an unlocked look
 * depending on how far the slider has moved. Completing the slide calls the host's onCancelBlock,
 * so the host must implement DriverIdleListener, which onAttach checks. After the view exists, an
 * interstitial ad is loaded and shown if the shared Global flag needShow is set, and the flag is
 * cleared once an ad loads.
 */
package my.com.evberia.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.tools.GlideApp
import my.com.evberia.widget.SlideToActView

/**
 * A simple [Fragment] subclass.
 */
class DriverIdle : Fragment() {

    private var mListener: DriverIdleListener? = null
    private var global: Global? = null
    private var fullLayout: RelativeLayout? = null
    private var slideToRelease: SlideToActView? = null
    private var lockImage: ImageView? = null
    private var titleTextView: TextView? = null
    private var descTextView: TextView? = null
    private var titleLockTextView: TextView? = null
    private var mContext: Context? = null
    private var mInterstitialAd: InterstitialAd? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_driver_idle, container, false)

        mContext = activity

        // The cast fails unless the application class is Global, and this reference also drives
        // the ad logic below.
        global = activity?.applicationContext as Global
        // Records this screen as the current one in state shared through the application object.
        global?.currentActivityClass = "DriverIdle"

        fullLayout = view.findViewById(R.id.rlFullLayout)

        slideToRelease = view.findViewById(R.id.slideToRelease)
        lockImage = view.findViewById(R.id.imgLocked)
        titleTextView = view.findViewById(R.id.lblTittle)
        descTextView = view.findViewById(R.id.lblDesc)
        titleLockTextView = view.findViewById(R.id.lblLocked)

        // Update the lock image and texts while the slider is pressed or dragged
        slideToRelease?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(
                v: View?,
                event: MotionEvent?
            ): Boolean {

                when (event?.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                        // The 0.8 threshold picks the look: a position fraction of 0.85 shows the
                        // unlocked image and texts, while 0.5 shows the locked ones.
                        if (slideToRelease?.mPositionPerc!! >= 0.8f) {
                            GlideApp.with(mContext!!)
                                .load(R.drawable.unlock)
                                .into(lockImage!!)
                            titleTextView?.text = getString(R.string.Great)
                            descTextView?.text = getString(R.string.UnlockDesc)
                            titleLockTextView?.text = getString(R.string.Unlocked)
                        } else {
                            GlideApp.with(mContext!!)
                                .load(R.drawable.lock)
                                .into(lockImage!!)
                            titleTextView?.text = getString(R.string.Oops)
                            descTextView?.text = getString(R.string.LockDesc)
                            titleLockTextView?.text = getString(R.string.Locked)
                        }

                    }
                }

                // Passes the event on to the slider's own touch handling so dragging still works,
                // and reports the event as handled when no view is given.
                return v?.onTouchEvent(event) ?: true
            }
        })

        slideToRelease?.setOnSlideCompleteListener(object : SlideToActView.OnSlideCompleteListener {
            override fun onSlideComplete(view: SlideToActView) {
                if (mListener != null)
                    mListener!!.onCancelBlock()
            }
        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Ads load only while the shared flag is true, and a successful load clears it.
        if (global?.needShow!!) {
            loadAds()
        }
    }

    private fun loadAds() {
        // Uses the first configured key whose counterNo is "8"; if none matches, key is null and
        // nothing loads.
        val key = global?.googleAdsKeys?.firstOrNull { it.counterNo == "8" }

        // This check is false both for a missing key and for a key whose status is false.
        if (key?.status == true) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                mContext!!,
                key!!.key,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
                        firebaseCrashlytics.log(adError.message)

                        Log.e("ActNewsDetails", "adError.message ${adError.message}")
                        // On failure no ad is kept, and the message goes to Crashlytics as well as
                        // logcat.
                        mInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                        // Shows the ad only while the fragment has an activity, but needShow is
                        // cleared either way.
                        activity?.let { interstitialAd.show(it) }
                        global?.needShow = false
                    }
                })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host context becomes the listener, and a host without the interface stops
            // attachment with a descriptive error.
            mListener = context as DriverIdleListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement DriverIdleListener")
        }
    }

    /**
     * Implemented by the host activity to react when the driver completes the slide.
     */
    interface DriverIdleListener {
        fun onCancelBlock()
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            DriverIdle().apply {
                // An empty bundle is attached because the fragment takes no parameters.
                arguments = Bundle()
            }
    }
}
