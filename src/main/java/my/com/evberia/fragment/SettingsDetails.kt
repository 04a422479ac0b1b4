/*
 * Shows the logged-in driver's email, contact, vehicle colour and bank details on one settings
 * page. The values are read from the ClsLogin singleton once the view exists. Any value that is
 * null or empty is shown as "-".
 */
package my.com.evberia.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import my.com.evberia.R
import my.com.evberia.cls.ClsLogin

class SettingsDetails : Fragment() {

    companion object {
        /**
         * Takes no arguments and returns a plain instance; all data comes from ClsLogin when the
         * view is created.
         */
        fun newInstance(): SettingsDetails {
            return SettingsDetails()
        }
    }

    private var strDriverName: String? = null
    private var strTaxiNo: String? = null
    private var strEmail: String? = null
    private var strContact: String? = null
    private var strBankAccount: String? = null
    private var strDriverVehicleColor: String? = null
    private var strBankAccountOwner: String? = null
    private var strBankName: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout. The labels are filled in onViewCreated, when requireView()
        // returns this view.
        return inflater.inflate(R.layout.setting_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        loadDriverDetails()
    }

    private fun loadDriverDetails() {
        // The values are read again every time the view is created, so a recreated page shows the
        // current ClsLogin state.
        strEmail = ClsLogin.instance?.driverEmail
        strContact = ClsLogin.instance?.driverContact
        strBankName = ClsLogin.instance?.driverBankName
        strBankAccount = ClsLogin.instance?.driverBankAccount
        strDriverVehicleColor = ClsLogin.instance?.driverVehicleColor
        strBankAccountOwner = ClsLogin.instance?.bankAccountOwner

        // isNullOrEmpty covers both null and "", so an absent email and an empty one both display
        // "-".
        requireView().findViewById<TextView>(R.id.lblEmailRes)?.text =
            if (strEmail.isNullOrEmpty()) "-" else strEmail
        requireView().findViewById<TextView>(R.id.lblContactRes)?.text =
            if (strContact.isNullOrEmpty()) "-" else strContact
        // Only a non-empty colour is passed through the vehicle_color string resource. A null or
        // empty colour shows the bare "-", which is not formatted.
        requireView().findViewById<TextView>(R.id.lblCarRes)?.text =
            if (strDriverVehicleColor.isNullOrEmpty()) "-" else getString(
                R.string.vehicle_color,
                strDriverVehicleColor
            )
        requireView().findViewById<TextView>(R.id.lblBAORes)?.text =
            if (strBankAccountOwner.isNullOrEmpty()) "-" else strBankAccountOwner
        requireView().findViewById<TextView>(R.id.lblBankNameRes)?.text =
            if (strBankName.isNullOrEmpty()) "-" else strBankName
        requireView().findViewById<TextView>(R.id.lblBANRes)?.text =
            if (strBankAccount.isNullOrEmpty()) "-" else strBankAccount
    }

    /**
     * Clears the cached strings when the fragment is destroyed; the labels already hold their own
     * text.
     */
    override fun onDestroy() {
        super.onDestroy()

        strDriverName = null
        strTaxiNo = null

        strBankName = null
        strDriverVehicleColor = null
        strBankAccountOwner = null

        strEmail = null
        strContact = null
        strBankAccount = null
        strBankName = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
