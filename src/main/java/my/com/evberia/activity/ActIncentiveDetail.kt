/*
 * Shows one incentive passed in through the launching intent: its titles, date range, requirement
 * text, a trip-count label, and an animated progress bar with a marker for each target. onCreate
 * reads the parcelable, flags tier incentives (rebateType "2"), then fills the text views. Drawing
 * the markers and the progress fill waits for the first layout of progress_back, because both need
 * measured widths. segmentList is state shared by loadContent, the layout callback, segmentTrip
 * and the animator listener, and each of them treats its last entry as the maximum target. Tapping
 * a panel opens a QualifiedRide fragment in frameLayout or a web view for the terms.
 */
package my.com.evberia.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.fragment.QualifiedRide
import my.com.evberia.obj.ObjIncentiveData
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.LocaleHelper

class ActIncentiveDetail : AppCompatActivity() {

    private var global : Global? = null
    private var incentiveData: ObjIncentiveData? = null
    private var strDate: String? = null
    private var segmentList: Array<String>? = null

    /**
     * True only when rebateType is "2". It switches the marker labels to tier numbers 1, 2, … and
     * the trip label to completeDesc, and it is handed to QualifiedRide.
     */
    private var blnIsByTier: Boolean = false
    /**
     * Set inside segmentTrip as soon as any target is reached and never reset. After that,
     * unreached labels with more than one character are placed at posX with no extra offset.
     */
    private var blnIsAchieve: Boolean = false

    var clsCommonFunction : ClsCommonFunction? = null

