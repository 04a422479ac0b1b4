/*
 * Supplies two pages to a ViewPager: position 0 is a TopUp fragment and any other position is a
 * RentalPayment. Each page takes its title from a string resource. instantiateItem keeps a
 * reference to the fragment the pager actually uses, so updateRentalPaymentFragment can push
 * rental info into the live page.
 */
package my.com.evberia.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import my.com.evberia.R
import my.com.evberia.fragment.RentalPayment
import my.com.evberia.fragment.TopUp
import my.com.evberia.model.ResponseRentalInfo

class PaymentAdapter(val mContext: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {
    private var topUpFragment: TopUp? = null
    private var rentalPaymentFragment: RentalPayment? = null
    override fun getItem(position: Int): Fragment {
        return if (position == 0) TopUp.newInstance() else RentalPayment.newInstance()
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (position == 0) mContext.getString(R.string.topup) else mContext.getString(R.string.rental_payment)
    }

    override fun getCount(): Int {
        return 2
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super may return a fragment that the FragmentManager already holds instead of a new one
        // from getItem, so the reference is taken here.
        val fragment = super.instantiateItem(container, position) as Fragment
        if (position == 0) {
            topUpFragment = fragment as TopUp
        } else {
            rentalPaymentFragment = fragment as RentalPayment
        }
        return fragment
    }

    fun updateRentalPaymentFragment(response: ResponseRentalInfo) {
        // Does nothing until the rental page has been instantiated.
        rentalPaymentFragment?.updateData(response)
    }
}
