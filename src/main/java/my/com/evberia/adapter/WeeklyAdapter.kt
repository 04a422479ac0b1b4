/*
 * Feeds a ViewPager with one empty placeholder page per string in ranges, so the pager only
 * supplies titles, such as for a tab strip.
 */
package my.com.evberia.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

class WeeklyAdapter(
    private val mContext: Context,
    private val ranges: ArrayList<String>
) : PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The page is a blank View; only the title from ranges carries content.
        val view = View(mContext)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return ranges.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return ranges[position]
    }
}
