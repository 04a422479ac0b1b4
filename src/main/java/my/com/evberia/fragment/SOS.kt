/*
 * Shows an SOS screen inside MapsActivity where the driver can dial an emergency contact or send a
 * typed SOS message to the server. onCreateView styles the host activity's toolbar and locks the
 * drawer. onViewCreated then sets up the message field, a layout listener that hides the send
 * button while the keyboard is open, and the click handlers. Pressing send stores the text in
 * strMessage, shows a progress dialog and starts SendSOS, which reads strMessage off the UI
 * thread, calls the web service and reports back through a toast. The progress dialog and toast
 * are fields shared by the fragment and the task, and both are released in onDestroy.
 */
package my.com.evberia.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.lang.ref.WeakReference

import kotlin.math.abs

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.cls.ClsLogin
import my.com.evberia.googleapi.GeoAddr
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.DialogHelper

class SOS : Fragment() {
    private var mContext: Context? = null
    private var global: Global? = null
    private var toast: Toast? = null
    /**
     * Set by the send handler just before SendSOS starts, then dismissed by the task on either
     * outcome, on an exception in the background, or in onDestroy.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * Kept as a field so onDestroyView can unregister it and drop the reference.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Text of the message field, captured when send is pressed. SendSOS reads it from its
     * background thread, so it must be set before execute is called.
     */
    private var strMessage: String = ""
    /**
     * Copy of strMessage with only space characters removed, used to reject blank input: "   "
     * becomes "" and is refused, while "a b" becomes "ab" and is sent.
     */
    private var strMessageFilter: String = ""

    /**
     * Holds the fragment only weakly, so a running request does not keep a destroyed fragment
     * alive. If the fragment has been collected, doInBackground does nothing and returns false.
     */
    private class SendSOS internal constructor(SOS: SOS) :
        AsyncTask<String?, Void?, Boolean>() {
        private val mFragmentRef: WeakReference<SOS> = WeakReference<SOS>(SOS)
        private var strResult: String? = null
        private var blnConnectServerErr = false
        /**
         * Gathers the taxi number, login ID, address, last known coordinates and device details
         * from singletons and the host MapsActivity, then posts them with strMessage. The vararg
         * argument is not read.
         */
        override fun doInBackground(vararg placesURL: String?): Boolean {
            val SOS = mFragmentRef.get()
            if (SOS != null) {
                try {
                    val strTaxiNo = ClsLogin.getInstance()?.taxiNo
                    val strLoginID = ClsLogin.getInstance()?.loginID
                    val strCurrentAddr = GeoAddr.getInstance()?.driverAddress
                    val lastLocation = GoogleApiHelper.getInstance()?.lastKnownLocation
                    // With no known location, lastLocation is null and toString yields the text
                    // "null" for both coordinates.
                    val latitude = lastLocation?.latitude.toString()
                    val longitude = lastLocation?.longitude.toString()
                    val strDeviceName = (SOS.activity as MapsActivity).clsCommonFunction?.deviceName
                    val strDevicePlatform = ClsLogin.getInstance()?.platform
                    val strPhoneUUID = (SOS.activity as MapsActivity).clsCommonFunction?.getPhoneUUID(SOS.activity)
                    val strVersionNumber = (SOS.activity as MapsActivity).clsCommonFunction?.getAppVersion(SOS.activity)

                    val clsWebService = (SOS.activity as MapsActivity).clsWebService
                    strResult = clsWebService?.taxiCreateSOS(strTaxiNo, strLoginID, strCurrentAddr, SOS.strMessage, longitude, latitude, strDeviceName, strDevicePlatform, strPhoneUUID, strVersionNumber)
                    // A null reply, including the case where clsWebService is null, becomes "0"
                    // and so counts as a failure.
                    strResult = if (strResult == null) "0" else strResult
                    // True means success here: only the exact reply "1" sets it, and onPostExecute
                    // shows sos_sent for true.
                    blnConnectServerErr = strResult == "1"
                } catch (e: Exception) {
                    // On any exception the flag stays false, so onPostExecute also shows the error
                    // toast. The dialog is dismissed here on the UI thread as well.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Log.e(javaClass.simpleName, "" + e.message)
                    SOS.activity?.runOnUiThread {
                        SOS.progressDialog?.dismiss()
                    }
                }
            }
            return blnConnectServerErr
        }

        /**
         * Runs on the UI thread and is skipped if the fragment is gone or detached, because
         * getString and the view need an attached fragment.
         */
        override fun onPostExecute(blnConnectServerErr: Boolean) {
            val SOS = mFragmentRef.get()
            if (SOS != null && SOS.isAdded) {
                val strMsg: String?
                if (blnConnectServerErr) {
                    SOS.progressDialog?.dismiss()
                    strMsg = SOS.getString(R.string.sos_sent)
                    val txtSOSMessage = SOS.view?.findViewById<EditText>(R.id.txtMessage)
                    // Clears the field after a successful send so the same text is not resent.
                    txtSOSMessage?.setText("")
                    SOS.showToast(strMsg)
                }
                else {
                    SOS.progressDialog?.dismiss()
                    strMsg = SOS.getString(R.string.sos_error)
                    SOS.showToast(strMsg)
                }
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_sos, container, false)

        mContext = activity
        // The cast requires the application object to be Global. The current screen is then
        // recorded as "SOS".
        global = activity?.applicationContext as Global
        global?.setCurrentActivityClass("SOS")

        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        val params = toolbar?.layoutParams
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        toolbar?.layoutParams = params

        // Font index 0 from CustomFontsLoader is applied across the whole title span. Both !!
        // operators throw if the activity or the typeface is null.
        val typeface: Typeface? = CustomFontsLoader.getTypeface(activity!!, 0)
        val customTypefaceSpan = CustomTFSpan(typeface!!)
        val strTitle = SpannableString(getString(R.string.sos))
        strTitle.setSpan(customTypefaceSpan, 0, strTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.title = strTitle
        (activity as AppCompatActivity).supportActionBar?.setBackgroundDrawable(ColorDrawable(activity?.let { ContextCompat.getColor(it, R.color.black1) }!!))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Locks the drawer closed so it cannot be swiped open over this screen.
        // SOFT_INPUT_ADJUST_RESIZE makes the window shrink when the keyboard appears, which the
        // layout listener depends on.
        activity?.findViewById<DrawerLayout?>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setHasOptionsMenu(false)
        
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadComponents()
        loadClickEvent()
    }

    private fun loadComponents() {
        val txtSOSMessage = requireView().findViewById<EditText>(R.id.txtMessage)
        // Multi-line plain text with keyboard suggestions turned off.
        txtSOSMessage?.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)

        val scrollView = requireView().findViewById<ScrollView>(R.id.pnlSOS)
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val pnlSOS = requireView().findViewById<ScrollView>(R.id.pnlSOS)
            if (null != pnlSOS) {
                // Example: a root height of 1800 px and a scroll view of 900 px gives a diff of
                // 900, which exceeds 600 (a third of 1800), so the button is hidden. A scroll view
                // of 1500 px gives 300 < 600, so the button is shown. When the two values are
                // equal, nothing changes.
                val heightDiff: Int = pnlSOS.rootView.height - pnlSOS.height
                val contentViewTop: Int = pnlSOS.rootView.height / 3
                // Hide the send button while the soft keyboard takes up the screen
                if (heightDiff > contentViewTop) {
                    requireView().findViewById<Button>(R.id.btnSend)?.animate()?.alpha(0.0f)
                    requireView().findViewById<Button>(R.id.btnSend)?.visibility = View.GONE
                }
                if (heightDiff < contentViewTop) {
                    requireView().findViewById<Button>(R.id.btnSend)?.animate()?.alpha(1.0f)
                    requireView().findViewById<Button>(R.id.btnSend)?.visibility = View.VISIBLE
                }
            }
        }
        scrollView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
    }

