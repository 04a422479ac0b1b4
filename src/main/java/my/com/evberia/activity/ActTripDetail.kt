/*
 * Shows the details of one booked trip from values passed in the launching intent, with nothing
 * fetched here beyond the payment icon image. onCreate registers the screen with the application
 * object, styles the toolbar, copies every expected extra into a field and then calls loadContent.
 * loadContent turns those fields into text, visibility and image choices: credit before and after,
 * refund or deduction, discount, payment method, toll, fare wording, tips and the one or two
 * drop-off addresses. The locale is applied in attachBaseContext and again in onCreate, and
 * opening and closing both use a fade transition.
 */
package my.com.evberia.activity

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.LocaleHelper

/**
 * Single screen that reads all its data from intent extras once and renders it without further
 * input, apart from Up navigation.
 */
class ActTripDetail : AppCompatActivity() {

    /**
     * Each str field holds the intent extra of the same name, read in onCreate before loadContent
     * runs; strBookingTime, strFare and strFare2 may be rewritten by loadContent before display,
     * and every field may be null when its extra is absent.
     */
    private var strBookingDate: String? = null
    private var strBookingTime: String? = null
    private var strOrderID: String? = null
    private var strAddFrom: String? = null
    private var strAddTo: String? = null
    private var strAddMid: String? = null
    private var strCreditBefore: String? = null
    private var strCreditAfter: String? = null
    private var strCreditRefund: String? = null
    private var strCreditDeduct: String? = null
    private var strStatus: String? = null
    private var strDiscount: String? = null
    private var strTaxiProductType: String? = null
    private var strIsFixFare: String? = null
    private var strFare: String? = null
    private var strFare2: String? = null
    private var strPaymentType: String? = null
    private var strToll: String? = null
    private var strPaymentTypeImg: String? = null
    private var strTips: String? = null

