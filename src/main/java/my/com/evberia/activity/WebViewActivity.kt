/*
 * Shows a web page in a WebView and, for payment or card-binding flows, reports a success flag
 * back to the caller. onCreate reads the intent extras into fields and sets up the toolbar. It
 * then calls loadComponent to bind the views and loadContent to clear the session, configure the
 * WebView and load the URL by GET or POST. The WebViewClient checks each finished page URL and,
 * when a return page carries a status query parameter, closes the activity with a boolean result.
 * The options menu can print the current page, and back navigation walks the WebView history
 * before closing.
 */
package my.com.evberia.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import java.util.Locale
import my.com.evberia.R
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.LocaleHelper

class WebViewActivity : AppCompatActivity() {
    private var webView: WebView? = null
    private var pnlProgressbar: LinearLayout? = null
    /**
     * Page to load. When it is null, loadContent loads nothing.
     */
    private var url: String? = null
    /**
     * When true, the page is requested with postUrl and the data extra as the body instead of
     * loadUrl.
     */
    private var blnUrlPost = false
    private var strTitle: String? = null
    private var data: String? = null
    /**
     * Payment mode hides the back arrow and makes onBackPressed ignore the back key unless the
     * instruction page flag is also set.
     */
    private var blnIsPayment = false
    private var blnIsInstructionPage = false
    private var blnIsEVPPage = false
    private var needFitScreen = false
    /**
     * Controls whether the print item in the options menu is visible.
     */
    private var showStatementMenu = false
    private var clsCommonFunction : ClsCommonFunction? = null
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        setContentView(R.layout.activity_webview)
        // The title, toolbar and load path all depend on these extras. Missing booleans default to
        // false and missing strings stay null.
        url = intent.getStringExtra("URL")
        data = intent.getStringExtra("Data")
        strTitle = intent.getStringExtra("Title")
        blnUrlPost = intent.getBooleanExtra("Post", false)
        blnIsPayment = intent.getBooleanExtra("Payment", false)
        blnIsEVPPage = intent.getBooleanExtra("IsEVPPage", false)
        needFitScreen = intent.getBooleanExtra("needFitScreen", false)
        showStatementMenu = intent.getBooleanExtra("showStatementMenu", false)
        // Change App Language
        LocaleHelper.setLocale(this@WebViewActivity, Locale.getDefault().toString())
        clsCommonFunction = ClsCommonFunction()
        Log.d("LINK", url.toString())

        // The !! makes onCreate throw if the loader returns no typeface for index 0.
        val customFont = CustomFontsLoader.getTypeface(this@WebViewActivity, 0)!!
        val customTFSpan = CustomTFSpan(customFont)

