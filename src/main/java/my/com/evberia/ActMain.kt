/*
 * Runs the app's entry screen, which takes the user through policy agreement, a
 * location-permission panel, a Google Play services check and runtime permissions before handing
 * off to login. proceedLogin is re-entered after each step: each panel's continue button hides the
 * panel and calls it again, so every pass moves the flow one step further. Once the gates pass, a
 * 1.5 second delayed task requests permissions and then calls getDriverProfile, which calls login
 * and getAdsKey on ClsLogin. Permission answers arrive in onRequestPermissionsResult, which either
 * proceeds, asks again, or opens app settings and sets blnIsLeavingApp so that onResume retries.
 * requestPermission and onActivityResult lead on to MapsActivity, and on Android 10 and later they
 * first ask for draw-over-apps permission.
 */
package my.com.evberia

import android.app.Activity
import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.windowsazure.notifications.NotificationsManager

import java.util.ArrayList
import java.util.Locale

import my.com.evberia.activity.MapsActivity
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsLogin
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.notification.NotificationHandler
import my.com.evberia.notification.NotificationSettings
import my.com.evberia.notification.RegistrationIntentService
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.LocaleHelper

class ActMain : AppCompatActivity() {
    /**
     * Never reassigned in this class; getDriverProfile copies it into ClsLogin.mstrRegID before
     * calling login.
     */
    private var mstrRegID = ""
    /**
     * Never changed from true in this class. It gates both the delayed permission/profile task in
     * proceedLogin and the login step in getDriverProfile.
     */
    private var mblnPhoneStatus = true

    private var mobjContext: Context? = null
    private var mobjGlobal: Global? = null
    private var alert: AlertDialog? = null
    /**
     * Kept so that requestPermission can dismiss a previous draw-over-apps dialog before it builds
     * a new one, and so that the Cancel button can close it.
     */
    private var overlayPermissionDialog: AlertDialog? = null
    private var clsCommonFunction: ClsCommonFunction? = null

    /**
     * Holds the last result of checkAndRequestPermissions. getDriverProfile is called right after
     * that check only when this is true.
     */
    private var blnIsPermissionGranted = true
    /**
     * Set to true just before the permission-denied dialog opens the system app settings. onResume
     * clears it and repeats the permission check, so returning from settings continues the login
     * flow.
     */
    var blnIsLeavingApp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // When this activity is not the root of its task and the intent has no true LOGOUT
            // extra, it finishes at once and skips all setup. A logout intent always gets a fresh
            // entry screen.
            if (!isTaskRoot && !intent.getBooleanExtra("LOGOUT", false)) {
                finish();
                return
            }

            hideStatusBar()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            var strLang: String = Locale.getDefault().toString()
            // Passes the device default locale's string form, for example "en_US", to
            // LocaleHelper.
            LocaleHelper.setLocale(this, "$strLang")

            //force Android phone security provider to upgrade itself
            upgradeSecurityProvider()

            mobjContext = this
            // Requires the application class to be Global. Any other class throws here, the catch
            // below records the error, and the activity is left without its layout.
            mobjGlobal = applicationContext as Global
            mobjGlobal!!.setCurrentActivity(this)
            mobjGlobal!!.setCurrentActivityClass("ActMain")

            setContentView(R.layout.activity_act_main);

            val txtAgree = findViewById<TextView>(R.id.txtAgree)
            // Makes links inside the agreement text clickable.
            txtAgree.movementMethod = LinkMovementMethod.getInstance()
            clsCommonFunction = ClsCommonFunction()

