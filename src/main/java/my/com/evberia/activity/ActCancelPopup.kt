/*
 * Shows a cancellation notice with text from the strNotifyRemarks extra, over the lock screen, and
 * returns the user to MapsActivity when it is dismissed. While the activity is started it binds to
 * ClsAlarmService, and the ServiceConnection stores the service in mAlarm and points its
 * mobjContext and ClsCommonFunction at this activity. gotoMain is reached from the OK button, back
 * press and up arrow. When the service is connected it marks the notification read and clears
 * isDriverPickup, then navigates to the map. onDestroy unbinds and hands mobjContext back to the
 * application context.
 */
package my.com.evberia.activity

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsAlarmService
import my.com.evberia.cls.ClsAlarmService.ReadNotification
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.tools.LocaleHelper

class ActCancelPopup : AppCompatActivity() {
    private var global: Global? = null
    private var clsCommonFunction: ClsCommonFunction? = null
    private var strNotifyRemarks: String? = ""
    private var mAlarm: ClsAlarmService? = null
    /**
     * True only between onServiceConnected and onServiceDisconnected.
     */
    private var mBounded = false
    /**
     * Set once bindService has been called, so onDestroy calls unbindService only when a bind was
     * requested.
     */
    private var mBindRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide the title bar
        if (supportActionBar != null) supportActionBar!!.hide()
        setContentView(R.layout.activity_cancel_popup)

        // Initialize global variables
        global = applicationContext as Global
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
        clsCommonFunction = ClsCommonFunction()
        val languageToLoad = Locale.getDefault().toString() // your language
        LocaleHelper.setLocale(this, languageToLoad)
        mBounded = false

        // Show over the lock screen and turn the screen on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // From API 27 the activity's own lock-screen methods are used, with a null callback
            // for the keyguard dismissal; older versions get the same effect through window flags.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        strNotifyRemarks = intent.getStringExtra("strNotifyRemarks")
        loadContent()
        loadClickEvent()
    }

    private fun loadContent() {
        val lblCancelContent = (findViewById<View>(R.id.lblCancelContent) as TextView?)
        // Start alignment is the default for multi-line text; the layout listener in
        // loadClickEvent switches single-line text to centred.
        lblCancelContent?.gravity = Gravity.START
        lblCancelContent?.text = strNotifyRemarks
    }

    public override fun onBackPressed() {
        super.onBackPressed()
        gotoMain()
    }

    private fun loadClickEvent() {
        // onClick OK button
        (findViewById<View>(R.id.btnOkay) as Button?)?.setOnClickListener { gotoMain() }

        //When a TextView layout is done, override the gravity
        val observer: ViewTreeObserver? =
            (findViewById<View>(R.id.lblCancelContent) as TextView?)?.viewTreeObserver
        // Line count is only known after layout, so the check waits for a global layout pass. It
        // removes itself first, so it runs once.
        observer?.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                (findViewById<View>(R.id.lblCancelContent) as TextView).viewTreeObserver.removeOnGlobalLayoutListener(
                    this
                )
                val textView: TextView = (findViewById<View>(R.id.lblCancelContent) as TextView)
                val lineCount: Int = textView.layout.lineCount
                // A short remark such as one sentence that fits on one line is centred, while text
                // that wraps to two or more lines stays start-aligned.
                if (lineCount == 1) {
                    val lblCancelContent = (findViewById<View>(R.id.lblCancelContent) as TextView)
                    lblCancelContent.gravity = Gravity.CENTER_HORIZONTAL
                }
            }
        })
    }

    private fun gotoMain() {
        // mAlarm is null until the service connects, and also after a disconnect. In that case
        // only the navigation below runs.
        if (mAlarm != null) {
            val readNotification = ReadNotification(mAlarm!!, true)
            readNotification.execute()
            mAlarm!!.isDriverPickup = false
        }
        val intent = Intent()
        intent.setClass(this@ActCancelPopup, MapsActivity::class.java)
        // If a MapsActivity is already in the task, the activities above it are cleared rather
        // than a second map being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        this@ActCancelPopup.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            gotoMain()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun finish() {
        super.finish()
        // Enters with the framework fade_in and exits with the app's own fade_out resource.
        overridePendingTransition(
            android.R.anim.fade_in,
            R.anim.fade_out
        )
    }

    override fun onStart() {
        super.onStart()

        // Bind to the alarm service
        if (!mBounded) {
            val mIntent = Intent(ClsAlarmService.ACTION_FOREGROUND)
            mIntent.setClass(this, ClsAlarmService::class.java)
            // BIND_IMPORTANT raises the service's priority while this activity is bound; the
            // binding lasts until onDestroy.
            bindService(mIntent, mConnection, BIND_IMPORTANT)
            mBindRequested = true
        }
    }

    public override fun onDestroy() {
        super.onDestroy()

        // Unbind the alarm service
        if (mBindRequested) {
            unbindService(mConnection)
            mBindRequested = false
            mBounded = false
        }
        global = null
        // Identity check: the context is handed back only if the service still points at this
        // instance, so another screen that has since claimed it keeps it.
        if (mAlarm?.mobjContext === this@ActCancelPopup) {
            mAlarm?.mobjContext = applicationContext
        }
        mAlarm = null
        clsCommonFunction = null
        strNotifyRemarks = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            mBounded = false
            mAlarm = null
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mBounded = true
            // Assumes the binder is ClsAlarmService.LocalBinder; any other binder type throws
            // ClassCastException here.
            val mLocalBinder: ClsAlarmService.LocalBinder = service as ClsAlarmService.LocalBinder
            mAlarm = mLocalBinder.alarmServiceInstance
            if (mAlarm != null) {
                // Gives the service and ClsCommonFunction this activity as their context and alarm
                // reference until onDestroy hands the context back.
                mAlarm!!.mobjContext = this@ActCancelPopup
                clsCommonFunction?.mAlarm = mAlarm
            }
        }
    }
}
