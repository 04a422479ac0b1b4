/*
 * Shows the logged-in driver's history in a three-page pager: monthly, weekly and daily. Each
 * page's report is fetched for a chosen date and handed to HistoryPagerAdapter. onCreateView sets
 * up the toolbar and drawer. onViewCreated wires the month arrows, builds the pager, sets
 * selectedDate to today, prepares the date picker, requests the monthly and weekly reports and
 * loads a banner ad. selectedDate is the shared state: the month arrows, the date picker and tab
 * changes all move it, and every fetch formats it as a request date. Monthly and weekly results
 * arrive through ClsWebService listeners. Daily results come from the LoadDailyHistory AsyncTask,
 * which holds the fragment only weakly.
 */
package my.com.evberia.fragment

import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.lang.ref.WeakReference
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import android.content.Context

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.adapter.DailyPagerAdapter
import my.com.evberia.adapter.HistoryPagerAdapter
import my.com.evberia.adapter.WeeklyAdapter
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.listener.MonthlyReportListener
import my.com.evberia.listener.WeeklyReportListener
import my.com.evberia.model.ResponseMonthlyReport
import my.com.evberia.model.ResponseWeeklyReport
import my.com.evberia.obj.ObjHistory
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

class NewHistory : Fragment(), DatePickerDialog.OnDateSetListener {

    /**
     * Helper that LoadDailyHistory reads on its background thread for the device name, UUID and
     * app version.
     */
    private var clsCommonFunction: ClsCommonFunction? = null
    private var rootView: View? = null
    private var mContext: Context? = null
    private var global: Global? = null
    /**
     * Created in onCreate; getMonthlyData and getWeeklyData send nothing while it is null.
     */
    private var clsWebService: ClsWebService? = null
    /**
     * Created lazily in getDaysInMonth and reused on later calls; onDestroy removes its pending
     * callbacks.
     */
    private var handle: Handler? = null
    /**
     * Built in setupPager over childFragmentManager. All three report fetches deliver their
     * results through its update methods, and each one checks it for null first.
     */
    private var historyPagerAdapter: HistoryPagerAdapter? = null
    /**
     * Date behind the month label and every request. It starts as today and is moved by the date
     * picker, the month arrows, setupMonth and tab changes.
     */
    private var selectedDate: Date? = null
    /**
     * Captured once in onViewCreated; loadCalendar uses it as the latest date the picker allows.
     */
    private var todayDate: Date? = null
    /**
     * Set to the calendar handed to getDaysInMonth, which mutates it in place.
     */
    private var cal: Calendar? = null
    /**
     * Scratch calendar for the month arrows; it is also passed on to getDaysInMonth.
     */
    private var calendar: Calendar? = null
    /**
     * Rebuilt on each weekly response, with one label per returned week, in response order.
     */
    private var weeklyRanges: ArrayList<String>? = null
    /**
     * Replaced by loadCalendar each time the calendar action runs, so the picker opens on the
     * current selectedDate.
     */
    private var dpd: DatePickerDialog? = null
    /**
     * Maps a 0-based day index to a short weekday name; getDaysInMonth refills it and hands it to
     * DailyPagerAdapter.
     */
    private var dayHash: HashMap<Int, String>? = HashMap()

    /**
     * Container located in onCreateView; loadAds adds the banner to it.
     */
    private var layout: RelativeLayout? = null
    /**
     * Kept so that onDestroyView can destroy the banner.
     */
    private var mAdView: AdView? = null

