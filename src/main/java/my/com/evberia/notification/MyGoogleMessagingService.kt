/*
 * Responds to a Firebase token refresh by enqueueing RegistrationJobIntentService work so that
 * registration runs again, and reports any failure to Crashlytics and the log instead of throwing.
 */
package my.com.evberia.notification

import android.content.Intent
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService

class MyGoogleMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Refreshing GCM Registration Token")

        try {
            val registrationIntent = Intent(this, RegistrationJobIntentService::class.java)

            val objRegistrationJobIntentService = RegistrationJobIntentService()

            // A failure to enqueue ends in the catch below, so a token refresh does not crash the
            // service.
            objRegistrationJobIntentService.enqueueWork(this, registrationIntent)
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(this@MyGoogleMessagingService.javaClass.name, "" + ex.message)
        }
    }

    companion object {
        private const val TAG = "MyGoogleMessaging"
    }
}
