/*
 * Supplies three settings pages to a pager: position 0 gives details, 1 gives services, and any
 * other position gives others, each built through newInstance.
 */
package my.com.evberia.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import my.com.evberia.fragment.SettingsDetails
import my.com.evberia.fragment.SettingsOthers
import my.com.evberia.fragment.SettingsServices

class SettingsAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when(position) {
            0 -> SettingsDetails.newInstance()
            1 -> SettingsServices.newInstance()
            else -> SettingsOthers.newInstance()
        }
    }

    override fun getCount(): Int {
        return 3
    }

    /**
     * No page has a title, so any tab strip bound to this pager gets null.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return null
    }
}
