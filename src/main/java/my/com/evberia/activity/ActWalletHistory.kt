/*
 * Shows a wallet history screen as twelve swipeable month pages with tabs, covering the current
 * month and the eleven before it, plus a year label in the toolbar menu. onCreate registers the
 * activity with Global and applies the locale and saved preferences. It then builds the toolbar,
 * attaches the page listener and fills the pager. loadPager builds monthList, which the scroll
 * listener reads to show each page's year in txtYear; that view exists only once
 * onCreateOptionsMenu has run. Preferences are loaded in onCreate and written back in onPause, and
 * onDestroy nulls all five fields.
 */
package my.com.evberia.activity

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.adapter.WalletHistoryPagerAdapter
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.obj.ObjMonth
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.LocaleHelper

class ActWalletHistory : AppCompatActivity() {

    private var global: Global? = null
    private var clsCommonFunction: ClsCommonFunction? = null
    private var menuItem: MenuItem? = null
    /**
     * Year label inside the action_year item's action view; it is null until onCreateOptionsMenu
     * runs, so the scroll listener's update is skipped before then.
     */
    private var txtYear: TextView? = null
    /**
     * The twelve months backing the pager, in sorted order; a page position indexes straight into
     * it.
     */
    private var monthList: MutableList<ObjMonth>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_history)

        // Records this screen's name and instance as the current activity in the application-wide
        // Global object.
        global = applicationContext as Global
        global!!.setCurrentActivityClass("ActWalletHistory")
        global!!.setCurrentActivity(this)
        clsCommonFunction = ClsCommonFunction()

        //region Set customize language
        val mLang = Locale.getDefault().toString()

        // Applies the default locale string through LocaleHelper before any screen text is loaded.
        LocaleHelper.setLocale(this, mLang)

        clsCommonFunction!!.getSharedPreferences(this)
        //endregion

        loadToolbar()
        // The page listener is attached before loadPager sets the adapter and the initial page.
        loadClickEvents()
        loadPager()
    }

    private fun loadToolbar(){
        val customFont = CustomFontsLoader.getTypeface(this, 0)!!
        val titleSpan = CustomTFSpan(customFont)
        val spannableTitle = SpannableString(getString(R.string.ezwallet_history))
        spannableTitle.setSpan(titleSpan, 0, spannableTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val version = Build.VERSION.SDK_INT

        // Only SDK levels above 18 get the span title in the custom font; older versions get the
        // plain string resource.
        if (version > 18)
            actionBar?.title = spannableTitle
        else
            actionBar?.setTitle(R.string.ezwallet_history)

        val black1 = ContextCompat.getColor(this, R.color.black1)
        actionBar?.setBackgroundDrawable(ColorDrawable(black1))
    }

    private fun loadClickEvents(){
        val viewPager = findViewById<ViewPager>(R.id.vpContent)

        viewPager?.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            // Called while a page is swiped and as it settles, so the year label follows the page
            // in view; the size check avoids indexing an empty list.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (monthList != null && monthList!!.size > 0)
                    txtYear?.text = monthList!![position].year.toString()
            }

            override fun onPageSelected(position: Int) {

            }
        })
    }

    private fun loadPager(){
        monthList = ArrayList<ObjMonth>()

        val now = Calendar.getInstance()

        var mCurrMonth = now.get(Calendar.MONTH)

        // Calendar.MONTH counts from zero, so one is added to match the 1..12 loop below; in March
        // this gives 3.
        mCurrMonth += 1

        (1..12).forEach {
            val objMonth = ObjMonth()

            // Months after the current one belong to last year: in March, months 1..3 use this
            // year and 4..12 the previous year, which gives the current month and the eleven
            // before it.
            if (it > mCurrMonth){
                objMonth.setMonthDate(it, now.get(Calendar.YEAR) - 1)
                objMonth.monthNo = it
                objMonth.month = getMonth(it)
                monthList!!.add(objMonth)
            }else{
                objMonth.setMonthDate(it, now.get(Calendar.YEAR))
                objMonth.monthNo = it
                objMonth.month = getMonth(it)
                monthList!!.add(objMonth)
            }
        }

        // Orders pages by the monthDate each setMonthDate call produced; a null monthDate would
        // throw here.
        monthList?.sortWith(Comparator { month, otherMonth -> month.monthDate!!.compareTo(otherMonth.monthDate!!) })

        val tabScrollable = findViewById<TabLayout>(R.id.tabScrollable)
        tabScrollable?.tabMode = TabLayout.MODE_SCROLLABLE

        val adapter = WalletHistoryPagerAdapter(this, monthList!!, this)
        findViewById<ViewPager>(R.id.vpContent)?.adapter = adapter

        findViewById<TabLayout>(R.id.tabScrollable)?.setupWithViewPager(findViewById<ViewPager>(R.id.vpContent))
        // Opens on index 11, the last of the twelve pages.
        findViewById<ViewPager>(R.id.vpContent)?.currentItem = 11

        // make TabLayout items distribute evenly
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        // Three tabs span the screen width, each less what convertDpToPixel returns for 30; a 1080
        // px screen and a return of 90 give 360 - 90 = 270 px per tab.
        val tabWidth = screenWidth / 3 - clsCommonFunction!!.convertDpToPixel(this, 30)

        // Relies on the TabLayout's first child being the strip holding one view per tab; the cast
        // fails if that child is missing.
        val slidingTabStrip = findViewById<TabLayout>(R.id.tabScrollable)?.getChildAt(0) as ViewGroup
        val slidingTabStripChildCount = slidingTabStrip.childCount
        for (i in 0..slidingTabStripChildCount - 1) {
            val tabView = slidingTabStrip.getChildAt(i) as ViewGroup
            val tabViewChildCount = tabView.childCount

            for (j in 0..tabViewChildCount - 1) {
                val tabViewChild = tabView.getChildAt(j)
                tabViewChild.layoutParams.width = tabWidth

                // Tab titles get the same custom font and auto-size from 17 to 18 in steps of 1,
                // where unit 1 is TypedValue.COMPLEX_UNIT_DIP.
                if (tabViewChild is AppCompatTextView) {
                    tabViewChild.typeface = CustomFontsLoader.getTypeface(this, 0)
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tabViewChild, 17, 18, 1, 1)
                }
            }
        }
    }

    /**
     * Looks up the full month name in the default locale's DateFormatSymbols; mMonthNo counts from
     * 1, so valid input is 1..12 and 1 reads index 0.
     */
    private fun getMonth(mMonthNo: Int): String{
        val dfs = DateFormatSymbols()
        val months = dfs.months

        return months[mMonthNo - 1]
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_year, menu)

        //get Year menu
        menuItem = menu.findItem(R.id.action_year)
        // The action_year item must have a RelativeLayout as its action view, or this cast throws.
        val rlYear=menuItem?.actionView as RelativeLayout
        txtYear=rlYear.findViewById<TextView>(R.id.txtYear)

        val now = Calendar.getInstance()
        txtYear?.typeface = CustomFontsLoader.getTypeface(this, 0)
        // Shows the current year until a page scroll replaces it with that page's year.
        txtYear?.text = now.get(Calendar.YEAR).toString()

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var blnReturn = true

        // The up arrow runs the back handling and returns false, so the event is reported as not
        // consumed.
        if (item.itemId == android.R.id.home) {
            onBackPressed()

            blnReturn = false
        }else
            blnReturn = super.onOptionsItemSelected(item)

        return blnReturn
    }

    /**
     * After the default back handling, the toolbar is rebuilt and, unless it is finishing, this
     * screen registers itself again as the current activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        loadToolbar()

        if (!isFinishing) {
            global?.setCurrentActivityClass("ActWalletHistory")
            global?.setCurrentActivity(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing the fields makes later null-checked calls on them do nothing; after that,
        // finalization and garbage collection are requested.
        global = null
        menuItem = null
        monthList = null
        clsCommonFunction = null
        txtYear = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    override fun onPause() {
        super.onPause()

        // Writes back the preferences loaded in onCreate whenever the screen leaves the
        // foreground.
        clsCommonFunction?.setSharedPreferences(this)
    }

    override fun attachBaseContext(base: Context) {
        // Gives the framework the context returned by LocaleHelper.onAttach instead of the raw
        // base context.
        val mNewBase = LocaleHelper.onAttach(base)
        super.attachBaseContext(mNewBase)
    }
}