    /**
     * The helpers are created before any view exists, so the fetch methods called from
     * onViewCreated already have them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        clsCommonFunction = ClsCommonFunction()
        clsWebService = ClsWebService()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater!!.inflate(R.layout.fragment_new_history, container, false)
        // The hosting activity serves as the context for the network calls and the background
        // task.
        mContext = activity

        // The cast requires the application object to be a Global; currentActivityClass is set to
        // mark this screen.
        global = activity?.applicationContext as Global
        global?.currentActivityClass = "History"


        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.isDrawerIndicatorEnabled =
            false
        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.syncState()


        //set the toolbar
        val toolbar =
            activity?.findViewById<View>(R.id.toolbar) as Toolbar?
        val params = toolbar?.layoutParams
        // Stretches the shared toolbar to the full width.
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        toolbar?.layoutParams = params
        // Title, colour, up button and drawer lock are applied only while the fragment is
        // attached.
        if (null != activity) {
            //set title
            val font = CustomFontsLoader.getTypeface(
                activity!!,
                0
            )!!
            // The span covers the whole title string and applies typeface index 0 from
            // CustomFontsLoader.
            val titleSpan = CustomTFSpan(font)
            val s = SpannableString(getString(R.string.history))
            s.setSpan(titleSpan, 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
            (activity as AppCompatActivity?)!!.supportActionBar?.title = s


            //Set background color
            val actionBar =
                (activity as AppCompatActivity?)!!.supportActionBar
            val colorDrawable = ColorDrawable(
                ContextCompat.getColor(
                    activity!!,
                    R.color.black1
                )
            )
            // Gives the action bar a solid background in the black1 colour.
            actionBar?.setBackgroundDrawable(colorDrawable)

            (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayHomeAsUpEnabled(true)

            //lock the left menu
            val drawer =
                activity?.findViewById<View>(R.id.drawer_layout) as DrawerLayout?
            drawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            // Enables onCreateOptionsMenu, where the calendar action is made visible.
            setHasOptionsMenu(true)
        }

        // Only looked up here; loadAds attaches the banner later.
        layout = rootView?.findViewById(R.id.adsLayout)

        return rootView
    }

    /**
     * Order matters. The pager is built before any fetch, so historyPagerAdapter exists when
     * responses arrive. selectedDate and todayDate are set before loadCalendar, which dereferences
     * both with !!.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadComponent()
        setupPager()
        calendar = Calendar.getInstance()
        selectedDate = calendar!!.time
        todayDate = calendar!!.time
        loadCalendar()
        setupMonth(selectedDate!!)

        // The English locale keeps the month abbreviation English whatever the device language.
        // The request string is a two-digit day, a short month name and a four-digit year,
        // separated by slashes.
        var sdf = SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH)
        getMonthlyData(sdf.format(selectedDate!!))
        sdf = SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH)
        getWeeklyData(sdf.format(selectedDate!!))

        loadAds()
    }

    /**
     * Takes the ad entry whose counterNo is "6" from Global's list, attaches a smart banner to the
     * ads container and sets its visibility from the entry's status. It then requests an ad
     * whatever the visibility.
     */
    private fun loadAds() {
        // find returns the first match or null. When null, adUnitId becomes null and the status
        // check below hides the banner.
        val key = global?.googleAdsKeys?.find { it.counterNo == "6" }

        //[START] Ads
        val adView = AdView(mContext!!)
        mAdView = adView
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = key?.key

        // If the container is missing, the banner is configured and loaded but never attached.
        if (null != layout) {
            layout!!.addView(adView)
        }

        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {}

            // A failed load is only recorded to Crashlytics and logcat; nothing retries it.
            override fun onAdFailedToLoad(adError: LoadAdError) { // Code to be executed when an ad request fails.
                val msg = adError.message
                FirebaseCrashlytics.getInstance().log(msg)
                Log.e(TAG, "adError.message $msg")
            }

            override fun onAdOpened() {}

            override fun onAdClicked() {}

            override fun onAdClosed() {}
        }

