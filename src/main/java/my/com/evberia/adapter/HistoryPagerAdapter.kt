/*
 * Hosts three history fragments, monthly, weekly and daily, at positions 0, 1 and 2, and passes
 * new report data on to them. instantiateItem records each fragment it returns, and the update
 * methods call into those records. An update for a page that has not been instantiated yet does
 * nothing.
 */
package my.com.evberia.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import my.com.evberia.fragment.HistoryDaily
import my.com.evberia.fragment.HistoryMonthly
import my.com.evberia.fragment.HistoryWeekly
import my.com.evberia.model.ResponseMonthlyReport
import my.com.evberia.model.ResponseWeeklyReport
import my.com.evberia.obj.ObjHistory

class HistoryPagerAdapter constructor(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private var monthlyFragment: HistoryMonthly? = null
    private var weeklyFragment: HistoryWeekly? = null
    private var dailyFragment: HistoryDaily? = null

    override fun getCount(): Int {
        // Fixed at three, matching the three cases in getItem and instantiateItem.
        return 3
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> HistoryMonthly.newInstance()
            1 -> HistoryWeekly.newInstance()
            else -> HistoryDaily.newInstance()
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The base class may return a fragment the FragmentManager already holds instead of
        // calling getItem. For that reason the references are taken here rather than in getItem.
        val fragment = super.instantiateItem(container, position) as Fragment
        when (position) {
            0 -> monthlyFragment = fragment as HistoryMonthly
            1 -> weeklyFragment = fragment as HistoryWeekly
            else -> dailyFragment = fragment as HistoryDaily
        }
        return fragment
    }

    fun updateMonthlyReport(newReport: ResponseMonthlyReport, selectedDate: String) {
        monthlyFragment?.updateMonthlyReport(newReport, selectedDate)
    }

    fun updateWeeklyReport(newReport: ResponseWeeklyReport) {
        weeklyFragment?.updateWeeklyReport(newReport)
    }

    fun updateDailyReport(newReport: ObjHistory) {
        dailyFragment?.updateDailyReport(newReport)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (position == 0) "Month" else if (position == 1) "Week" else if (position == 2) "Daily" else null
    }
}
