/*
 * Shows a chat screen for one order: it loads the conversation and a set of quick-reply
 * suggestions from a web service, and sends what the user types. Network calls run in three
 * AsyncTask subclasses that hold the activity only weakly and write results back into its adapters
 * on the main thread. onResume reloads the chat and registers a receiver for "IncomingChat"
 * broadcasts, which trigger another reload while the screen is visible. onPause and onDestroy
 * unregister that receiver, and onDestroy also clears the fields the tasks read, so tasks that
 * finish late skip their work.
 */
package my.com.evberia.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.lang.ref.WeakReference
import java.util.Locale

import kotlinx.android.synthetic.main.activity_messaging.*

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.adapter.ChatBoxAdapter
import my.com.evberia.adapter.SuggestionRecyclerViewAdapter
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsWebService
import my.com.evberia.obj.ObjChatBox
import my.com.evberia.obj.ObjSuggestion
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.LocaleHelper

class ActMessaging : AppCompatActivity() {
    private var mGlobal: Global? = null
    private lateinit var mSuggestionAdapter:SuggestionRecyclerViewAdapter
    private var messageAdapter: ChatBoxAdapter? = null
    private var clsWebService: ClsWebService? = null
    private var clsCommonFunction:ClsCommonFunction? = null
    private var mContext: Context? = null
    /**
     * Tracks whether broadcastReceiver is registered, so onResume registers it once and
     * unregisterBroadcast never unregisters a receiver that is not registered, which Android
     * rejects with an IllegalArgumentException.
     */
    private var blnIsRegistered = false
    /**
     * Order whose chat is loaded and sent; the fab and the tasks do nothing while it is null, and
     * the receiver may replace it with the value carried by a broadcast.
     */
    private var orderRECID: String? = null
    /**
     * Starts empty and is replaced by the server list in GetSuggestionFromServer;
     * suggestionClicked indexes into this field, so it must match what the adapter shows.
     */
    private var suggestionList: ArrayList<ObjSuggestion> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messaging)
        mGlobal = applicationContext as Global
        mGlobal?.currentActivityClass = "ActMessaging"

        //set up back button
        setSupportActionBar(findViewById(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        clsWebService = ClsWebService()
        clsCommonFunction = ClsCommonFunction()
        // The same locale string sets the UI language and is sent as the code for the suggestion
        // request.
        val mLocale = Locale.getDefault().toString()
        LocaleHelper.setLocale(this, mLocale)

        //hide softKeyboard when start
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(txtInput.windowToken, 0)
        txtInput.clearFocus()

        val dpName = intent.getStringExtra("passenger")
        orderRECID = intent.getStringExtra("orderRECID")

        //get the typeface
        val tf: Typeface = CustomFontsLoader.getTypeface(this, 0)!!
        val font: CustomTFSpan = CustomTFSpan(tf)
        val ss = SpannableString(dpName)
        // The span covers the whole passenger name, so the entire toolbar title uses the font
        // loaded at index 0.
        ss.setSpan(font, 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        //set up back button
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = ss
        val color: Int = ContextCompat.getColor(this, R.color.black1)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        loadClickEvent()

        setupAdapterAndClickEvent()

        val getSuggestion = GetSuggestionFromServer(this,mLocale)
        getSuggestion.execute()

    }

    /**
     * Caps the input at five visible lines by rolling back any edit that makes it longer.
     */
    private fun loadClickEvent() {
        txtInput?.addTextChangedListener(object : TextWatcher {
            // Last text that fit within five lines; an edit past the limit restores this.
            private var specialRequests = ""
            private var lastSpecialRequestsCursorPosition = 0
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // Saved before each edit, so a rejected edit also puts the cursor back where it
                // was.
                lastSpecialRequestsCursorPosition = txtInput.selectionStart
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // setText below would call this watcher again; detaching it first stops that
                // recursion, and it is attached again at the end.
                txtInput.removeTextChangedListener(this)
                if (txtInput.lineCount > 5) {
                    // For example, pressing enter on a fifth line makes six lines, so the text
                    // reverts to the previous five-line value and the cursor returns to its
                    // position before the keystroke.
                    txtInput.setText(specialRequests)
                    txtInput.setSelection(lastSpecialRequestsCursorPosition)
                } else {
                    specialRequests = txtInput.text.toString()
                }
                txtInput.addTextChangedListener(this)
            }
         }
        )
    }

    private fun setupAdapterAndClickEvent(){
        messageAdapter = ChatBoxAdapter(this)
        listView.adapter = messageAdapter

        // Taps report an adapter position, which suggestionClicked checks against suggestionList.
        mSuggestionAdapter = SuggestionRecyclerViewAdapter(suggestionList,true){ position ->suggestionClicked(position)
        }

        // Column direction with wrapping lays the suggestion chips in columns that wrap into new
        // columns when one fills.
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.apply {
            flexDirection = FlexDirection.COLUMN
            flexWrap = FlexWrap.WRAP
            justifyContent = JustifyContent.FLEX_START
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mSuggestionAdapter

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab?.setOnClickListener {
            // Without an order nothing is sent and the input is kept; with one, the input is
            // cleared even when it was empty.
            if (orderRECID != null) {
                var typingMsg = txtInput.text
                if (typingMsg != null && typingMsg.isNotEmpty()){
                    // A copy of the text goes to the task, so clearing the field on the next line
                    // does not affect what is sent.
                    SendMessageToServer(this,typingMsg.toString()).execute()
                }
                txtInput.setText("")
            }
        }

        val llTextField = findViewById<LinearLayout>(R.id.llTextField)
        // Runs once the text field has a real height: the fab is sized to match it, and the
        // listener then removes itself, so later growth of the field does not resize the fab.
        llTextField?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (llTextField.measuredHeight > 0) {
                    // Above KitKat the fab matches the inner text field; on KitKat and below it
                    // matches the surrounding rlField.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
                        fab?.setCustomSize(llTextField.measuredHeight)
                    }else{
                        val rlField = findViewById<RelativeLayout>(R.id.rlField)
                        fab?.setCustomSize(rlField.measuredHeight)
                    }
                    fab?.requestLayout()
                    llTextField.removeOnLayoutChangeListener(this)
                }
            }
        })
    }

    private fun suggestionClicked(position:Int){
        // Ignores taps that arrive before suggestions load or with a position past the current
        // list.
        if (suggestionList.isNotEmpty() && position < suggestionList.size){
            var typingMsg = txtInput.text
            if (typingMsg != null && typingMsg.isNotEmpty()) {
                // Appends with a separating space, for example "Hi" plus "On my way" gives "Hi On
                // my way"; an empty field just takes the suggestion.
                txtInput.setText(txtInput.text.toString() + " " +suggestionList[position].suggestion)
            }else{
                txtInput?.setText(suggestionList[position].suggestion)
            }
            typingMsg = txtInput.text
            if (typingMsg != null){
                // Moves the cursor to the end so further typing continues after the inserted text.
                txtInput?.setSelection(typingMsg.length)
            }
        }
    }
    private fun unregisterBroadcast(){
        if(blnIsRegistered) {
            unregisterReceiver(broadcastReceiver)
            blnIsRegistered = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    /**
     * Reloading here refreshes the chat every time the screen returns to the front, catching
     * messages that came in while it was paused.
     */
    override fun onResume() {
        super.onResume()
        isVisible = true

        val getMessageFromServer = GetMessageFromServer(this)
        getMessageFromServer.execute()

        if(!blnIsRegistered){
            val brFilter = IntentFilter("IncomingChat")
            val handler = Handler(Looper.getMainLooper())

            // Not exported, so only broadcasts from inside the app arrive, and onReceive runs on
            // the main thread through the main-looper handler.
            ContextCompat.registerReceiver(this, broadcastReceiver, brFilter, null, handler, ContextCompat.RECEIVER_NOT_EXPORTED)
            blnIsRegistered = true
        }
    }

    // Receiver for incoming chat broadcast
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            if (extras != null) {
                val message = extras.getString("message")
                // Overwrites the order with the broadcast's value, which is null when the extra is
                // absent, so later sends and loads use whichever order the latest broadcast named.
                orderRECID = extras.getString("orderRECID")

                Log.e("receiver", "" + message)
                if (message != null) {
                    if (message.isNotEmpty()) {
                        // A broadcast that arrives while paused does not fetch; onResume reloads
                        // anyway.
                        if (isVisible) {
                            val getMessageFromServer = GetMessageFromServer(this@ActMessaging)
                            getMessageFromServer.execute()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends one message for the current order, then reloads the whole chat so the sent message
     * appears from the server list.
     */
    private class SendMessageToServer(activity:ActMessaging,private val text:String) : AsyncTask<String, Void, ObjChatBox>() {
        private val mActivityRef: WeakReference<ActMessaging> = WeakReference(activity)
        private var objChatBox: ObjChatBox? = null

        override fun doInBackground(vararg strings: String): ObjChatBox? {
            // If the activity has been collected, or onDestroy cleared orderRECID or
            // clsWebService, nothing is sent and the result is null.
            mActivityRef.get()?.run {
                orderRECID?.let {
                    objChatBox = clsWebService?.passSendChat(it, text)
                }
            }
            return objChatBox
        }

        override fun onPostExecute(objChatBox: ObjChatBox?) {
            try {
                mActivityRef.get()?.run {
                    if (objChatBox != null){
                        // A return value of "0" is treated as failure and shows a toast; any other
                        // value triggers a reload. A null result shows nothing.
                        if (objChatBox.strReturn != "0"){
                            val getMessageFromServer = GetMessageFromServer(this)
                            getMessageFromServer.execute()
                        }else{
                            Toast.makeText(this, R.string.unable_send, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
            }
        }
    }

    /**
     * Fetches the full message list for the current order and replaces the adapter's list with it.
     */
    private class GetMessageFromServer(activity:ActMessaging) : AsyncTask<String, Void, ArrayList<ObjChatBox>>() {
        private val mActivityRef: WeakReference<ActMessaging> = WeakReference(activity)
        private var chatBoxList: ArrayList<ObjChatBox> ?= null

        override fun onPreExecute() {
            super.onPreExecute()
            mActivityRef.get()?.run {
                // The progress bar is shown before the request and hidden in onPostExecute,
                // including on the exception path.
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            }
        }

        override fun doInBackground(vararg strings: String): ArrayList<ObjChatBox> ? {
            mActivityRef.get()?.run {
                orderRECID?.let {
                    chatBoxList = clsWebService?.passGetChat(it)
                }
            }
            return chatBoxList
        }

        override fun onPostExecute(chatBoxList: ArrayList<ObjChatBox>?) {
            try {
                mActivityRef.get()?.run {
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    if (chatBoxList !=null){
                        // An empty or null result leaves the previously shown messages in place
                        // instead of clearing them.
                        if (chatBoxList.isNotEmpty()){
                            messageAdapter?.chatMessageList = chatBoxList
                            messageAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            } catch (e: Exception) {
                mActivityRef.get()?.run {
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                }
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
            }
        }
    }

    /**
     * Fetches the predefined quick replies for a locale code and hands them to both the activity
     * and the suggestion adapter.
     */
    private class GetSuggestionFromServer(activity:ActMessaging,private val strCode:String) : AsyncTask<String, Void, ArrayList<ObjSuggestion>>() {
        private val mActivityRef: WeakReference<ActMessaging> = WeakReference(activity)
        private var suggestionList: ArrayList<ObjSuggestion> ?= null

        override fun doInBackground(vararg strings: String): ArrayList<ObjSuggestion> ? {
            mActivityRef.get()?.run {
                // The qualified name picks this task's own field, not the activity's field of the
                // same name that the run receiver would otherwise expose.
                this@GetSuggestionFromServer.suggestionList = clsWebService?.getPredefineChatList(strCode)
            }
            return suggestionList
        }

        override fun onPostExecute(suggestionList: ArrayList<ObjSuggestion>?) {
            try {
                mActivityRef.get()?.run {
                    if (suggestionList !=null){
                        if (suggestionList.isNotEmpty()){
                            // Here this is the activity, so its list is replaced, keeping
                            // suggestionClicked's bounds check and lookup in line with the
                            // adapter's contents.
                            this.suggestionList = suggestionList
                            mSuggestionAdapter.updateSuggestions(suggestionList)
                        }
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The flag lives in the companion object, so it is shared by all instances of this
        // activity rather than held by each one.
        isVisible = false
        unregisterBroadcast()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterBroadcast()

        // Clearing these makes any task still running see null web service or order and return
        // without doing work.
        mGlobal = null
        mContext = null
        messageAdapter = null
        clsWebService = null
        clsCommonFunction = null
        orderRECID = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
    companion object {
        private var isVisible = false
    }
}
