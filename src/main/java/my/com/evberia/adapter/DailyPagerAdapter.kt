/*
 * Supplies tab titles for a day-by-day pager in which every page is an empty View, so only the
 * count and titles matter. The count is the number of entries in dayHash, which is keyed by
 * zero-based position. Each title fills the days_in_month string with that entry and a two-digit
 * day number, and the result is parsed as HTML.
 */
package my.com.evberia.adapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import my.com.evberia.R
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsWebService

class DailyPagerAdapter constructor(private val mContext: Context, dayHash: HashMap<Int, String>, private val strMonth: String, private val strYear: String) : PagerAdapter() {
    private val inflater = LayoutInflater.from(mContext)
    private var dayHash: HashMap<Int, String> = HashMap()
    private var clsWebService: ClsWebService?
    private var clsCommonFunction: ClsCommonFunction?
    override fun getCount(): Int {
        return dayHash.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val strDay = (position + 1).toString()

        // Day numbers below 10 get a leading zero, so position 4 gives "05" and position 11 gives
        // "12".
        val encodeStrDay = TextUtils.htmlEncode(
            if (position + 1 < 10) "0" + (position + 1).toString() else strDay
        )

        val strTitle: String = mContext.resources.getString(R.string.days_in_month, dayHash[position], encodeStrDay)

        // From API 24 onward, the fromHtml overload that takes a flag is used, with legacy mode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(strTitle, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(strTitle)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = View(mContext)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Each page is its own key, so an identity check matches what instantiateItem returned.
        return view === obj
    }

    init{
        clsWebService= ClsWebService()
        this.dayHash=dayHash
        clsCommonFunction= ClsCommonFunction()

    }

}
