/*
 * Shows a five-star rating screen for the order passed in the OrderRECID extra, lets the user
 * toggle suggestion chips tied to the chosen star, and sends the rating to the web service.
 * onCreate builds five ObjRating entries, wires the views, then starts GetComments in the
 * background to fetch suggestion lists for those entries. A rating change sets intRating to the
 * star index, swaps the chip list and updates the label, and chip taps toggle selection inside
 * that entry. Submit runs DriverRate, which posts the order, mark, comment and selected suggestion
 * ids, then returns to MapsActivity.
 */
package my.com.evberia.activity

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import java.lang.ref.WeakReference
import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.adapter.SuggestionRecyclerViewAdapter
import my.com.evberia.cls.ClsWebService
import my.com.evberia.obj.ObjErrMsg
import my.com.evberia.obj.ObjRating
import my.com.evberia.obj.ObjSuggestion
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.LocaleHelper
import my.com.evberia.widget.CustomRatingBar

@Suppress("DEPRECATION")
class ActRating:AppCompatActivity(){
    private var global:Global? = null
    /**
     * Set to null in onDestroy; both background tasks call it through ?., so once it is cleared
     * they send no request and yield null.
     */
    private var clsWebService:ClsWebService? = ClsWebService()
    private var progressDialog: AlertDialog? = null
    /**
     * Index i holds the entry for i+1 stars, matching intRating; GetComments may replace the whole
     * list with the service result.
     */
    private var ratingList:ArrayList<ObjRating> = ArrayList()
    private val suggestionList:ArrayList<ObjSuggestion> = arrayListOf()
    private lateinit var mSuggestionAdapter: SuggestionRecyclerViewAdapter
    private var orderRECID:String? = null
    /**
     * Star value as text, e.g. 4.0f becomes "4.0"; DriverRate sends it unchanged.
     */
    private var ratingMark = "0.0"
    /**
     * Zero-based index into ratingList, -1 until a star is picked; suggestion handling checks it
     * before indexing.
     */
    private var intRating = -1
    private var strCode:String? = null
    /**
     * Holds only the latest submission, so a new tap can cancel the previous one.
     */
    private var task:AsyncTask<Any, Void, ObjErrMsg>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
        (applicationContext as Global).apply {
            global = this
            setCurrentActivity(this@ActRating)
        }
        global?.currentActivityClass = "ActRating"
        setContentView(R.layout.activity_rating)

