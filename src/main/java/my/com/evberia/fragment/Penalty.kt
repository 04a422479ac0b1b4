/*
 * Shows a suspension screen built from the alarm held by MapsActivity: the reason, the start date
 * and time, and a live countdown to the end. onCreateView hides the action bar and locks the
 * drawer. onViewCreated then parses the alarm's start, end and server dates. A suspension of 365
 * days or more gets a red background and no countdown. Shorter ones run a one-second
 * CountDownTimer, and when it finishes, onFinish restores the MapsActivity layout before calling
 * back-press handling. onDestroyView cancels the timer so it stops ticking once the view is gone.
 */
package my.com.evberia.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity

class Penalty : Fragment() {
    
    private var mContext: Context? = null
    private var global: Global? = null
    private var startDate: Date? = null
    private var endDate: Date? = null
    private var currentDate: Date? = null
    /**
     * Despite its name, this holds the remaining time in milliseconds (end date minus server date)
     * and becomes the timer's duration.
     */
    private var seconds: Long = 0
    private var minutes: Long = 0
    private var hours: Long = 0
    private var days: Long = 0
    /**
     * Kept in a field so onDestroyView can cancel it.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_penalty, container, false)

        mContext = activity

        // Records "Penalty" as the current screen on the application object.
        global = activity?.applicationContext as Global
        global?.currentActivityClass = "Penalty"

        (activity as AppCompatActivity?)!!.supportActionBar?.hide()
        // Keeps the navigation drawer shut while the penalty screen is showing.
        activity?.findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        return view
    }

    @SuppressLint("SimpleDateFormat", "ResourceAsColor", "SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            // Without an alarm nothing is filled in and no timer starts.
            val mAlarm = (activity as MapsActivity).mAlarm ?: return
            if (mAlarm.suspendReason != null) {
                requireView().findViewById<TextView>(R.id.lblSuspendReason)?.text = mAlarm.suspendReason
            }

            // The pattern has no zone, so strings are read in the device's default time zone; a
            // string that does not match throws and lands in the catch below.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            startDate = sdf.parse(mAlarm.suspendStartDate)
            endDate = sdf.parse(mAlarm.suspendEndDate)
            // Remaining time is measured from the server's date rather than the device clock.
            currentDate = sdf.parse(mAlarm.serverDate)

            val sdfDate = SimpleDateFormat("dd-MM-yyyy")
            val sdfTime = SimpleDateFormat("hh:mm a")

            // The "hh:mm a" time is lowercased, so the marker shows as "pm" rather than "PM".
            requireView().findViewById<TextView>(R.id.lbl_penalty_desc)?.text = sdfDate.format(startDate!!.time) + "  |  " + sdfTime.format(startDate!!.time).lowercase(Locale.getDefault())

            // Example: end 10:00:00 and server 08:30:00 give 5,400,000 ms.
            val durationMill = endDate!!.time - currentDate!!.time
            seconds = durationMill
            minutes = seconds / 60
            hours = minutes / 60
            days = hours / 24

            // Whole days from start to end, truncated; this decides between the long-suspension
            // view and the countdown.
            val days = TimeUnit.DAYS.convert(endDate!!.time - startDate!!.time, TimeUnit.MILLISECONDS)

            // Example: 400 days gives 400/365 = 1, so the countdown is hidden; 200 days gives 0,
            // so the timer runs.
            if (days.toInt() / 365 > 0){
                requireView().findViewById<LinearLayout>(R.id.llCountDown)?.visibility = View.GONE
                view.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.red2_50))

            } else {
                countDownTimer = object : CountDownTimer(seconds, 1000) {
                    @SuppressLint("SetTextI18n")
                    override fun onTick(millisUntilFinished: Long) {
                        // Each unit is taken from what the larger units leave over. Example:
                        // 90,061,000 ms splits into 1 day, 1 hour, 1 minute and 1 second.
                        val days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished)
                        val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished - TimeUnit.DAYS.toMillis(days))
                        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours))
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes))

                        // Pads each value to two digits, so 5 shows as "05".
                        val decimalFormat = DecimalFormat("00")
                        // The fragment's view may already be gone while the timer keeps running
                        this@Penalty.view?.findViewById<TextView>(R.id.lbl_penalty_day)?.text = getString(R.string.time_penalty, decimalFormat.format(days))
                        this@Penalty.view?.findViewById<TextView>(R.id.lbl_penalty_hour)?.text = getString(R.string.time_penalty, decimalFormat.format(hours))
                        this@Penalty.view?.findViewById<TextView>(R.id.lbl_penalty_minute)?.text = getString(R.string.time_penalty, decimalFormat.format(minutes))
                        this@Penalty.view?.findViewById<TextView>(R.id.lbl_penalty_second)?.text = decimalFormat.format(seconds)
                    }

                    @SuppressLint("ObsoleteSdkInt", "ResourceAsColor")
                    override fun onFinish() {
                        // The fragment may already be detached when the timer ends, and then no
                        // layout is restored.
                        if (activity != null) {
                            ((activity as MapsActivity?)!!.supportActionBar)?.show()

                            val params = CoordinatorLayout.LayoutParams(
                                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                                    CoordinatorLayout.LayoutParams.MATCH_PARENT
                            )
                            val tv = TypedValue()
                            // Gives the frame layout a top margin of one action bar height, since
                            // the action bar is visible again.
                            if (activity!!.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                                val actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                                params.setMargins(0, actionBarHeight, 0, 0) // Use the actionBarHeight

                                (activity as MapsActivity?)!!.frameLayout?.layoutParams = params
                            }

                            (activity as MapsActivity?)!!.isPenaltyScreen = false
                            (activity as MapsActivity?)!!.controlLayout?.visibility = View.VISIBLE
                            (activity as MapsActivity?)!!.bottomSheet?.visibility = View.VISIBLE
                            (activity as MapsActivity?)!!.toggle?.isDrawerIndicatorEnabled = true

                            (activity as MapsActivity?)!!.hideStreetHailing()

                            // The warning banner is shown only when the alarm carries a suspend
                            // warning.
                            if (mAlarm.suspendWarning != null) {
                                (activity as MapsActivity?)!!.rlWarning?.visibility = View.VISIBLE
                            }

                            // Triggers the activity's back-press handling once the main screen
                            // state is restored.
                            activity?.onBackPressed()
                        }
                    }
                }.start()
            }

        } catch (ex: Exception) {
            // Any parse or cast failure is reported to Crashlytics and logged, and the screen
            // stays without a countdown.
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(javaClass.name, "" + ex.message)
        }
    }

    override fun onDestroyView() {
        // Stops further onTick and onFinish calls after the view is destroyed.
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clears the references held by this fragment.
        mContext = null
        global = null
        startDate = null
        endDate = null
        currentDate = null

        // Asks the runtime to run finalizers and collect garbage; the JVM treats these as requests
        // only.
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