    private fun loadClickEvent() {
        requireView().findViewById<ImageView>(R.id.imgSOS)?.setOnClickListener {
            callSOS()
        }
        requireView().findViewById<LinearLayout>(R.id.pnlMessage)?.setOnClickListener {
            requireView().findViewById<EditText>(R.id.txtMessage)?.requestFocus()
            // Tapping anywhere in the message panel focuses the field and toggles the keyboard.
            // The cast throws if activity is null.
            val imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }
        requireView().findViewById<Button>(R.id.btnSend)?.setOnClickListener {
            val txtMessage = requireView().findViewById<EditText>(R.id.txtMessage)
            strMessage = txtMessage?.text.toString()
            strMessageFilter = strMessage.replace(" ".toRegex(), "")

            // strMessage == "" is also caught by the empty filter, so either test alone rejects an
            // empty field.
            if(strMessage == "" || strMessageFilter.isEmpty()) {
                activity!!.let { activity ->
                    val strMsg = getString(R.string.sos_empty_field)
                    DialogHelper.showAlertMessage(activity, "", strMsg)
                }
            } else {
                // The dialog is stored before the task starts so the task can find and dismiss it.
                activity!!.let { activity ->
                    progressDialog = DialogHelper.showProgressDialog(activity)
                    SendSOS(this).execute()
                }
            }
        }
    }

    /**
     * Opens the dialer with sosContact prefilled instead of placing the call. If ClsLogin has no
     * instance, the URI becomes "tel:null".
     */
    private fun callSOS() {
        val intentSOS = Intent(Intent.ACTION_DIAL)
        intentSOS.data = Uri.parse("tel:" + ClsLogin.getInstance()?.sosContact)
        startActivity(intentSOS)
    }

    private fun showToast(msg: String) {
        // Returns early once the view is gone, since the offset below reads the send button
        // through requireView.
        if (getView() == null) return
        //Show Toast Message
        val view = View.inflate(
            activity,
            R.layout.toast_view,
            activity?.findViewById<ViewGroup>(R.id.toast_layout)
        )
        val text = view.findViewById<TextView>(R.id.toast_message)
        text.text = msg
        // Cancels any earlier toast so rapid results replace one another instead of queueing.
        toast?.cancel()
        toast = Toast(activity)
        toast?.duration = Toast.LENGTH_LONG

        // The offset is the send button's height plus 25 dp, placing the toast above the button.
        // The !! operators throw if btnSend is not in the layout.
        val toastHeight = abs(requireView().findViewById<Button>(R.id.btnSend)?.bottom!! - requireView().findViewById<Button>(R.id.btnSend)?.top!!)
        toast?.setGravity(Gravity.BOTTOM, 0, toastHeight + (activity as MapsActivity).clsCommonFunction?.convertDpToPixel(activity!!, 25)!!)
        toast?.view = view
        toast?.show()
    }

    override fun onDestroyView() {
        // Unregisters the layout listener before the view is torn down.
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        layoutListener = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        toast?.cancel()
        progressDialog?.dismiss()

        // Drops the references to the context, Global, dialog and toast after the toast is
        // cancelled and the dialog dismissed.
        mContext = null
        global = null
        progressDialog = null
        toast = null

        // Launch the Garbage Collector
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
