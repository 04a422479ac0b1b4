/*
 * Shows the detail of one wallet history record from values passed in the fragment's arguments.
 * onCreateView inflates the layout, records the activity and registers the screen name with
 * Global. onViewCreated then calls loadBundle, which fills the labels, sets the action bar title
 * through loadToolbar, and styles the type, status and amount. Product types and statuses are
 * matched against the English text of string resources from getLocaleStringResource, so matching
 * does not depend on the device language while the displayed text stays localized. onDestroy
 * clears every stored field.
 */
package my.com.evberia.fragment

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.Nullable
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import java.util.Locale

class WalletHistoryDetail : Fragment() {

    /**
     * Set to the hosting activity in onCreateView; every color, drawable and typeface lookup below
     * dereferences it with !!, so those lookups must run while the fragment is attached.
     */
    private var mContext: Context? = null
    private var global: Global? = null
    /**
     * Each of these string fields is filled in loadBundle from the argument key with the same
     * name; a missing key leaves the field null.
     */
    private var strRecordID: String? = null
    private var strCreatedDate: String? = null
    private var strProductType: String? = null
    private var strStatus: String? = null
    private var strDebitAmount: String? = null
    private var strCreditAmount: String? = null
    private var strWalletBalance: String? = null
    private var strTotal: String? = null
    /**
     * A missing key yields false, which sends the record through the debit branch and shows
     * strDebitAmount with the minus format.
     */
    private var blnIsCredit: Boolean = false

    @Nullable
    override fun onCreateView(
        inflater: LayoutInflater,
        @Nullable container: ViewGroup?,
        @Nullable savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_wallet_detail, container, false)

        mContext = activity
        global = activity?.applicationContext as Global
        global?.currentActivityClass = "WalletHistoryDetail"

        setHasOptionsMenu(true)

        // The fragment's view is not available yet here; the bundle is loaded in onViewCreated.