    /**
     * Kept as a field so onDestroy can end and cancel a running animation.
     */
    private var expandAnimator : ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incentive_detail)

        global = applicationContext as Global
        // Registers this screen as current in Global; onBackPressed repeats the same two calls.
        global?.currentActivityClass = "ActIncentiveDetail"
        global?.setCurrentActivity(this)

        clsCommonFunction = ClsCommonFunction()

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        LocaleHelper.setLocale(this,
            Locale.getDefault().toString())

        loadToolbar()

        clsCommonFunction?.getSharedPreferences(this)

        val bundle = intent
        if (bundle != null) {
            // If the extra is absent, incentiveData stays null and loadContent and the layout
            // callback skip all their work.
            incentiveData = bundle.getParcelableExtra("INCENTIVE_DATA")
            strDate = "${incentiveData?.startDate} - ${incentiveData?.endDate}"

            if (incentiveData?.rebateType == "2"){
                blnIsByTier = true
                // For tier incentives the completed count replaces totalTrip, so the same
                // progress, label and marker maths runs on completed trips.
                incentiveData?.totalTrip = incentiveData?.totalComplete!!
            }
        }

        loadClickEvents()
        loadContent()
    }

    /**
     * Load Toolbar for back button and title
     * return to previous activity when toolbar back button pressed
     * */
    private fun loadToolbar() {
        // Typeface index 0 is wrapped in a span covering the whole title string.
        val fonts = CustomFontsLoader.getTypeface(this, 0)!!
        val font = CustomTFSpan(fonts)
        val title = this.resources.getString(R.string.incentive_detail)
        val spannableString = SpannableString(title)
        spannableString.setSpan(font, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val myToolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(myToolbar)
        val ab = supportActionBar
        ab?.title = spannableString
        if (ab != null) {
            ab.setBackgroundDrawable(ColorDrawable
                (ContextCompat.getColor(this, R.color.black1)))
        }
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected.
        ab?.setDisplayHomeAsUpEnabled(true)
    }

    private fun loadClickEvents(){
        // Segments and progress need the laid-out width of the progress bar, so they are drawn once after layout
        findViewById<LinearLayout>(R.id.progress_back)?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener{
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // loadContent has already run in onCreate, so segmentList is normally built before
                // this first layout; segmentTrip does nothing while it is null.
                if (incentiveData != null){
                    if (incentiveData != null) {
                        segmentTrip()
                    }
                    val progressWidth = findViewById<LinearLayout>(R.id.progress_back)?.width

                    var progressRatio = 0.0

                    if (segmentList == null){
                        segmentList =  incentiveData?.totalTarget?.split(" ,")?.toTypedArray()
                    }

                    if (!segmentList.isNullOrEmpty()){
                        // The last entry is taken as the largest target; every entry must parse as
                        // an integer or toInt throws.
                        val maxTrip = segmentList!![segmentList!!.size - 1].toInt()

                        if (maxTrip > 0){
                            // Pixels per trip. For example, width 600 and maxTrip 20 give 30 px
                            // per trip; totalTrip 8 then animates to 240 px.
                            progressRatio = progressWidth!!.toDouble() / maxTrip.toDouble()
                        }

                        // Clamps overshoot, so totalTrip 25 against maxTrip 20 animates to the
                        // full 600 px.
                        val donePost = if (incentiveData?.totalTrip!! <= maxTrip){ incentiveData?.totalTrip!! } else { maxTrip }

                        val progressRatioFinal = progressRatio

                        // Posting runs the animation in a later main-thread message, outside this
                        // layout callback.
                        Handler().post {
                            startWidthAnimation(((progressRatioFinal * donePost)).toInt())
                        }
                    }

                    // Removing the listener makes markers and animation run once. It is removed
                    // only when incentiveData is present.
                    findViewById<LinearLayout>(R.id.progress_back)?.removeOnLayoutChangeListener(this)
                }
            }
        })

        findViewById<RelativeLayout>(R.id.pnlQualified)?.setOnClickListener {
            // Makes the overlay container take touches while the fragment is shown; onBackPressed
            // sets it back to false.
            findViewById<FrameLayout>(R.id.frameLayout)?.isClickable = true

            val fragment = QualifiedRide()
            fragment.blnIsByTier  = blnIsByTier
            fragment.incentiveData  = incentiveData
            // addToBackStack lets the back button pop the fragment instead of closing the
            // activity.
            supportFragmentManager.beginTransaction().replace(R.id.frameLayout,
                fragment).addToBackStack(null).commit()
        }

        findViewById<RelativeLayout>(R.id.pnlTerms)?.setOnClickListener {
            val intent = Intent(this,
                WebViewActivity::class.java)
            // The terms URL and a localized title travel as extras keyed "URL" and "Title".
            intent.putExtra("URL", incentiveData?.termAndCondURL)
            intent.putExtra("Title", this.resources.getString(R.string.terms_conditions))
            startActivity(intent)
        }

    }

    private fun loadContent(){
        if (incentiveData != null){
            findViewById<TextView>(R.id.lblTitle)?.text = incentiveData?.title
            findViewById<TextView>(R.id.lblShortTitle)?.text = incentiveData?.shortTitle
            findViewById<TextView>(R.id.lblDate)?.text = strDate
            // The qualified count is shown with a leading " - ", e.g. " - 3".
            findViewById<TextView>(R.id.txtQualifiedAmount)?.text = " - ${incentiveData?.totalQualifyTrip}"
            findViewById<TextView>(R.id.txtRideDescription)?.text = incentiveData?.rideDescription
            findViewById<TextView>(R.id.lblRequirement)?.text = incentiveData?.description
            findViewById<TextView>(R.id.txtRequirement)?.text = incentiveData?.description2

            if (segmentList == null){
                if (incentiveData?.totalTarget != null) {
                    // dropLastWhile strips trailing empty pieces, so "5,10,20," becomes
                    // ["5","10","20"].
                    segmentList = incentiveData?.totalTarget?.split(",")
                        ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                }
            }
            if (!segmentList.isNullOrEmpty()){
                val maxTrip = segmentList!![segmentList!!.size - 1].toInt()

                // Tier incentives show completeDesc. Otherwise, reaching exactly maxTrip shows
                // "completed", one trip uses the singular string, and any other count, including 0
                // or above maxTrip, uses the plural string.
                if (blnIsByTier){
                    findViewById<TextView>(R.id.lblTripToGo)?.text = incentiveData?.completeDesc
                } else {
                    if (incentiveData?.totalTrip == maxTrip) {
                        findViewById<TextView>(R.id.lblTripToGo)?.text = this.resources.getString(R.string.completed)
                    } else if (incentiveData?.totalTrip == 1){
                        findViewById<TextView>(R.id.lblTripToGo)?.text = this.resources.getString(R.string.completed_trip, incentiveData?.totalTrip.toString())
                    } else {
                        findViewById<TextView>(R.id.lblTripToGo)?.text = this.resources.getString(R.string.completed_trips, incentiveData?.totalTrip.toString())
                    }
                }
            }
        }
    }

    /**
     * Grows progress_fore from 0 to totalWidth pixels over 2 s after a 0.5 s delay, moving imgCar
     * with the fill; the listener then places and fades in pnlTrip.
     */
    private fun startWidthAnimation(totalWidth: Int) {
        if (findViewById<ImageView>(R.id.imgCar) != null){
            val progressView = findViewById<LinearLayout>(R.id.progress_back)
            // The car starts at half of the progress bar's own x offset, the same offset added on
            // every frame below.
            findViewById<ImageView>(R.id.imgCar)?.x = progressView!!.x/2
        }

        expandAnimator = ValueAnimator.ofInt(0, totalWidth)
        expandAnimator?.duration = 2000
        expandAnimator?.startDelay = 500
        expandAnimator?.interpolator = AccelerateDecelerateInterpolator()
        expandAnimator?.addUpdateListener { valueAnimator ->
            val imageView = findViewById<ImageView>(R.id.imgCar)
            if (imageView != null) {
                val progressView = findViewById<LinearLayout>(R.id.progress_back)

                if (progressView != null) {
                    findViewById<RelativeLayout>(R.id.progress_fore)?.layoutParams?.width =
                        valueAnimator.animatedValue as Int
                    findViewById<RelativeLayout>(R.id.progress_fore)?.requestLayout()

                    // The car's x is the current fill width plus half the bar's x, pinned below to
                    // the bar's measured width so it cannot run past the end.
                    imageView.x = ((valueAnimator.animatedValue as (Int)) + (progressView.x / 2))

                    if (imageView.x > progressView.measuredWidth) {
                        imageView.x = progressView.measuredWidth.toFloat()
                    }
                }
            }
        }

        expandAnimator?.start()

        expandAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)

                if (incentiveData != null){
                    if (!segmentList.isNullOrEmpty()){
                        // Once the first target is reached, pnlTrip and the fill switch to the
                        // green backgrounds.
                        if (incentiveData?.totalTrip!! >= segmentList!![0].toInt()) {
                        findViewById<RelativeLayout>(R.id.pnlTrip)?.setBackgroundResource(R.drawable.bg_green)
                        findViewById<RelativeLayout>(R.id.progress_fore).setBackgroundResource(R.drawable.bg_green_progressbar)
                        }
                    }
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                if (findViewById<RelativeLayout>(R.id.pnlTrip) != null) {
                    val imageView = findViewById<ImageView>(R.id.imgCar)

                    val tripView = findViewById<RelativeLayout>(R.id.pnlTrip)

                    var xView : Float = 0F

                    if (imageView != null) {
                        // Centres pnlTrip over the car, keeping at least 15 dp from the left. For
                        // example, car x 300, panel width 120 and car width 40 give 300 − (60 −
                        // 20) = 260.
                        xView = if (imageView.x - (tripView!!.measuredWidth/2 - (imageView.measuredWidth/2)) >= clsCommonFunction?.convertDpToPixel(this@ActIncentiveDetail, 15)!!){
                            imageView.x - (tripView.measuredWidth/2 - (imageView.measuredWidth/2))
                        } else {
                            clsCommonFunction?.convertDpToPixel(this@ActIncentiveDetail, 15)!!.toFloat()
                        }
                    }

                    // If the panel's right edge would pass the bar's width, it is moved so that it
                    // ends 25 dp beyond the bar's measured width.
                    if ((findViewById<RelativeLayout>(R.id.pnlTrip)!!.measuredWidth + xView) > findViewById<LinearLayout>(R.id.progress_back)!!.measuredWidth) {
                        xView = (findViewById<LinearLayout>(R.id.progress_back)!!.measuredWidth + clsCommonFunction?.convertDpToPixel(this@ActIncentiveDetail, 25)!!) - findViewById<RelativeLayout>(R.id.pnlTrip)!!.measuredWidth.toFloat()
                    }

                    findViewById<RelativeLayout>(R.id.pnlTrip)!!.x = xView
                    // Fades pnlTrip to full opacity over 250 ms once it is in place.
                    findViewById<RelativeLayout>(R.id.pnlTrip)!!.animate().alpha(1.0f).setDuration(250).start()
                }
            }
        })
    }

    /**
     * Places a label for every target along the progress bar, highlighting the ones already reached
     * */
    private fun segmentTrip() {
        if (incentiveData != null){
            if (segmentList != null) {
                for (i in segmentList!!.indices){
                    val text = TextView(this)
                    if (blnIsByTier){
                        text.text = (i+1).toString()
                    } else {
                        text.text = segmentList!![i]
                    }
                    text.typeface = CustomFontsLoader.getTypeface(this, 0)

                    // Marker offset: the usable width (pnlProgressionNo minus 35 dp) divided by
                    // the largest target, times this target. For example, 735 px minus 105 px is
                    // 630, divided by 20 gives 31.5, so target 10 sits at 315.
                    val posX = (((findViewById<RelativeLayout>(R.id.pnlProgressionNo)!!.measuredWidth - clsCommonFunction?.convertDpToPixel(this, 35)!!) / segmentList!![segmentList!!.size-1].toInt().toDouble()) * segmentList!![i].toDouble()).toInt()

                    // Reached targets get a round background with the white label centred inside
                    // it; unreached ones are bare labels centred vertically.
                    if (incentiveData?.totalTrip!! >= segmentList!![i].toInt()){
                        blnIsAchieve = true
                        val pnlBackground = RelativeLayout(this)
                        pnlBackground.background = ContextCompat.getDrawable(this, R.drawable.achieve_round_bg)
                        pnlBackground.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                        pnlBackground.addView(text)

                        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
                        text.layoutParams = lp
                        text.setTextColor(ContextCompat.getColor(this, R.color.white))

                        // Adding and positioning is deferred to a later main-thread message, so
                        // all markers appear after this loop and the layout callback finish.
                        Handler().post {
                            findViewById<RelativeLayout>(R.id.pnlProgressionNo)!!.addView(pnlBackground)
                            // Single-character labels (tier numbers or one-digit targets) are
                            // shifted right by txtMin's width, or pinned half of 25 dp past the
                            // bar's end when their left edge would exceed the bar's width.
                            if (text.text.length <= 1) {
                                val xView = (posX - ((clsCommonFunction?.convertDpToPixel(this, 25)!!)/2))
                                pnlBackground.x = if (xView > findViewById<LinearLayout>(R.id.progress_back)!!.measuredWidth){
                                    (findViewById<LinearLayout>(R.id.progress_back)!!.measuredWidth + ((clsCommonFunction?.convertDpToPixel(this, 25)!!)/2)).toFloat()
                                } else {
                                    posX.toFloat() + findViewById<TextView>(R.id.txtMin)!!.measuredWidth
                                }
                            } else {
                                // The last multi-character label is pulled left by half of
                                // txtMin's width.
                                if (i == segmentList!!.size - 1){
                                    pnlBackground.x = posX.toFloat() - (findViewById<TextView>(R.id.txtMin)!!.measuredWidth/2)
                                } else {
                                    pnlBackground.x = posX.toFloat()
                                }
                            }
                        }
                    } else {
                        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                        lp.addRule(RelativeLayout.CENTER_VERTICAL)
                        text.layoutParams = lp
                        Handler().post {
                            findViewById<RelativeLayout>(R.id.pnlProgressionNo)!!.addView(text)
                            // Unreached labels follow the same single-character rule. Longer ones
                            // sit at posX after any reached target, or else at posX plus 5 dp,
                            // with the same clamp past the bar's end.
                            if (text.text.length <= 1) {
                                text.x = posX.toFloat() + findViewById<TextView>(R.id.txtMin)!!.measuredWidth
                            } else {
                                if (blnIsAchieve){
                                    text.x = posX.toFloat()
                                } else {
                                    val xView = (posX - ((clsCommonFunction?.convertDpToPixel(this, 25)!!) / 2))
                                    text.x = if (xView > findViewById<LinearLayout>(R.id.progress_back)!!.measuredWidth){
                                        (findViewById<LinearLayout>(R.id.progress_back)!!.measuredWidth + ((clsCommonFunction?.convertDpToPixel(this, 25)!!) / 2)).toFloat()
                                    } else {
                                        posX.toFloat() + clsCommonFunction?.convertDpToPixel(this, 5)!!
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context through LocaleHelper before anything else uses it; newBase!!
        // throws if the context is null.
        super.attachBaseContext(LocaleHelper.onAttach(newBase!!))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Routes the toolbar arrow through onBackPressed, so the arrow and the hardware
                // back key behave the same.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun finish() {
        super.finish()
        // Applies the same fade pair on close as onCreate does on open.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onBackPressed() {
        // super pops the QualifiedRide fragment if one is stacked, otherwise it finishes. After
        // that the screen re-registers in Global, rebuilds the toolbar and releases frameLayout's
        // click capture.
        super.onBackPressed()
        global?.currentActivityClass = "ActIncentiveDetail"
        global?.setCurrentActivity(this)
        loadToolbar()
        findViewById<FrameLayout>(R.id.frameLayout)?.isClickable = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // end() jumps the animator to its final value and runs the end listener before cancel();
        // all references are then cleared and finalization and garbage collection are requested.
        expandAnimator?.end()
        expandAnimator?.cancel()
        global = null
        expandAnimator = null
        incentiveData = null
        segmentList = null
        clsCommonFunction = null
        strDate = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
