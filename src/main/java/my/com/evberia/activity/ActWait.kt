/*
 * Shows a waiting screen while a bidding result is pending. A randomly coloured Lottie animation
 * fades in, an optional countdown runs from the seconds passed in the launching intent, and a
 * banner ad is added to the layout. The activity registers itself on the Global application object
 * so that other code can call goToPickUp or goToLose through IActWait. Both calls fade the
 * animation out and then either open the pickup screen or finish. While it is started, it binds to
 * ClsAlarmService and gives that service this activity as its context, restoring the application
 * context on destroy.
 */
package my.com.evberia.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsAlarmService
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.model.GoogleAdsKey
import my.com.evberia.tools.LocaleHelper

class ActWait : Activity(), IActWait {
    private var clsCommonFunction: ClsCommonFunction? = null
    var global: Global? = null
    /**
     * Seconds left in bidding, read from the intent extra. It stays 0 when the extra is missing or
     * empty, which blanks the counter and skips the timer.
     */
    private var intTimeBal: Int = 0
    /**
     * Becomes true only once onServiceConnected runs, whereas mBindRequested becomes true as soon
     * as bindService is called.
     */
    private var mBounded = false
    private var mBindRequested = false
    private var mAlarm: ClsAlarmService? = null


    /**
     * The cast in onServiceConnected to LocalBinder works only for a binder that ClsAlarmService
     * returns in this process.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            mBounded = false
            mAlarm = null
        }

        // Marks the service with isGetOrderStatus = 1 and points its mobjContext at this activity.
        // It also shares the same service instance with clsCommonFunction so both use one alarm
        // service.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mBounded = true
            val mLocalBinder: ClsAlarmService.LocalBinder = service as ClsAlarmService.LocalBinder
            mAlarm = mLocalBinder.alarmServiceInstance
            mAlarm?.isGetOrderStatus = 1
            if (mAlarm != null) {
                mAlarm!!.mobjContext = this@ActWait //get Context
                clsCommonFunction?.mAlarm = mAlarm!!
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // The cast requires the application class to be Global. Storing this activity in actWait
        // lets other code reach goToPickUp and goToLose.
        global = applicationContext as Global
        global!!.currentActivity = this
        global!!.actWait = this
        global!!.currentActivityClass = "ActWait"

        clsCommonFunction = ClsCommonFunction()
        mBounded = false

        mAlarm?.isGetOrderStatus = 1
        setContentView(R.layout.activity_wait_result)

        //Set locale
        val strLocale = Locale.getDefault().toString()
        LocaleHelper.setLocale(this, strLocale)

        //Receive the remaining bidding time
        val strActWaitTimer = this.intent.getStringExtra("com.evberia.evberia.TIMEBAL")

        //Set Waiting Animation.
        when ((0..9).random()) {
            // The ten random values map the blue, green, red and yellow files twice each (0–3 and
            // 5–8). Any other value, 4 or 9, falls to the white file.
            0 -> findViewById<LottieAnimationView>(R.id.waiting_animation_view).setAnimation("search_driver_blue.json")
            1 -> findViewById<LottieAnimationView>(R.id.waiting_animation_view).setAnimation("search_driver_green.json")
            2 -> findViewById<LottieAnimationView>(R.id.waiting_animation_view).setAnimation("search_driver_red.json")
            3 -> findViewById<LottieAnimationView>(R.id.waiting_animation_view).setAnimation("search_driver_yellow.json")
            5 -> findViewById<LottieAnimationView>(R.id.waiting_animation_view).setAnimation("search_driver_blue.json")
            6 -> findViewById<LottieAnimationView>(R.id.waiting_animation_view).setAnimation("search_driver_green.json")
            7 -> findViewById<LottieAnimationView>(R.id.waiting_animation_view).setAnimation("search_driver_red.json")
            8 -> findViewById<LottieAnimationView>(R.id.waiting_animation_view).setAnimation("search_driver_yellow.json")
            else -> findViewById<LottieAnimationView>(R.id.waiting_animation_view).setAnimation("search_driver_white.json")
        }

        //apply animation to animationview
        val animatorAlphaShow = ValueAnimator.ofFloat(0f, 1f)
        // Alpha rises from 0 to 1 over one second after a one-second delay. Each frame looks the
        // view up again and does nothing if it is absent.
        animatorAlphaShow.startDelay = 1000L
        animatorAlphaShow.duration = 1000L
        animatorAlphaShow.interpolator = LinearInterpolator()

        animatorAlphaShow.addUpdateListener { animation ->
            findViewById<LottieAnimationView?>(R.id.waiting_animation_view)?.alpha =
                animation.animatedValue as Float
        }
        animatorAlphaShow.start()

        // Without the timer extra, the screen is closed.
        if (strActWaitTimer == null) { //If not receive timer back, finish activity
            finish()
        }

        //If received timer, then handle the timer in Act Wait activity
        if (strActWaitTimer != null && strActWaitTimer.isNotEmpty()) {
            // toInt throws NumberFormatException for non-numeric text. For example, "30" gives 30
            // seconds.
            intTimeBal = strActWaitTimer.toInt()
        }

        //Hide txtWait UI if no countdown counter.
        if (intTimeBal == 0) {
            findViewById<TextView?>(R.id.txtWait)?.text = ""
        }

        //start countdown counter.
        if (intTimeBal > 0) {
            // For example, 30 seconds gives a 30000 ms timer that ticks every 1000 ms.
            object : CountDownTimer(
                (intTimeBal * 1000).toLong(),
                1000L
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    findViewById<TextView?>(R.id.lblWait)?.text = getString(R.string.open_bidding)
                    // Integer division truncates, so 9500 ms gives 9. Values below 10 use the
                    // R.string.timer format, and larger values show the bare number.
                    val timer: Long = millisUntilFinished / 1000

                    //If timer >= 10, put into txtWait variable.
                    if (timer >= 10L) {
                        findViewById<TextView?>(R.id.txtWait)?.text = timer.toString()
                    } else {
                        findViewById<TextView?>(R.id.txtWait)?.text =
                            getString(R.string.timer, timer.toString())
                    }
                }

                /**
                 * When time runs out, the label switches to the wait-result text and the counter
                 * is cleared.
                 */
                override fun onFinish() {
                    findViewById<TextView?>(R.id.lblWait)?.text =
                        getString(R.string.wait_result)
                    findViewById<TextView?>(R.id.txtWait)?.text = ""
                    cancel()
                }
            }.start()
        }

        //load the Ads banner
        loadAds()
    }

    //Load Ads
    private fun loadAds() {
        // Picks the first key whose counterNo is "5". The result is null when there is no such key
        // or no key list, and adUnitId is then null too.
        val gAndroidID: GoogleAdsKey? =
            global?.googleAdsKeys?.firstOrNull { it.counterNo == "5" }

        var adView = AdView(this)

        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = gAndroidID?.key

        val layout = findViewById<RelativeLayout>(R.id.layout)
        // If the layout is absent, the ad view is still configured and loaded but never attached.
        layout?.addView(adView)

        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Load failures are only logged to Crashlytics and Logcat, with no retry.
                FirebaseCrashlytics.getInstance().log(adError.message)
                Log.e("ActWait", "adError.message " + adError.message)
            }

            override fun onAdOpened() {
            }

            override fun onAdClicked() {
            }

            override fun onAdClosed() {
            }
        }
        // The banner shows only when the key's status is true. It is hidden
        // when no key has counterNo "5" or its status is null.
        adView.visibility = when (gAndroidID?.status == true) {
            true -> {
                View.VISIBLE
            }

            false -> {
                View.GONE
            }
        }
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    //Go to PickUpAndDropOff Activity
    override fun goToPickUp() {
        exitActivity(true)
    }

    override fun goToLose() {
        // Bid values held in common state are reset before leaving on a lost bid.
        clsCommonFunction?.resetGlobalBidValue()
        exitActivity(false)
    }

    /**
     * Clears global.actWait first so that later callers no longer reach this screen. It then fades
     * the animation from 1 to 0 over one second and navigates in onAnimationEnd. On the animated
     * lose path, global.lock is also set to false before finishing.
     */
    private fun exitActivity(enterPickUp: Boolean) {
        global?.actWait = null
        // With no animation view, navigation happens at once and without a fade.
        if (findViewById<LottieAnimationView?>(R.id.waiting_animation_view) != null) {
            //apply animation to animationview
            val animatorAlphaShow = ValueAnimator.ofFloat(1f, 0f)
            animatorAlphaShow.duration = 1000L
            animatorAlphaShow.interpolator = LinearInterpolator()
            animatorAlphaShow.addUpdateListener { animation ->
                findViewById<LottieAnimationView?>(R.id.waiting_animation_view)?.alpha =
                    animation.animatedValue as Float
            }
            animatorAlphaShow.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (enterPickUp) {
                        intentToPickUp()
                    } else {
                        global?.lock = false
                        finish()
                    }
                }
            })
            animatorAlphaShow.start()
        } else {
            if (enterPickUp) {
                intentToPickUp()
            } else {
                finish()
            }
        }
    }

    private fun intentToPickUp() {
        val intentOpenPickUpAct =
            Intent(applicationContext, ActPickUpAndDropOff::class.java)

        // Passes Type "PickUp" to the next screen, then finishes this one so it does not stay in
        // the back stack.
        intentOpenPickUpAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intentOpenPickUpAct.putExtra("Type", "PickUp")
        startActivity(intentOpenPickUpAct)
        finish()
    }

    public override fun onResume() {
        super.onResume()
        // Reacquires Global and re-registers as the current activity if the reference was cleared.
        if (global == null) {
            global = applicationContext as Global
            global!!.currentActivity = this
        }
    }

    override fun onStart() {
        super.onStart()
        // Binds only while not connected. The request flag is set right away so onDestroy unbinds
        // even if the connection never completed.
        if (!mBounded) {
            val intent = Intent(ClsAlarmService.ACTION_FOREGROUND)
            intent.setClass(this, ClsAlarmService::class.java)
            bindService(intent, mConnection, BIND_IMPORTANT)
            mBindRequested = true
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Unbind only when a bind was requested. The flag is reset so a second onDestroy path
        // does not unbind again.
        if (mBindRequested) {
            // Both flags are reset after unbinding so that a repeated call does not unbind twice.
            unbindService(mConnection)
            mBindRequested = false
            mBounded = false
        }
        global = null
        clsCommonFunction = null
        // Hands the service the application context only if it still points at this activity, so a
        // context set later by another screen is left alone.
        if (mAlarm?.mobjContext === this) mAlarm?.mobjContext = applicationContext
        mAlarm = null

        // Requests finalization and garbage collection after the references above have been
        // dropped.
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    override fun attachBaseContext(baseContext: Context) {
        // Wraps the base context through LocaleHelper so that resources resolve in the stored
        // locale before any view is built.
        super.attachBaseContext(LocaleHelper.onAttach(baseContext))
    }

    //Back navigation is disabled while waiting for the result
    override fun onBackPressed() {
    }
}