        // Only a status of exactly true shows the banner; false or a missing entry hides it.
        if (key?.status == true) {
            adView.visibility = View.VISIBLE
        } else {
            adView.visibility = View.GONE
        }
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        //[END] Ads
    }

    /**
     * Connects the two month-arrow containers to prevMonth and nextMonth.
     */
    private fun loadComponent() {
        rootView!!.findViewById<LinearLayout>(R.id.prevMonth)
            .setOnClickListener { prevMonth() }
        rootView!!.findViewById<LinearLayout>(R.id.nextMonth)
            .setOnClickListener { nextMonth() }
    }

    /**
     * Needs the menu to already hold at least one item, because getItem(0) throws on an empty
     * menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val menuItem = menu.getItem(0)
        menuItem.isVisible = true
    }

    /**
     * The calendar action rebuilds the picker from the current selectedDate and shows it unless an
     * instance is still added. Any other item returns false and falls through to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_calendar -> {
                loadCalendar()
                //datePickerDialog
                if (!(dpd != null && dpd!!.isAdded)) {
                    // The fragment manager is null while detached, and then no dialog is shown.
                    val fm = fragmentManager
                    if (null != fm) dpd?.show(fm, "Datepickerdialog")
                }
                return true

            }
            else ->
                return false
        }
    }

    /**
     * Builds a picker that opens on selectedDate, uses the version 2 style, does not vibrate and
     * allows nothing later than todayDate.
     */
    private fun loadCalendar() {
        val calendar = Calendar.getInstance()
        calendar.time = selectedDate!!
        dpd = DatePickerDialog.newInstance(
            this,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        // 2 equals Calendar.MONDAY, so weeks in the picker start on Monday.
        dpd?.firstDayOfWeek = 2
        dpd?.vibrate(false)
        dpd?.version = DatePickerDialog.Version.VERSION_2
        val maxDate = Calendar.getInstance()
        val minDate = Calendar.getInstance()
        // Throws if called before onViewCreated has set todayDate.
        maxDate.time = todayDate!!
        minDate.add(Calendar.MONTH, -6)
        dpd?.maxDate = maxDate //Prepare for maximum date
    }

    /**
     * Picker callback. monthOfYear is 0-based, as in Calendar, and the time of day stays at the
     * current time. After selectedDate is updated, only the tab being shown is refreshed.
     */
    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, monthOfYear, dayOfMonth)
        selectedDate = calendar.time


        // Pager index 0 is monthly and 1 is weekly; any other index is treated as daily.
        val selectedTabPosition =
            rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.historyViewPager).currentItem
        when (selectedTabPosition) {
            0 -> {
                //Monthly
                setupMonth(selectedDate!!)
                val sdf = SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH)
                getMonthlyData(sdf.format(selectedDate!!))
            }

            // The weekly branch does not call setupMonth, so the month label keeps its old text.
            1 -> {
                //Weekly
                val sdf = SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH)
                getWeeklyData(sdf.format(selectedDate!!))
            }

            else -> {
                //Daily
                setupMonth(selectedDate!!)
                // The local calendar is handed over and mutated there; selectedDate was already
                // captured above.
                getDaysInMonth(calendar)
            }
        }
    }

    /**
     * Rebuilds the daily tab for the month of the given calendar. It fills dayHash, installs a new
     * DailyPagerAdapter on the selected day and, 500 ms later, selects the matching tab and
     * fetches that day. It then restyles the day tabs and adds a listener that fetches a day on
     * every page change. With a null calendar, only the last two steps run.
     */
    private fun getDaysInMonth(selectedMonthCalender: Calendar?) {
        dayHash?.clear()

        cal = selectedMonthCalender
        if (cal != null) {
            // Moving to the next month and then setting DATE to 0 rolls a lenient Calendar back to
            // the last day of the original month. getActualMaximum then gives that month's length,
            // for example 30 for a 30-day month.
            cal!!.set(Calendar.MONTH, cal!!.get(Calendar.MONTH) + 1)
            cal!!.set(Calendar.DATE, 0)

            // 1-based month number as text, for example month index 2 gives "3". It is passed to
            // DailyPagerAdapter and parsed back in the loop.
            val selectedYM = (cal!!.get(Calendar.MONTH) + 1).toString()
            val selectedYear = cal!!.get(Calendar.YEAR).toString()

            val daysInMonth = cal!!.getActualMaximum(Calendar.DAY_OF_MONTH)
            // Each entry holds the short weekday name of the following day
            for (i in 0 until daysInMonth) {
                // With i = 0, DATE 0 lands on the last day of the previous month, so index i sits
                // on day i of the month. The +1 below names day i + 1, which matches pager
                // position i. Month and year are reset each pass because DATE 0 moves the month
                // back.
                cal!!.set(Calendar.DATE, i)
                cal!!.set(Calendar.MONTH, selectedYM.toInt() - 1)
                cal!!.set(Calendar.YEAR, selectedYear.toInt())
                val day = cal!!.get(Calendar.DAY_OF_WEEK) + 1
                // Saturday is 7, so the +1 gives 8; it wraps to 1, which is Sunday.
                if (day > 7) {
                    dayHash?.put(i, formatDay(1))
                } else {
                    dayHash?.put(i, formatDay(day))
                }
            }

            //SetAdapter
            if (rootView!!.findViewById<View>(R.id.daySelectionTabLayout) != null) {
                // Scrollable mode, because a month gives up to 31 tabs.
                rootView!!.findViewById<TabLayout>(R.id.daySelectionTabLayout).tabMode =
                    TabLayout.MODE_SCROLLABLE
            }

            // activity!! throws if the fragment is detached at this point.
            val adapter =
                DailyPagerAdapter(activity!!, dayHash!!, selectedYM, selectedYear)
            if (rootView!!.findViewById<View>(R.id.dailyContentViewPager) != null) {
                rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.dailyContentViewPager).adapter =
                    adapter
            }

            val selectedDateCalendar = Calendar.getInstance()
            selectedDateCalendar.time = selectedDate!!
            //autoselect day
            if (rootView!!.findViewById<View>(R.id.dailyContentViewPager) != null) {
                // Day of month minus one, so day 1 is page 0, matching the dayHash keys.
                rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.dailyContentViewPager)
                    .currentItem = selectedDateCalendar.get(Calendar.DAY_OF_MONTH) - 1
            }

            // Keeps one neighbouring day page alive on each side.
            if (rootView!!.findViewById<View>(R.id.dailyContentViewPager) != null) {
                rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.dailyContentViewPager)
                    .offscreenPageLimit = 1
            }

            if (rootView!!.findViewById<View>(R.id.daySelectionTabLayout) != null) {
                rootView!!.findViewById<TabLayout>(R.id.daySelectionTabLayout).setupWithViewPager(
                    rootView!!.findViewById<View>(R.id.dailyContentViewPager) as androidx.viewpager.widget.ViewPager?
                )
            }

            // One handler is created on first use and reused afterwards, so onDestroy can cancel
            // whatever is still posted.
            val handler = handle ?: Handler().also { handle = it }
            // Runs 500 ms after the pager and tab setup above. It selects the tab at the pager's
            // current item (0 if the pager is missing), then fetches the daily report for
            // selectedDate.
            handler.postDelayed({
                val tabLayout =
                    rootView!!.findViewById<TabLayout?>(R.id.daySelectionTabLayout)
                if (tabLayout != null) {
                    //set active tab by current day
                    val pager =
                        rootView!!.findViewById<androidx.viewpager.widget.ViewPager?>(R.id.dailyContentViewPager)
                    tabLayout.getTabAt(pager?.currentItem ?: 0)?.select()
                }

                val sdf = SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH)
                getDailyData(sdf.format(selectedDate!!))
            }, 500)
        }

        // Walks the TabLayout's first child, which holds the tab views, and each tab's children,
        // giving every AppCompatTextView typeface 0 and all caps.
        if (rootView!!.findViewById<View?>(R.id.daySelectionTabLayout) != null) {
            //Update the font type
            val tabLayout = rootView!!.findViewById<TabLayout?>(R.id.daySelectionTabLayout)
            val vg = tabLayout?.getChildAt(0) as ViewGroup
            for (j in 0 until vg.childCount) {
                val vgTab = vg.getChildAt(j) as ViewGroup
                for (i in 0 until vgTab.childCount) {
                    val tabViewChild = vgTab.getChildAt(i)
                    if (tabViewChild is AppCompatTextView) {
                        tabViewChild.typeface = CustomFontsLoader.getTypeface(
                            activity!!,
                            0
                        )
                        tabViewChild.isAllCaps = true
                    }
                }
            }
        }

        // Each page change fetches the daily report for the day at that position in selectedDate's
        // month.
        rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.dailyContentViewPager)
            .addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    //Do nothing

                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    //Do nothing

                }

                override fun onPageSelected(position: Int) {
                    val calendar = Calendar.getInstance()
                    calendar.time = selectedDate!!
                    // Position 0 is day 1, so the fetch date is the selected month with the day
                    // replaced.
                    calendar.set(Calendar.DAY_OF_MONTH, position + 1)
                    val sdf = SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH)
                    getDailyData(sdf.format(calendar.time))
                }
            })
    }

    /**
     * Builds the history pager with Monthly, Weekly and Daily tabs. A tab change shows the
     * matching selector rows and reloads that page for the current date. All of this happens only
     * while the fragment is attached.
     */
    private fun setupPager() {
        if (null != activity) {
            // The child fragment manager makes this fragment the owner of the page fragments.
            val fragmentManager = childFragmentManager
            historyPagerAdapter = HistoryPagerAdapter(fragmentManager)
            if (rootView!!.findViewById<View>(R.id.historyViewPager) != null) {
                rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.historyViewPager).adapter =
                    historyPagerAdapter
            }
            if (rootView!!.findViewById<View>(R.id.historyViewPager) != null
            ) {
                rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.historyViewPager)
                    .currentItem = 0 // It's made to set the current page to the first page.
            }

            if (rootView!!.findViewById<View>(R.id.historyViewPager) != null
            ) {
                // With three pages, a limit of 3 keeps all of them alive while another page is
                // shown.
                rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.historyViewPager).offscreenPageLimit =
                    3
            }
            if (rootView!!.findViewById<View?>(R.id.historyTabLayout) != null) {
                // setupWithViewPager creates one tab per adapter page; the titles are then
                // replaced by index below.
                rootView!!.findViewById<TabLayout>(R.id.historyTabLayout)
                    .setupWithViewPager(rootView!!.findViewById<View>(R.id.historyViewPager) as androidx.viewpager.widget.ViewPager?)
            }
            if (rootView!!.findViewById<View?>(R.id.historyTabLayout) != null) {
                val tabOne = rootView!!.findViewById<TabLayout>(R.id.historyTabLayout)
                    .getTabAt(0)
                tabOne?.text = mContext?.getString(R.string.title_monthly)
            }
            if (rootView!!.findViewById<View?>(R.id.historyTabLayout) != null) {
                val tabTwo = rootView!!.findViewById<TabLayout>(R.id.historyTabLayout)
                    .getTabAt(1)
                tabTwo?.text = mContext?.getString(R.string.title_weekly)
            }
            if (rootView!!.findViewById<View?>(R.id.historyTabLayout) != null) {
                val tabThree = rootView!!.findViewById<TabLayout>(R.id.historyTabLayout)
                    .getTabAt(2)
                tabThree?.text = mContext?.getString(R.string.title_daily)
            }
            if (rootView!!.findViewById<View?>(R.id.historyViewPager) != null) {
                rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.historyViewPager)
                    .addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {
                            //Do nothing

                        }

                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {

                        }

                        // Every branch passes the current time to setupMonth, so switching tabs
                        // resets selectedDate and the month label to today rather than keeping the
                        // earlier choice.
                        override fun onPageSelected(position: Int) {
                            when (position) {
                                //Monthly
                                0 -> {
                                    showSelectedPageSelection(
                                        needShowMonthlySelection = true,
                                        needShowWeeklySelection = false,
                                        needShowDaySelection = false
                                    )
                                    setupMonth(Calendar.getInstance().time)
                                    val sdf = SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH)
                                    getMonthlyData(sdf.format(Calendar.getInstance().time))
                                }
                                //Weekly
                                1 -> {
                                    showSelectedPageSelection(
                                        needShowMonthlySelection = false,
                                        needShowWeeklySelection = true,
                                        needShowDaySelection = false
                                    )
                                    setupMonth(Calendar.getInstance().time)
                                    val sdf = SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH)
                                    getWeeklyData(sdf.format(Calendar.getInstance().time))
                                }
                                //Daily
                                2 -> {
                                    // The daily page shows both the month selector and the day
                                    // tabs.
                                    showSelectedPageSelection(
                                        needShowMonthlySelection = true,
                                        needShowWeeklySelection = false,
                                        needShowDaySelection = true
                                    )
                                    setupMonth(Calendar.getInstance().time)
                                    // A fresh Calendar builds the day tabs for the current month.
                                    getDaysInMonth(Calendar.getInstance())
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Each flag sets one selector row to VISIBLE or GONE; rows missing from the layout are
     * skipped.
     */
    private fun showSelectedPageSelection(
        needShowMonthlySelection: Boolean,
        needShowWeeklySelection: Boolean,
        needShowDaySelection: Boolean
    ) {
        if (rootView!!.findViewById<View>(R.id.monthSectionLinearLayout) != null) {
            rootView!!.findViewById<LinearLayout>(R.id.monthSectionLinearLayout)
                .visibility = if (needShowMonthlySelection) View.VISIBLE else View.GONE

        }
        if (rootView!!.findViewById<View>(R.id.weekSectionTabLayout) != null) {
            rootView!!.findViewById<TabLayout>(R.id.weekSectionTabLayout).visibility =
                if (needShowWeeklySelection) View.VISIBLE else View.GONE
        }
        if (rootView!!.findViewById<View>(R.id.daySelectionTabLayout) != null) {
            rootView!!.findViewById<TabLayout>(R.id.daySelectionTabLayout).visibility =
                if (needShowDaySelection) View.VISIBLE else View.GONE
        }
    }

    /**
     * Stores the date as selectedDate and writes it to the label as a short month and year. No
     * locale is given, so the label follows the device locale, unlike the English request dates.
     */
    private fun setupMonth(newDate: Date) {
        selectedDate = newDate
        if (rootView!!.findViewById<View>(R.id.selectedMonth) != null) {
            val monthTextView =
                rootView!!.findViewById<TextView>(R.id.selectedMonth)
            val sdf = SimpleDateFormat("MMM yyyy")
            monthTextView.text = sdf.format(selectedDate!!)
        }
    }

    /**
     * Moves selectedDate one month forward, updates the label and reloads the monthly or daily
     * data for the tab being shown. The weekly tab (1) matches no branch and is not reloaded.
     * Calendar.add clamps the day, so the 31st becomes the 30th in a 30-day month.
     */
    private fun nextMonth() {
        calendar = Calendar.getInstance()
        calendar!!.time = selectedDate!!
        if (null != calendar) {
            calendar!!.add(Calendar.MONTH, 1)
            selectedDate = calendar!!.time
            if (rootView!!.findViewById<View>(R.id.selectedMonth) != null) {
                val monthTextView =
                    rootView!!.findViewById<TextView>(R.id.selectedMonth)
                val sdf = SimpleDateFormat("MMM yyyy")
                monthTextView.text = sdf.format(selectedDate!!)
            }
            // The safe call yields null when the pager is missing, and then no branch runs.
            val selectedTabPosition =
                rootView!!.findViewById<androidx.viewpager.widget.ViewPager?>(R.id.historyViewPager)
                    ?.currentItem
            when (selectedTabPosition) {
                0 -> {
                    //Monthly
                    val sdf = SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH)
                    getMonthlyData(sdf.format(selectedDate!!))
                }
                // The member calendar is handed to getDaysInMonth, which moves it to the end of
                // that month.
                2 -> {
                    //Daily
                    getDaysInMonth(calendar)
                }
            }
        }
    }

    /**
     * Mirror of nextMonth going one month back. Here the label and pager are looked up without
     * null checks.
     */
    private fun prevMonth() {
        calendar = Calendar.getInstance()
        calendar!!.time = selectedDate!!
        if (null != calendar) {
            calendar!!.add(Calendar.MONTH, -1)
            selectedDate = calendar!!.time
            val monthTextView =
                rootView!!.findViewById<TextView>(R.id.selectedMonth)
            val sdf = SimpleDateFormat("MMM yyyy")
            monthTextView.text = sdf.format(selectedDate!!)
            val selectedTabPosition =
                rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.historyViewPager)
                    .currentItem
            when (selectedTabPosition) {
                0 -> {
                    //Monthly
                    val sdf = SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH)
                    getMonthlyData(sdf.format(selectedDate!!))
                }
                2 -> {
                    //Daily
                    getDaysInMonth(calendar)
                }
            }

        }
    }

    /**
     * Index 1 is Sunday through 7 for Saturday, following the Calendar constants; shortWeekdays
     * has an empty entry at 0. Names follow the device locale.
     */
    private fun formatDay(day: Int): String {
        val dfs = DateFormatSymbols(Locale.getDefault())
        return dfs.shortWeekdays[day]
    }

    /**
     * Builds the weekly tab from a response, with one tab per entry. It selects the week that
     * contains selectedDate, pushes that week's report and pushes the report at each page the user
     * selects. details needs at least as many entries as that week number, and every
     * reportDateRange must be non-null because of the !! below.
     */
    private fun extractWeeklyRange(details: ArrayList<ResponseWeeklyReport>) {
        weeklyRanges = ArrayList<String>()

        if (rootView!!.findViewById<View?>(R.id.weeklyContentViewPager) != null) {
            rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.weeklyContentViewPager)
                .clearOnPageChangeListeners()
        }

        for (historyDetail: ResponseWeeklyReport in details) {
            weeklyRanges?.add(historyDetail.reportDateRange!!)
        }

        //SetAdapter
        if (rootView!!.findViewById<TabLayout>(R.id.weekSectionTabLayout) != null) {
            rootView!!.findViewById<TabLayout>(R.id.weekSectionTabLayout).tabMode =
                TabLayout.MODE_SCROLLABLE
        }

        val selectedDateCalendar = Calendar.getInstance()
        selectedDateCalendar.time = selectedDate!!
        // With weeks starting Monday and a minimum of 1 day, week 1 is the possibly partial week
        // holding day 1. If the month starts on a Sunday, day 1 alone is week 1 and Monday the 2nd
        // starts week 2.
        selectedDateCalendar.firstDayOfWeek = java.util.Calendar.MONDAY
        selectedDateCalendar.minimalDaysInFirstWeek = 1
        val autoSelectedWeek = selectedDateCalendar.get(Calendar.WEEK_OF_MONTH)

        // The adapter gets the labels in the same order as details, so page position indexes both
        // lists alike.
        val adapter = WeeklyAdapter(activity!!, weeklyRanges!!)
        rootView!!.findViewById<androidx.viewpager.widget.ViewPager?>(R.id.weeklyContentViewPager)?.adapter =
            adapter

        // Clearing comes before setupWithViewPager, so the listener it registers to keep the tabs
        // in step survives. The report listener added below is the only other one.
        if (rootView!!.findViewById<View?>(R.id.weeklyContentViewPager) != null) {
            rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.weeklyContentViewPager)
                .clearOnPageChangeListeners()
        }

        if (rootView!!.findViewById<View?>(R.id.weekSectionTabLayout) != null) {
            rootView!!.findViewById<TabLayout>(R.id.weekSectionTabLayout).setupWithViewPager(
                rootView!!.findViewById<View>(R.id.weeklyContentViewPager) as androidx.viewpager.widget.ViewPager?
            )
        }


        if (rootView!!.findViewById<View?>(R.id.weekSectionTabLayout) != null) {
            //Update the font type
            val tabLayout = rootView!!.findViewById<TabLayout?>(R.id.weekSectionTabLayout)
            val vg = tabLayout!!.getChildAt(0) as ViewGroup
            for (j in 0 until vg.childCount) {
                val vgTab = vg.getChildAt(j) as ViewGroup
                for (i in 0 until vgTab.childCount) {
                    val tabViewChild = vgTab.getChildAt(i)
                    if (tabViewChild is AppCompatTextView) {
                        tabViewChild.typeface = CustomFontsLoader.getTypeface(
                            activity!!,
                            0
                        )
                        tabViewChild.isAllCaps = true
                    }
                }
            }
        }

        if (null != historyPagerAdapter) {
            // autoSelectedWeek is 1-based and the list is 0-based. The push is explicit because
            // setting the current item to the page already shown raises no page event.
            historyPagerAdapter?.updateWeeklyReport(details[autoSelectedWeek - 1])
        }
        if (rootView!!.findViewById<View?>(R.id.weeklyContentViewPager) != null) {
            rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.weeklyContentViewPager)
                .addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    // Position indexes details directly, so the selected tab and the pushed report
                    // stay paired.
                    override fun onPageSelected(position: Int) {
                        if (historyPagerAdapter != null) {
                            historyPagerAdapter?.updateWeeklyReport(details[position])
                        }
                    }

                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                    }
                })
        }
        // Set after the listener is registered, so moving to a different page also pushes that
        // week's report.
        if (rootView!!.findViewById<View?>(R.id.weeklyContentViewPager) != null) {
            rootView!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.weeklyContentViewPager)
                .currentItem = autoSelectedWeek - 1
        }
    }

    /**
     * Requests the monthly report for the given date string and passes it to the adapter with
     * selectedDate formatted as numeric day/month/year. That date is read when the response
     * arrives, not when the request was sent. Nothing is sent while the context or service is
     * null, and driverRECID!! throws when no login is held.
     */
    private fun getMonthlyData(date: String) {
        if (null != mContext && null != clsWebService)
            clsWebService!!.getMonthlyReport(
                mContext!!,
                ClsLogin.getInstance()?.driverRECID!!, date, object : MonthlyReportListener {
                    override fun onResponse(response: ResponseMonthlyReport) {
                        if (historyPagerAdapter != null) {
                            historyPagerAdapter?.updateMonthlyReport(
                                response,
                                SimpleDateFormat("dd/MM/yyyy").format(selectedDate!!)
                            )
                        }
                    }

                    // Failures are only recorded and logged; the pages keep their previous
                    // content.
                    override fun onError(error: Throwable) {
                        FirebaseCrashlytics.getInstance().recordException(error)
                        Log.e(javaClass.name, "" + error.message)
                    }

                    override fun onResponseWithError(error: String) {
                        FirebaseCrashlytics.getInstance().log(error)
                        Log.e(javaClass.name, "" + error)
                    }
                })
    }

    /**
     * Requests the weekly report list for the given date; a successful response rebuilds the
     * weekly tab through extractWeeklyRange. It is skipped under the same conditions as
     * getMonthlyData.
     */
    private fun getWeeklyData(date: String) {
        if (null != mContext && null != clsWebService)
            clsWebService!!.getWeeklyReport(
                mContext!!, ClsLogin.getInstance()?.driverRECID!!,
                date, object : WeeklyReportListener {
                    override fun onResponse(response: ArrayList<ResponseWeeklyReport>) {
                        extractWeeklyRange(response)
                    }

                    override fun onError(error: Throwable) {
                        FirebaseCrashlytics.getInstance().recordException(error)
                        Log.e(javaClass.name, "" + error.message)
                    }

                    override fun onResponseWithError(error: String) {
                        FirebaseCrashlytics.getInstance().log(error)
                        Log.e(javaClass.name, "" + error)
                    }
                })
    }

    /**
     * Starts a new LoadDailyHistory task for each call, with the date string as its only
     * parameter.
     */
    private fun getDailyData(date: String) {
        LoadDailyHistory(this).execute(date)
    }

    /**
     * The banner belongs to the view hierarchy being torn down, so it is destroyed here.
     */
    override fun onDestroyView() {
        mAdView?.destroy()
        mAdView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The delayed runnable from getDaysInMonth dereferences rootView!!. Its callbacks are
        // removed before rootView is nulled, so it cannot run against a null view.
        handle?.removeCallbacksAndMessages(null)
        rootView = null
        mContext = null
        global = null
        handle = null
        dpd = null

        dayHash = null
        cal = null

        calendar = null


        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    /**
     * Fetches one day's history off the main thread. The weak reference lets the fragment be
     * collected while the task runs; both stages check for that before using it.
     */
    private class LoadDailyHistory(fragment: NewHistory) : AsyncTask<String, Void, ObjHistory?>() {
        private val mFragmentRef: WeakReference<NewHistory> = WeakReference(fragment)
        private var history: ObjHistory? = null

        override fun doInBackground(vararg aParam: String): ObjHistory? {
            try {
                val fragment = mFragmentRef.get()
                if (null != fragment) {
                    // Without a last known location, "0.0" is sent for both coordinates.
                    val lastLatLng = GoogleApiHelper.getInstance()?.lastKnownLocation
                    val lat: String
                    val lng: String
                    if (null == lastLatLng) {
                        lat = "0.0"
                        lng = "0.0"
                    } else {
                        lat = lastLatLng.latitude.toString()
                        lng = lastLatLng.longitude.toString()
                    }

                    //Get device id
                    val driverRECID = ClsLogin.getInstance()?.driverRECID
                    val deviceName = fragment.clsCommonFunction?.deviceName
                    val platform = ClsLogin.getInstance()?.platform
                    val uuid = fragment.clsCommonFunction?.getPhoneUUID(fragment.mContext)
                    val appVersion = fragment.clsCommonFunction?.getAppVersion(fragment.mContext)

                    // The one date string is passed for both of the last two request parameters.
                    val day = aParam[0]

                    history = fragment.clsWebService
                        ?.getOrderHistory(
                            driverRECID,
                            lng,
                            lat,
                            deviceName,
                            platform,
                            uuid,
                            appVersion,
                            day,
                            day
                        )
                }
            } catch (e: Exception) {
                // Any exception is recorded and history stays null, so onPostExecute does nothing.
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(TAG, "" + e.message)
            }

            return history
        }

        /**
         * Runs on the main thread. It pushes the result to the adapter only when the fragment is
         * still alive and the fetch returned something.
         */
        override fun onPostExecute(result: ObjHistory?) {
            try {
                val fragment = mFragmentRef.get()
                if (null != fragment && null != result) {
                    fragment.historyPagerAdapter?.updateDailyReport(result)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(TAG, "" + e.message)
            }
        }


    }

    companion object {

        /**
         * Log tag used by loadAds and LoadDailyHistory.
         */
        private const val TAG = "NewHistory"
    }

}
