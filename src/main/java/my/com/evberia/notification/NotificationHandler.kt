/*
 * Handles pushes delivered through the Azure NotificationsHandler. onReceive parses the bundle's
 * "message" extra as JSON, shows its "message" text through sendNotification, and, when a
 * "location" object is present, reports the driver's position through ClsWebService. Chat pushes
 * are first checked against the driver id saved in shared preferences. onReceive stores the
 * context, driver id and web-service client in fields, and the location callback and the
 * UpdateDriverLocation task read them later, so those fields must be set before a task runs.
 * Exceptions in onReceive and in the task's background work are sent to Crashlytics and logged.
 */
package my.com.evberia.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.media.RingtoneManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.windowsazure.notifications.NotificationsHandler
import java.lang.ref.WeakReference
import my.com.evberia.ActMain
import my.com.evberia.R
import my.com.evberia.cls.ClsWebService
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.obj.ObjWebServiceReturn
import org.json.JSONObject

@Suppress("PrivatePropertyName")
class NotificationHandler : NotificationsHandler() {

    /**
     * Context from the latest onReceive, replaced on every push.
     */
    private var ctx: Context? = null

    internal var builder: NotificationCompat.Builder? = null

    /**
     * Driver id from the latest location push, read by UpdateDriverLocation when it posts.
     */
    private var driverRECID: String? = null

