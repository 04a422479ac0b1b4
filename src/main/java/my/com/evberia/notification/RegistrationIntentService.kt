/*
 * Registers this device's Firebase messaging token with an Azure notification hub, tagged with the
 * driver record ID from the local profile database. Each run loads the default shared preferences
 * into a field and asks Firebase for the instance ID. When that succeeds, it compares the token
 * with the one saved last time. If a registration ID is stored and the token is unchanged, nothing
 * more happens. Otherwise the nested AsyncTask registers with the hub off the main thread and
 * saves the result through the service's preferences field, so that field must be set before the
 * task runs.
 */
package my.com.evberia.notification

import android.app.IntentService
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.microsoft.windowsazure.messaging.NotificationHub
import my.com.evberia.cls.ClsDatabaseHandler

class RegistrationIntentService : IntentService(TAG)
{
    /**
     * Assigned at the start of each onHandleIntent and read later by
     * RegisterFCMToAzure.onPostExecute; while it is null, the safe calls there store nothing.
     */
    private var sharedPreferences: SharedPreferences? = null
    override fun onHandleIntent(intent: Intent?)
    {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Captured and reassigned inside the success listener, which runs as a callback once the
        // Firebase instance ID request succeeds.
        var regID: String? = null
        var resultString: String? = null
        try
        {
            // Get Instance ID token
            FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener { instanceIdResult ->
                    val token: String = instanceIdResult.token
                    Log.e(TAG, "FCM Registration Token: $token")
                    regID = sharedPreferences?.getString("registrationID", null)
                    // Check if token was previously registered
                    if (regID != null)
                    {   var savedToken=sharedPreferences?.getString("FCMtoken", "")
                        // A stored registration ID plus an unchanged token means the hub already
                        // has this device, so registration is skipped; a token never saved reads
                        // as the empty string.
                        if(savedToken==token)
                        {
                            resultString = "Previously Registered Successfully - RegId : $regID"
                            Log.e(TAG, resultString!!)
                            return@addOnSuccessListener
                        }
                        else
                        {
                            Log.e(TAG, "Attempting to register with NH using token : $token")
                            // Inside the lambda, this is the service, used as the Context for the
                            // database; the handler is closed as soon as the driver record ID has
                            // been read.
                            val db= ClsDatabaseHandler(this)
                            val driverReCID=db.profile.driverRECID
                            db.close()
                            // Without a driver record ID there is no tag to register under, so
                            // nothing is sent and no preferences change; the next run reaches this
                            // branch again.
                            if (!driverReCID.isNullOrEmpty())
                                RegisterFCMToAzure(this,token,driverReCID).execute()
                        }
                    }
                    else
                    {
                        // No registration ID stored yet, so this takes the same path as a changed
                        // token.
                        Log.e(TAG, "Attempting to register with NH using token : $token")
                        val db= ClsDatabaseHandler(this)
                        val driverReCID=db.profile.driverRECID
                        db.close()
                        if (!driverReCID.isNullOrEmpty())
                            RegisterFCMToAzure(this,token,driverReCID).execute()
                    }

                }
        }
        catch (e: Exception)
        {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(TAG, "$resultString = Failed to complete token refresh", e)
        }
    }

    companion object
    {
        private const val TAG = "RegIntentService"
    }

    /**
     * Runs the hub call in doInBackground on a background thread, then stores the outcome on the
     * main thread in onPostExecute; holds the service for its Context and preferences.
     */
    class RegisterFCMToAzure(private val intentService: RegistrationIntentService, private val fcmToken:String, private val driverRECID:String): AsyncTask<String, Void, String>()
    {

        private var regID: String? = null

        override fun doInBackground(vararg params: String?): String?
        {
            try
            {
                val hub = NotificationHub(
                    NotificationSettings.hubName,
                    NotificationSettings.hubListenConnectionString,
                    intentService
                )

                // The FCM token is the push handle and the driver record ID is passed as a
                // registration tag.
                val registration = hub.register(fcmToken,driverRECID)

                regID = registration.registrationId
            }
            catch (ex: Exception)
            {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(TAG, "RegisterFCM failed: " + ex.message)
                // A null result still reaches onPostExecute, which then stores a null registration
                // ID.
                return null
            }

            return regID
        }

        override fun onPostExecute(regID: String?)
        {
            super.onPostExecute(regID)
            try
            {
                Log.e(TAG, "Registered Successfully - RegId : $regID")
                // Each value uses its own editor and asynchronous apply; the token stored next is
                // what the next run compares against to decide whether to register again.
                intentService.sharedPreferences?.edit()?.putString("registrationID", regID)?.apply()
                intentService.sharedPreferences?.edit()?.putString("FCMtoken", fcmToken)?.apply()
            }
            catch (ex: Exception)
            {

                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(javaClass.simpleName, "RegisterFCM: " + ex.message)
            }

        }
    }


}
