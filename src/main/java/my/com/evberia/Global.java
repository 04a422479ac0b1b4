/*
 * Holds app-wide state that the app's screens share: the activity currently in front and its class
 * name, references to the map, wait, wallet and top-up screens, and two driver flags. onCreate
 * starts Firebase, Mobile Ads, an activity lifecycle handler and OneSignal push before any screen
 * runs. A screen reaches this object by casting getApplicationContext() and registers itself
 * through the setters, as ActProcess does in its onCreate. Other code can then read those
 * references through the getters. Apart from getInstance, the fields are plain references with no
 * locking, so reads and writes are expected on the main thread.
 */
package my.com.evberia;

import android.app.Activity;
import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.onesignal.OneSignal;

import java.util.ArrayList;

import my.com.evberia.activity.ActWait;
import my.com.evberia.activity.MapsActivity;
import my.com.evberia.fragment.EzWallet;
import my.com.evberia.fragment.TopUp;
import my.com.evberia.model.GoogleAdsKey;
import my.com.evberia.tools.MyLifecycleHandler;

public class Global extends MultiDexApplication {

    /**
     * Assigned in onCreate to this object itself, so it is null until onCreate has run.
     */
    private Global mInstance;
    //for current activity
    private Activity currentActivity;
    /**
     * A plain string each screen sets for itself, e.g. "ActProcess"; renaming a class does not
     * change it.
     */
    private String strCurrentActivityClassName;
    //map activity
    private MapsActivity mapActivity;
    //wait
    private ActWait actWait;
    //ezWallet
    private EzWallet ezWallet;

    //topUp
    private TopUp topUp;
    //driver idle flag
    private Boolean isDriverIdle = false;
    //lock reset idle flag
    private Boolean lockResetIdle = false;
    //rental payment ok
    public Boolean rentalPaymentSuccess = false;
    //need to show
    public Boolean needShow= false;
    //one signal app id
    private final String ONESIGNAL_ID = "YOUR_ONESIGNAL_APP_ID";

    /**
     * Public and mutable, it starts empty and callers read or fill it directly.
     */
    public ArrayList<GoogleAdsKey> googleAdsKeys = new ArrayList<>();

    //attach to base
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the extra dex files are loaded before onCreate
        // touches classes that may live in them.
        MultiDex.install(this);
    }

    //create
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        FirebaseApp.initializeApp(this);
        // Both SDKs are started here, before any activity exists, so screens can use them at once.
        MobileAds.initialize(this);
        //check activity lifecycle
        this.registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        //one signal
        OneSignal.initWithContext(this, ONESIGNAL_ID);
    }

    /**
     * The lock only guards this one read; after onCreate it returns this same object.
     */
    public synchronized Global getInstance(){
        return mInstance;
    }

    //for current activity
    public Activity getCurrentActivityInstance() {
        return currentActivity;
    }
    public Activity getCurrentActivity() {
        // This goes through getInstance, so it throws a NullPointerException if called before
        // onCreate has set mInstance.
        return getInstance().getCurrentActivityInstance();
    }
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
    //for current activity class name
    public String getCurrentActivityClassInstance() {
        return strCurrentActivityClassName;
    }
    public String getCurrentActivityClass() {
        return getInstance().getCurrentActivityClassInstance();
    }
    public void setCurrentActivityClass(String pClass) {
        this.strCurrentActivityClassName = pClass;
    }
    //map activity
    public void setMapActivity(MapsActivity ctx) {
        // Keeps a strong reference to the activity until it is replaced; it stays null until a map
        // screen sets it.
        mapActivity = ctx;
    }
    public MapsActivity getMapActivity() {
        return mapActivity;
    }
    //wait activity
    public void setActWait(ActWait ctx) {
        actWait = ctx;
    }
    public ActWait getActWait() {
        return actWait;
    }
    //ezWallet
    public void setEzWallet(EzWallet ctx) {
        ezWallet = ctx;
    }
    public EzWallet getEzWallet() {
        return ezWallet;
    }
    //topUp
    public void setTopUp(TopUp ctx) {
        topUp = ctx;
    }
    public TopUp getTopUp() { return topUp; }
    //driver idle flag
    public void setDriverIdle(Boolean val) {
        // The flag is a boxed Boolean, so a null passed here comes back from getDriverIdle, and
        // unboxing it in a caller throws.
        isDriverIdle = val;
    }
    public Boolean getDriverIdle() {
        return isDriverIdle;
    }
    //lock reset idle
    public void setLock(Boolean val) {
        // The lock flag is stored apart from the idle flag; nothing here ties the two together.
        lockResetIdle = val;
    }
    public Boolean getLock() {
        return lockResetIdle;
    }
}
