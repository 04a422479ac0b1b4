/*
 * Shows a short-lived screen titled with the payment string, then closes itself after five
 * seconds. On create it registers itself with Global as the current activity and applies the
 * device's default locale. It styles the action bar title with a custom typeface span and logs the
 * data of any VIEW intent that opened it. attachBaseContext wraps the base context through
 * LocaleHelper so resources resolve in the chosen locale from the start.
 */
package my.com.evberia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import my.com.evberia.Global;
import my.com.evberia.R;
import my.com.evberia.tools.CustomFontsLoader;
import my.com.evberia.tools.CustomTFSpan;
import my.com.evberia.tools.LocaleHelper;

public class ActProcess extends AppCompatActivity {

    private Global global;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // getApplicationContext returns the Application object; the cast works only because that
        // object is a Global, and any other class would throw ClassCastException.
        global = (Global) getApplicationContext();
        global.setCurrentActivity(this);
        global.setCurrentActivityClass("ActProcess");
        //binding
        setContentView(R.layout.activity_process);
        //language
        String currentLang = Locale.getDefault().toString();
        // Locale.toString gives forms like "en_US", and that value is passed straight to
        // LocaleHelper.
        LocaleHelper.INSTANCE.setLocale(this, currentLang);
        //typeface
        CustomTFSpan fontSpan = new CustomTFSpan(CustomFontsLoader.INSTANCE.getTypeface(this, 0));
        SpannableString toolbarTitle = new SpannableString(getString(R.string.payment_title));
        // The span covers the whole title, from 0 to its length; EXCLUSIVE_EXCLUSIVE means text
        // later inserted at either edge is not styled.
        toolbarTitle.setSpan(fontSpan, 0, toolbarTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //action bar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the title and
        // colour are skipped then.
        if (actionBar != null) {
            actionBar.setTitle(toolbarTitle);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.black1)));
        }
        //handle intent
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Log.e("intent string",""+intent.getData());
        // Only ACTION_VIEW intents have their data URI logged; other actions just get the first
        // log line.
        if (Intent.ACTION_VIEW.equals(action)) {
            Log.e("intent",""+intent.getDataString());
            Uri data = intent.getData();
            if (data!=null) {
                Log.e("uri",""+data.toString());
            }
        }
        //call load component
        loadComponents();
    }

    //load component
    public void loadComponents() {
        //finish this activity
        final Handler handler = new Handler();
        // The no-argument Handler binds to this thread's Looper, the main thread here. The
        // runnable keeps the activity referenced until it fires, and finish() runs 5000 ms later
        // even if the user has already left.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 5000); //5 seconds
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before super sees it, so the locale applies before onCreate
        // inflates any layout.
        super.attachBaseContext(LocaleHelper.INSTANCE.onAttach(base));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        global = null;
        Runtime.getRuntime().runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

}