            proceedLogin()
        } catch (e: Exception) {
            // Setup errors are recorded to Crashlytics and logged but not rethrown, so the
            // activity stays open in whatever state it reached.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.simpleName, "" + e.message)
        }
    }

    /**
     * Each call checks one gate in order: policy agreement, then location permission, then Play
     * services and runtime permissions. For example, on a first launch the accept panel slides in.
     * Continue stores the agreement and calls this method again, which then shows the location
     * panel if checkLocationPermission fails. Continue on that panel calls it again once the check
     * passes.
     */
    private fun proceedLogin() {
        // A new helper is created on every pass, replacing the one made in onCreate.
        clsCommonFunction = ClsCommonFunction()

        val context: Context = this
        if (!clsCommonFunction!!.getAgreePolicyPreferences(context)) {
            val btnContinue = findViewById<Button>(R.id.btnContinue)
            val btnNo = findViewById<Button>(R.id.btnNo)
            val rlAccept = findViewById<RelativeLayout>(R.id.rlAccept)
            slideInAcceptPanel()

            // The agreement is saved before the recursive call so that the next pass takes the
            // else branch rather than showing the accept panel again.
            btnContinue.setOnClickListener {
                clsCommonFunction?.setAgreePolicyPreferences(this, true)
                rlAccept.visibility = View.GONE
                proceedLogin()
            }

            btnNo?.setOnClickListener {
                // Declining finishes this activity.
                finish()
            }
        } else {
            if (!clsCommonFunction!!.checkLocationPermission(this, context)) {
                val btnContinueLocation = findViewById<Button>(R.id.btnContinueLocation)
                val btnNoLocation = findViewById<Button>(R.id.btnNoLocation)
                val rlLocation = findViewById<RelativeLayout>(R.id.rlLocation)
                rlLocation.visibility = View.VISIBLE

                btnContinueLocation.setOnClickListener {
                    // The permission is checked again on tap. If it is still missing, the user is
                    // sent to this app's system details page instead of a runtime prompt, and must
                    // come back and tap again. blnIsLeavingApp is not set here, so onResume does
                    // nothing on return.
                    if (!clsCommonFunction!!.checkLocationPermission(this, this)) {
                        val myAppSettings = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                        myAppSettings.addFlags(FLAG_ACTIVITY_NEW_TASK)
                        myAppSettings.data = Uri.fromParts("package", this.packageName, null)
                        startActivity(myAppSettings)
                    } else {
                        rlLocation.visibility = View.GONE
                        proceedLogin()
                    }
                }

                btnNoLocation?.setOnClickListener {
                    finish()
                }

            } else {
                // Runs on every pass that gets past both gates, before Play services are checked.
                clsCommonFunction?.deleteSharedPreferences(context)
                // checkPlayServices may show a resolution dialog as a side effect. The second call
                // below runs only after this one has returned true.
                var isServiceAvailable: Boolean = checkPlayServices()

                if (isServiceAvailable) {
                    if (mblnPhoneStatus) {
                        if (checkPlayServices()) {
                            // The no-argument Handler posts to the current thread's looper, which
                            // is the main thread here, and the task runs 1500 ms later.
                            Handler().postDelayed({
                                //Android 6 (M)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (clsCommonFunction == null) clsCommonFunction = ClsCommonFunction()
                                    // When this returns false, nothing more happens here.
                                    // getDriverProfile is then reached only through
                                    // onRequestPermissionsResult or onResume.
                                    blnIsPermissionGranted = clsCommonFunction!!.checkAndRequestPermissions(this, this)
                                    if (blnIsPermissionGranted) {
                                        getDriverProfile()
                                    }
                                } else {
                                    getDriverProfile()
                                }
                            }, 1500)
                        }
                    }
                    // Notification handling and the registration service start immediately,
                    // without waiting for the delayed task and regardless of mblnPhoneStatus.
                    NotificationsManager.handleNotifications(context, NotificationSettings.senderId, NotificationHandler::class.java)
                    startService(Intent(context, RegistrationIntentService::class.java))
                } else {
                    Log.e(javaClass.simpleName, "No valid Google Play Services APK found.")
                }
            }
        }
    }

    /**
     * Same as the final branch of proceedLogin, except that it skips the agreement and location
     * gates and does not start RegistrationIntentService.
     */
    private fun proceedLogin2() {
        clsCommonFunction = ClsCommonFunction()
        clsCommonFunction!!.deleteSharedPreferences(this)
        var isServiceAvailable: Boolean = checkPlayServices()

        if (isServiceAvailable) {
            if (mblnPhoneStatus) {
                if (checkPlayServices()) {
                    Handler().postDelayed({
                        //Android 6 (M)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (clsCommonFunction == null) clsCommonFunction = ClsCommonFunction()
                            blnIsPermissionGranted = clsCommonFunction!!.checkAndRequestPermissions(this, this)
                            if (blnIsPermissionGranted) {
                                getDriverProfile()
                            }
                        } else {
                            getDriverProfile()
                        }
                    }, 1500)
                }
            }
            NotificationsManager.handleNotifications(this, NotificationSettings.senderId, NotificationHandler::class.java)
        } else {
            Log.e(javaClass.simpleName, "No valid Google Play Services APK found.")
        }
    }

    /**
     * LAYOUT_IN_SCREEN and LAYOUT_NO_LIMITS let the window extend under the status bar area, and
     * FULLSCREEN hides the bar. The safe call skips hiding when there is no framework action bar.
     */
    private fun hideStatusBar() {
        this.window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        val actionBar = actionBar
        actionBar?.hide()
    }

    /**
     * GoogleApiHelper is given the Global and initialized before the mblnPhoneStatus check, so
     * those two steps run even when login is skipped. Login and getAdsKey run only when
     * checkLocationMode returns true. If either getInstance returns null, the safe calls skip the
     * work without any error.
     */
    fun getDriverProfile() {
        try {
            GoogleApiHelper.getInstance()?.global = mobjGlobal
            GoogleApiHelper.getInstance()?.initialize(this)

            if (!mblnPhoneStatus) return

            if (GoogleApiHelper.getInstance()?.checkLocationMode(this) == true) {
                // The registration id and Global are set on the ClsLogin singleton before login
                // and getAdsKey are called on it.
                ClsLogin.getInstance()?.mstrRegID = mstrRegID
                ClsLogin.getInstance()?.global = mobjGlobal
                ClsLogin.getInstance()?.login(this)
                ClsLogin.getInstance()?.getAdsKey(this)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.simpleName, "" + e.message)
        }
    }

    private fun upgradeSecurityProvider() {
        // Asks Play services to update the security provider without blocking. A successful
        // install is ignored, and a failure posts Play services' own error notification for that
        // error code.
        ProviderInstaller.installIfNeededAsync(this, object : ProviderInstaller.ProviderInstallListener {
            override fun onProviderInstalled() {
            }

            override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
                GoogleApiAvailability.getInstance().showErrorNotification(this@ActMain, errorCode)
            }
        })
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code returns false, and a dialog
     * is shown only when the error is user-resolvable, using request code 9000.
     */
    private fun checkPlayServices(): Boolean {
        val googleApiAvailability: GoogleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode: Int = googleApiAvailability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show()
            }
            return false
        }
        return true
    }

    override fun onResume() {
        super.onResume()

        // Acts only after a return from the settings page opened by the permission-denied dialog.
        // The flag is cleared first so that later resumes do not repeat this.
        if (blnIsLeavingApp) {
            blnIsLeavingApp = false
            ClsLogin.getInstance()?.unbindService()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                blnIsPermissionGranted = clsCommonFunction!!.checkAndRequestPermissions(this, this)
                if (blnIsPermissionGranted) {
                    getDriverProfile()
                }
            } else {
                getDriverProfile()
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // unbind the login service every time the activity goes to the background
        ClsLogin.getInstance()?.unbindService()
    }

    /**
     * Unbinds the login service, dismisses any alert, clears the held references, then asks for
     * finalization and garbage collection. The JVM treats those calls only as hints.
     */
    override fun onDestroy() {
        super.onDestroy()

        ClsLogin.getInstance()?.unbindService()
        if (alert != null) alert!!.dismiss()
        mobjContext = null
        mobjGlobal = null
        clsCommonFunction = null
        alert = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    override fun onBackPressed() {
        // back press is ignored on this screen
    }

    override fun attachBaseContext(base: Context) {
        // LocaleHelper wraps the base context before super attaches it, so resources resolve in
        // its locale before onCreate runs.
        super.attachBaseContext((LocaleHelper.onAttach(base)))
    }

    /**
     * Only logs the level's name at error priority. No memory is released here, and unlisted
     * levels are ignored.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Determine which lifecycle or system event was raised.
        when (level) {
            TRIM_MEMORY_RUNNING_MODERATE -> Log.e("onTrimMemory", "TRIM_MEMORY_RUNNING_MODERATE")
            TRIM_MEMORY_RUNNING_LOW -> Log.e("onTrimMemory", "TRIM_MEMORY_RUNNING_LOW")
            TRIM_MEMORY_RUNNING_CRITICAL -> Log.e("onTrimMemory", "TRIM_MEMORY_RUNNING_CRITICAL")
            TRIM_MEMORY_UI_HIDDEN -> Log.e("onTrimMemory", "TRIM_MEMORY_UI_HIDDEN")
            TRIM_MEMORY_BACKGROUND -> Log.e("onTrimMemory", "TRIM_MEMORY_BACKGROUND")
            TRIM_MEMORY_MODERATE -> Log.e("onTrimMemory", "TRIM_MEMORY_MODERATE")
            TRIM_MEMORY_COMPLETE -> Log.e("onTrimMemory", "TRIM_MEMORY_COMPLETE")
            else -> {
            }
        }
    }

    /**
     * For the multi-permission request, a denied permission that still allows a rationale leads to
     * a dialog whose OK asks again. For example, with [A, B], where A was denied and can be asked
     * again, the list is [0] and the dialog appears. If no permission can be asked again, all
     * grants lead to getDriverProfile, while any denial leads to a dialog that opens app settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Looked up before the branch, but only the location branch uses it.
        val rlLocation = findViewById<RelativeLayout>(R.id.rlLocation)
        when (requestCode) {
            REQUEST_ID_MULTIPLE_PERMISSIONS -> {
                // An empty result, such as an interrupted request, does nothing.
                if (grantResults.isNotEmpty()) {
                    val permissionRejectedList: ArrayList<Int> = ArrayList()
                    var blnIsGranted = true
                    for ((index, permission) in permissions.withIndex()) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            permissionRejectedList.add(index)
                        } else {
                            if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                                blnIsGranted = false
                            }
                        }
                    }
                    // When this list is not empty, getDriverProfile is not called from here, even
                    // if every permission in it was granted.
                    if (permissionRejectedList.size != 0) {
                        var blnIsGranted2 = true
                        for (item in 0 until permissionRejectedList.size) {
                            if (grantResults[permissionRejectedList[item]] == PackageManager.PERMISSION_GRANTED) {
                                blnIsGranted2 = true
                            } else {
                                blnIsGranted2 = false
                                break
                            }
                        }
                        if (!blnIsGranted2) {
                            showDialogNotCancelable("Permissions mandatory", "All the permissions are required for this app", "OK", DialogInterface.OnClickListener { _, _ ->
                                clsCommonFunction?.checkAndRequestPermissions(this, this)
                            })
                        }
                    } else {
                        if (blnIsGranted) {
                            getDriverProfile()
                        } else {
                            showDialogNotCancelable("Permissions mandatory", "All the permissions are required for this app. Please go to app settings to allow permissions", "Go to Settings", DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                // Set before leaving so that onResume knows to check permissions
                                // again when the user returns.
                                blnIsLeavingApp = true
                                val myAppSettings = Intent(ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT)
                                myAppSettings.flags = FLAG_ACTIVITY_NEW_TASK
                                startActivity(myAppSettings)
                            })
                        }
                    }
                }
            }
            REQUEST_ID_LOCATION_PERMISSION -> {
                // Whether the permission was granted or denied, the panel is hidden and
                // proceedLogin reruns its checks from the start. A denial first shows an
                // explanation that must be acknowledged.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showDialogNotCancelable("Location permission is required", "Location may use sources like GPS, mobile networks to determine your device’s location and use this data to improve job assign accuracy even when app is closed." +
                            "Please go to app settings to allow permissions", "OK", DialogInterface.OnClickListener { _, _ ->
                        rlLocation.visibility = View.GONE
                        proceedLogin()
                    })
                } else {
                    rlLocation.visibility = View.GONE
                    proceedLogin()
                }
            }
        }
    }

    /**
     * With setCancelable(false), back presses and outside taps cannot dismiss the dialog; only the
     * positive button closes it. The dialog is not stored, so onDestroy does not dismiss it.
     */
    private fun showDialogNotCancelable(title: String, msg: String, positiveLabel: String, positiveOnClick: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(positiveLabel, positiveOnClick).setCancelable(false).create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request code 1000, a successful result logs the returned Uri, and any other result
        // shows a generic error alert.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                val uri = data?.data!!
                Log.e("uri", "" + uri)
            } else {
                DialogHelper.showAlertMessage(this, "", "Oops. something went wrong.");
            }
        }
        // After the overlay settings page returns, MapsActivity opens and this activity finishes,
        // whether or not the permission was granted.
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Settings.canDrawOverlays(this)
            }
            var i = Intent(this, MapsActivity::class.java)
            // NEW_TASK with CLEAR_TOP reuses an existing MapsActivity in the task and removes the
            // activities above it.
            i.addFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
            finish()
        }
    }

    /**
     * Below Android 10, it goes straight to MapsActivity. On Android 10 and later without overlay
     * permission, it shows a dialog whose OK opens overlay settings with code 5469 and whose
     * Cancel goes to MapsActivity anyway. If DialogHelper returns null, nothing further happens
     * and the user stays on this screen.
     */
    fun requestPermission() {
        overlayPermissionDialog?.dismiss()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            //below android 10
            val intent = Intent(this, MapsActivity::class.java)
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        } else {
            if (!Settings.canDrawOverlays(this)) {
                overlayPermissionDialog = DialogHelper.showRequestPermissionAppearOnTop(this);
                if (overlayPermissionDialog != null) {
                    // The safe call on the looked-up button means a missing btnOk leaves the
                    // dialog with no listener.
                    val button = overlayPermissionDialog!!.findViewById<Button>(R.id.btnOk)
                    button?.setOnClickListener {
                        val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                        startActivityForResult(myIntent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
                    }
                }
                if (overlayPermissionDialog != null) {
                    val button = overlayPermissionDialog!!.findViewById<Button>(R.id.btnCancel)
                    button?.setOnClickListener {
                        overlayPermissionDialog?.dismiss()
                        val intent = Intent(this, MapsActivity::class.java)
                        intent.addFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                    }
                }
            } else {
                val intent = Intent(this, MapsActivity::class.java)
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * The fromX delta of 5f, relative to the panel itself, starts it five panel widths to the
     * right; for a 300 px panel that is 1500 px. It then slides into place over 3000 ms, and
     * fillAfter keeps the end position.
     */
    fun slideInAcceptPanel() {
        val rlAccept = findViewById<RelativeLayout>(R.id.rlAccept)
        rlAccept.visibility = View.VISIBLE
        val slide = TranslateAnimation(Animation.RELATIVE_TO_SELF, 5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f)
        slide.duration = 3000
        slide.fillAfter = true
        slide.isFillEnabled = true
        rlAccept.startAnimation(slide)
        slide.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                rlAccept.clearAnimation()
                // Replaces the layout params with new ones that keep the current size and carry
                // only ALIGN_PARENT_TOP. Any other rules from the XML layout are dropped.
                val lp = RelativeLayout.LayoutParams(rlAccept.width, rlAccept.height)
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                rlAccept.layoutParams = lp
            }
        })
    }

    /**
     * Request codes must stay distinct, because onActivityResult and onRequestPermissionsResult
     * route results only by matching these values.
     */
    companion object {
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        private const val REQUEST_ID_MULTIPLE_PERMISSIONS = 1111
        private const val REQUEST_ID_LOCATION_PERMISSION = 1112
        private const val ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469
    }
}