        return view
    }

    /**
     * Runs after onCreateView has returned the view, so requireView() inside loadBundle succeeds;
     * saved state is ignored and the screen is rebuilt from the arguments each time.
     */
    override fun onViewCreated(view: View, @Nullable savedInstanceState: Bundle?) {

        loadBundle()
    }

    /**
     * The title itself comes from the current locale, while the match uses English text; for
     * example, a type equal to the uppercased English text of R.string.topup gets the top-up
     * detail title.
     */
    private fun loadToolbar(strProductTypeTitle: String) {
        val tfTitle: SpannableString
        val title: String
        // Compares against the English strings, like the checks in loadBundle. Any unmatched
        // type gets the trip title.
        when (strProductTypeTitle) {
            getLocaleStringResource(R.string.cash_out, activity).uppercase(Locale.getDefault()) -> {
                title = getString(R.string.cash_out_detail)
                tfTitle = SpannableString(getString(R.string.cash_out_detail))
            }

            getLocaleStringResource(R.string.topup, activity).uppercase(Locale.getDefault()) -> {
                title = getString(R.string.top_up_detail)
                tfTitle = SpannableString(getString(R.string.top_up_detail))
            }

            getLocaleStringResource(R.string.incentive, activity).uppercase(Locale.getDefault()) -> {
                title = getString(R.string.incentive_detail)
                tfTitle = SpannableString(getString(R.string.incentive_detail))
            }

            else -> {
                title = getString(R.string.trip_detail)
                tfTitle = SpannableString(getString(R.string.trip_detail))
            }
        }

        // Both !! throw if the context was cleared or the loader returns no typeface; the span
        // covers the whole title, from 0 to its length.
        val f: Typeface = CustomFontsLoader.getTypeface(mContext!!, Typeface.NORMAL)!!
        tfTitle.setSpan(CustomTFSpan(f), 0, tfTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Devices above API 18 get the spanned title with the custom font, and older ones get the
        // plain string. The cast assumes an AppCompatActivity host, and a missing support action
        // bar is skipped by ?.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            (activity as AppCompatActivity).supportActionBar?.title = tfTitle
        } else {
            (activity as AppCompatActivity).supportActionBar?.title = title
        }
    }

    /**
     * Does nothing when there are no arguments, leaving the layout's default text. Otherwise the
     * plain labels are set first, then the type, status and amount styling; lblType first gets the
     * raw product type and is overwritten only for recognized types.
     */
    private fun loadBundle() {
        val bundle = arguments

        if (bundle != null) {
            strRecordID = bundle.getString("strRecordID")
            strCreatedDate = bundle.getString("strCreatedDate")
            strProductType = bundle.getString("strProductType")
            strStatus = bundle.getString("strStatus")
            blnIsCredit = bundle.getBoolean("blnIsCredit")
            strDebitAmount = bundle.getString("strDebitAmount")
            strCreditAmount = bundle.getString("strCreditAmount")
            strWalletBalance = bundle.getString("strWalletBalance")
            strTotal = bundle.getString("strTotal")

            requireView().findViewById<TextView>(R.id.lblOrderID)?.text = strRecordID
            requireView().findViewById<TextView>(R.id.lblDate)?.text = strCreatedDate
            requireView().findViewById<TextView>(R.id.txtEzWalletAmount)?.text =
                getString(R.string.credit_balance, strWalletBalance)
            requireView().findViewById<TextView>(R.id.txtTotal)?.text = getString(R.string.credit_balance, strTotal)
            requireView().findViewById<TextView>(R.id.lblType)?.text = strProductType

            // The !! makes a missing strProductType throw here, after the plain labels are already
            // set.
            loadToolbar(strProductType!!)

            // The product type is compared as given, without uppercasing, so it matches only when
            // it already equals the uppercased English text. Bonus matches here but not in
            // loadToolbar. An unmatched type keeps its raw value in grey, and the payout label
            // reads fare.
            when (strProductType) {
                getLocaleStringResource(R.string.cash_out, activity).uppercase(Locale.getDefault()) -> {
                    requireView().findViewById<TextView>(R.id.lblType)
                        ?.setTextColor(ContextCompat.getColor(mContext!!, R.color.light_blue4))
                    requireView().findViewById<TextView>(R.id.lblPayout)?.text = getString(R.string.cash_out_payout)
                    requireView().findViewById<TextView>(R.id.lblType)?.text = getString(R.string.cash_out)
                }
                getLocaleStringResource(R.string.topup, activity).uppercase(Locale.getDefault()) -> {
                    requireView().findViewById<TextView>(R.id.lblType)
                        ?.setTextColor(ContextCompat.getColor(mContext!!, R.color.light_blue4))
                    requireView().findViewById<TextView>(R.id.lblPayout)?.text = getString(R.string.top_up_payout)
                    requireView().findViewById<TextView>(R.id.lblType)?.text = getString(R.string.topup)
                }
                getLocaleStringResource(R.string.incentive, activity).uppercase(Locale.getDefault()) -> {
                    requireView().findViewById<TextView>(R.id.lblType)
                        ?.setTextColor(ContextCompat.getColor(mContext!!, R.color.light_blue4))
                    requireView().findViewById<TextView>(R.id.lblPayout)?.text = getString(R.string.incentive)
                    requireView().findViewById<TextView>(R.id.lblType)?.text = getString(R.string.incentive)
                }
                getLocaleStringResource(R.string.bonus, activity).uppercase(Locale.getDefault()) -> {
                    requireView().findViewById<TextView>(R.id.lblType)
                        ?.setTextColor(ContextCompat.getColor(mContext!!, R.color.light_blue4))
                    requireView().findViewById<TextView>(R.id.lblPayout)?.text = getString(R.string.bonus)
                    requireView().findViewById<TextView>(R.id.lblType)?.text = getString(R.string.bonus)
                }
                else -> {
                    requireView().findViewById<TextView>(R.id.lblType)
                        ?.setTextColor(ContextCompat.getColor(mContext!!, R.color.light_grey1))
                    requireView().findViewById<TextView>(R.id.lblPayout)?.text = getString(R.string.fare)
                }
            }

            when {
                // Unlike the product type, the status is uppercased before comparison, so the
                // match ignores letter case. A null or unrecognized status hides the badge with
                // GONE. Pending and reject share the red box, complete uses green, and incentive
                // uses light blue.
                strStatus != null && strStatus!!.uppercase(Locale.getDefault()) ==
                        getLocaleStringResource(R.string.pending, activity).uppercase(Locale.getDefault()) -> {
                    requireView().findViewById<TextView>(R.id.lblStatus)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.lblStatus)
                        ?.background = ContextCompat.getDrawable(mContext!!, R.drawable.red_box)
                    requireView().findViewById<TextView>(R.id.lblStatus)?.text = getString(R.string.pending)
                }
                strStatus != null && strStatus!!.uppercase(Locale.getDefault()) ==
                        getLocaleStringResource(R.string.reject, activity).uppercase(Locale.getDefault()) -> {
                    requireView().findViewById<TextView>(R.id.lblStatus)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.lblStatus)
                        ?.background = ContextCompat.getDrawable(mContext!!, R.drawable.red_box)
                    requireView().findViewById<TextView>(R.id.lblStatus)?.text = getString(R.string.reject)
                }
                strStatus != null && strStatus!!.uppercase(Locale.getDefault()) ==
                        getLocaleStringResource(R.string.complete, activity).uppercase(Locale.getDefault()) -> {
                    requireView().findViewById<TextView>(R.id.lblStatus)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.lblStatus)
                        ?.background = ContextCompat.getDrawable(mContext!!, R.drawable.green_box)
                    requireView().findViewById<TextView>(R.id.lblStatus)?.text = getString(R.string.complete)
                }
                strStatus != null && strStatus!!.uppercase(Locale.getDefault()) ==
                        getLocaleStringResource(R.string.incentive, activity).uppercase(Locale.getDefault()) -> {
                    requireView().findViewById<TextView>(R.id.lblStatus)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.lblStatus)
                        ?.background = ContextCompat.getDrawable(mContext!!, R.drawable.box_light_blue)
                    requireView().findViewById<TextView>(R.id.lblStatus)?.text = getString(R.string.incentive)
                }
                else -> {
                    requireView().findViewById<TextView>(R.id.lblStatus)?.visibility = View.GONE
                }
            }

            // Credit records show strCreditAmount with the plus format and debit records show
            // strDebitAmount with the minus format, in both the deduct and payout fields. Green or
            // red text is applied only when the status is null; records with a status keep the
            // layout's color.
            if (blnIsCredit) {
                requireView().findViewById<TextView>(R.id.txtDeductAmount)?.text =
                    getString(R.string.plus_deduct, strCreditAmount)

                if (strStatus == null) {
                    requireView().findViewById<TextView>(R.id.txtDeductAmount)
                        ?.setTextColor(ContextCompat.getColor(mContext!!, R.color.green2))
                }

                requireView().findViewById<TextView>(R.id.txtPayout)?.text =
                    getString(R.string.plus_deduct, strCreditAmount)
            } else {
                requireView().findViewById<TextView>(R.id.txtDeductAmount)?.text =
                    getString(R.string.minus_deduct, strDebitAmount)

                if (strStatus == null) {
                    requireView().findViewById<TextView>(R.id.txtDeductAmount)
                        ?.setTextColor(ContextCompat.getColor(mContext!!, R.color.red1))
                }

                requireView().findViewById<TextView>(R.id.txtPayout)?.text =
                    getString(R.string.minus_deduct, strDebitAmount)
            }
        }

    }

    /**
     * Returns the English text of the string resource whose id is passed in requestedLocale,
     * whatever the current locale, so comparisons stay the same across languages. A null context
     * throws at the !!.
     */
    private fun getLocaleStringResource(requestedLocale: Int, context: Context?): String {
        val result: String
        // On API 17 and up, a copy of the configuration set to English builds a separate context,
        // leaving the activity's own resources untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val configuration: Configuration = context!!.resources.configuration
            val config = Configuration(configuration)
            config.setLocale(Locale.ENGLISH)
            result = context.createConfigurationContext(config).getText(requestedLocale).toString()
        } else {
            val resources = context!!.resources
            val configuration = resources.configuration
            // Older versions switch the shared resources to English, read the string, then restore
            // the saved locale. The restore must follow the read, or the activity would keep
            // English resources.
            val savedLocale = configuration.locale
            configuration.locale = Locale.ENGLISH
            resources.updateConfiguration(configuration, null)
            result = resources.getString(requestedLocale)
            configuration.locale = savedLocale
            resources.updateConfiguration(configuration, null)
        }
        return result
    }

    /**
     * Requires the menu to hold at least one item, since getItem(0) throws on an empty menu; that
     * item is hidden on this screen.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menu.getItem(0).isVisible = false
    }

    /**
     * Drops the context, the Global reference and all record values, then asks the runtime to
     * finalize and collect garbage; these calls are only requests and do not force a collection.
     */
    override fun onDestroy() {
        super.onDestroy()
        mContext = null
        global = null
        strRecordID = null
        strCreatedDate = null
        strProductType = null
        strStatus = null
        strDebitAmount = null
        strCreditAmount = null
        strWalletBalance = null
        strTotal = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

}
