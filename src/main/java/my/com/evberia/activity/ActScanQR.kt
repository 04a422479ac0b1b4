/*
 * Shows a barcode scanning screen for a payment: the launching intent supplies the total, the
 * payment key and the payment title. The total goes into a text view, and the title becomes a
 * toolbar title drawn in a custom typeface. The DecoratedBarcodeView is handed to ZXing's
 * CaptureManager, and each lifecycle callback (resume, pause, save state, destroy) is passed on to
 * it so the camera follows the screen's state. Locale is applied twice, once in attachBaseContext
 * and again in onCreate, and the activity registers itself with Global as the current activity.
 */
package my.com.evberia.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.util.Locale
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.LocaleHelper

class ActScanQR : AppCompatActivity() {
    private var strTotalPayment: String? = null
    private var strSelectedPayment: String? = null
    private var strSelectedPaymentTitle: String? = null
    private var global: Global? = null
    private var capture: CaptureManager? = null

    private var spannableString: SpannableString? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scan_qr)

        // The cast throws ClassCastException unless the application class is Global.
        global = applicationContext as Global

        global?.setCurrentActivityClass(ActScanQR::class.java.simpleName)
        global?.currentActivity = this

        val currentLanguage = Locale.getDefault().toString()
        LocaleHelper.setLocale(this, currentLanguage)

        // The `!!` throws NullPointerException if font index 0 does not resolve to a typeface.
        val typeFace = CustomFontsLoader.getTypeface(this, 0)!!

        val customTFSpan1 = CustomTFSpan(typeFace)

        val intent: Intent = intent

        // Each of these is null when the launching intent omits that extra.
        strTotalPayment = intent.getStringExtra("strTotalPayment")
        strSelectedPayment = intent.getStringExtra("strSelectedPayment")
        strSelectedPaymentTitle = intent.getStringExtra("strSelectedPaymentTitle")

        val scan = getString(R.string.scan, strSelectedPaymentTitle)

        spannableString = SpannableString(scan)
        // The span runs from 0 to the full length, so every character of the title uses the loaded
        // typeface.
        spannableString!!.setSpan(customTFSpan1, 0, spannableString!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // This runs after strTotalPayment is read, because it displays that value.
        loadComponent()

        val scanner = findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)
        capture = CaptureManager(this, scanner)
        // The intent and any saved state configure the scanner before decoding starts.
        capture?.initializeFromIntent(intent, savedInstanceState)
        capture?.decode()

        val toolBar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolBar)
        // The title can only be set after setSupportActionBar, since supportActionBar is null
        // until a toolbar is attached.
        supportActionBar?.title = spannableString

        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.black1)))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun loadComponent() {
        val txtTotalFare = findViewById<TextView>(R.id.txtTotalFare)
        txtTotalFare?.text = strTotalPayment
    }

    override fun onOptionsItemSelected(item : MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The CaptureManager resumes and pauses the camera alongside the activity.
        capture?.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture?.onPause()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture?.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        capture?.onDestroy()
        // Clears the references this activity holds once it is destroyed.
        global = null
        strTotalPayment = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
