/*
 * Pops up an incoming chat message over the lock screen, showing the passenger name and message
 * text taken from intent extras. The View button opens ActMessaging for the same order, passing
 * orderRECID and the passenger name, and closes the popup; the close image only closes it. The
 * screen registers itself as Global.currentActivity on create, and onDestroy clears that entry
 * only if this instance is still the registered one.
 */
package my.com.evberia.activity

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.tools.LocaleHelper

class ActChatPopup : AppCompatActivity() {
    private var global: Global? = null
    private var orderRECID: String? = ""
    private var passengerName: String? = ""
    private var message: String? = ""
    private var sound: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide the title bar
        if (supportActionBar != null) supportActionBar!!.hide()
        setContentView(R.layout.activity_chat_popup)

        // Initialize global variables
        global = applicationContext as Global
        // Registration lets other code reading Global find this popup as the active screen.
        global!!.currentActivityClass = "ActChatPopup"
        global!!.currentActivity = this
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )

        // Lock portrait orientation on every version except Android O
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // language
        val languageToLoad = Locale.getDefault().toString() // your language
        LocaleHelper.setLocale(this, languageToLoad)

        // Show over the lock screen and turn the screen on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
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

        // Load variables from the intent
        message = intent.getStringExtra("message")
        // Any missing extra stays null, and loadContent then gives the matching TextView null
        // text.
        orderRECID = intent.getStringExtra("orderRECID")
        sound = intent.getStringExtra("sound")
        passengerName = intent.getStringExtra("passenger")
        loadContent()
        loadClickEvent()
    }

    private fun loadContent() {
        val txt_passengerName = findViewById<View>(R.id.lblPassengerName) as TextView?
        txt_passengerName?.text = passengerName
        val txt_message = findViewById<View>(R.id.content) as TextView?
        txt_message?.text = message
    }

    private fun loadClickEvent() {
        // onClick close image
        (findViewById<View>(R.id.imgClose) as ImageView?)?.setOnClickListener {
            finish()
        }
        (findViewById<View>(R.id.btnView) as Button?)?.setOnClickListener { // go to messaging screen
            // Only orderRECID and the passenger name are forwarded; the messaging screen receives
            // nothing else from this popup.
            val mapIntent = Intent(this@ActChatPopup, ActMessaging::class.java)
            mapIntent.putExtra("orderRECID", orderRECID)
            mapIntent.putExtra("passenger", passengerName)
            // NEW_TASK is set on the intent to ActMessaging, which starts from this activity's
            // context.
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(mapIntent)
            // Finishing right after the start removes the popup, so the messaging screen does not
            // return to it on back.
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    /**
     * Every close path, the close image and the View button included, plays the framework fade_in
     * with the app's fade_out.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            android.R.anim.fade_in,
            R.anim.fade_out
        )
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Identity comparison, so a screen that registered itself after this popup is not cleared.
        if (global?.currentActivity === this) global?.currentActivity = null
        global = null
        message = null
        orderRECID = null
        sound = null
        passengerName = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