    private var mContext: Context? = null
    /**
     * Application object, cast from applicationContext, used only to record which activity is
     * current.
     */
    private var global: Global? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_detail)

        // The cast assumes the manifest's application class is Global; the name and instance
        // passed next let other code reach this screen while it is shown.
        global = applicationContext as Global
        global?.setCurrentActivityClass("ActTripDetail")
        global?.setCurrentActivity(this)

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        // The locale is applied to this activity's resources before any string is fetched below.
        LocaleHelper.setLocale(this, Locale.getDefault().toString())

        // Typeface index 0 from the shared loader; the !! makes onCreate throw if the loader
        // returns null.
        val typefaceBold: Typeface = CustomFontsLoader.getTypeface(this, 0)!!

        // The span covers the whole title, from 0 to its length, so every character of the toolbar
        // title uses the typeface above.
        val titleFont = CustomTFSpan(typefaceBold)
        val titleStr = getString(R.string.trip_detail)
        val sTitle: Spannable = SpannableString(titleStr)
        val len = sTitle.length
        sTitle.setSpan(titleFont, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val toolbar: Toolbar = findViewById(R.id.toolbar1)
        setSupportActionBar(toolbar)

        // The title is set only after setSupportActionBar, since supportActionBar is null until
        // the toolbar is installed.
        supportActionBar?.setTitle(sTitle)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.black1)))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // All extras must be read before loadContent, which reads only these fields and not the
        // intent.
        strBookingDate = intent.getStringExtra("strBookingDate")
        strBookingTime = intent.getStringExtra("strBookingTime")
        strOrderID = intent.getStringExtra("strOrderID")
        strAddFrom = intent.getStringExtra("strAddFrom")
        strAddTo = intent.getStringExtra("strAddTo")
        strAddMid = intent.getStringExtra("strAddMid")
        strCreditBefore = intent.getStringExtra("strCreditBefore")
        strCreditAfter = intent.getStringExtra("strCreditAfter")
        strCreditRefund = intent.getStringExtra("strCreditRefund")
        strCreditDeduct = intent.getStringExtra("strCreditDeduct")
        strStatus = intent.getStringExtra("strStatus")
        strDiscount = intent.getStringExtra("strDiscount")
        strTaxiProductType = intent.getStringExtra("strTaxiProductType")
        strIsFixFare = intent.getStringExtra("strIsFixFare")
        strFare = intent.getStringExtra("strFare")
        strFare2 = intent.getStringExtra("strFare2")
        strPaymentType = intent.getStringExtra("strPaymentType")
        strToll = intent.getStringExtra("strToll")
        strPaymentTypeImg = intent.getStringExtra("strPaymentTypeImg")
        strTips = intent.getStringExtra("strTips")

        loadContent()
    }

    /**
     * Fills the layout from the fields in a fixed order; it must run after the extras are copied,
     * and it changes strBookingTime, strFare and strFare2 while it runs, so calling it twice would
     * format those values twice.
     */
    private fun loadContent() {
        // Order ID is shown with a space after its first character
        val formattedOrderID: StringBuilder = StringBuilder(strOrderID!!)
        // For example, an ID "TX100" is shown as "T X100"; the !! above means the strOrderID extra
        // is required, or this method throws before anything is shown.
        formattedOrderID.insert(1, " ")

        findViewById<TextView>(R.id.txtOrderID)?.text = "$formattedOrderID"
        findViewById<TextView>(R.id.txtDate)?.text = strBookingDate

        // A single leading space is removed from the booking time, so " 09:30 PM" is shown as
        // "09:30 PM".
        if (strBookingTime?.get(0)  == ' ') {
            strBookingTime = strBookingTime?.substring(1)
        }

        findViewById<TextView>(R.id.txtTime)?.text = strBookingTime
        // Every money amount on this screen is put through the same credit_balance format string,
        // with the raw extra as its one argument.
        findViewById<TextView>(R.id.txtCreditAmt)?.text = getString(R.string.credit_balance, strCreditBefore)

        // The match on "REFUND" is exact and case-sensitive; any other status, including null,
        // shows a minus sign with the deducted amount instead of a plus sign with the refund.
        if (strStatus == "REFUND") {
            findViewById<TextView>(R.id.lblMinus)?.text = "+"
            findViewById<TextView>(R.id.txtCreditCharge)?.text = getString(R.string.credit_balance, strCreditRefund)
        } else {
            findViewById<TextView>(R.id.lblMinus)?.text = "-"
            findViewById<TextView>(R.id.txtCreditCharge)?.text = getString(R.string.credit_balance, strCreditDeduct)
        }

        // Only null or the exact text "0.00" hide the discount row; a value written as "0" or
        // "0.0" would still be shown.
        if ((strDiscount == null) || (strDiscount == "0.00")) {
            findViewById<TextView>(R.id.lblDiscount)?.visibility = View.GONE
            findViewById<TextView>(R.id.txtDiscount)?.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.txtDiscount)?.text = getString(R.string.credit_balance, strDiscount)
        }

        findViewById<TextView>(R.id.txtTaxiType)?.text = strTaxiProductType
        // Comparing the upper-case form makes the code case-insensitive, so "visa" and "Visa" both
        // reach the VISA branch; cash is checked before the when block.
        if (strPaymentType?.uppercase() == "CASH") {
            findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.cash)
        } else {
            // AMEX, MC and VISA all share the generic credit card label; the other known codes
            // each map to their own string resource.
            when (strPaymentType?.uppercase()) {
                "AMEX" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.credit_card)
                }
                "MC" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.credit_card)
                }
                "VISA" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.credit_card)
                }
                "KIPPLE" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.kipple_pay)
                }
                "MPAY" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.m_pay)
                }
                "MUAMALAT" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.bank_mualamat_pay)
                }
                "MAYBANK" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.maybank_pay)
                }
                "TNG" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.touchngo)
                }
                "GRAB" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.grab_pay)
                }
                "BOOST" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.boost)
                }
                "MCASH" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.mcash)
                }
                "SCANPAY" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.scan_pay)
                }
                "PAYPAL" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.paypal_pay)
                }
                "SAMSUNG" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.samsung_pay)
                }
                "FAVE" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.fave_pay)
                }
                "AEON" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.aeon_pay)
                }
                "CIMB" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.cimb_pay)
                }
                "RAZER" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.razer_pay)
                }
                "APPLE" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.apple_pay)
                }
                "WECHAT" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.wechat_pay)
                }
                "WECHATCN" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.wechat_cn_pay)
                }
                "UNION" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.union_pay)
                }
                "TAPAY" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.ta_pay)
                }
                "BIGPAY" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.big_pay)
                }
                "VCASH" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.vcash_pay)
                }
                "ALIPAY" -> {
                    findViewById<TextView>(R.id.txtPaymentType)?.setText(R.string.alipay)
                }
                else -> {
                    // An unknown code is shown as its upper-case text, so "xyz" appears as "XYZ";
                    // a null payment type also reaches this branch and leaves the text empty.
                    findViewById<TextView>(R.id.txtPaymentType)?.text = strPaymentType?.uppercase()
                }
            }
        }

        // The icon is loaded only when an image path was passed; otherwise the image view keeps
        // whatever the layout gives it.
        if (strPaymentTypeImg != null) {
            val imgPaymentType: ImageView? = findViewById(R.id.imgPaymentType)
            if (imgPaymentType != null) {
                val imagePath = strPaymentTypeImg!!

                // Glide loads imagePath and shows the chosen drawable only as a placeholder while
                // loading, so the per-type choice below affects only that placeholder.
                if (strPaymentType?.uppercase() == "CASH") {
                    Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_cash100)).into(imgPaymentType)
                } else {
                    when (strPaymentType?.uppercase()) {
                        "AEON" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_aeon100)).into(imgPaymentType)
                        }
                        "AMEX" -> {
                            // Like the label logic, AMEX, MC and VISA share one card placeholder.
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_card100)).into(imgPaymentType)
                        }
                        "KIPPLE" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_kipplepay100)).into(imgPaymentType)
                        }
                        "MCASH" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_mcash100)).into(imgPaymentType)
                        }
                        "MC" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_card100)).into(imgPaymentType)
                        }
                        "MPAY" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_mpay100)).into(imgPaymentType)
                        }
                        "MUAMALAT" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_bankmuamalat100)).into(imgPaymentType)
                        }
                        "MAYBANK" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_m2u100)).into(imgPaymentType)
                        }
                        "TNG" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_tng100)).into(imgPaymentType)
                        }
                        "GRAB" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_grabpay100)).into(imgPaymentType)
                        }
                        "BOOST" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_boost100)).into(imgPaymentType)
                        }
                        "SCANPAY" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_scanpay100)).into(imgPaymentType)
                        }
                        "PAYPAL" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_paypal100)).into(imgPaymentType)
                        }
                        "SAMSUNG" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_samsungpay100)).into(imgPaymentType)
                        }
                        "FAVE" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_fave100)).into(imgPaymentType)
                        }
                        "CIMB" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_cimb100)).into(imgPaymentType)
                        }
                        "RAZER" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_razerpay100)).into(imgPaymentType)
                        }
                        "APPLE" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_applepay100)).into(imgPaymentType)
                        }
                        "WECHAT" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_wechatpay100)).into(imgPaymentType)
                        }
                        "WECHATCN" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_wechatpay_cn100)).into(imgPaymentType)
                        }
                        "UNION" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_unionpay100)).into(imgPaymentType)
                        }
                        "VISA" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_card100)).into(imgPaymentType)
                        }
                        "TAPAY" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_tapay100)).into(imgPaymentType)
                        }
                        "BIGPAY" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_bigpay100)).into(imgPaymentType)
                        }
                        "VCASH" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_vcash100)).into(imgPaymentType)
                        }
                        "ALIPAY" -> {
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_alipay100)).into(imgPaymentType)
                        }
                        else -> {
                            // Unknown or null payment types fall back to the cash placeholder, the
                            // same one used for CASH.
                            Glide.with(this).load(imagePath).apply(RequestOptions().placeholder(R.drawable.payment_type_cash100)).into(imgPaymentType)
                        }
                    }
                }
            }
        }

        // A non-null toll makes the toll panel visible and leaves the fares as passed in.
        if (strToll != null) {
            findViewById<LinearLayout>(R.id.pnlToll)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtToll)?.text = getString(R.string.credit_balance, strToll)
        } else {
            // With no toll, both fares are cut to whole numbers by parsing as a double and
            // dropping the fraction, so "12.80" becomes "12" and "-3.9" becomes "-3".
            strFare = strFare?.toDouble()?.toInt()?.toString()
            strFare2 = strFare2?.toDouble()?.toInt()?.toString()
        }

        // Only the exact string "1" marks a fixed fare, which shows strFare alone and ignores
        // strFare2.
        if (strIsFixFare == "1") {
            findViewById<TextView>(R.id.lblFare)?.text = getString(R.string.fix_trip)
            findViewById<TextView>(R.id.txtFare)?.text = getString(R.string.credit_balance, strFare)
        } else if (strFare2 != null) {
            // A positive second fare means the trip was priced as a range, so both values go into
            // the estimated_fare string; zero or below shows strFare as the total, for example
            // strFare2 "0" gives the total_fare label.
            if (strFare2!!.toDouble() > 0) {
                findViewById<TextView>(R.id.lblFare)?.text = getString(R.string.estimated_trip)
                findViewById<TextView>(R.id.txtFare)?.text = getString(R.string.estimated_fare, strFare, strFare2)
            } else {
                findViewById<TextView>(R.id.lblFare)?.text = getString(R.string.total_fare)
                findViewById<TextView>(R.id.txtFare)?.text = getString(R.string.credit_balance, strFare)
            }
        }

        // Tips are shown only when present, non-empty and not the exact text "0.00"; this branch
        // is the only place that makes the tips panel visible.
        if ((strTips != null) && (strTips != "") && (strTips != "0.00")) {
            findViewById<TextView>(R.id.txtTips).text = getString(R.string.credit_balance, strTips)
            findViewById<LinearLayout>(R.id.pnlTips).visibility = View.VISIBLE
        }

        // The closing balance uses strCreditAfter, matching the opening balance shown from
        // strCreditBefore near the top.
        findViewById<TextView>(R.id.txtCreditBalance2)?.text = getString(R.string.credit_balance, strCreditAfter)
        findViewById<TextView>(R.id.txtPickupAddress)?.text = strAddFrom

        // A middle stop turns the drop-off into two lines: the first drop-off row shows strAddMid
        // and the second row shows the final destination strAddTo.
        if (strAddMid != null) {
            findViewById<TextView>(R.id.txtDropoffAddress)?.text = strAddMid
            findViewById<TextView>(R.id.txtDropoffAddress2nd)?.text = strAddTo
            findViewById<LinearLayout>(R.id.pnlDropoffAddress2nd)?.visibility = View.VISIBLE
        } else {
            // Without a middle stop, the first drop-off row shows the final destination and the
            // second row is removed from the layout with GONE.
            findViewById<TextView>(R.id.txtDropoffAddress)?.text = strAddTo
            findViewById<LinearLayout>(R.id.pnlDropoffAddress2nd)?.visibility = View.GONE
        }
    }

    /**
     * Up in the toolbar, enabled in onCreate, closes the screen through finish so the fade
     * transition also applies; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The transition is set right after super.finish so the closing animation is a fade, matching
     * the one used when the screen opened.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Wraps the base context through LocaleHelper before the activity uses it, so resources
     * resolved from the start use the helper's locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    /**
     * Clears the application reference and most data fields once the activity is destroyed;
     * nothing reads them after this point.
     */
    override fun onDestroy() {
        super.onDestroy()

        mContext = null
        global = null
        strBookingDate = null
        strBookingTime = null
        strOrderID = null
        strAddFrom = null
        strAddTo = null
        strAddMid = null
        strCreditBefore = null
        strCreditAfter = null
        strCreditRefund = null
        strCreditDeduct = null
        strStatus = null
        strDiscount = null
        strTaxiProductType = null
        strIsFixFare = null
        strFare = null
        strFare2 = null
        strPaymentType = null
        strToll = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
