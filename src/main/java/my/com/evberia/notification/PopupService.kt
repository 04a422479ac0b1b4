/*
 * Shows an incoming passenger chat message as a full-screen overlay window above other apps and
 * the lock screen. onStartCommand copies the message, order id and passenger name from the intent
 * extras, then builds the view in showDialog. Reply opens ActMessaging for that order, while the
 * close icon, the back key or destruction of the service removes the view and stops the service.
 * Bound clients get the instance through LocalBinder and may set mContext, which must then be an
 * ActPickUpAndDropOff for the back-key and onDestroy paths.
 */
package my.com.evberia.notification

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import my.com.evberia.R
import my.com.evberia.activity.ActMessaging
import my.com.evberia.activity.ActPickUpAndDropOff
import my.com.evberia.tools.CustomFontsLoader

/**
 * WindowManager.LayoutParams.FLAG_TURN_ON_SCREEN, which the SDK 35 class library no longer lists.
 */
private const val FLAG_TURN_ON_SCREEN = 0x00200000

class PopupService : Service() {
    /**
     * Null whenever no popup is attached; showDialog and hideDialog check it so that a view is not
     * removed twice.
     */
    private var mView: View? = null
    private var mWindowManager: WindowManager? = null

    private var message: String? = null

    private var orderRECID: String? = null

    private var passengerName: String? = null

    /**
     * Set from outside, and cast to ActPickUpAndDropOff in unregisterReceiver, so any other
     * Context stored here makes that cast throw.
     */
    var mContext: Context? = null

    private val mBinder = LocalBinder()

    inner class LocalBinder : Binder() {
        val popupInstance: PopupService
            get() = this@PopupService
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * Each start overwrites the previous extras. With START_NOT_STICKY, the service is not
     * recreated after its process is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        message = intent.getStringExtra("message")
        orderRECID = intent.getStringExtra("orderRECID")
        passengerName = intent.getStringExtra("passenger")

        showDialog()

        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    private fun showDialog() {
        mWindowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var layoutParams: WindowManager.LayoutParams? = null

        // A second start while a popup is showing removes the old view first, so the new message
        // replaces it instead of stacking.
        mView?.let { mWindowManager?.removeView(it) }

        mView = layoutInflater.inflate(R.layout.activity_chat_popup, null)

        // TYPE_PHONE is not allowed for app windows from Android O on, so newer versions use
        // TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                FLAG_TURN_ON_SCREEN or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.RGBA_8888)
        } else {
            layoutParams = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or FLAG_TURN_ON_SCREEN, PixelFormat.RGBA_8888)
        }

        val passengerTitleText = mView?.findViewById<TextView>(R.id.appName)

        val passengerNameText = mView?.findViewById<TextView>(R.id.passengerName)

        val passengerMessageText = mView?.findViewById<TextView>(R.id.content)

        val closeImage = mView?.findViewById<ImageView>(R.id.btnClose)

        val btnReply = mView?.findViewById<Button>(R.id.btnReply)

        passengerTitleText?.typeface = CustomFontsLoader.getTypeface(applicationContext, 5)

        passengerNameText?.typeface = CustomFontsLoader.getTypeface(applicationContext, 3)

        passengerMessageText?.typeface = CustomFontsLoader.getTypeface(applicationContext, 0)

        btnReply?.typeface = CustomFontsLoader.getTypeface(applicationContext, 0)

        passengerNameText?.text = passengerName

        passengerMessageText?.text = message

        closeImage?.setOnClickListener {
            hideDialog()
        }

        // Opens the chat for the same order and passenger. NEW_TASK is required because the
        // activity is started from a service.
        btnReply?.setOnClickListener {
            val objChatService = Intent(applicationContext, ActMessaging::class.java)

            objChatService.putExtra("orderRECID", orderRECID)

            objChatService.putExtra("passenger", passengerName)

            objChatService.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            startActivity(objChatService)

            hideDialog()
        }

        // Lets the view take focus so that its key listener receives the back key.
        mView?.isFocusableInTouchMode = true

        mView?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                unregisterReceiver()

                hideDialog()
            }

            // Returning false leaves every key event unconsumed, including back.
            return@setOnKeyListener false
        }

        mWindowManager?.addView(mView, layoutParams)
    }

    /**
     * Does nothing once mView is null, so a close followed by onDestroy removes the view only
     * once.
     */
    private fun hideDialog() {
        if (mView != null) {
            mWindowManager?.removeView(mView)

            mView = null

            val objPopupService = Intent(this, PopupService::class.java)

            stopService(objPopupService)

            stopSelf()

            stopForeground(true)

            Log.e("onStartCommand", "hideDialog")
        }
    }

    /**
     * Makes the pickup activity drop its chat connection and register its broadcast again; this is
     * skipped while mContext is unset.
     */
    private fun unregisterReceiver() {
        if (mContext != null) {
            (mContext as ActPickUpAndDropOff).unregisterChatConnection()

            (mContext as ActPickUpAndDropOff).registerBroadcast()
        }
    }

    /**
     * Runs the activity callbacks before removing any view that is still showing.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver()
        hideDialog()
    }
}
