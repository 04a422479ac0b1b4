/*
 * Backs a two-page ViewPager: page 0 shows the credit balance and page 1 the wallet balance, both
 * read from ClsLogin.instance when a page is created. Each created page's holder is stored in
 * viewHash under its position. The update methods and the viewCredit and viewWallet getters later
 * rewrite those stored views in place. Page 0 also measures itself once laid out and resizes the
 * balancePager view in the hosting MapsActivity to fit its text.
 */
package my.com.evberia.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsLogin

internal class BalanceAdapter(internal val mContext: Context) : PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    internal val clsCommonFunction = ClsCommonFunction();

    /**
     * Maps page position (0 or 1) to its holder. An entry is replaced when its page is
     * instantiated again and is not removed in destroyItem.
     */
    private val viewHash = HashMap<Int, ViewHolder>()

    override fun getCount(): Int {
        return 2
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    /**
     * Returns a holder only after both pages have been created. Until then it is null, even if
     * page 0 already exists.
     */
    val viewCredit: ViewHolder? get() {
        return if (viewHash.size > 1) viewHash.get(0) else null
    }

    val viewWallet: ViewHolder? get() {
        return if (viewHash.size > 1) viewHash.get(1) else null
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {

        val layout = inflater.inflate(R.layout.viewpager_balance, collection, false)
        val holder = ViewHolder(layout)

        layout.tag = holder

        // Credit page text: "unlimited" if the account is unlimited; otherwise the formatted
        // creditBalance, which also hides the low-credit label; otherwise "0.00". When
        // ClsLogin.instance is null, the layout's default text stays.
        if (position == 0) // Credit balance
        {
            holder.bottomSheetFareTitle?.setText(R.string.credit_balance_title)

            val clsLogin = ClsLogin.instance
            if (clsLogin != null) {
                if (clsLogin.isUnlimitedBalance) {
                    holder.bottomSheetFare?.setText(mContext.getString(R.string.unlimited))
                } else if (clsLogin.creditBalance != null) {
                    val creditBalance = clsLogin.creditBalance
                    holder.bottomSheetFare?.setText(mContext.getString(R.string.credit_balance, creditBalance))
                    holder.lowCreditBalance?.setVisibility(View.GONE)
                } else {
                    holder.bottomSheetFare?.setText(mContext.getString(R.string.credit_balance, "0.00"))
                }
            }

            // Only page 0 sizes the pager. The listener runs after layout, when measured heights
            // are known.
            holder.bottomSheetFare?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                ) {

                    val bottomSheetFare = holder.bottomSheetFare

                    // The height is the fare text's height plus the title's height plus the pixel
                    // value of 13dp. For example, 60px + 40px + 26px gives 126px. The listener
                    // removes itself only inside MapsActivity, so in any other host it runs on
                    // every layout change.
                    if (bottomSheetFare != null && bottomSheetFare.measuredHeight > 0) {
                        var newViewPagerHeight = bottomSheetFare.measuredHeight + holder.bottomSheetFareTitle?.measuredHeight!! + clsCommonFunction.convertDpToPixel(mContext, 13)
                        // set viewpager height
                        if (mContext is MapsActivity) {
                            mContext.findViewById<ViewPager>(R.id.balancePager)
                                    .getLayoutParams().height = newViewPagerHeight
                            mContext.findViewById<ViewPager>(R.id.balancePager)?.requestLayout()
                            holder.bottomSheetFare?.removeOnLayoutChangeListener(this)
                        }
                    }
                }
            })

        } else {
            // The wallet page never shows the low-credit label. Its balance uses the same
            // credit_balance format string, with "0.00" when walletBalance is null.
            holder.bottomSheetFareTitle?.setText(R.string.ezwallet_balance)
            holder.lowCreditBalance?.setVisibility(View.GONE)

            val clsLogin = ClsLogin.instance
            if (clsLogin != null) {
                if (clsLogin.walletBalance != null) {
                    val ezwalletBalance = clsLogin.walletBalance
                    holder.bottomSheetFare?.setText(mContext.getString(R.string.credit_balance, ezwalletBalance))
                } else {
                    holder.bottomSheetFare?.setText(mContext.getString(R.string.credit_balance, "0.00"))
                }
            }
        }

        viewHash.put(position, holder)

        // The pager requires the page to be added to the container and the same view returned,
        // since isViewFromObject compares them by identity.
        collection.addView(layout)
        return layout
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return ""
    }

    internal class ViewHolder(layout: View) {
        val bottomSheetFareTitle: TextView? = layout.findViewById(R.id.bottom_sheet_fare_title)
        var bottomSheetFare: TextView? = layout.findViewById(R.id.bottom_sheet_fare)
        var lowCreditBalance: TextView? = layout.findViewById(R.id.tv_low_credit)

    }

    /**
     * Needs at least one stored page and reads key 0. If only page 1 exists, viewHolder is null
     * and the safe calls do nothing. The low-credit label is toggled only for limited accounts,
     * and with no ClsLogin.instance nothing changes.
     */
    fun updateCreditBalance(strCreditBalance: String?, showLowCredit: Boolean) {
        var viewHolder : ViewHolder? = null;
        if (viewHash.size > 0){

            viewHolder = viewHash.get(0);
            val clsLogin = ClsLogin.instance
            if (clsLogin != null) {
                if (!clsLogin.isUnlimitedBalance) {
                    val tvBalance: TextView? = viewHolder?.bottomSheetFare
                    tvBalance?.setText(mContext.getString(R.string.credit_balance, strCreditBalance))
                    if(showLowCredit) {
                        viewHolder?.lowCreditBalance?.setVisibility(View.VISIBLE)
                    } else{
                        viewHolder?.lowCreditBalance?.setVisibility(View.GONE)
                    }

                } else {
                    viewHolder?.bottomSheetFare?.setText(mContext.getString(R.string.unlimited))
                }
            }

        }
    }

    /**
     * Runs only once both pages have been stored. It rewrites page 1's text and keeps its
     * low-credit label hidden.
     */
    fun updateWalletBalance(strWalletBalance: String?) {
        var viewHolder : ViewHolder? = null;
        if (viewHash.size>1){
            viewHolder = viewHash.get(1);
            viewHolder?.lowCreditBalance?.setVisibility(View.GONE)
            val tvBalance: TextView? = viewHolder?.bottomSheetFare
            tvBalance?.setText(mContext.getString(R.string.credit_balance, strWalletBalance))
        }

    }
}
