/*
 * Shows a delivery result screen, registered as the current activity in the shared Global object.
 * Its OK button returns to MapsActivity and then finishes itself.
 */
package my.com.evberia.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import my.com.evberia.Global
import my.com.evberia.R

class ActDeliveryResult : AppCompatActivity() {
    var global: Global? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
        global = applicationContext as Global
        global!!.currentActivity = this
        global!!.currentActivityClass = "ActDeliveryResult"
        setContentView(R.layout.activity_delivery_result)
        (findViewById<View>(R.id.btnOkay) as Button?)?.setOnClickListener { // to main screen
            val mapIntent = Intent(
                this@ActDeliveryResult,
                MapsActivity::class.java
            )
            // With CLEAR_TOP, an existing MapsActivity in the task is brought forward and the
            // activities above it are removed.
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(mapIntent)
            // Finishing also removes this screen when no earlier map instance existed and a new
            // one was started.
            finish()
        }
    }
}
