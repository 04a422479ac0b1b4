/*
 * Shows one month of daily history pages at a time, with a tab for each day and three month labels
 * above: two months back, the month before, and the selected month. onViewCreated sets the
 * selected date to today, fills the labels through setUpTopPager, then builds the pager 500 ms
 * later with getDaysInMonth(1) and hides the progress panel. Tapping a label rebuilds the pager
 * with offset -1, 0 or 1 from the selected date. Picking a date from the menu's date picker goes
 * through onDateSet, which moves the labels and reopens the pager on the picked day. calendar,
 * selectedDays, blnIsPick and dayHash are shared by these paths, and calendar must be set before
 * getDaysInMonth runs.
 */
package my.com.evberia.fragment

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.adapter.DailyPagerAdapter
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

/**
 * Also acts as its own date picker listener, so a chosen date comes back through onDateSet.
 */
class History : Fragment(), DatePickerDialog.OnDateSetListener{

    private var mContext: Context? = null
    /**
     * 0-based page index of the selected day, so day 15 is page 14.
     */
    private var selectedDays = 0
    /**
     * Maps a 0-based page index to that day's short weekday name. It is cleared and refilled by
     * each getDaysInMonth call.
     */
    private var dayHash: HashMap<Int, String>? = HashMap()
    private var handle: Handler? = null
    private var dpd: DatePickerDialog? = null
    /**
     * Set by resetTopPager after a date pick so the next pager build opens on selectedDays. It is
     * cleared once that has happened.
     */
    private var blnIsPick = false
    private var global: Global? = null
    private var rootView: View? = null
    /**
     * Today's 0-based page index, used when the listed month is today's month.
     */
    private var currentDay = 0
    /**
     * Today's month, 1-based, so it compares directly with mthStr in getDaysInMonth.
     */
    private var currentMonth = 0

    private var pnlProgressbar: LinearLayout? = null

