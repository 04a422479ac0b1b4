/*
 * Registers the Firebase messaging token with an Azure notification hub, tagged with the driver
 * record ID from the local profile database, as work run through JobIntentService. Work is queued
 * under a fixed job ID. onHandleWork loads the default shared preferences into a field and
 * requests the Firebase instance ID. Its success callback skips registration when a registration
 * ID is stored and the saved token matches the current one; otherwise it hands the token and
 * driver ID to the nested AsyncTask. That task calls the hub on a background thread and writes the
 * registration ID and token back through the service's preferences field on the main thread.
 */
package my.com.evberia.notification

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.JobIntentService
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.microsoft.windowsazure.messaging.NotificationHub
import my.com.evberia.cls.ClsDatabaseHandler

class RegistrationJobIntentService : JobIntentService()
{
    /**
     * Set in onHandleWork and read by RegisterFCMToAzure.onPostExecute; while it is null, the safe
     * calls there write nothing.
     */
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Queues the intent for this service under JOB_ID; JobIntentService expects every enqueue for
     * one service class to use the same job ID.
     */
    fun enqueueWork(context:Context,work:Intent)
    {
        JobIntentService.enqueueWork(context, RegistrationJobIntentService::class.java, JOB_ID, work)
    }

    override fun onHandleWork(intent: Intent)
    {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Captured by the success listener, which runs as a callback once the Firebase request
        // succeeds.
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
                        // A stored registration ID and an identical token mean registration is
                        // skipped; a token never saved reads as the empty string and so counts as
                        // changed.
                        if(savedToken==token)
                        {
                            resultString = "Previously Registered Successfully - RegId : $regID"
                            Log.e(TAG, resultString!!)
                            return@addOnSuccessListener
                        }
                        else
                        {
                            Log.e(TAG, "Attempting to register with NH using token : $token")
                            // In the lambda, this is the service, used as the database Context;
                            // the handler is closed right after the driver record ID is read.
                            val db= ClsDatabaseHandler(this)
                            val driverReCID=db.profile.driverRECID
                            db.close()
                            // An empty or null driver record ID sends nothing and saves nothing,
                            // so the next run attempts registration again.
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
            Log.e(TAG, "$resultString = Failed to complete token refresh")
        }
    }

    companion object
    {
        // Fixed ID under which JobIntentService schedules this work.
        private const val JOB_ID = 1000
        private const val TAG = "RegIntentService"
    }

    /**
     * Performs the hub registration in doInBackground on a background thread and stores the
     * outcome in onPostExecute on the main thread, keeping the service for its Context and
     * preferences.
     */
    class RegisterFCMToAzure(private val intentService: RegistrationJobIntentService, private val fcmToken:String, private val driverRECID:String): AsyncTask<String, Void, String>()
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

                // The FCM token is the push handle and the driver record ID is attached as a
                // registration tag.
                val registration = hub.register(fcmToken,driverRECID)

                regID = registration.registrationId
            }
            catch (ex: Exception)
            {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(javaClass.simpleName, "RegisterFCM: " + ex.message)
                // On failure the task returns null, and onPostExecute still runs with that null
                // value.
                regID = null
            }

            return regID
        }

        override fun onPostExecute(regID: String?)
        {
            super.onPostExecute(regID)
            try
            {
                Log.e(TAG, "Registered Successfully - RegId : $regID")
                // Written with two separate editors, each applied asynchronously; the saved token
                // is what the next run compares against.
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
