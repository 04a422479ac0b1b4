/*
 * Broadcast receiver that filters incoming chat pushes for the driver saved on this device and
 * passes them on inside the app. It checks the "title" extra, compares the "driverRECID" extra
 * with the stored driver id, parses the "message" extra as JSON, and sends an "IncomingChat"
 * broadcast limited to this package. Any failure on the way is recorded in Crashlytics and logged,
 * not rethrown.
 */
package my.com.evberia.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

class IncomingChat : BroadcastReceiver() {

    companion object {
        private const val CHAT_IDENTIFIER = "ORDERCHAT"
        private const val PREFS_NAME = "EvbeRiaSharedPreference"
        private const val IDENTIFIER = "ORDERCHAT"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val extras = intent?.extras
        var recDriverRecId:String?
        try {
            if (extras != null) {
                val aIdentifier = extras.getString("title")
                if (aIdentifier == IDENTIFIER) {
                    val customPrefs =context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    // The stored id is upper-cased but the received one is not, so only an
                    // upper-case sender id matches; an empty or missing stored id drops the push.
                    val savedDriverRecID = customPrefs?.getString("key_driver_rec_id", "")?.toUpperCase()

                    if (!savedDriverRecID.isNullOrEmpty()) {
                        recDriverRecId = extras.getString("driverRECID")
                        if (recDriverRecId==savedDriverRecID) {
                            // A missing or malformed "message" extra, or missing orderRECID or
                            // sound keys, throws, and the catch below records it.
                            val aJSONObject = JSONObject(extras.getString("message"))
                            if (aJSONObject.has("message")) {
                                val myMessage = aJSONObject.getString("message")
                                val orderRec = aJSONObject.getString("orderRECID")
                                val aSound = aJSONObject.getString("sound")

                                val broadcastIntent = Intent("IncomingChat")
                                broadcastIntent.putExtra("message", myMessage)
                                broadcastIntent.putExtra("orderRECID", orderRec)
                                broadcastIntent.putExtra("sound", aSound)
                                broadcastIntent.setPackage(context?.packageName)
                                context?.sendBroadcast(broadcastIntent)
                            }
                        }
                    }
                }
            }
        } catch (e:Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.name,""+e.message)
        }
    }
}
