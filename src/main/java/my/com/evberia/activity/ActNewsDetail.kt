/*
 * Shows one news item passed in through Intent extras (title, date, content, link and cover image)
 * under an action bar whose title is drawn in a custom typeface. onCreate registers the activity
 * with the Global application object and reads the extras. It then fills the views, wires the link
 * to WebViewActivity, loads the cover through Glide or hides it, and finally calls loadAds to add
 * a banner. A slide-in transition is applied on open and a slide-out in finish(), and onDestroy
 * drops every held reference.
 */
package my.com.evberia.activity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.LocaleHelper

class ActNewsDetail : AppCompatActivity() {
    private var global : Global? = null
    /**
     * These hold the Intent extras read in onCreate; each stays null until then and is reset in
     * onDestroy.
     */
    private var title : String? = null
    private var date : String? = null
    private var content : String? = null
    private var URL : String? = null
    private var imgURL : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The entering animation pair is set here; the matching exit pair is set in finish().
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_slide)
        setContentView(R.layout.details_layout)

        // The cast throws ClassCastException if the application class is not Global.
        global = applicationContext as Global
        global?.setCurrentActivity(this)
        global?.setCurrentActivityClass("DetailsActivity")

        // Locale.toString() gives a tag such as "en_US", which LocaleHelper reapplies to this
        // activity.
        val currentLanguage = Locale.getDefault().toString()

        LocaleHelper.setLocale(this, currentLanguage)

        // The !! throws NullPointerException if the loader returns no typeface for index 0.
        val myCustomTypeface: Typeface = CustomFontsLoader.getTypeface(this, 0)!!
        val customTFSpan = CustomTFSpan(myCustomTypeface)
        val builder = SpannableString(getString(R.string.news_detail))
        // The span covers the whole string, from 0 to length, so every character of the title uses
        // the custom font.
        builder.setSpan(customTFSpan, 0, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar?.title = builder
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.black1)))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = intent.getStringExtra("Title")
        date = intent.getStringExtra("Date")
        content = intent.getStringExtra("Content")
        URL = intent.getStringExtra("URL")
        imgURL = intent.getStringExtra("Image")

        findViewById<TextView>(R.id.lbl_detail_title)?.text = title
        // The date is written only when the extra exists, so the layout's own text stays
        // otherwise; title and content are assigned even when null, which leaves the views empty.
        date?.let { findViewById<TextView>(R.id.lbl_detail_date)?.text = it }
        findViewById<TextView>(R.id.lbl_description)?.text = content

        // Copying to a local val lets the click lambda capture the value already checked by
        // isNullOrEmpty; with no link, the label keeps its layout visibility.
        val url = URL
        if(!url.isNullOrEmpty()) {
            findViewById<TextView>(R.id.lbl_detail_url)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.lbl_detail_url)?.setOnClickListener {
                var intent = Intent(it.context, WebViewActivity::class.java)
                intent.putExtra("URL", url)
                intent.putExtra("Title", "")
                it.context.startActivity(intent)
            }
        }

        // A null image extra changes nothing; an empty string hides the cover and shows the title
        // label instead.
        imgURL?.let {
            if(it.isNotEmpty()){
                Glide.with(this).load(it).into(findViewById<ImageView>(R.id.cover_bg_details))
            } else {
                findViewById<TextView>(R.id.lbl_detail_title).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.cover_bg_details).visibility = View.GONE
            }
        }

        loadAds()
    }

    /**
     * Uses the ad key whose counterNo is "4"; when none matches, googleAdsKeys is null and
     * adUnitId is set to null.
     */
    private fun loadAds(){
        val adRequest: AdRequest

        var googleAdsKeys = global?.googleAdsKeys?.find {
            it.counterNo == "4"
        }

        adRequest = AdRequest.Builder().build()

        val adView = AdView(this)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = googleAdsKeys?.key
        findViewById<RelativeLayout>(R.id.layoutAds)?.addView(adView)

        adView.adListener = object: AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            // Failures are only recorded to Crashlytics and logcat; the view stays in place.
            override fun onAdFailedToLoad(adError : LoadAdError) {
                // Code to be executed when an ad request fails.
                FirebaseCrashlytics.getInstance().log(adError.message)
                Log.e("ActNewsDetails", "adError.message " + adError.message)
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        }

        // Only a status of true shows the banner, but loadAd below runs in every case.
        if(googleAdsKeys?.status == true) {
            adView.visibility = View.VISIBLE
        } else {
            adView.visibility = View.GONE
        }
        adView.loadAd(adRequest)
    }

    /**
     * The up arrow goes through onBackPressed, so leaving ends in finish() and its slide-out
     * transition.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Wraps the base context through LocaleHelper before any resources are resolved.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    override fun finish() {
        super.finish()
        /**IMPORTANT: Need override pending transition after finish()*/
        overridePendingTransition(R.anim.no_slide, R.anim.slide_out_right)
    }

    /**
     * Clears references after super.onDestroy(); the gc calls only request a collection.
     */
    override fun onDestroy() {
        super.onDestroy()
        global = null

        title = null
        date = null
        content = null
        URL = null
        imgURL = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