        orderRECID = intent.getStringExtra("OrderRECID")
        // The default locale string goes to LocaleHelper here and later to the comment request in
        // GetComments.
        strCode =  Locale.getDefault().toString()
        LocaleHelper.setLocale(this, strCode)
        // Order matters: ratingList must hold the five entries and mSuggestionAdapter must exist
        // before GetComments runs, since the task sends the list and its result handler uses the
        // adapter.
        populateRating()
        loadComponent()
        loadClickEvents()
        val gc = GetComments(this)
        gc.execute()
    }

    private fun populateRating(){
        ratingList.run {
            add(ObjRating().apply { rating = 1 })
            add(ObjRating().apply { rating = 2 })
            add(ObjRating().apply { rating = 3 })
            add(ObjRating().apply { rating = 4 })
            add(ObjRating().apply { rating = 5 })
        }
    }

    private fun loadComponent(){
        // Focus moves to an empty view and the keyboard is hidden, so the comment box does not
        // open it on entry.
        findViewById<View?>(R.id.emptyFocus)?.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<View?>(android.R.id.content)?.windowToken, 0) //Hide Soft Keyboard

        findViewById<EditText?>(R.id.txtComments)?.apply {
            // Comment input is upper-cased and capped at 100 characters.
            filters = arrayOf(InputFilter.AllCaps(),InputFilter.LengthFilter(100))
        }

        // The adapter starts on the empty suggestionList; chips arrive through updateSuggestions
        // once a star is picked.
        mSuggestionAdapter = SuggestionRecyclerViewAdapter(suggestionList,clickListener = {suggestionClicked(it)} )
        // Rows wrap, so chips flow left to right onto as many lines as they need.
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.flexWrap = FlexWrap.WRAP
        layoutManager.justifyContent = JustifyContent.FLEX_START
        findViewById<RecyclerView?>(R.id.recyclerView)!!.layoutManager = layoutManager
        findViewById<RecyclerView?>(R.id.recyclerView)!!.adapter = mSuggestionAdapter
    }

    private fun loadClickEvents(){
        findViewById<Button?>(R.id.btnSubmit)!!.setOnClickListener {
            val strComments =  findViewById<EditText?>(R.id.txtComments)!!.text.toString()
            // The dialog stays up until DriverRate.onPostExecute dismisses it.
            progressDialog = DialogHelper.showProgressDialog(this)
            // A running submission is cancelled, so only the newest request stays pending.
            task?.cancel(true)
            task = DriverRate(this).execute(strComments)
        }
        findViewById<ImageView?>(R.id.btnClear)?.setOnClickListener { findViewById<EditText?>(R.id.txtComments)?.setText("") ; findViewById<ImageView?>(R.id.btnClear)?.visibility = View.GONE }
        findViewById<EditText?>(R.id.txtComments)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(findViewById<ImageView?>(R.id.btnClear) != null){
                    // Any edit shows the clear button; afterTextChanged hides it again when the
                    // text ends up empty.
                    findViewById<ImageView?>(R.id.btnClear)?.visibility = View.VISIBLE
                }
            }
            override fun afterTextChanged(s: Editable) {
                val maxLine = 3
                // When the laid-out text wraps past three lines, the last character is removed;
                // that delete re-enters this watcher, so trimming repeats on each pass that still
                // exceeds three lines.
                if(findViewById<EditText?>(R.id.txtComments) != null && findViewById<EditText?>(R.id.txtComments)?.layout != null && findViewById<EditText?>(R.id.txtComments)?.layout?.lineCount!! > maxLine){
                    findViewById<EditText?>(R.id.txtComments)?.text?.delete(findViewById<EditText?>(R.id.txtComments)?.text?.length!!-1,findViewById<EditText?>(R.id.txtComments)?.text?.length as Int)
                }
                if(findViewById<ImageView?>(R.id.btnClear) != null && s.isEmpty()){
                    findViewById<ImageView?>(R.id.btnClear)?.visibility = View.GONE
                }
            }
        })

        findViewById<CustomRatingBar?>(R.id.ratingBar)?.setOnRatingChangeListener(mRatingCallback)


    }

    private fun suggestionClicked(position: Int){
        // Taps before any star is chosen are ignored; otherwise the chip at position in the
        // current star's list flips its selection.
        if(intRating >= 0){
            ratingList[intRating].suggestion[position].isSelected =  !ratingList[intRating].suggestion[position].isSelected
            mSuggestionAdapter.notifyDataSetChanged()
        }
    }

    private fun updateSuggestionList(selectedRate:Int = 0){
        // Shows the suggestions of the entry at selectedRate, e.g. 3 stars gives index 2.
        mSuggestionAdapter.updateSuggestions(ratingList[selectedRate].suggestion)
    }

    /**
     * Joins the ids of selected suggestions in the current star's list with commas, e.g. selected
     * ids 4 and 7 give "4,7"; the result is empty when nothing is selected or no star is chosen.
     */
    private fun getSelectedSuggestion(): String {
        var suggestions = ""
        if(intRating >= 0){
            ratingList[intRating].suggestion.forEach{
                if(it.isSelected){
                    suggestions = if(suggestions == ""){
                        it.suggestionId
                    }else{
                        "$suggestions,${it.suggestionId}"
                    }
                }
            }
        }
        return suggestions
    }

    private val mRatingCallback = object: CustomRatingBar.OnRatingChangeListener{
        override fun onRatingChanged(view: View, rating: Float) {
            // Stars map to list indexes, e.g. 3.0 gives intRating 2.
            intRating = rating.toInt() - 1
            ratingMark = rating.toString()
            updateSuggestionList(intRating)
            // Submit is enabled and restyled the first time a rating arrives while it is disabled.
            if (!findViewById<Button?>(R.id.btnSubmit)!!.isEnabled) {
                findViewById<Button?>(R.id.btnSubmit)!!.isEnabled = true
                findViewById<Button?>(R.id.btnSubmit)!!.setBackgroundResource(R.drawable.button_blue_30)
                findViewById<Button?>(R.id.btnSubmit)!!.setTextColor(ContextCompat.getColor(this@ActRating,R.color.white))
            }
            // Matches the float's text form, so only whole values 1.0 to 5.0 get a grade label;
            // any other value, such as 2.5, shows the prompt text.
            when (rating.toString()) {
                "1.0" -> {
                    findViewById<TextView?>(R.id.lblRating)?.apply {
                        setText(R.string.rating_poor)
                    }
                }
                "2.0" -> {
                    findViewById<TextView?>(R.id.lblRating)?.apply {
                        setText(R.string.rating_average)
                    }
                }
                "3.0" -> {
                    findViewById<TextView?>(R.id.lblRating)?.apply {
                        setText(R.string.rating_good)
                    }
                }
                "4.0" -> {
                    findViewById<TextView?>(R.id.lblRating)?.apply {
                        setText(R.string.rating_excellent)
                    }
                }
                "5.0" -> {
                    findViewById<TextView?>(R.id.lblRating)?.apply {
                        setText(R.string.rating_awesome)
                    }
                }
                else -> {
                    findViewById<TextView?>(R.id.lblRating)?.apply {
                        setText(R.string.rate_your_passenger)
                    }
                }
            }
        }
    }

    /**
     * The body is empty and skips super, so the back key does nothing and the screen is left
     * through submission.
     */
    override fun onBackPressed() {

    }

    override fun attachBaseContext(base: Context) {
        // Wraps the base context with LocaleHelper, so resources load in the locale it supplies.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onResume() {
        super.onResume()
        // Re-registers on every resume, so Global points back to this screen after returning from
        // another.
        global?.setCurrentActivity(this)
        global?.currentActivityClass = "ActRating"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending submission and clears references held by this activity.
        task?.cancel(true)
        task = null
        global = null
        clsWebService = null
        strCode = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    /**
     * Background submission that holds the activity through a weak reference, so a pending request
     * does not keep it alive.
     */
    private class DriverRate(context: ActRating): AsyncTask<Any, Void, ObjErrMsg>() {
        private val activity: WeakReference<ActRating> = WeakReference(context)
        private var objErrMsg: ObjErrMsg? = null

        /**
         * Reads the order id, mark and selected suggestions from the activity on the worker
         * thread; returns null if the activity is gone or the service was cleared.
         */
        override fun doInBackground(vararg objects: Any): ObjErrMsg? {
            val act = activity.get()
            if(act != null) {
                val comment = objects[0] as String
                objErrMsg = act.clsWebService?.driverRate(act.orderRECID, act.ratingMark, comment, act.getSelectedSuggestion())
            }
            return objErrMsg
        }

        override fun onPostExecute(result: ObjErrMsg?) {
            // The result is not inspected: any outcome dismisses the dialog, opens MapsActivity
            // with the screens above it cleared, and finishes this one.
            val act = activity.get() ?: return
            act.progressDialog?.dismiss()
            val intent = Intent(act, MapsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            act.startActivity(intent)
            act.finish()
        }
    }

    /**
     * Fetches suggestion lists for the five rating entries, sending the current list and the
     * locale code.
     */
    private class GetComments(context: ActRating): AsyncTask<String, Void, ArrayList<ObjRating>>() {
        private val mActivityRef: WeakReference<ActRating> = WeakReference(context)
        private var ratingList: ArrayList<ObjRating>? = null
        override fun doInBackground(vararg param: String): ArrayList<ObjRating>? {
            val act = mActivityRef.get()
            if(act != null) {
                ratingList = act.clsWebService?.passGetCommentList(act.ratingList, act.strCode!!)
            }
            return ratingList
        }

        override fun onPostExecute(listRating: ArrayList<ObjRating>?) {
            val act = mActivityRef.get()
            // A null result keeps the locally built entries; otherwise the list is replaced and
            // the adapter is told to redraw.
            if(listRating != null) {
                act?.ratingList = listRating
                act?.mSuggestionAdapter?.notifyDataSetChanged()
            }
        }
    }
}