        // A null title becomes the text "null" through toString. The span always covers the whole
        // title, from 0 to its length.
        val name: String = strTitle.toString()
        val builder = SpannableString(name)
        builder.setSpan(customTFSpan, 0, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = builder
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@WebViewActivity, R.color.black1)))

        if (blnIsPayment) {
            // Hide the back icon during payment
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // Set title & back icon for instruction page
        blnIsInstructionPage = url?.contains("static_qr.aspx") == true
        if (blnIsInstructionPage) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.title = getString(R.string.confirmation)
        }

        // loadComponent must come first, because every WebView call in loadContent uses ?. on the
        // webView field and would silently do nothing while it is still null.
        loadComponent()
        loadContent()
    }

    private fun loadComponent() {
        webView = findViewById(R.id.webView)
        pnlProgressbar = findViewById(R.id.pnlProgressbar)
    }

    private fun loadContent() {
        // Runs before the settings and load so the page starts with no cookies, history or form
        // data left from an earlier visit.
        clearSession()

        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        webView?.clearCache(true)

        // Zoom is enabled by pinch only, since the on-screen zoom buttons are switched off.
        if (blnIsEVPPage) {
            // Enable zooming without on-screen zoom controls
            webView?.settings?.setSupportZoom(true)
            webView?.settings?.builtInZoomControls = true
            webView?.settings?.displayZoomControls = false
        }
        // These three settings work together. A wide viewport with overview mode lays the page out
        // at its full width, and scale 1 lets the WebView shrink it to fit.
        if (needFitScreen) {
            webView?.setInitialScale(1)  // Smallest initial scale so the page fits the screen
            webView?.settings?.useWideViewPort = true  // Use a wide viewport
            webView?.settings?.loadWithOverviewMode = true  // Load content with overview mode
        }

        webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                if(url.contains("www.mobile88.com") && blnIsPayment){
                    pnlProgressbar?.visibility = View.GONE
                } else {
                    if(url.contains("https://www.mcash.my/") && blnIsPayment){
                        pnlProgressbar?.visibility = View.GONE
                    } else {
                        pnlProgressbar?.visibility = View.GONE
                    }
                }
                val uriFromPayment = Uri.parse(url)
                //Static Payment Return include QR Payment
                if (url.contains("Static_Payment_Return") || url.contains("BindCard") || url.contains("Payment_BackStatus_Ret")) {
                    val strRet = uriFromPayment.getQueryParameter("status")
                    if (strRet != null) {
                        if (strRet == "1") {
                            finishActivity(true)
                        } else {
                            finishActivity(false)
                        }
                    }
                }
            }
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // With no error object there is nothing to describe, so the request is cancelled
                // without showing a dialog.
                if (error == null && handler != null){
                    handler.cancel()
                }
                if (error != null) {
                    val builder = AlertDialog.Builder(this@WebViewActivity)
                    var message = ""
                    // Only these four error types get a specific sentence. Any other primary error
                    // leaves message empty, so the dialog shows only the closing question.
                    when (error.primaryError) {
                        SslError.SSL_NOTYETVALID -> message = "The certificate is not yet valid. "
                        SslError.SSL_EXPIRED -> message = "The certificate has expired. "
                        SslError.SSL_IDMISMATCH -> message = "The certificate hostname mismatch. "
                        SslError.SSL_UNTRUSTED -> message = "The certificate authority is not trusted. "
                    }
                    message += "Do you want to continue anyway?"
                    builder.setTitle("SSL Certificate Error")
                    builder.setMessage(message)
                    builder.setPositiveButton("OK") { dialog, which ->
                        dialog.dismiss()
                        handler?.cancel()
                    }
                    builder.setNegativeButton("Cancel") { dialog, which ->
                        dialog.dismiss()
                        handler?.cancel()
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
            }
        }
        Log.d("url", url.toString())

        // In POST mode the data string is sent as the body using the platform default charset. If
        // data is null, nothing is loaded at all.
        if (url != null) {
            if (!blnUrlPost) {
                webView?.loadUrl(url!!)
            } else {
                if (data != null) {
                    webView?.postUrl(url!!, data?.toByteArray()!!)
                }
            }
        }
    }


    /**
     * The result code is RESULT_OK in both cases. The caller can tell success from failure only
     * through the boolean status extra.
     */
    private fun finishActivity(status: Boolean){
        val intent = Intent()
        intent.putExtra("status", status)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Below Lollipop, cookies are cleared through CookieSyncManager, which is started before the
     * removal and synced after it so the change is written out. On Lollipop and later,
     * removeAllCookies with no callback followed by flush does the same. CookieManager is shared
     * across the process, so this clears cookies for every WebView in the app.
     */
    @SuppressLint("NewApi")
    private fun clearSession() {
        webView?.clearCache(true)
        webView?.clearHistory()
        webView?.clearFormData()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val cookieSyncManager =
                CookieSyncManager.createInstance(this@WebViewActivity)
            cookieSyncManager.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeExpiredCookie()
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        } else {
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
        }
    }

    /**
     * Sends the current WebView page to the system print service as an A4 job at 600 by 600 dpi.
     * Below KitKat it does nothing. On Lollipop and later the adapter gets a document name. If
     * webView is null, no adapter is created and no job starts.
     */
    private fun print() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val printManager =
                getSystemService(PRINT_SERVICE) as PrintManager
            val printAdapter: PrintDocumentAdapter? =
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                        webView?.createPrintDocumentAdapter("EvbeRia ")
                    }
                    else -> {
                        webView?.createPrintDocumentAdapter()
                    }
                }

            if (printAdapter != null) {
                val builder = PrintAttributes.Builder()
                val attributes = builder
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(
                        PrintAttributes.Resolution(
                            "pdf",
                            "pdf",
                            600,
                            600
                        )
                    )
                    .build()

                printManager.print("EvbeRia", printAdapter, attributes)
            }
        }
    }

    /**
     * Outside payment mode, back first steps through the WebView history and closes the activity
     * only when there is none left. In payment mode, back does nothing unless the instruction page
     * flag is also set; in that case the same history-then-close rule applies.
     */
    override fun onBackPressed() {
        if (!blnIsPayment) {
            webView?.apply {
                if (canGoBack()) {
                    goBack()
                    return
                }
            }
            super.onBackPressed()
        }
        if(blnIsInstructionPage && blnIsPayment){
            webView?.apply {
                if (canGoBack()) {
                    goBack()
                    return
                }
            }
            super.onBackPressed()
        }
    }



    /**
     * This assumes the first item of menu_statement has a BitmapDrawable icon, because the cast
     * throws otherwise. The icon is rescaled to 24 by 24 dp converted to pixels, and the item
     * stays hidden unless showStatementMenu was passed as true.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.menu_statement, menu)

        val item = menu.getItem(0)
        val drawable = item.icon

        val imgHeight = clsCommonFunction!!.convertDpToPixel(this@WebViewActivity, 24)
        val imgWidth = clsCommonFunction!!.convertDpToPixel(this@WebViewActivity, 24)

        val bitmap = (drawable as BitmapDrawable).bitmap
        val newDrawable: Drawable =
            BitmapDrawable(resources, Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, true))

        menu.getItem(0).icon = newDrawable
        menu.getItem(0).isVisible = showStatementMenu

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The toolbar back arrow goes through onBackPressed, so it follows the same payment rules as
     * the hardware back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save_statement -> {
                print()
                return true
            }
            android.R.id.home -> {
                this@WebViewActivity.onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * LocaleHelper wraps the base context before the activity uses it, so resources resolve in the
     * chosen language.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    /**
     * Uses the same fade as onCreate when closing, including when finishActivity ends the
     * activity.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Clears the view and string fields once the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        webView = null
        pnlProgressbar = null

        url = null
        strTitle = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