    /**
     * Created anew for each location push and read by UpdateDriverLocation; while it is null the
     * task posts nothing and returns null.
     */
    private var clsWebService: ClsWebService? = null

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, bundle: Bundle) {
        try {
            ctx = context
            Log.e("message", "" + bundle.getString("message"))
            // Only pushes titled ORDERCHAT are filtered, and other titles go straight to parsing.
            // A chat push passes only when a driver id is stored and the push's driverRECID equals
            // its uppercased form: stored "ab12" becomes "AB12", so "AB12" passes and "ab12" is
            // dropped.
            if (bundle.getString("title") == CHAT_IDENTIFIER) {
                val sp = ctx!!.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE
                )

                val driverInfo = sp.getString("key_driver_rec_id", "")?.uppercase()

                if (!driverInfo.isNullOrEmpty()) {
                    if (bundle.getString("driverRECID") != driverInfo) {
                        return
                    }
                } else
                    return
            }

            // The "message" extra is itself JSON; its "message" key holds display text and its
            // optional "location" key asks for a position report.
            val objNotificationMessage = JSONObject(bundle.getString("message"))

            if (objNotificationMessage.has("message")) {
                sendNotification(context, objNotificationMessage.getString("message"), false)
            }

            if (objNotificationMessage.has("location")) {
                val objLocationInfo = objNotificationMessage.getJSONObject("location")
                // getString throws when "recid" is absent, and that exception ends in the catch
                // below.
                driverRECID = objLocationInfo.getString("recid")

                if (driverRECID != null) {
                    clsWebService = ClsWebService()
                    val objGoogleApiHelper = GoogleApiHelper.getInstance()
                    // If GoogleApiHelper has no instance, no update is sent at all. With GPS on, a
                    // fix is requested and the listener posts it. With GPS off, an update is
                    // posted at once with no location and availability false, so empty latitude
                    // and longitude strings are sent.
                    if (objGoogleApiHelper != null) {
                        if (objGoogleApiHelper.checkGPS(ctx!!)) {
                            objGoogleApiHelper.initializeNotification(ctx!!)
                            objGoogleApiHelper.addLocationNotifyListener(locationListener)
                        } else {
                            UpdateDriverLocation(
                                this@NotificationHandler,
                                null,
                                false
                            )
                                .execute()
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(this@NotificationHandler.javaClass.name, "" + ex.message)
        }
    }

    /**
     * Starts one update per location in the result, each marked available, and asks the helper to
     * disconnect its notification updates after each one.
     */
    private val locationListener = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            if (locationResult != null) {
                for (location in locationResult.locations) {
                    UpdateDriverLocation(this@NotificationHandler, location, true)
                        .execute()
                    val objGoogleApiHelper = GoogleApiHelper.getInstance()

                    objGoogleApiHelper?.disconnectNotification()
                }
            }
        }
    }

    @Suppress(
        "DEPRECATION",
        "LiftReturnOrAssignment"
    )
    /**
     * Shows msg as the app's notification. blnIsImage picks BigPictureStyle with a bundled
     * drawable; otherwise BigTextStyle shows the full text. On Android O and later the builder is
     * tied to a high-importance channel, while earlier versions get PRIORITY_MAX instead because
     * channels do not exist there.
     */
    fun sendNotification(context: Context, msg: String, blnIsImage: Boolean) {
        val intent = Intent(context, ActMain::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Opens ActMain, clearing activities above it or bringing it to the front; request code 0
        // is the same for every call.
        val contentIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder: NotificationCompat.Builder
        if (blnIsImage) {
            val icon =
                BitmapFactory.decodeResource(context.resources, R.drawable.mastercard)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel with an existing id does not reset the importance or sound
                // the user has changed, so this can run on every call.
                val mChannel = NotificationChannel(
                    "EvbeRia_Notification",
                    "EvbeRia Android",
                    NotificationManager.IMPORTANCE_HIGH
                )
                mChannel.setSound(defaultSoundUri, null)
                mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                val mNotificationManagerV2 =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                mNotificationManagerV2?.createNotificationChannel(mChannel)
                builder = NotificationCompat.Builder(context, "EvbeRia_Notification")
                    .setSmallIcon(R.drawable.driver_launcher)
                    .setContentTitle("EvbeRia")
                    .setStyle(NotificationCompat.BigPictureStyle().bigPicture(icon).setSummaryText(msg))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentText(msg)
            } else {
                builder = NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.driver_launcher)
                    .setContentTitle("EvbeRia")
                    .setStyle(NotificationCompat.BigPictureStyle().bigPicture(icon).setSummaryText(msg))
                    .setAutoCancel(true)
                    .setContentText(msg)
                    .setSound(defaultSoundUri)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(contentIntent)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel = NotificationChannel(
                    "EvbeRia_Notification",
                    "EvbeRia Android",
                    NotificationManager.IMPORTANCE_HIGH
                )
                mChannel.setSound(defaultSoundUri, null)
                mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                val mNotificationManagerV2 =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                mNotificationManagerV2?.createNotificationChannel(mChannel)
                builder = NotificationCompat.Builder(context, "EvbeRia_Notification")
                    .setSmallIcon(R.drawable.driver_launcher) // notification icon
                    .setContentTitle("EvbeRia") // title for notification
                    .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentText(msg) // message for notification
            } else {
                builder = NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.driver_launcher) // notification icon
                    .setContentTitle("EvbeRia") // title for notification
                    .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                    .setAutoCancel(true)
                    .setContentText(msg) // message for notification
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent)
            }
        }
        // The O-and-later branches set no content intent themselves, so this line is what makes
        // their notifications open ActMain.
        builder.setContentIntent(contentIntent)
        mNotificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Posts the driver's location and availability off the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateDriverLocation(
        notificationHandler: NotificationHandler,
        private var location: Location?,
        private var IsAvailable: Boolean
    ) : AsyncTask<Void, Void, ObjWebServiceReturn>() {

        /**
         * Held weakly so that a pending task does not keep the handler alive; if the handler is
         * gone, nothing is posted and null is returned.
         */
        private var mNotificationRef = WeakReference(notificationHandler)

        /**
         * These stay empty when no location is given, as on the GPS-off path.
         */
        private var strLatitude = ""

        private var strLongitude = ""

        private var objReturn: ObjWebServiceReturn? = null

        override fun doInBackground(vararg params: Void?): ObjWebServiceReturn? {
            try {
                val activity = mNotificationRef.get()

                if (activity != null) {
                    if (location != null) {
                        strLatitude = location!!.latitude.toString()
                        strLongitude = location!!.longitude.toString()
                    }



                    // Reads the handler's current driverRECID and clsWebService when the task
                    // runs, not when it was created.
                    objReturn = activity.clsWebService?.driverRequestLocation(
                        activity.driverRECID, strLatitude, strLongitude, IsAvailable
                    )
                }
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(this::class.java.name, "" + ex.message)
            }

            // Null when the handler was collected, the client was null, or the call threw.
            return objReturn
        }

        override fun onPostExecute(result: ObjWebServiceReturn?) {
            if (result != null) {
                // A value1 of "1" is the only result that is logged; every other result is
                // ignored.
                if (result.value1 == "1") {
                    Log.e("success", "success")
                }
            }
        }
    }

    companion object {
        /**
         * Used for every notification from sendNotification, so a new one replaces the one still
         * showing instead of adding another.
         */
        const val NOTIFICATION_ID = 1

        private const val CHAT_IDENTIFIER = "ORDERCHAT"

        private const val PREFS_NAME = "EvbeRiaSharedPreference"
    }
}
