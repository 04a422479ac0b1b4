/*
 * Builds and shows the app's dialogs from one object that holds no state: HTML alerts, yes/no
 * confirmations, update and exit prompts, news and notification pop-ups, a self-closing timed
 * message, and custom-layout pop-ups for cash-out, payment, wallet, driver details and day
 * selection. The standard-layout methods follow one order. They build with AlertDialog.Builder,
 * create and show the dialog, then look up the title, message and button views to set their
 * typeface. Where the message can hold links, they also make it clickable. Several methods build
 * on global.currentActivity rather than the context passed in, so Global must hold a live activity
 * when they run. Button handlers either only dismiss, or they also start another screen, open the
 * store or system settings, or start a ClsAlarmService task on the thread-pool executor.
 */
package my.com.evberia.tools

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.CountDownTimer
import android.os.Process
import android.provider.Settings
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import java.util.Locale

import my.com.evberia.ActMain
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.ActNewsDetail
import my.com.evberia.activity.ActPickUpAndDropOff
import my.com.evberia.activity.MapsActivity
import my.com.evberia.activity.WebViewActivity
import my.com.evberia.cls.ClsAlarmService
import my.com.evberia.cls.ClsLogin
import my.com.evberia.fragment.Incentive
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.obj.ObjProfile

/**
 * Has no fields, so every call is independent. Each method creates its own dialog, and this object
 * keeps no reference to it afterwards.
 */
object DialogHelper {

