/*
 * Shows a monthly statement screen. onCreate reads a parcelable report and a date string from the
 * launching intent, hands both to a HistoryStatement fragment, and styles the toolbar. The
 * fragment calls back through the two listener methods to open and close a
 * HistoryStatementDescription dialog. The activity keeps that dialog in dialogFragment so the
 * close call reaches the one last shown. The options menu shrinks its first icon and opens
 * WebViewActivity with a report URL built from the login record and the selected date.
 */
package my.com.evberia.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsCommonUtilities
import my.com.evberia.cls.ClsLogin
import my.com.evberia.fragment.HistoryStatement
import my.com.evberia.fragment.HistoryStatementDescription
import my.com.evberia.model.ResponseMonthlyReport
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.LocaleHelper

class ActHistoryStatement : AppCompatActivity(), HistoryStatement.HistoryStatementListener, HistoryStatementDescription.HistoryStatementDescriptionListener {

    private val TAG = "ActHistoryStatement"
    private var mContext: Context? = null
    private var global: Global? = null
    private var clsCommonFunction: ClsCommonFunction? = null
    private var report: ResponseMonthlyReport? = null
    /**
     * Starts as an unshown instance so dismissDialogFragment always has a non-null target; it is
     * replaced each time the dialog opens.
     */
    private var dialogFragment: HistoryStatementDescription = HistoryStatementDescription()
    private var selectedDate: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_statement)
        mContext = this@ActHistoryStatement
        global = applicationContext as Global
        global!!.currentActivityClass = TAG
        global!!.currentActivity = this
        clsCommonFunction = ClsCommonFunction()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        //for language
        val lang = Locale.getDefault().toString()
        LocaleHelper.setLocale(mContext!!, lang)
        val fontLatoRegular = CustomFontsLoader.getTypeface(mContext!!, 0)!!

        val fontSpan = CustomTFSpan(fontLatoRegular)
        val statementTitle = mContext!!.getString(R.string.monthly_partner_statement)
        val spannableTitle = SpannableString(statementTitle)
        // The span covers the whole title, so the custom typeface applies to every character shown
        // in the action bar.
        spannableTitle.setSpan(fontSpan, 0, spannableTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = spannableTitle
        val colorId = ContextCompat.getColor(mContext!!, R.color.black1)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(colorId))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        report = intent.getParcelableExtra<ResponseMonthlyReport>("MONTHLY_REPORT")
        selectedDate = intent.getStringExtra("SELECTED_DATE")
        // Both extras are forced non-null, so launching without MONTHLY_REPORT or SELECTED_DATE
        // throws here.
        val fragment = HistoryStatement.newInstance(report!!, selectedDate!!)
        // After recreation the fragment manager restores the earlier fragment, and adding again
        // would stack a duplicate. The instance built above then goes unused.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Repeats the registration from onCreate, so Global names this activity again after the
        // user returns from another screen.
        global = applicationContext as Global
        global!!.currentActivityClass = TAG
        global!!.currentActivity = this
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_statement, menu)
        var drawable = menu.getItem(0).icon
        val width24 = clsCommonFunction?.convertDpToPixel(mContext!!, 24)
        // The first menu item's icon must be a BitmapDrawable for this cast to succeed.
        val bitmap: Bitmap = (drawable as BitmapDrawable).bitmap
        // Scales to a square whose side is 24dp converted to pixels, keeping the icon size
        // independent of the source bitmap's resolution.
        drawable = BitmapDrawable(resources, Bitmap.createScaledBitmap(bitmap, width24!!, width24, true))
        menu.getItem(0).icon = drawable
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.save_statement    -> {
                // Each space in selectedDate becomes a slash for the date parameter. Kotlin string
                // concatenation turns a null login record or null date into the text "null" rather
                // than failing.
                val url = "key=" + ClsCommonUtilities.SERVER_KEY + "&id=" + ClsLogin.instance?.driverRECID + "&date=" + selectedDate?.replace(" ", "/")
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("URL", "https://reports.example/Driver_Monthly_Report.aspx?" + url)
                intent.putExtra("IsEVPPage", false)
                intent.putExtra("needFitScreen", true)
                intent.putExtra("showStatementMenu", true)
                intent.putExtra("Title", mContext!!.getString(R.string.monthly_partner_statement))
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onOpenReadStatementInstruction() {
        // A fresh transaction is needed per call because show commits it.
        val fragmentManager = supportFragmentManager.beginTransaction()
        dialogFragment = HistoryStatementDescription.newInstance()
        dialogFragment.show(fragmentManager, "HistoryStatementDescription")
    }

    override fun dismissDialogFragment() {
        Log.e(TAG, "dialogFragment.dismiss()")
        // Dismisses whichever dialog onOpenReadStatementInstruction created most recently, or the
        // initial unshown instance if none was opened.
        dialogFragment.dismiss()
    }
}
