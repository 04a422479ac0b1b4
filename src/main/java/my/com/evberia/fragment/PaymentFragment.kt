/*
 * Shows the payment screen inside MapsActivity by restyling the shared toolbar, locking the drawer
 * and building a ViewPager of payment pages with dot tabs. It feeds those pages rental information
 * from the web service. onCreate makes the helpers, onCreateView sets up the toolbar, and
 * onViewCreated builds the PaymentAdapter and requests data. onResume requests again or, after a
 * successful rental payment flagged in Global, clears that flag and leaves the screen.
 * pagerAdapter is shared by the pager and the request callbacks, so it must be set before any
 * reply arrives.
 */
package my.com.evberia.fragment

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.adapter.PaymentAdapter
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.listener.RentalInfoListener
import my.com.evberia.model.ResponseRentalInfo
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

class PaymentFragment : Fragment() {

    private var clsWebService: ClsWebService? = null

    private lateinit var pagerAdapter: PaymentAdapter
    private var global: Global? = null
    private var mContext: Context? = null
    private var clsCommonFunction: ClsCommonFunction? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both helpers exist from onCreate on, before any view or resume callback uses them.
        clsCommonFunction = ClsCommonFunction()
        clsWebService = ClsWebService()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_payment, container, false)

        // getRentalInfo checks mContext, and this is the only place it is set.
        mContext = activity
        global = activity?.applicationContext as Global
        // The lines below cast activity to MapsActivity and AppCompatActivity, so this fragment
        // only works when MapsActivity hosts it.
        global?.currentActivityClass = "Payment"
        //set Custom Toolbar
        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.isDrawerIndicatorEnabled = false
        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.syncState()

        val toolbar = activity
                ?.findViewById<View>(R.id.toolbar) as Toolbar?

        val layoutParams = toolbar?.layoutParams
        // Forces the toolbar to full width; the params are assigned back so the change takes
        // effect.
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        toolbar?.layoutParams = layoutParams

        if (activity != null) {
            // The typeface must be non-null or the !! throws; the span then covers the whole
            // title, from 0 to its length.
            val typeface = CustomFontsLoader.getTypeface(activity!!, 0)
            val font = CustomTFSpan(typeface!!)
            val toolBarTitle: CharSequence = getString(R.string.payment)
            val spannable = SpannableString(toolBarTitle)
            spannable.setSpan(font, 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            // Only above API 17 is the title set with the font span; older devices get the plain
            // string.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                (activity as AppCompatActivity).supportActionBar?.setTitle(spannable)
            } else {
                (activity as AppCompatActivity).supportActionBar?.setTitle(
                    getString(R.string.payment))
            }
            //update the color of Custom Toolbar
            if ((activity as AppCompatActivity?)!!.supportActionBar != null) {
                (activity as AppCompatActivity?)!!.supportActionBar!!.setBackgroundDrawable(
                        ColorDrawable(
                                ContextCompat.getColor(
                                        activity!!,
                                        R.color.black1
                                )
                        )
                )
            }

            // Turns on the up arrow in place of the drawer indicator disabled above.
            if ((activity as AppCompatActivity).supportActionBar != null) {
                (activity as AppCompatActivity).supportActionBar
                        ?.setDisplayHomeAsUpEnabled(true)
                (activity as AppCompatActivity).supportActionBar
                        ?.setDisplayShowHomeEnabled(true)
                (activity as AppCompatActivity).supportActionBar?.setHomeButtonEnabled(true)
            }
        }
        (activity?.findViewById<View>(R.id.drawer_layout) as DrawerLayout?)
                ?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Registers this fragment for options-menu callbacks.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Opens on page 0 and sends the first rental info request.
        recreatePagerCurrentItem(0)
    }

    private fun recreatePagerCurrentItem(currentItemCount: Int) {
        if (activity != null) {
            // childFragmentManager ties the page fragments to this fragment's lifecycle rather
            // than the activity's.
            pagerAdapter = PaymentAdapter(
                activity as Context,
                childFragmentManager
            )
            view!!.findViewById<ViewPager>(R.id.pager).adapter = pagerAdapter
            // Set after the adapter, since ViewPager can only select a page it has.
            view!!.findViewById<ViewPager>(R.id.pager).currentItem = currentItemCount
            // Linking the tabs to the pager keeps one dot per page in step with swipes.
            view!!.findViewById<TabLayout>(R.id.tabDots)
                    .setupWithViewPager(view!!.findViewById<ViewPager>(R.id.pager))
            // onResume also calls getRentalInfo, so the first display sends this request plus one
            // more, and both replies update the same adapter.
            getRentalInfo()
        }
    }

    override fun onResume() {
        super.onResume()
        // Not reloaded when leaving after a paid rental: the reply would reach a page already gone.
        if (!global!!.rentalPaymentSuccess) getRentalInfo()
        // The flag is cleared before going back, so the next PaymentFragment shown does not leave
        // at once.
        if (global!!.rentalPaymentSuccess) {
            global!!.rentalPaymentSuccess = false

            (activity as MapsActivity?)!!.onBackPressed()
        }
    }


    private fun getRentalInfo() {
        // Sends no request when no context was captured.
        if (mContext == null)
            return

        // The !! operators throw if ClsLogin has no instance or its driver ID or taxi number is
        // null; the fourth argument is always "0".
        clsWebService?.requestRentalInfo(mContext!!, ClsLogin.getInstance()?.driverRECID!!, ClsLogin.getInstance()?.taxiNo!!, "0", object : RentalInfoListener {

            override fun onResponse(responseRentalInfo: ResponseRentalInfo) {
                // pagerAdapter is lateinit and set only when recreatePagerCurrentItem finds an
                // activity, so a reply before that throws.
                pagerAdapter.updateRentalPaymentFragment(responseRentalInfo)
            }

            override fun onResponseWithError(responseRentalInfo: ResponseRentalInfo) {
                // Error replies still carry a ResponseRentalInfo and reach the pages the same way
                // as successful ones.
                pagerAdapter.updateRentalPaymentFragment(responseRentalInfo)
            }

            // Transport failures are ignored, so the pages keep whatever they last showed.
            override fun onError(ex: Throwable) {
            }
        })
    }

    companion object {
        private const val TAG = "PaymentFragment"

        @JvmStatic
        fun newInstance(): PaymentFragment {
            val fragment = PaymentFragment()
            // The bundle is empty, since this fragment reads no arguments.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