    /**
     * Parses strMessage as HTML, using the flag overload on API 24 and up and the one-argument
     * call below that. It then shows a non-cancelable dialog with a single OK button and returns
     * the dialog. Because setCancelable(false) is set, back press and outside taps are ignored, so
     * OK is the only built-in way out, and it only dismisses.
     */
    fun showAlertMessage(mContext: Context, strTitle: String, strMessage: String?): AlertDialog {
        val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(strMessage, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(strMessage)
        }
        val builder = AlertDialog.Builder(mContext, R.style.CustomAlertDialogStyle)
        builder.setTitle(strTitle)
            .setMessage(spanned)
            .setCancelable(false)
            .setPositiveButton(R.string.okay) { di, _ -> di.dismiss() }
        val alert = builder.create()
        alert.show()
        // The title, message and button views are looked up after show(), which builds the
        // dialog's layout. Each lookup can still return null, so the typeface is set through safe
        // calls.
        val textView = alert.findViewById<TextView>(R.id.alertTitle)
        val messageView = alert.findViewById<TextView>(android.R.id.message)
        val btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        textView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)
        messageView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)
        btnPositive?.typeface = CustomFontsLoader.getTypeface(mContext, 0)
        // LinkMovementMethod makes anchor tags parsed from the HTML message respond to taps;
        // without it, links are drawn but do nothing.
        messageView?.movementMethod = LinkMovementMethod.getInstance()
        return alert
    }

    /**
     * Same HTML alert as showAlertMessage, but built on global.currentActivity, which must be
     * non-null or the !! throws. Pressing OK dismisses and then launches MapsActivity. Nothing is
     * returned, so the caller has no handle to close the dialog early.
     */
    fun showAlertMessageToMain(
        global: Global,
        mContext: Context,
        strTitle: String,
        strMessage: String
    ) {
        val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(strMessage, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(strMessage)
        }
        val builder = AlertDialog.Builder(global.currentActivity!!, R.style.CustomAlertDialogStyle)
        builder.setTitle(strTitle)
            .setMessage(spanned)
            .setCancelable(false)
            .setPositiveButton(R.string.okay) { di, _ ->
                di.dismiss()

                // Return to MapsActivity in a fresh task
                val intent = Intent(mContext, MapsActivity::class.java)
                // CLEAR_TASK only takes effect together with NEW_TASK, and NEW_TASK also lets
                // mContext start the activity when it is not itself an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(intent)
            }
        val alert = builder.create()
        alert.show()
        val textView = alert.findViewById<TextView>(R.id.alertTitle)
        val messageView = alert.findViewById<TextView>(android.R.id.message)
        val btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        textView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

        messageView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)
        btnPositive?.typeface =
            CustomFontsLoader.getTypeface(mContext, 0)
        messageView?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Casts mContext to Activity, so callers must pass an activity or the cast throws. Returns
     * null without showing anything when that activity is already finishing. The message is plain
     * text here, not HTML. Both Yes and No only dismiss the dialog, so the returned dialog is what
     * the caller holds on to.
     */
    fun showConfirmationMessage(
        mContext: Context,
        strTitle: String,
        strMessage: String
    ): AlertDialog? {
        if (!(mContext as Activity).isFinishing) {
            val builder =
                AlertDialog.Builder(mContext, R.style.CustomAlertDialogStyle)
            builder.setTitle(strTitle)
                .setMessage(strMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { di, _ -> di.dismiss() }
                .setNegativeButton(R.string.no) { di, _ -> di.dismiss() }
            val alert = builder.create()
            alert.show()
            val textView = alert.findViewById<TextView>(R.id.alertTitle)
            val messageView = alert.findViewById<TextView>(android.R.id.message)
            val btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            val btnNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            textView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

            messageView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

            btnPositive?.typeface =
                CustomFontsLoader.getTypeface(mContext, 0)

            btnNegative?.typeface =
                CustomFontsLoader.getTypeface(mContext, 0)
            return alert
        }
        return null
    }

    /**
     * Works like showConfirmationMessage, but the message is the fare_correct string with
     * totalFare substituted in, then parsed as HTML, so markup inside that resource is rendered.
     * For example, totalFare "12.50" is inserted into the resource first, and then the whole
     * formatted string is parsed.
     */
    fun showFareConfirmationMessage(
        mContext: Context,
        strTitle: String,
        totalFare: String
    ): AlertDialog? {
        if (!(mContext as Activity).isFinishing) {
            val builder = AlertDialog.Builder(mContext, R.style.CustomAlertDialogStyle)
            // The two branches differ only in which Html.fromHtml overload they call; the overload
            // with a mode flag exists from API 24 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setTitle(strTitle)
                    .setMessage(
                        Html.fromHtml(
                            mContext.getString(
                                R.string.fare_correct,
                                totalFare
                            ),
                            Html.FROM_HTML_MODE_LEGACY
                        )
                    )
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes) { di, _ -> di.dismiss() }
                    .setNegativeButton(R.string.no) { di, _ -> di.dismiss() }
            } else {
                builder.setTitle(strTitle)
                    .setMessage(
                        Html.fromHtml(
                            mContext.getString(
                                R.string.fare_correct,
                                totalFare
                            )
                        )
                    )
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes) { di, _ -> di.dismiss() }
                    .setNegativeButton(R.string.no) { di, _ -> di.dismiss() }
            }

            val alert = builder.create()
            alert.show()
            val textView = alert.findViewById<TextView>(R.id.alertTitle)
            val messageView = alert.findViewById<TextView>(android.R.id.message)
            val btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            val btnNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            textView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

            messageView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

            btnPositive?.typeface =
                CustomFontsLoader.getTypeface(mContext, 0)

            btnNegative?.typeface =
                CustomFontsLoader.getTypeface(mContext, 0)
            return alert
        }
        return null
    }

    /**
     * Shows a news pop-up filled from mAlarm on global.currentActivity, which must be non-null for
     * the builder and for the Glide call. The "find out more" link is visible only when newsURL is
     * non-empty. The image is loaded with Glide only when newsContentImgURL is non-null. The
     * dialog is not cancelable, so it closes only through its buttons.
     */
    fun showPopUpNews(global: Global, mAlarm: ClsAlarmService) {
        val currentActivity = global.currentActivity
        val dialogView: View =
            View.inflate(currentActivity, R.layout.dialog_popup_news, null)
        val imgNewsAchievement = dialogView.findViewById<ImageView>(R.id.imgAchievement)
        val lblNewsTitle = dialogView.findViewById<TextView>(R.id.lblNewsTitle)
        val lblNewsDesc = dialogView.findViewById<TextView>(R.id.lblNewsContent)
        val lblNewsFindOutMore = dialogView.findViewById<TextView>(R.id.find_out_more)
        val btnMore = dialogView.findViewById<Button>(R.id.btnMore)
        val btnClose = dialogView.findViewById<Button>(R.id.btnClose)
        var viewTreeObserver: ViewTreeObserver? = null
        lblNewsTitle.text = mAlarm.newsTitle
        lblNewsDesc.text = mAlarm.newsDesc
        btnMore?.visibility = View.VISIBLE
        // Taken from the description view so that the layout listener registered below fires once
        // that text has been measured.
        viewTreeObserver = lblNewsDesc.viewTreeObserver
        if (!mAlarm.newsURL.isNullOrEmpty()) {
            lblNewsFindOutMore?.visibility = View.VISIBLE
        } else {
            lblNewsFindOutMore?.visibility = View.GONE
        }
        // When newsContentImgURL is null, the image keeps whatever visibility the inflated layout
        // gives it.
        if (mAlarm.newsContentImgURL != null) {
            GlideApp.with(currentActivity!!)
                .load(mAlarm.newsContentImgURL)
                .into(imgNewsAchievement)
            imgNewsAchievement?.visibility = View.VISIBLE
        }
        val builder = AlertDialog.Builder(currentActivity!!)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alert = builder.create()
        alert.show()
        // Waits for a layout pass that produces at least one line, then checks whether the last
        // line was ellipsized. A count above zero means the description was cut short. For
        // example, a description laid out as 4 lines whose fourth line ends in an ellipsis gives
        // getEllipsisCount(3) > 0. The listener removes itself after that pass so it does not run
        // on every later layout.
        viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // getLayout() is null until the text has been laid out. Returning early keeps the
                // listener registered so it runs again on the next pass.
                val layout = lblNewsDesc.getLayout() ?: return
                val lines = layout.lineCount
                if (lines > 0) {
                    // Posting defers the ellipsis check until after the current layout pass has
                    // finished.
                    lblNewsDesc.post(Runnable {
                        val ellipsisCount = layout.getEllipsisCount(lines - 1)
                        if (ellipsisCount > 0) {
                            btnMore.visibility = View.VISIBLE
                        }
                    })
                    lblNewsDesc.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
        lblNewsFindOutMore?.setOnClickListener { v ->
            val it = Intent(v.context, WebViewActivity::class.java)
            it.putExtra("URL", mAlarm.newsURL)
            it.putExtra("Title", "")
            v.context.startActivity(it)
        }
        // For incentive news while the current activity is MapsActivity, the handler does the
        // following in order: disables the top-up button and drawer indicator, shows the frame,
        // hides the bottom sheet, then replaces frame_layout with an Incentive fragment added to
        // the back stack so back pops it. In every other case it starts LogReadNews and opens
        // ActNewsDetail with the news fields as extras. The incentive path does not start
        // LogReadNews.
        btnMore?.setOnClickListener { v ->
            alert.dismiss()
            // The smart cast works because currentActivity is a local val captured when the dialog
            // was built; it is not re-read from Global.
            if (mAlarm.isIncentive && currentActivity is MapsActivity) {
                val fragment = Incentive()
                currentActivity.btnTopup?.setEnabled(false)
                currentActivity.toggle?.setDrawerIndicatorEnabled(false)
                currentActivity.frameLayout?.setVisibility(View.VISIBLE)
                currentActivity.bottomSheet?.setVisibility(View.GONE)
                currentActivity.toggle?.setDrawerIndicatorEnabled(false)
                currentActivity.supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.frame_layout, fragment)
                    .addToBackStack(null)
                    .commit()
            } else {
                ClsAlarmService.LogReadNews(mAlarm).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                val iDetail = Intent(v.context, ActNewsDetail::class.java)
                iDetail.putExtra("Title", mAlarm.newsTitle)
                iDetail.putExtra("Content", mAlarm.newsDesc)
                iDetail.putExtra("Image", mAlarm.newsImg)
                iDetail.putExtra("URL", mAlarm.newsURL)
                iDetail.putExtra("Date", mAlarm.newsDate)
                v.context.startActivity(iDetail)
            }
        }
        // Close always dismisses and starts LogReadNews, whichever kind of news this is.
        btnClose.setOnClickListener { v ->
            alert.dismiss()
            ClsAlarmService.LogReadNews(mAlarm).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Non-cancelable dialog whose single button is the only way out. The button dismisses the
     * dialog and sets ActMain.blnIsLeavingApp when ActMain is the current activity. It then opens
     * the app's store listing in a new, cleared task. An ActivityNotFoundException from that
     * launch is caught, and nothing further happens.
     */
    fun showForceUpdate(
        global: Global,
        mContext: Context,
        strTitle: String,
        strMessage: String
    ): AlertDialog {
        val builder = AlertDialog.Builder(global.currentActivity!!, R.style.CustomAlertDialogStyle)
        builder.setTitle(strTitle)
            .setMessage(strMessage)
            .setCancelable(false)
            .setPositiveButton(mContext.getString(R.string.msg_download_now)) { di, _ ->
                di.dismiss()
                if (global.currentActivity is ActMain) (global.currentActivity as ActMain).blnIsLeavingApp =
                    true
                val it = Intent(Intent.ACTION_VIEW)
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                it.data = Uri.parse("market://details?id=my.com.evberia")
                try {
                    mContext.startActivity(it)
                } catch (e: ActivityNotFoundException) {
                    // No installed app can open the store link
                }
            }
        val alert = builder.create()
        alert.show()
        val messageView = alert.findViewById<TextView>(android.R.id.message)
        val textView = alert.findViewById<TextView>(R.id.alertTitle)
        val btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        messageView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

        textView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

        btnPositive?.typeface =
            CustomFontsLoader.getTypeface(mContext, 0)

        return alert
    }

    /**
     * Inflates the permission layout into a transparent, round-cornered dialog style and shows it,
     * not cancelable. The window flags are set before show() so the dim is in place when it
     * appears. A dim amount of 0.9 darkens the screen behind almost completely; 0 would mean no
     * dimming.
     */
    fun showRequestPermissionAppearOnTop(mContext: Context): AlertDialog {
        val dialogView =
            View.inflate(mContext, R.layout.dialog_popup_request_permission, null)
        val builder = AlertDialog.Builder(mContext, R.style.TransparentRadiusAlertDialogStyle)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alert = builder.create()
        val window: Window? = alert.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setDimAmount(0.9f)
        alert.show()
        val btnGoSetting = dialogView.findViewById<Button>(R.id.OnPositive)
        val btnLater = dialogView.findViewById<Button>(R.id.OnNegative)
        return alert
    }

    /**
     * Same download button as showForceUpdate, plus a later button. The later button dismisses and
     * launches MapsActivity as the root of a cleared new task, so the user carries on inside the
     * app instead of leaving for the store.
     */
    fun showLatestVersion(
        global: Global, mContext: Context, strTitle: String,
        strMessage: String
    ): AlertDialog {
        val builder = AlertDialog.Builder(global.currentActivity!!, R.style.CustomAlertDialogStyle)
        builder.setTitle(strTitle)
            .setMessage(strMessage)
            .setCancelable(false)
            .setPositiveButton(mContext.getString(R.string.msg_download_now)) { di, _ ->
                di.dismiss()
                if (global.currentActivity is ActMain) (global.currentActivity as ActMain).blnIsLeavingApp =
                    true
                val it = Intent(Intent.ACTION_VIEW)
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                it.data = Uri.parse("market://details?id=my.com.evberia")
                try {
                    mContext.startActivity(it)
                } catch (e: ActivityNotFoundException) {
                    // No installed app can open the store link
                }
            }
            .setNegativeButton(mContext.getString(R.string.msg_download_later)) { di, _ ->
                di.dismiss()
                val it = Intent(mContext, MapsActivity::class.java)
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(it)
            }
        val alert = builder.create()
        alert.show()
        val messageView = alert.findViewById<TextView>(android.R.id.message)
        val textView = alert.findViewById<TextView>(R.id.alertTitle)
        val btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        val btnNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        textView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

        messageView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

        btnPositive?.typeface =
            CustomFontsLoader.getTypeface(mContext, 0)

        btnNegative?.typeface =
            CustomFontsLoader.getTypeface(mContext, 0)
        return alert
    }

    /**
     * Show the information message will close the application
     *
     * @return - AlertDialog object
     */
    fun showCloseAppMessage(
        global: Global, mContext: Context, strTitle: String,
        strMessage: String, blnIsGPS: Boolean
    ): AlertDialog? {
        // Uses global.currentActivity both for the finishing check and as the builder's context,
        // so it must be non-null. Returns null when that activity is finishing. What OK does
        // depends on blnIsGPS. When false, it sends the task to the back and kills the app's own
        // process. When true, it opens location settings if checkGPS reports false; otherwise,
        // when the current activity is ActMain, it calls getDriverProfile.
        if (!(global.currentActivity)!!.isFinishing) {
            val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(strMessage, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(strMessage)
            }
            val builder = AlertDialog.Builder(global.currentActivity!!, R.style.CustomAlertDialogStyle)
            builder.setTitle(strTitle)
                .setMessage(spanned)
                .setCancelable(false)
                .setPositiveButton(R.string.okay) { di, _ ->
                    di.dismiss()
                    if (!blnIsGPS) {
                        // Move the application to background
                        global.currentActivity!!.moveTaskToBack(true)
                        Process.killProcess(Process.myPid())
                        System.exit(0)
                    } else {
                        // GoogleApiHelper.getInstance() must be non-null here or the !! throws.
                        if (!GoogleApiHelper.getInstance()!!.checkGPS(mContext)) {
                            // This intent has no NEW_TASK flag, so mContext needs to be an
                            // activity context for startActivity to work.
                            mContext.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        } else {
                            if (global.currentActivity is ActMain) {
                                (global.currentActivity as ActMain).getDriverProfile()
                            }
                        }
                    }
                }
            val alert = builder.create()
            alert.show()
            val textView = alert.findViewById<TextView>(R.id.alertTitle)
            val messageView = alert.findViewById<TextView>(android.R.id.message)
            val btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            textView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

            messageView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

            btnPositive?.typeface =
                CustomFontsLoader.getTypeface(mContext, 0)
            messageView?.movementMethod = LinkMovementMethod.getInstance()
            return alert
        }
        return null
    }

    /**
     * mContext is cast to ActPickUpAndDropOff, so this only works when called from that screen;
     * any other context makes the cast throw. The dialog itself is built on
     * global.currentActivity. OK dismisses and then starts ReadNotification, with false as its
     * second argument, on the thread-pool executor so the work runs off the main thread.
     */
    fun showNotifyMessage(global: Global, mContext: Context, strTitle: String,
                          strMessage: String, mAlarm: ClsAlarmService) {
        if (!(mContext as ActPickUpAndDropOff).isFinishing) {
            val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(strMessage, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(strMessage)
            }
            val builder = AlertDialog.Builder(global.currentActivity!!, R.style.CustomAlertDialogStyle)
            builder.setTitle(strTitle)
                .setMessage(spanned)
                .setCancelable(false)
                .setPositiveButton(R.string.okay) { di, _ ->
                    di.dismiss()
                    ClsAlarmService.ReadNotification(mAlarm, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            val alert = builder.create()
            alert.show()
            val textView = alert.findViewById<TextView>(R.id.alertTitle)
            val messageView = alert.findViewById<TextView>(android.R.id.message)
            val btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            textView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

            messageView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

            btnPositive?.typeface =
                CustomFontsLoader.getTypeface(mContext, 0)
            messageView?.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Show the information message
     */
    fun showTimerMessage(
        global: Global,
        mContext: Context,
        strTitle: String,
        strMessage: String,
    ) {
        // Always uses the one-argument Html.fromHtml, whatever the API level. The dialog has no
        // buttons and is not cancelable, so only the timer below closes it. Unlike the other
        // methods, the title and message views are force-unwrapped, so a dialog layout lacking
        // them throws here.
        val spanned = Html.fromHtml(strMessage)
        val builder = AlertDialog.Builder(global.currentActivity!!, R.style.CustomAlertDialogStyle)
        builder.setTitle(strTitle).setMessage(spanned).setCancelable(false)
        val alert = builder.create()
        alert.show()
        val textView = alert.findViewById<TextView>(R.id.alertTitle)
        val textMsg = alert.findViewById<TextView>(android.R.id.message)
        textView!!.typeface = CustomFontsLoader.getTypeface(mContext, 0)
        textMsg!!.typeface = CustomFontsLoader.getTypeface(mContext, 0)
        textMsg.movementMethod = LinkMovementMethod.getInstance()

        //countdown to close the dialog
        object : CountDownTimer(5000, 1000) {
            // The 1000 ms ticks are ignored; only the end of the 5000 ms total matters.
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // Reads global.currentActivity at this moment, which need not be the activity the
                // dialog was built on. Dismissal is skipped whenever that activity is finishing.
                if (!global.currentActivity!!.isFinishing) alert.dismiss()
            }
        }.start()
    }

    /**
     * Show cash out dialog
     *
     * @param context - Context object
     */
    fun showCashOutDialog(context: Context, strBankAccount: String?, strBankName: String?,
                          strTotalRequestAmount: String?, strTotalCharge: String?,
                          strTotalTransferAmount: String?, strCashOutType: String?, strRequestDate: String?
    ): AlertDialog {
        // Fills a custom cash-out layout and shows it, not cancelable. A strCashOutType of exactly
        // "CASHOUT" gives the cash-out title and a message built from the bank name, upper-cased
        // in the default locale, plus the account. For example, "abc bank" becomes "ABC BANK". Any
        // other value, including null, gives the top-up title and the fixed top-up message. A null
        // bank name stays null through ?. and is passed to the format as null.
        val dialogView = View.inflate(context, R.layout.dialog_popup_cash_out, null)
        val lblCashOutTitle = dialogView.findViewById<TextView>(R.id.lblCashOutTitle)
        val lblCashOutMsg = dialogView.findViewById<TextView>(R.id.lblCashOutDesc)
        val txtAmount = dialogView.findViewById<TextView>(R.id.txtAmount)
        val txtOthers = dialogView.findViewById<TextView>(R.id.txtOthers)
        val txtBalance = dialogView.findViewById<TextView>(R.id.txtBalance)
        val txtVisaAN = dialogView.findViewById<TextView>(R.id.txtCashOutDate)
        val btnCashOutClose = dialogView.findViewById<Button>(R.id.OnNegative)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (strCashOutType == "CASHOUT") {
                if (lblCashOutTitle != null) lblCashOutTitle.text = context.getString(R.string.cash_out)
                if (lblCashOutMsg != null) lblCashOutMsg.text = Html.fromHtml(
                    context.getString(R.string.cash_out_msg, strBankName?.uppercase(Locale.getDefault()), strBankAccount),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                if (lblCashOutTitle != null) lblCashOutTitle.text = context.getString(R.string.topup)
                if (lblCashOutMsg != null) lblCashOutMsg.text =
                    Html.fromHtml(context.getString(R.string.topup_msg), Html.FROM_HTML_MODE_LEGACY)
            }
        } else {
            if (strCashOutType == "CASHOUT") {
                if (lblCashOutTitle != null) lblCashOutTitle.text = context.getString(R.string.cash_out)
                if (lblCashOutMsg != null) lblCashOutMsg.text = Html.fromHtml(
                    context.getString(
                        R.string.cash_out_msg,
                        strBankName?.uppercase(Locale.getDefault()),
                        strBankAccount
                    )
                )
            } else {
                if (lblCashOutTitle != null) lblCashOutTitle.text = context.getString(R.string.topup)
                if (lblCashOutMsg != null) lblCashOutMsg.text =
                    Html.fromHtml(context.getString(R.string.topup_msg))
            }
        }
        // Each view is null-checked because findViewById returns null when the layout lacks that
        // id. The charge is passed through the minus string resource rather than shown raw; for
        // example, "1.00" is formatted into that resource.
        if (txtAmount != null) txtAmount.text = strTotalRequestAmount
        if (txtOthers != null) txtOthers.text = context.getString(R.string.minus, strTotalCharge)
        if (txtBalance != null) txtBalance.text = strTotalTransferAmount
        if (txtVisaAN != null) txtVisaAN.text = strRequestDate
        val builder =
            AlertDialog.Builder(context)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alert = builder.create()
        alert.show()
        // The close button is the only way to dismiss this dialog. Unlike the text views, it is
        // not null-checked, so the layout must contain OnNegative.
        btnCashOutClose.setOnClickListener { alert.dismiss() }
        return alert
    }

    /**
     * Show the progress dialog
     *
     * @return - AlertDialog object
     */
    fun showProgressDialog(mContext: Context): AlertDialog {
        // Shows the progress layout in a dialog with no buttons that back press and outside taps
        // cannot close. The caller must keep the returned dialog and dismiss it when the work
        // ends.
        val dialogView = View.inflate(mContext, R.layout.dialog_progress, null)
        val builder = AlertDialog.Builder(mContext)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alert = builder.create()
        alert.show()
        return alert
    }

    /**
     * Show the alert message asking user to turn on GPS
     */
    fun showGPSDialog(global: Global, mContext: Context): AlertDialog? {
        // alert starts as null and is assigned after create(). The click handler reads it only
        // when pressed, and by then it holds the dialog. No custom style is used, and
        // setCancelable is never called, so back press can still cancel this dialog; outside taps
        // cannot because of setCanceledOnTouchOutside(false).
        val builder = AlertDialog.Builder(mContext)
        var alert: AlertDialog? = null
        builder.setTitle(R.string.location_not_active)
        builder.setMessage(R.string.enable_gps)
        builder.setPositiveButton(R.string.okay) { _, _ ->
            if (global.currentActivity is ActMain) (global.currentActivity as ActMain).blnIsLeavingApp =
                true
            alert?.dismiss()
            try {
                val intentToLocationSetting = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // NEW_TASK lets the settings screen start even when mContext is not an activity.
                // Any failure during the launch is caught and logged instead of propagating.
                intentToLocationSetting.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                mContext.startActivity(intentToLocationSetting)
            } catch (e: Exception) {
                // Concatenating with "" turns a null exception message into the text "null", since
                // Log.e needs a non-null string.
                Log.e(DialogHelper.javaClass.name, "" + e.message)
            }
        }
        alert = builder.create()
        alert.setCanceledOnTouchOutside(false)
        alert.show()
        val textView = alert.findViewById<TextView>(R.id.alertTitle)
        val messageView = alert.findViewById<TextView>(android.R.id.message)
        val btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        textView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

        messageView?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

        btnPositive?.typeface =
            CustomFontsLoader.getTypeface(mContext, 0)

        return alert
    }

    /**
     * Shows message in the failure layout, dimmed and not cancelable. txtFailed is not
     * null-checked, so the layout must contain it. The OK button dismisses the dialog when
     * present.
     */
    fun showRentalPaymentFailed(
        mContext: Context, message: String): AlertDialog {
        val dialogView = View.inflate(mContext, R.layout.dialog_popup_rentalpayment_failed, null)
        val txtFailed = dialogView.findViewById<TextView>(R.id.txtFailed)
        val btnOkay = dialogView.findViewById<Button>(R.id.OnPositive)
        val builder = AlertDialog.Builder(mContext, R.style.TransparentRadiusAlertDialogStyle)
        builder.setView(dialogView)
        builder.setCancelable(false)
        txtFailed.text = message
        val alert = builder.create()
        val window = alert.window
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.9f)
        }
        alert.show()
        if (btnOkay != null) {
            btnOkay.setOnClickListener { alert.dismiss() }
        }
        return alert
    }

    /**
     * resource chooses the image and defaults to payment_alert. With isConfirmation true, the
     * OnNegative button and the divider stay visible. With false, both are hidden and the
     * btnCancel button is recoloured to black3. OnNegative, when present, dismisses the dialog.
     */
    fun showPaymentWarning(mContext: Context, strMessage: String,
                           resource: Int = R.drawable.payment_alert, isConfirmation: Boolean = true
    ): AlertDialog {
        val dialogView = View.inflate(mContext, R.layout.dialog_popup_payment, null)
        val lblContent = dialogView.findViewById<TextView>(R.id.lblContent)
        val btnOkay = dialogView.findViewById<Button>(R.id.OnNegative)
        val vDivider: View? = dialogView.findViewById<View>(R.id.divider)
        val btnClose = dialogView.findViewById<Button>(R.id.btnCancel)
        val imgWarning = dialogView.findViewById<ImageView>(R.id.imgWarning)
        lblContent.text = strMessage
        imgWarning.setImageResource(resource)
        if (!isConfirmation) {
            btnOkay?.visibility = View.GONE
            vDivider?.visibility = View.GONE
            btnClose?.setTextColor(ContextCompat.getColor(mContext, R.color.black3))
        }
        val builder = AlertDialog.Builder(mContext, R.style.TransparentRadiusAlertDialogStyle)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alert = builder.create()
        val window = alert.window
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.9f)
        }
        alert.show()
        if (btnOkay != null) {
            btnOkay.setOnClickListener { alert.dismiss() }
        }
        return alert
    }

    /**
     * Shows a fixed reminder layout over a dimmed screen. It is not cancelable and nothing is
     * returned, so btnClose, when the layout has it, is the only way to close it.
     */
    fun showJomTeksiReminder(mContext: Context){
        val dialogView = View.inflate(mContext, R.layout.dialog_popup_jomteksi, null)
        val btnClose = dialogView.findViewById<Button>(R.id.btnClose)
        val builder = AlertDialog.Builder(mContext, R.style.TransparentRadiusAlertDialogStyle)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alert = builder.create()
        val window = alert.window
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.9f)
        }
        alert.show()
        if (btnClose != null) {
            btnClose.setOnClickListener { alert.dismiss() }
        }
    }

    /**
     * Same pattern for the wallet reminder layout: dimmed, not cancelable, no dialog returned. It
     * is closed only through btnClose when that view exists.
     */
    fun showWalletReminder(mContext: Context){
        val dialogView = View.inflate(mContext, R.layout.dialog_popup_wallet_reminder, null)
        val btnClose = dialogView.findViewById<Button>(R.id.btnClose)
        val builder = AlertDialog.Builder(mContext, R.style.TransparentRadiusAlertDialogStyle)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alert = builder.create()
        val window = alert.window
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.9f)
        }
        alert.show()
        if (btnClose != null) {
            btnClose.setOnClickListener { alert.dismiss() }
        }
    }

    /**
     * Loads the driver photo with a circle crop and the profile_driver placeholder, and without a
     * fade animation. When loading fails, the listener sets the placeholder image directly.
     * Returning false from both callbacks leaves Glide's normal handling in place. An empty or
     * null EVP number is shown as "-".
     */
    fun showDriverDetail(mContext : Context, objProfile : ObjProfile){
        val dialogView = View.inflate(mContext, R.layout.pop_driver_details, null)
        val imgDriver = dialogView.findViewById<ImageView>(R.id.imgDriver)
        val txtName = dialogView.findViewById<TextView>(R.id.txtDriverName)
        val txtPlateNo = dialogView.findViewById<TextView>(R.id.txtPlateNo)
        val evpNoTxt = dialogView.findViewById<TextView>(R.id.evpNoTxt)
        val evpLayout = dialogView.findViewById<LinearLayout>(R.id.evpDetailsLayout)
        val evpDetailsLayout = dialogView.findViewById<RelativeLayout>(R.id.evpLayout)

        GlideApp.with(mContext)
            .load(objProfile.driverImage).apply(
            RequestOptions.circleCropTransform().placeholder(R.drawable.profile_driver))
            .dontAnimate().listener(object: RequestListener<Drawable>{
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                imgDriver.setImageResource(R.drawable.profile_driver)
                return false
            }
            override fun onResourceReady(
                resource: Drawable, model: Any,
                target: Target<Drawable>?, dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }
        }).into(imgDriver)
        txtPlateNo.text = objProfile.taxiNo
        txtName.text = objProfile.driverName
        if (objProfile.driverEVPNo.isNullOrEmpty()) {
            evpNoTxt.text = "-"
        } else {
            evpNoTxt.text = objProfile.driverEVPNo
        }
        // Opens WebViewActivity with the IsEVPPage flag and the evp_no title. The query uses the
        // plate and EVP numbers from the ClsLogin singleton, not the ones from objProfile.
        evpDetailsLayout.setOnClickListener{
            val iWebView = Intent(mContext, WebViewActivity::class.java)
            iWebView.putExtra("URL", "https://portal.example/driver/evp_view.aspx?" +
                    "key=YOUR_API_KEY&plateno=${ClsLogin.getInstance()?.taxiNo}" +
                    "&evp=${ClsLogin.getInstance()?.taxiEVPNo}")
            iWebView.putExtra("IsEVPPage", true)
            iWebView.putExtra("Title", mContext.getString(R.string.evp_no))
            mContext.startActivity(iWebView)
        }
        val builder = AlertDialog.Builder(mContext)
        builder.setView(dialogView)
        // This dialog is cancelable, so back press or an outside tap closes it.
        builder.setCancelable(true)
        val alert = builder.create()

        val window = alert.window
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        if (window != null) {
            window.setDimAmount(0.8f)
        } // to make background dimmed
        alert.show()
    }

    /**
     * Show the insufficient balance alert
     * @param mContext - Context object
     * @param strBalance - Balance
     * @param strDiff - Difference balance
     * @return AlertDialog - Dialog object
     */
    fun showInsufficientWallet(mContext: Context, strBalance: String?, strDiff: String?
    ): AlertDialog {
        // strDiff is formatted into default_myr first, then that result is formatted into
        // low_ezwallet_balance_msg, and the whole string is parsed as HTML. For example, strDiff
        // "5.00" ends up as the formatted currency amount inside the sentence. OnNegative, when
        // present, dismisses the dialog.
        val dialogView = View.inflate(mContext, R.layout.dialog_popup_insufficient_balance, null)
        val lblInsufficientDesc = dialogView.findViewById<TextView>(R.id.lblInsufficientDesc)
        val txtDiff = dialogView.findViewById<TextView>(R.id.txtTopUpAmount)
        val btnClose = dialogView.findViewById<Button>(R.id.OnNegative)
        val builder = AlertDialog.Builder(mContext)
        builder.setView(dialogView)
        builder.setCancelable(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (lblInsufficientDesc != null) lblInsufficientDesc.text =
                Html.fromHtml(
                    mContext.getString(
                        R.string.low_ezwallet_balance_msg,
                        mContext.getString(R.string.default_myr, strDiff)
                    ), Html.FROM_HTML_MODE_LEGACY
                )
        } else {
            if (lblInsufficientDesc != null) lblInsufficientDesc.text = Html.fromHtml(
                mContext.getString(
                    R.string.low_ezwallet_balance_msg,
                    mContext.getString(R.string.default_myr, strDiff)
                )
            )
        }
        val alert = builder.create()
        val window = alert.window
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.9f)
        }
        alert.show()
        if (btnClose != null) {
            btnClose.setOnClickListener { alert.dismiss() }
        }
        return alert
    }

    /**
     * Shows the block layout, dimmed, with no listener and not cancelable. The returned dialog is
     * the only handle for closing it.
     */
    fun showBlockAlert(mContext: Context): AlertDialog {
        val dialogView = View.inflate(mContext, R.layout.dialog_popup_block, null)
        val builder = AlertDialog.Builder(mContext)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alert = builder.create()
        val window = alert.window
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.9f)
        }
        alert.show()
        return alert
    }

    /**
     * The picker ranges from 0 to maxNumber (200 by default) and starts at currentNumber. The
     * bounds are set before the value so the value is checked against the intended range. Both
     * buttons only dismiss; the returned dialog is what the caller holds.
     */
    fun showDaysSelectionPopUp(mContext: Context, currentNumber : Int, maxNumber: Int = 200): AlertDialog {
        val dialogView = View.inflate(mContext, R.layout.dialog_popup_selection_days, null)
        val picker = dialogView.findViewById<NumberPicker>(R.id.dayspicker_main_picker)
        val btnPositive = dialogView.findViewById<Button>(R.id.OnPositive)
        val btnNegative = dialogView.findViewById<Button>(R.id.OnNegative)

        picker.minValue = 0
        picker.maxValue = maxNumber
        picker.value = currentNumber


        val builder = AlertDialog.Builder(mContext)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alert = builder.create()
        val window = alert.window
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.9f)
        }
        alert.show()

        btnPositive.setOnClickListener {
            alert.dismiss()
        }

        btnNegative.setOnClickListener {
            alert.dismiss()
        }

        return alert
    }

}
