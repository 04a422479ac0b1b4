/*
 * Shows a single-choice list of three language codes and, when one is tapped, applies that locale
 * and returns to the previous screen. onCreateView marks the current screen in Global, turns off
 * the drawer indicator and sets up the toolbar. onViewCreated attaches the click listener, then
 * builds the position-to-code map and the adapter; the listener reads both only when a row is
 * tapped. A tap records the position in the adapter, calls LocaleHelper.setLocale and
 * MapsActivity.updateLanguage, refreshes a Settings fragment if one is shown, and navigates back.
 */
package my.com.evberia.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.tools.LocaleHelper

class Language : Fragment() {
    private var global: Global? = null
    private var mContext: Context? = null
    private var adapter: CustomLanguageAdapter? = null
    /**
     * Keys are list positions 0 to 2, and the adapter reads each one with items[position]!!, so
     * the keys must run contiguously from 0 up to size minus one.
     */
    private var langHash: HashMap<Int, String>? = null
    private var strLangCode: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_language, container, false)
        mContext = activity
        // Throws if the fragment is detached, or if the application object is not a Global.
        global = activity!!.applicationContext as Global
        global!!.setCurrentActivityClass("Language")
        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.setDrawerIndicatorEnabled(
            false
        )
        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.syncState()
        loadToolBar()
        return view
    }

    private fun loadToolBar() {
        //load header layout with the toolbar
        val toolbar: Toolbar? = activity?.findViewById(R.id.toolbar)
        val toolbarTitle: TextView? = toolbar?.findViewById(R.id.toolbar_title)
        val toolbarParams: ViewGroup.LayoutParams? = toolbar?.layoutParams
        toolbarParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        toolbar?.layoutParams = toolbarParams
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbarTitle?.visibility = View.VISIBLE
        toolbarTitle?.text = getString(R.string.language_title)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The drawer stays locked closed while this screen is shown, so it cannot be swiped open.
        val mDrawerLayout: DrawerLayout? = activity?.findViewById(R.id.drawer_layout)
        mDrawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        setHasOptionsMenu(false) //hide the option menu
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is attached before langHash and the adapter are assigned; it reads them
        // only at click time, after both exist.
        loadClickEvents()
        //listview listener
        val languageList: ListView? = requireView().findViewById(R.id.listView)
        languageList?.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        langHash = HashMap()
        langHash!![0] = "en"
        langHash!![1] = "ms"
        langHash!![2] = "zh"
        adapter = CustomLanguageAdapter(langHash!!)
        requireView().findViewById<ListView?>(R.id.listView)?.adapter = adapter
    }

    private fun loadClickEvents() {

        //listview listener
        val languageList: ListView? = requireView().findViewById(R.id.listView)
        languageList?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            adapter?.setSelectedIndex(position)
            adapter?.notifyDataSetChanged()
            // The tapped position is used directly as the map key; for example, tapping row 1
            // gives "ms".
            strLangCode = langHash!![position]
            if (strLangCode != null) {
                val activity = activity
                if (activity != null) {
                    // The lookup happens before the locale changes and before navigating back;
                    // only a Settings fragment in frame_layout gets its pager page at index 2
                    // recreated.
                    val fragment = activity.supportFragmentManager.findFragmentById(R.id.frame_layout)
                    LocaleHelper.setLocale(activity, strLangCode!!)
                    (activity as MapsActivity).updateLanguage()
                    if (fragment is Settings) {
                        fragment.recreatePagerCurrentItem(2)
                    }
                    // The order matters: the locale is set and the activity is updated first, then
                    // this screen closes through the activity's back handling.
                    activity.onBackPressed()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // References are cleared when the fragment is destroyed; the explicit finalization and GC
        // requests follow.
        global = null
        mContext = null
        adapter = null
        langHash = null
        strLangCode = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    private inner class CustomLanguageAdapter(private val items: HashMap<Int, String>) :
        BaseAdapter() {
        /**
         * -1 means no row has been tapped yet, so getView falls back to checking the row that
         * matches the current locale.
         */
        private var selectedIndex =
            -1
        private var strLangCode: String? = ""
        private var strCurrentLangCode: String? = ""
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(i: Int): Any {
            return items[i]!!
        }

        override fun getItemId(i: Int): Long {
            // Every row reports the same id, so rows are told apart only by their position.
            return 0
        }

        //called when a list item is clicked
        //keeps track of which radio button was clicked, since items can be recycled
        fun setSelectedIndex(index: Int) {
            selectedIndex = index
        }

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val viewHolder: ViewHolder
            val layout: View
            val context: Context = parent.context

            //inflate the row layout or reuse the recycled one
            if (convertView == null) {
                layout = LayoutInflater.from(context)
                    .inflate(R.layout.listview_language, parent, false)
                // The holder is stored in the row's tag, so a recycled row reuses its looked-up
                // views instead of searching for them again.
                viewHolder = ViewHolder(layout)
                layout.tag = viewHolder
            } else {
                layout = convertView
                viewHolder = layout.tag as ViewHolder
            }

            //show the language name and mark the current language
            val activity = activity
            if (activity != null) {
                strLangCode = items[position]!!
                strCurrentLangCode = LocaleHelper.getLanguage(activity)
                when (strLangCode) {
                    "en" -> viewHolder.txtLanguage.text = "English"
                    "ms" -> viewHolder.txtLanguage.text = "Bahasa Melayu"
                    "zh" -> viewHolder.txtLanguage.text = "中文"
                }
                // While no row has been tapped, the current locale picks the checked row; for
                // example, if LocaleHelper reports "ms", row 1 is checked.
                if (strLangCode == strCurrentLangCode) {
                    viewHolder.rbLanguage.isChecked = true
                }

                //the check state depends on the position of the item
                if (selectedIndex >= 0) {
                    // Once a row has been tapped, this rule applies to every row: only position
                    // selectedIndex is checked and all other rows are cleared, whatever the
                    // current locale is.
                    viewHolder.rbLanguage.isChecked = position == selectedIndex
                }
            }
            return layout
        }

    }

    private inner class ViewHolder(item: View) {
        /**
         * Both views are looked up once per inflated row when the holder is created.
         */
        val rbLanguage: AppCompatRadioButton
        val txtLanguage: TextView

        //constructor
        init {
            txtLanguage = item.findViewById<View>(R.id.txtLanguage) as TextView
            rbLanguage = item.findViewById<View>(R.id.rbLanguage) as AppCompatRadioButton
        }
    }
}
