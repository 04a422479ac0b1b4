package my.com.evberia.adapter

import android.content.Context
import android.view.View
import androidx.viewpager.widget.PagerAdapter

/**
 * One page per range string, and the string is also the page title.
 */
class WeeklyAdapter(
    private val mContext: Context,
    private val ranges: ArrayList<String>
) : PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getCount(): Int {
        return ranges.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return ranges[position]
    }
}
