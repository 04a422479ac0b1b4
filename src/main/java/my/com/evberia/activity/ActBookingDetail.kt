/*
 * Shows a read-only summary of one booking, built entirely from intent extras: date, time, fare
 * amounts, pickup, an optional middle stop, destination, product type and a fixed-fare flag.
 * onCreate registers the screen in the shared Global application object, applies the locale and a
 * toolbar title in a custom typeface, and copies every extra into a field. Only after that does it
 * call loadContent, which formats the fare and fills the views. Leaving through the up arrow or
 * finish plays a fade transition, and onDestroy drops the Global reference.
 */
package my.com.evberia.activity

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.LocaleHelper

class ActBookingDetail : AppCompatActivity() {
    private var global: Global? = null
    private var strBookDate: String? = null
    private var strBookTime: String? = null
    private var strFare1: String? = null
    private var strFare2: String? = null
    private var strAddFrom: String? = null
    private var strAddMid: String? = null
    private var strAddTo: String? = null
    private var strTaxiProductType: String? = null
    private var blnIsFixFare = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_detail)

        // Initialize global variables
        global = applicationContext as Global
        // Records this screen as the current one in the application-wide Global object, so code
        // that reads currentActivity or currentActivityClass sees the booking detail screen.
        global!!.currentActivityClass = "ActBookingDetail"
        global!!.currentActivity = this
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )

        val languageToLoad = Locale.getDefault().toString() // your language
        LocaleHelper.setLocale(this, languageToLoad)

        // The typeface is index 0 from CustomFontsLoader, and the !! makes onCreate throw if the
        // loader returns null; the span then covers the whole title from 0 to its length.
        val customFontsLoader: Typeface? = CustomFontsLoader.getTypeface(this, 0)
        val customTFSpan = CustomTFSpan(customFontsLoader!!)
        val spannableString: SpannableString
        val strHeader: CharSequence = getString(R.string.booking_detail)
        spannableString = SpannableString(strHeader)
        spannableString.setSpan(customTFSpan, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Set up the toolbar title and background color
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = spannableString
        val colorID = ContextCompat.getColor(this, R.color.black1)
        supportActionBar?.setBackgroundDrawable(
            ColorDrawable(
                colorID
            )
        )
        // Shows the up arrow, whose android.R.id.home click is handled in onOptionsItemSelected.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Load data from previous intent
        strBookDate = intent.getStringExtra("strBookDate")
        strBookTime = intent.getStringExtra("strBookTime")
        strFare1 = intent.getStringExtra("strFare1")
        strFare2 = intent.getStringExtra("strFare2")
        strAddFrom = intent.getStringExtra("strAddFrom")
        strAddTo = intent.getStringExtra("strAddTo")
        strAddMid = intent.getStringExtra("strAddMid")
        strTaxiProductType = intent.getStringExtra("strTaxiProductType")
        // A missing extra leaves the flag false, so loadContent takes the estimated-range branch.
        blnIsFixFare = intent.getBooleanExtra("blnIsFixFare", false)

        // Load booking commonData
        loadContent()
    }

    /**
     * Must run after onCreate has read the extras into fields. Each view is looked up as nullable,
     * so a view missing from the layout is skipped without error.
     */
    private fun loadContent() {
        (findViewById<View>(R.id.txtDate) as TextView?)?.text = strBookDate
        (findViewById<View>(R.id.txtTime) as TextView?)?.text = strBookTime

        // Remove the decimal value
        if (strFare1 != null) {
            // Truncates toward zero, so "12.50" becomes 12.5, then 12, then "12". A non-numeric
            // string throws NumberFormatException. strFare2 is converted only when strFare1 is
            // present.
            strFare1 = strFare1!!.toDouble().toInt().toString()
            strFare2 = strFare2?.toDouble()?.toInt().toString()
        }
        // A fixed fare shows one amount under the fare_advance label, while otherwise strFare1 and
        // strFare2 fill the two slots of the estimated_fare text.
        if (blnIsFixFare == true) {
            (findViewById<View>(R.id.lblFare) as TextView?)?.setText(R.string.fare_advance)
            (findViewById<View>(R.id.txtFare) as TextView?)?.text =
                getString(R.string.credit_balance, strFare1)
        } else {
            (findViewById<View>(R.id.lblFare) as TextView?)?.setText(R.string.estimated)
            (findViewById<View>(R.id.txtFare) as TextView?)?.text =
                getString(R.string.estimated_fare, strFare1, strFare2)
        }
        (findViewById<View>(R.id.txtTaxiProductType) as TextView?)?.text = strTaxiProductType
        (findViewById<View>(R.id.txtPickupAddress) as TextView?)?.text = strAddFrom
        // With a middle stop, the first drop-off line shows that stop and the final destination
        // moves to the second panel, which is made visible; without one, the destination takes the
        // first line and the second panel keeps its layout visibility.
        if (strAddMid != null) {
            (findViewById<View>(R.id.txtDropoffAddress) as TextView?)?.text = strAddMid
            (findViewById<View>(R.id.txtDropoffAddress2nd) as TextView?)?.text = strAddTo
            (findViewById<View>(R.id.pnlDropoffAddress2nd) as LinearLayout?)?.visibility = View.VISIBLE
        } else {
            (findViewById<View>(R.id.txtDropoffAddress) as TextView?)?.text = strAddTo
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every exit path, the up arrow included, goes through here, so each one gets the same fade.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
    }

    /**
     * Wraps the base context through LocaleHelper before any resources are loaded, so strings in
     * onCreate already use that locale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    public override fun onDestroy() {
        super.onDestroy()
        global = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