    /**
     * The selected date; each month offset in getDaysInMonth is counted from it.
     */
    private var calendar: Calendar? = null
    /**
     * Working copy shifted by getDaysInMonth, so calendar itself is never moved.
     */
    private var cal: Calendar? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_history, container, false)

        mContext = activity

        // Records on the application object that this screen is the current one.
        global = activity?.applicationContext as Global
        global!!.setCurrentActivityClass("History")

        (activity as MapsActivity?)!!.clsCommonFunction?.drawerToggle?.isDrawerIndicatorEnabled = false
        // The drawer indicator is turned off just above; syncState redraws the toggle so the
        // change shows.
        if ((activity as MapsActivity?)!!.clsCommonFunction?.drawerToggle != null) {
            (activity as MapsActivity?)!!.clsCommonFunction?.drawerToggle?.syncState()
        }

        val toolbar = activity?.findViewById<View>(R.id.toolbar) as Toolbar?
        val params = toolbar?.layoutParams
        // Widens the activity's toolbar to the full width of its parent.
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        toolbar?.layoutParams = params

        if (activity != null) {
            var tf = CustomFontsLoader.getTypeface(activity!!, 0)
            val customTFSpan = CustomTFSpan(tf!!)
            val s = SpannableString(getString(R.string.history))
            // Applies font 0 across the whole title text.
            s.setSpan(customTFSpan, 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar?.title = s
            (activity as AppCompatActivity).supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(activity!!, R.color.black1)))
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

            val drawer: DrawerLayout? = activity?.findViewById(R.id.drawer_layout)
            // Locks the drawer closed so it can't be swiped open while this screen is shown.
            drawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
            // fragment.
            setHasOptionsMenu(true)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadComponent()
        // The picker is built here so it exists before the calendar menu item can be tapped.
        loadCalendar()
        loadClickEvent()

        val currentTimestamp = Calendar.getInstance()
        calendar = currentTimestamp
        currentMonth = currentTimestamp.get(Calendar.MONTH) + 1
        // For example, on 15 March currentMonth is 3 and currentDay is 14.
        currentDay = currentTimestamp.get(Calendar.DAY_OF_MONTH) - 1

        setUpTopPager(currentTimestamp)

        handle = Handler()
        // The pager is built after a 500 ms delay while the progress panel is still visible, then
        // the panel is hidden.
        handle?.postDelayed({
            getDaysInMonth(1)
            pnlProgressbar?.visibility = View.GONE
        }, 500)
    }

    private fun loadComponent(){
        pnlProgressbar = rootView?.findViewById(R.id.pnlProgressbar)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Makes the menu's first item visible on this screen.
        menu.getItem(0).isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.action_calendar -> {

                // The dialog is shown only when it is not already added, so a second tap doesn't
                // open it twice. The event counts as handled either way.
                if (dpd == null || !dpd!!.isAdded) {
                    val fm = fragmentManager
                    if (fm != null) {
                        dpd?.show(fm, "Datepickerdialog")
                    }

                    return true
                }

                return true
            }

            else ->

                return false
        }
    }

    private fun loadCalendar() {
        val cal = Calendar.getInstance()
        dpd = DatePickerDialog.newInstance(
            this,
            cal[Calendar.YEAR],
            cal[Calendar.MONTH],
            cal[Calendar.DAY_OF_MONTH]
        )
        dpd!!.vibrate(false)
        dpd!!.version = DatePickerDialog.Version.VERSION_2
        // Today is the latest date that can be picked.
        dpd!!.setMaxDate(cal)
    }

    private fun loadClickEvent() {

        val activity: FragmentActivity? = activity

        if (activity != null) {
            var v: View? = requireView().findViewById<LinearLayout>(R.id.pnlPrev2Month)
            if (v != null) {
                // Each label resets the page to 0 before rebuilding. -1 lists the month two before
                // the selected one, 0 the month before, and 1 the selected month. The tapped label
                // turns white and the others turn grey.
                v.setOnClickListener {
                    dayHash?.clear()
                    selectedDays = 0

                    getDaysInMonth(-1)

                    requireView().findViewById<TextView>(R.id.lblPrev2Month)?.setTextColor(ContextCompat.getColor(activity, R.color.white))
                    requireView().findViewById<TextView>(R.id.lblPrevMonth)?.setTextColor(ContextCompat.getColor(activity, R.color.grey2))
                    requireView().findViewById<TextView>(R.id.lblCurrMonth)?.setTextColor(ContextCompat.getColor(activity, R.color.grey2))
                }
            }

            v = requireView().findViewById<LinearLayout>(R.id.pnlPrevMonth)
            if (v != null) {
                v.setOnClickListener {
                    dayHash?.clear()
                    selectedDays = 0

                    getDaysInMonth(0)

                    requireView().findViewById<TextView>(R.id.lblPrev2Month)?.setTextColor(ContextCompat.getColor(activity, R.color.grey2))
                    requireView().findViewById<TextView>(R.id.lblPrevMonth)?.setTextColor(ContextCompat.getColor(activity, R.color.white))
                    requireView().findViewById<TextView>(R.id.lblCurrMonth)?.setTextColor(ContextCompat.getColor(activity, R.color.grey2))
                }
            }

            v = requireView().findViewById<LinearLayout>(R.id.pnlCurrMonth)
            if (v != null) {
                v.setOnClickListener {
                    dayHash?.clear()
                    selectedDays = 0

                    getDaysInMonth(1)

                    requireView().findViewById<TextView>(R.id.lblPrev2Month)?.setTextColor(ContextCompat.getColor(activity, R.color.grey2))
                    requireView().findViewById<TextView>(R.id.lblPrevMonth)?.setTextColor(ContextCompat.getColor(activity, R.color.grey2))
                    requireView().findViewById<TextView>(R.id.lblCurrMonth)?.setTextColor(ContextCompat.getColor(activity, R.color.white))
                }
            }
        }
    }

    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val cal = Calendar.getInstance()
        // Sets year, 0-based month and day; the time of day stays as now.
        cal[year, monthOfYear] = dayOfMonth

        // Must run first, because it stores the picked date in calendar and selectedDays.
        // resetTopPager then builds the pager from them.
        setUpTopPager(cal)

        resetTopPager()
    }

    private fun setUpTopPager(dateTime: Calendar) {
        selectedDays = dateTime.get(Calendar.DAY_OF_MONTH) - 1
        calendar = dateTime.clone() as Calendar

        try {
            val previousMonth1: String
            val previousMonth: String

            // Label examples: for January (0) the labels read November and December; for February
            // (1) they read December and January; for June (5) they read April and May.
            if (dateTime.get(Calendar.MONTH) - 1 < 0) {
                // select 10,11,0
                previousMonth = this.formatMonth(10)
                previousMonth1 = this.formatMonth(11)
            } else if (dateTime.get(Calendar.MONTH) - 2 < 0) {
                // select 11,0,1
                previousMonth = this.formatMonth(11)
                previousMonth1 = this.formatMonth(dateTime.get(Calendar.MONTH) - 1)
            } else {
                // select dynamically
                previousMonth = this.formatMonth(
                    dateTime.get(Calendar.MONTH) - 2
                )
                previousMonth1 = this.formatMonth(dateTime.get(Calendar.MONTH) - 1)
            }

            val currentMonth = this.formatMonth(dateTime.get(Calendar.MONTH))

            requireView().findViewById<TextView>(R.id.lblPrev2Month)?.text = previousMonth
            requireView().findViewById<TextView>(R.id.lblPrevMonth)?.text = previousMonth1
            requireView().findViewById<TextView>(R.id.lblCurrMonth)?.text = currentMonth

        } catch (e: Exception) {

            // A failure here leaves the labels unchanged. It is reported and logged, not rethrown.
            FirebaseCrashlytics.getInstance().recordException(e)

            Log.e("setUpTopPager()", "" + e.message)
        }
    }

    private fun resetTopPager() {
        val activity: FragmentActivity? = activity

        if (activity != null) {
            dayHash?.clear()
            // Tells getDaysInMonth to open on the picked day even when the picked month is not
            // today's month.
            blnIsPick = true

            getDaysInMonth(1)

            requireView().findViewById<TextView>(R.id.lblPrev2Month)?.setTextColor(ContextCompat.getColor(activity, R.color.grey2))
            requireView().findViewById<TextView>(R.id.lblPrevMonth)?.setTextColor(ContextCompat.getColor(activity, R.color.grey2))
            requireView().findViewById<TextView>(R.id.lblCurrMonth)?.setTextColor(ContextCompat.getColor(activity, R.color.white))
        }
    }


    private fun getDaysInMonth(offsetDay: Int) {
        dayHash?.clear()
        cal = calendar?.clone() as? Calendar
        if (cal != null) {
            // day 0 rolls back to the last day of the previous month, so offset 1 lists the selected month
            cal!![Calendar.MONTH] = cal!![Calendar.MONTH] + offsetDay
            // With 15 March selected: offset 1 gives day 0 of April, which is 31 March; offset 0
            // gives the last day of February; offset -1 gives 31 January. From January, -1 rolls
            // back to 30 November of the year before.
            cal!![Calendar.DAY_OF_MONTH] = 0

            val mthStr = (cal!![Calendar.MONTH] + 1).toString()
            val yearStr = cal!![Calendar.YEAR].toString()

            // The number of pages, for example 31 for March; the keys run from 0 to totalDay - 1.
            val totalDay =
                cal!!.getActualMaximum(Calendar.DAY_OF_MONTH)
            for (i in 0 until totalDay) {
                // Page i is day i + 1, but DAY_OF_MONTH is set to i, one day earlier, so 0 means
                // the last day of the previous month. Adding 1 to the weekday gives the page's own
                // weekday, and 8 wraps to 1 (Sunday). For example, if 1 March is a Wednesday, i =
                // 0 resolves to Tuesday (3), and 3 + 1 gives Wednesday (4).
                cal!!.set(Calendar.DAY_OF_MONTH, i)
                cal!!.set(Calendar.MONTH, mthStr.toInt() - 1)
                cal!!.set(Calendar.YEAR, yearStr.toInt())
                val dayOfWeek = cal!![Calendar.DAY_OF_WEEK] + 1
                if (dayOfWeek > 7) {
                    dayHash?.put(i, this.formatDay(1))
                } else {
                    dayHash?.put(i, this.formatDay(dayOfWeek))
                }
            }

            (requireView().findViewById<View>(R.id.tabScrollable) as TabLayout?)?.tabMode = TabLayout.MODE_SCROLLABLE

            // The adapter gets the weekday map together with the 1-based month and year as
            // strings.
            val adapter = DailyPagerAdapter(activity!!, dayHash!!, mthStr, yearStr)
            (requireView().findViewById<View>(R.id.vpContent) as ViewPager?)?.adapter = adapter

            // The listed month, 1-based, and its year are compared with today's month and year.
            // The page index is chosen in this order: today's page in today's month, then the
            // picked day once after a date pick, otherwise selectedDays.
            val isTodayMonth = mthStr.toInt() == currentMonth && yearStr.toInt() == Calendar.getInstance()[Calendar.YEAR]
            if (isTodayMonth && !blnIsPick) {
                (requireView().findViewById<View>(R.id.vpContent) as ViewPager?)?.currentItem = currentDay
            } else if (isTodayMonth || blnIsPick) {
                (requireView().findViewById<View>(R.id.vpContent) as ViewPager?)?.currentItem = selectedDays
                // Cleared so later label taps fall back to the today/selectedDays rule.
                blnIsPick = false
            } else {
                (requireView().findViewById<View>(R.id.vpContent) as ViewPager?)?.currentItem = selectedDays
            }

            (requireView().findViewById<View>(R.id.vpContent) as ViewPager?)?.offscreenPageLimit = 1
            (requireView().findViewById<View>(R.id.tabScrollable) as TabLayout?)?.setupWithViewPager(
                requireView().findViewById<View>(R.id.vpContent) as ViewPager?
            )
        }

        // Runs after every rebuild, because the tab views are recreated each time.
        val tabLayout = requireView().findViewById<View>(R.id.tabScrollable) as TabLayout?

        if (tabLayout != null) {
            // Child 0 of the TabLayout is treated as the row holding one view per tab.
            val tabStrip = tabLayout.getChildAt(0) as ViewGroup
            for (i in 0 until tabStrip.childCount) {
                val tabView = tabStrip.getChildAt(i) as ViewGroup
                for (j in 0 until tabView.childCount) {
                    val tabViewChild = tabView.getChildAt(j)
                    if (tabViewChild is AppCompatTextView) {
                        val textView: TextView = tabViewChild
                        val typefaceText = CustomFontsLoader.getTypeface(
                            activity!!, 0
                        )
                        textView.typeface = typefaceText
                        // Each tab label uses font 0 in upper case.
                        textView.isAllCaps = true
                    }
                }
            }

            if (tabStrip is LinearLayout) {
                tabStrip.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                val drawable = GradientDrawable()
                drawable.setColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.white
                    )
                )
                // A 2 by 1 white divider with padding 5 is drawn between tabs.
                drawable.setSize(2, 1)
                tabStrip.dividerPadding = 5
                tabStrip.dividerDrawable = drawable
            }
        }
    }

    private fun formatMonth(month: Int): String {
        val sdf = DateFormatSymbols(Locale.getDefault())
        // month is 0 to 11, as Calendar.MONTH uses, and the name follows the default locale.
        return sdf.months[month]
    }

    private fun formatDay(day: Int): String {
        val sdf = DateFormatSymbols(Locale.getDefault())
        // day is 1 (Sunday) to 7 (Saturday), as Calendar.DAY_OF_WEEK uses; index 0 is not used
        // here.
        return sdf.shortWeekdays[day]
    }

    override fun onDestroyView() {
        // Drops the pending delayed build so it can't call requireView after the view is gone.
        handle?.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops the fragment's references once it is destroyed.
        rootView = null
        mContext = null
        global = null
        handle = null
        dpd = null
        dayHash = null

        calendar = null
        cal = null

        pnlProgressbar = null

        // Asks the runtime to run finalizers and collect garbage; the runtime may ignore the
        // request.
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

}
