/*
 * Runs the driver's main map screen. It shows a Google Map that follows the device location,
 * switches the driver between online and standby, and opens menu pages as fragments in an overlay
 * frame above the map. onCreate wires the views, bottom sheet, drawer and button handlers, and
 * onMapReady then styles the map and registers a LocationCallback that moves the camera while
 * allowUpdateCamera is true. The online flag lives in onlineStatus, is copied into ClsLogin's
 * instance and is sent to the web service by the UpdateOnlineStatus task. Interface callbacks
 * update distance, penalty, zone warning and balances on the UI thread, while GetHeatMapData
 * redraws a heatmap overlay every 60 seconds until the toggle is turned off.
 */
package my.com.evberia.activity

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.maps.android.heatmaps.HeatmapTileProvider

import java.lang.ref.SoftReference
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.adapter.BalanceAdapter
import my.com.evberia.cls.ClsAlarmService
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsCommonUtilities
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.fragment.AdvanceBooking
import my.com.evberia.fragment.DriverIdle
import my.com.evberia.fragment.EzWallet
import my.com.evberia.fragment.HistoryDaily
import my.com.evberia.fragment.HistoryMonthly
import my.com.evberia.fragment.Incentive
import my.com.evberia.fragment.NewHistory
import my.com.evberia.fragment.News
import my.com.evberia.fragment.Penalty
import my.com.evberia.fragment.Referral
import my.com.evberia.fragment.Reminder
import my.com.evberia.fragment.SOS
import my.com.evberia.fragment.Settings
import my.com.evberia.fragment.PaymentFragment
import my.com.evberia.googleapi.GeoAddr
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.listener.ResponseListener
import my.com.evberia.model.ResponseMonthlyReport
import my.com.evberia.notification.RegistrationJobIntentService
import my.com.evberia.obj.ObjHistoryDetail
import my.com.evberia.obj.ObjWebServiceReturn
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.ExceptionHandler
import my.com.evberia.tools.LocaleHelper
import my.com.evberia.widget.CustomMapFragment
import my.com.evberia.widget.MapWrapperLayout

/**
 * The activity is its own map-ready callback, drawer listener, IMapsActivity and listener for
 * DriverIdle, HistoryMonthly and HistoryDaily, so fragments and helpers report back by calling its
 * overrides directly.
 */
class MapsActivity : AppCompatActivity(),
        OnMapReadyCallback,
        NavigationView.OnNavigationItemSelectedListener, IMapsActivity, DriverIdle.DriverIdleListener, HistoryMonthly.HistoryMonthlyListener, HistoryDaily.HistoryDailyListener {

    //Class Global variables
    private var getHeatMapData: GetHeatMapData? = null
    /**
     * Taken from applicationContext in onCreate and set to null in onDestroy, so code that runs
     * after destruction sees null here.
     */
    private var global: Global? = null
    /**
     * The hamburger indicator is enabled only while the standby map is showing; each page, the
     * online mode and the penalty screen turn it off, and the end of the fade in backToMapFragment
     * turns it back on.
     */
    var toggle: ActionBarDrawerToggle? = null
    private var growAnimation: Animation? = null
    private var shrinkAnimation: Animation? = null

    //Class Global - Google Map
    private var mMap: GoogleMap? = null
    /**
     * Camera target: it starts as ClsCommonUtilities.DEFAULT_LATLNG in onMapReady and is then
     * replaced by the last known location, or by live fixes while allowUpdateCamera is true.
     */
    private var mLatLng: LatLng? = null
    /**
     * Last known location read by getMyLocation; onResume passes it to the mock-location check.
     */
    private var location: Location? = null
    /**
     * Created in addLocationListener once the map is ready; onResume registers it again and
     * onPause removes it, so it stays null until onMapReady runs.
     */
    private var locationListener: LocationCallback? = null
    /**
     * handleHeat and runnableHeat belong together: while the heatmap is on they hold the pending
     * one-minute refresh, and both are cleared when the toggle is switched off or the activity is
     * destroyed.
     */
    private var handleHeat: Handler? = null
    private var runnableHeat: Runnable? = null
    /**
     * mProvider and mOverlay are reused when both exist, so a refresh swaps the data instead of
     * adding a second overlay.
     */
    private var mProvider: HeatmapTileProvider? = null
    private var mOverlay: TileOverlay? = null
    /**
     * The row of on, standby and off buttons; it is hidden on the penalty screen and shown again
     * when the penalty ends.
     */
    var controlLayout: LinearLayout? = null
    /**
     * Options menu kept from onCreateOptionsMenu so backToMapFragment can hide item 0 again.
     */
    private var menu: Menu? = null
    private var btnStreetHailing: Button? = null
    /**
     * Default locale string, for example "en_US", passed to LocaleHelper in onCreate.
     */
    private var strCode: String? = null
    /**
     * Root view of the map fragment; onMapReady searches it for the location button.
     */
    private var mapView: View? = null

    //Class Balance Section
    private var adapter: BalanceAdapter? = null

    //Class Activity and Fragment
    private var fragment: Fragment? = null
    /**
     * Bottom sheet behaviour; its callback only records whether the sheet is collapsed or
     * expanded.
     */
    private var behavior: BottomSheetBehavior<*>? = null
    /**
     * Last booking count written into the drawer menu; setMenuCounter skips the UI work when the
     * count is unchanged.
     */
    private var totalAdvancedBooking = 0

    //Camera follows the driver until the map is dragged
    private var allowUpdateCamera = true

    //Class Track online and offline status
    private var onlineStatus = false
    private var showFAB = false

    /**
     * Container that holds the page fragment opened from the drawer, the top-up button or the
     * penalty flow.
     */
    var frameLayout: FrameLayout? = null
    /**
     * Separate container for the blocking DriverIdle screen, so it can sit on top of whatever page
     * frameLayout holds.
     */
    var blocklayout: FrameLayout? = null
    var bottomSheet: View? = null
    private var headerView: View? = null
    var clsCommonFunction: ClsCommonFunction? = null
    var clsWebService: ClsWebService? = null
    private var imgHeader: ImageView? = null
    private var txtDriverName: TextView? = null
    private var txtTaxiNo: TextView? = null
    private var txtEVPNo: TextView? = null
    private var layoutEVP: LinearLayout? = null
    /**
     * Zone warning bar; showZoneWarning shows or hides it, and it is hidden while the penalty
     * screen is up.
     */
    var rlWarning: RelativeLayout? = null
    /**
     * Instance of the bound ClsAlarmService, set when the connection completes and cleared when it
     * drops; it is also given to clsCommonFunction.
     */
    var mAlarm: ClsAlarmService? = null

    //Top Up section
    var btnTopup: ImageView? = null
    /**
     * Animated low-credit button, shown in place of btnTopup when updateRatingDetails reports low
     * credit.
     */
    var btnLowCredit: LottieAnimationView? = null
    /**
     * Tap target for top-up; it is disabled and hidden while online and disabled while a page is
     * open, which blocks a second PaymentFragment.
     */
    var rlTopup: RelativeLayout? = null

    //Ads
    private var mAdView: AdView? = null
    /**
     * Last wallet balance pushed into the pager; backToMapFragment compares it with ClsLogin's
     * value to decide whether to refresh.
     */
    private var strWalletBalance: String? = null

    //Boolean
    var isBottomSectionEmpty = true
    /**
     * mBounded is true only between onServiceConnected and onServiceDisconnected; onStart reads it
     * so it does not bind again while connected.
     */
    private var mBounded: Boolean = false
    /**
     * Set once bindService has been called, so onDestroy unbinds only a connection that was
     * actually requested.
     */
    private var mBindRequested: Boolean = false
    /**
     * Debounce flag: onBackPressed ignores presses until it is reset one second after the last
     * handled press.
     */
    private var isOnBackPressed = false

    //Penalty bottom sheet
    var isPenaltyScreen = false
    /**
     * True between onResume and onPause.
     */
    var isForeground = false

    /**
     * Connection to ClsAlarmService: connecting gives both the activity and clsCommonFunction the
     * service instance, and disconnecting clears the activity's copy.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            mBounded = false
            mAlarm = null
        }

        // The binder is cast to ClsAlarmService.LocalBinder, so this connection only works with
        // that service's binder; the service is also given this activity as its context.
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            mBounded = true
            val mLocalBinder = service as ClsAlarmService.LocalBinder
            mAlarm = mLocalBinder.alarmServiceInstance
            mAlarm?.mobjContext = this@MapsActivity
            clsCommonFunction?.mAlarm = mAlarm
        }
    }

    /**
     * Setup order matters here: clsCommonFunction must exist before the drawer toggle is handed to
     * it, and clsWebService must exist before updateLanguage runs, because updateLanguage calls
     * loadDriverDetails to build the balance pager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //toggle Animation
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // activity_main must be inflated before any findViewById below, since every lookup depends
        // on it.
        setContentView(R.layout.activity_main)

        //initialize common function and class
        clsCommonFunction = ClsCommonFunction()

        //region set toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        //endregion
        registerPushNotification()

        clsWebService = ClsWebService()
        // The locale is applied before updateLanguage, so the drawer titles and bottom sheet
        // labels are read in that language.
        strCode = Locale.getDefault().toString()
        // strCode is assigned on the line above, so the non-null assertion holds.
        LocaleHelper.setLocale(this@MapsActivity, strCode!!)
        updateLanguage()

        //region load google map
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as CustomMapFragment?
        mapView = mapFragment!!.view
        // The map arrives asynchronously in onMapReady; until then mMap is null and every mMap?.
        // call in this method does nothing.
        mapFragment.getMapAsync(this)
        //endregion

        //region global initialize
        global = applicationContext as Global
        // The activity registers itself in the shared Global as the current and map activity;
        // onResume and onPause set this again.
        global!!.currentActivity = this
        global!!.currentActivityClass = "MapsActivity"
        global!!.mapActivity = this
        // Uncaught exceptions on any thread without its own handler now go to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler(this))
        //endregion

        //region animation initialize
        growAnimation = AnimationUtils.loadAnimation(this, R.anim.simple_grow)
        // The grow and shrink animations are shared by the floating location button and the
        // heatmap toggle.
        shrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.simple_shrink)
        //endregion

        val distance = findViewById<TextView>(R.id.distance_text)
        // The distance label starts from clsWebService.distanceWithin; updateDistance changes it
        // later.
        distance?.text = clsWebService?.distanceWithin


        /**
         **************************************
         * Locate BOTTOM SHEET Layout Here
         **************************************
         */
        bottomSheet = findViewById<View>(R.id.activity_main).findViewById(R.id.bottom_sheet)
        // Tapping the incentive tile goes through onNavigationItemSelected with the drawer's
        // incentive item, so it opens the same Incentive page as the menu.
        findViewById<RelativeLayout>(R.id.bottom_sheet_incentive_layout)?.setOnClickListener {
            val navigationView = findViewById<NavigationView>(R.id.nav_view)
            val menuItem = navigationView.menu.findItem(R.id.nav_incentive)
            onNavigationItemSelected(menuItem)
        }
        // Only the collapsed and expanded states change showFAB; dragging, settling and hidden
        // states leave it as it was.
        behavior = BottomSheetBehavior.from<View>(bottomSheet!!)
        behavior!!.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        showFAB = true
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        showFAB = false
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })

        //region load navigation drawer
        toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout),
                findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)

        // The drawer toggle is attached to the drawer and synced, then handed to clsCommonFunction
        // so code elsewhere can change the indicator.
        val drawerLayout = findViewById<View>(R.id.drawer_layout) as? DrawerLayout
        drawerLayout?.addDrawerListener(toggle!!)
        toggle!!.syncState()
        clsCommonFunction!!.drawerToggle = toggle
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView?.setNavigationItemSelectedListener(this)
        // A null tint list makes the drawer icons show their own colours.
        findViewById<NavigationView>(R.id.nav_view)?.itemIconTintList = null
        //endregion


        //region Top Up layout initialize
        btnTopup = findViewById(R.id.button_top_up)
        // The top-up layout and the low-credit animation are looked up here; updateRatingDetails
        // switches which button is visible.
        rlTopup = findViewById(R.id.rl_top_up)
        btnLowCredit = findViewById(R.id.button_low_credit)
        //endregion


        //region define initial view
        controlLayout = findViewById(R.id.control_button)
        // frame_layout holds drawer pages and block_layout holds DriverIdle; both stay hidden
        // until something is placed in them.
        frameLayout = findViewById(R.id.frame_layout)
        blocklayout = findViewById(R.id.block_layout)
        btnStreetHailing = findViewById(R.id.street_hailing)
        //endregion

        clsCommonFunction?.getSharedPreferences(this)



        // Both the ClsLogin instance and its onlineStatus must be non-null here, or the assertions
        // throw and onCreate aborts.
        val instance = ClsLogin.getInstance()
        onlineStatus = instance!!.onlineStatus!!
        // Restores the online screen on start, matching what the on button does: the drawer is
        // locked, the heatmap toggle is shown, the cover is removed, top-up is hidden and the
        // incentive tile is greyed out and unclickable.
        if (onlineStatus) {
            toggle!!.isDrawerIndicatorEnabled = false
            findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            if (!allowUpdateCamera) {
                findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.floating_current_location_layout)?.startAnimation(growAnimation)
            }
            findViewById<FrameLayout>(R.id.floating_distance_layout)?.visibility = View.INVISIBLE
            findViewById<ToggleButton>(R.id.heatmap)?.visibility = View.VISIBLE
            findViewById<ToggleButton>(R.id.heatmap)?.startAnimation(growAnimation)
            findViewById<FrameLayout>(R.id.maps_cover)?.visibility = View.GONE
            findViewById<ImageButton>(R.id.button_on)?.background = ContextCompat.getDrawable(this@MapsActivity, R.drawable.button_on_pressed)
            findViewById<ImageButton>(R.id.button_standby)?.background = ContextCompat.getDrawable(this@MapsActivity, R.drawable.button_standby_released)
            findViewById<TextView>(R.id.bottom_sheet_incentive)?.background = ContextCompat.getDrawable(this@MapsActivity, R.drawable.bg_grey_round_5)
            findViewById<RelativeLayout>(R.id.bottom_sheet_incentive_layout)?.isClickable = false
            findViewById<ImageView>(R.id.incentiveNext)?.visibility = View.GONE
            rlTopup?.visibility = View.INVISIBLE
            rlTopup?.isEnabled = false
            hideStreetHailing()
        } else {
            findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            findViewById<FrameLayout>(R.id.floating_distance_layout)?.visibility = View.INVISIBLE
            findViewById<ToggleButton>(R.id.heatmap)?.visibility = View.INVISIBLE
            findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility = View.INVISIBLE
            hideStreetHailing()
        }

        //region Handle Current Location Event
        findViewById<FloatingActionButton>(R.id.current_location)?.setOnClickListener { v ->
            allowUpdateCamera = true
            // A fresh rotate animation is loaded on each tap.
            val rotate = AnimationUtils.loadAnimation(v.context, R.anim.rotate)
            findViewById<FloatingActionButton>(R.id.current_location)?.startAnimation(rotate)
            // Reads the last known location first; if there is none, the camera goes to the
            // previous mLatLng.
            getMyLocation()

            // Zoom 15 matches the zoom used in onMapReady and in the location callback.
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15f))
            if (findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility == View.VISIBLE) {
                findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility = View.INVISIBLE
                findViewById<FrameLayout>(R.id.floating_current_location_layout)?.startAnimation(shrinkAnimation)
            }
        }
        //endregion

        //region Handle Heat map Event
        findViewById<ToggleButton>(R.id.heatmap)?.setOnCheckedChangeListener({ _, isChecked ->
            if (isChecked) {
                // Starts a single fetch; GetHeatMapData schedules each later refresh itself, so
                // this is the only place the cycle starts.
                GetHeatMapData(this@MapsActivity).execute()
            } else {
                // Switching off removes the overlay and clears the provider's partner, so the next
                // switch-on builds a new provider and overlay.
                if (mOverlay != null) {
                    mOverlay?.remove()
                    mOverlay = null
                }
                // Removing the pending runnable ends the cycle; a task that is still running finds
                // the toggle unchecked in onPostExecute and schedules nothing.
                if (handleHeat != null) {
                    if (runnableHeat != null) {
                        handleHeat?.removeCallbacks(runnableHeat)
                    }
                    handleHeat = null
                    runnableHeat = null
                }
            }
        })
        //endregion

        //region Street Hailing
        btnStreetHailing?.setOnClickListener {
            // Street hailing opens as its own activity, not as a fragment in frameLayout.
            startActivity(Intent(this@MapsActivity, ActStreetHailing::class.java))
        }
        //endregion

        //region Handle On Event
        findViewById<ImageButton>(R.id.button_on)?.setOnClickListener {
            //region Handle Online Status
            onlineStatus = true
            //endregion

            UpdateOnlineStatus(this@MapsActivity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            // The executor is the thread pool, so this status call does not wait behind heatmap
            // fetches, which use the serial execute(). Top-up is hidden while online, and tapping
            // its area calls getToastWarning.
            rlTopup?.visibility = View.INVISIBLE
            rlTopup?.isEnabled = false
            toggle?.isDrawerIndicatorEnabled = false
            // The local flag, ClsLogin's copy and the server are all set, so other screens reading
            // ClsLogin see the same state.
            ClsLogin.getInstance()?.onlineStatus = true
            // The lock flag in Global is cleared on going online.
            global?.lock = false
            // Map gestures are only on while online; standby and penalty turn them off.
            mMap?.uiSettings?.setAllGesturesEnabled(true)
            findViewById<ImageButton>(R.id.button_on)?.background = ContextCompat.getDrawable(this@MapsActivity, R.drawable.button_on_pressed)
            findViewById<ImageButton>(R.id.button_standby)?.background = ContextCompat.getDrawable(this@MapsActivity, R.drawable.button_standby_released)
            findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            //region Floating current location
            if (findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility == View.INVISIBLE && !allowUpdateCamera) {
                // The recenter button reappears only if the map was dragged away earlier
                // (allowUpdateCamera false).
                findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.floating_current_location_layout)?.startAnimation(growAnimation)
            }
            //endregion

            //region Floating Distance
            if (findViewById<FrameLayout>(R.id.floating_distance_layout)?.visibility == View.INVISIBLE) {
                findViewById<FrameLayout>(R.id.floating_distance_layout)?.visibility = View.INVISIBLE
            }
            //endregion

            //region heatmap button
            if (findViewById<ToggleButton>(R.id.heatmap)?.visibility == View.INVISIBLE) {
                // The heatmap toggle is only reachable while online.
                findViewById<ToggleButton>(R.id.heatmap)?.visibility = View.VISIBLE
                findViewById<ToggleButton>(R.id.heatmap)?.startAnimation(growAnimation)
            }
            //endregion

            findViewById<TextView>(R.id.bottom_sheet_incentive)?.background = ContextCompat.getDrawable(this@MapsActivity, R.drawable.bg_grey_round_5)
            // The incentive tile becomes unclickable and grey while online, so the Incentive page
            // opens only on standby.
            findViewById<RelativeLayout>(R.id.bottom_sheet_incentive_layout)?.isClickable = false
            findViewById<ImageView>(R.id.incentiveNext)?.visibility = View.GONE
            findViewById<FrameLayout>(R.id.maps_cover)?.visibility = View.GONE

        }
        //endregion

        //region Handle Standby Event
        findViewById<ImageButton>(R.id.button_standby)?.setOnClickListener {
            //region Handle Online Status
            onlineStatus = false
            //endregion
            UpdateOnlineStatus(this@MapsActivity, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            // The reverse of the on button: server and ClsLogin are set offline, top-up and the
            // drawer come back, and map gestures are turned off.
            rlTopup?.visibility = View.VISIBLE
            rlTopup?.isEnabled = true
            toggle?.isDrawerIndicatorEnabled = true
            ClsLogin.getInstance()?.onlineStatus = false
            // Gestures are off on standby, so the map cannot be dragged while the maps_cover
            // overlay is shown.
            mMap?.uiSettings?.setAllGesturesEnabled(false)
            findViewById<ImageButton>(R.id.button_on)?.background = ContextCompat.getDrawable(this@MapsActivity, R.drawable.button_on_released)
            findViewById<ImageButton>(R.id.button_standby)?.background = ContextCompat.getDrawable(this@MapsActivity, R.drawable.button_standby_pressed)
            findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

            //region Floating current location
            if (findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility == View.VISIBLE) {
                // The shrink animation starts before the view is hidden.
                findViewById<FrameLayout>(R.id.floating_current_location_layout)?.startAnimation(shrinkAnimation)
                findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility = View.INVISIBLE
            }
            //endregion

            //region Floating Distance
            if (findViewById<FrameLayout>(R.id.floating_distance_layout)?.visibility == View.VISIBLE) {
                findViewById<FrameLayout>(R.id.floating_distance_layout)?.visibility = View.INVISIBLE
            }
            //endregion

            //region heatmap button
            if (findViewById<ToggleButton>(R.id.heatmap)?.visibility == View.VISIBLE) {
                findViewById<ToggleButton>(R.id.heatmap)?.startAnimation(shrinkAnimation)
                findViewById<ToggleButton>(R.id.heatmap)?.visibility = View.INVISIBLE
            }
            //endregion


            findViewById<TextView>(R.id.bottom_sheet_incentive)?.background = ContextCompat.getDrawable(this@MapsActivity, R.drawable.bg_green_round_5)
            // On standby the incentive tile becomes green, clickable and shows its arrow.
            findViewById<RelativeLayout>(R.id.bottom_sheet_incentive_layout)?.isClickable = true
            findViewById<ImageView>(R.id.incentiveNext)?.visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.maps_cover)?.visibility = View.VISIBLE
        }
        //endregion

        //region Handle Button OFF Event
        findViewById<ImageButton>(R.id.button_off)?.setOnClickListener {
            // The off button ends the app: it stops the alarm service, deletes the saved
            // preferences, sends the task to the back and kills the process.
            val context = this@MapsActivity
            // The service is stopped by an explicit Intent for ClsAlarmService.
            val intentService = Intent(context, ClsAlarmService::class.java)
            stopService(intentService)
            // Preferences are deleted before the process ends, so nothing saved by onPause or
            // onStop survives the off button.
            clsCommonFunction?.deleteSharedPreferences(context)
            moveTaskToBack(true)
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(0)
            finish()
        }
        //endregion

        //region Handle top-up event
        rlTopup?.setOnClickListener {
            // While online the top-up is refused with a toast.
            if (onlineStatus) {
                getToastWarning()
            } else {
                // Disabling the layout stops a second tap from stacking another PaymentFragment;
                // backToMapFragment enables it again when the toolbar fade ends.
                rlTopup?.isEnabled = false
                fragment = PaymentFragment()
                frameLayout?.visibility = View.VISIBLE
                toggle?.isDrawerIndicatorEnabled = false
                // The payment page is added to the back stack in the shared frameLayout, the same
                // container drawer pages use.
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.frame_layout, fragment!!)
                        .addToBackStack(null)
                        .commit()
            }
        }
        //endregion

        //region Set drag listener
        mapFragment.setOnDragListener(object : MapWrapperLayout.OnDragListener {
            // Every touch passed by MapWrapperLayout arrives here; only ACTION_MOVE counts as a
            // drag.
            override fun onDrag(motionEvent: MotionEvent) {
                if (motionEvent.action == MotionEvent.ACTION_MOVE) {

                    // The recenter button appears only when it is hidden, the driver is online and
                    // the penalty screen is not showing, so a drag on standby or during a penalty
                    // changes nothing.
                    if (findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility == View.INVISIBLE &&
                            onlineStatus &&
                            !isPenaltyScreen) {
                        // Clearing this flag stops the location callback from moving the camera
                        // until the recenter button sets it back to true.
                        allowUpdateCamera = false
                        findViewById<FrameLayout>(R.id.floating_current_location_layout)?.startAnimation(growAnimation)
                        findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility = View.VISIBLE
                    }

                }
            }
        })
        //endregion

        loadComponents()
        // loadComponents builds the drawer header, loadClickEvents sets the acceptance tile,
        // loadDriverDetails replaces the pager adapter already created by updateLanguage, and
        // loadAds adds the banner.
        loadClickEvents()
        loadDriverDetails()
        loadAds()
    }

    /**
     * Reminder count last read from ClsLogin; it must be non-null there or the assertion below
     * throws.
     */
    private var intReminderCount = 0
    /**
     * Chooses the reminder icon by position, so it depends on the reminder being the sixth item
     * (index 5) in the drawer menu.
     */
    private fun updateIconNo(menu: Menu) {
        intReminderCount = ClsLogin.getInstance()?.intReminderCount!!

        // Any count above zero shows the second reminder icon; zero or a negative count shows the
        // plain one.
        if (intReminderCount > 0) {
            menu.getItem(5)?.icon = ContextCompat.getDrawable(this@MapsActivity, R.drawable.evberia_menu_reminder2_icon)
        } else {
            menu.getItem(5)?.icon = ContextCompat.getDrawable(this@MapsActivity, R.drawable.evberia_menu_reminder_icon)
        }
    }

    private fun loadAds() {

        // The banner uses the ad key whose counterNo is "1". When none matches, it stays hidden.
        val googleAdsKey = global?.googleAdsKeys?.find { it.counterNo == "1" }
        // The banner fills its container and sits at the bottom of the bottom sheet's frame.
        val flParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,  //Width
                LinearLayout.LayoutParams.MATCH_PARENT)  //Height
        flParams.gravity = Gravity.BOTTOM

        // Looked up inside the bottom sheet; if the frame is missing the ad is built but never
        // added to a layout.
        val containerLayout = bottomSheet?.findViewById<LinearLayout>(R.id.bottom_sheet_frame)


        // The AdView is always created and given a key, even when no matching key exists, in which
        // case the unit id is null.
        mAdView = AdView(this)
        mAdView?.let {
            it.adSize = AdSize.SMART_BANNER
            it.adUnitId = googleAdsKey?.key
            it.setLayoutParams(flParams)
            // The listener is an empty AdListener, so load results are not handled.
            it.adListener = object : AdListener() {}
        }

        if (containerLayout != null) {
            containerLayout.addView(mAdView)
        }


        // The banner is shown only when the matching key reports status true; a missing key or a
        // false status hides it.
        if (googleAdsKey?.status == true) {
            mAdView!!.visibility = View.VISIBLE
        } else {
            mAdView!!.visibility = View.GONE
        }

        // An ad request is sent whether or not the banner is visible.
        val adRequest = AdRequest.Builder().build()
        mAdView?.loadAd(adRequest)

    }

    //region Field Foe Controls
    private fun loadComponents() {
        //region Profile initialize
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        // Every header lookup depends on the navigation view; when it is null the header stays
        // empty.
        if (navigationView != null) {
            // The drawer header is taken as the view at index 0.
            headerView = navigationView.getHeaderView(0)

            imgHeader = headerView?.findViewById(R.id.imgHeader)
            // The driver's photo is set only when ClsLogin holds a bitmap; otherwise the header
            // keeps its layout image.
            if (ClsLogin.getInstance() != null && ClsLogin.getInstance()?.driverImgBitmap != null) {
                imgHeader?.setImageBitmap(ClsLogin.getInstance()?.driverImgBitmap)
            }


            txtDriverName = headerView?.findViewById(R.id.txtDriverName)
            txtTaxiNo = headerView?.findViewById(R.id.txtTaxiNo)
            txtEVPNo = headerView?.findViewById(R.id.txtEVPNo)
            layoutEVP = headerView?.findViewById(R.id.layout_EVPNo)
            txtDriverName?.text = ClsLogin.getInstance()?.driverName
            txtTaxiNo?.text = ClsLogin.getInstance()?.taxiNo
            // The EVP row shows only when ClsLogin has a non-empty EVP number; otherwise it is
            // removed from the layout.
            if ((ClsLogin.getInstance()?.taxiEVPNo != null) && (!ClsLogin.getInstance()?.taxiEVPNo!!.isEmpty())) {
                txtEVPNo?.text = ClsLogin.getInstance()?.taxiEVPNo
                txtEVPNo?.visibility = View.VISIBLE
                layoutEVP?.visibility = View.VISIBLE
                // Tapping the EVP row opens WebViewActivity on a page whose query string carries
                // the taxi plate and EVP number from ClsLogin.
                layoutEVP?.setOnClickListener {
                    val intent = Intent(this@MapsActivity, WebViewActivity::class.java)

                    intent.putExtra("URL", "https://www.taxiops.example/Driver/evp_view.aspx?" +
                            "key=" + "YOUR_EVP_KEY&" +
                            "plateno=" + ClsLogin.getInstance()?.taxiNo + "&" +
                            "evp=" + ClsLogin.getInstance()?.taxiEVPNo)
                    // IsEVPPage and Title are extras that WebViewActivity reads.
                    intent.putExtra("IsEVPPage", true)
                    intent.putExtra("Title", getString(R.string.evp_no))
                    startActivity(intent)
                }
            } else {
                txtEVPNo?.visibility = View.GONE
                layoutEVP?.visibility = View.GONE
            }
        }
        //endregion

        //region language in navigation menu
        val navigationMenuView = navigationView.menu
        // Each drawer title is rebuilt as a SpannableString carrying the custom typeface 2;
        // CustomFontsLoader must return a font or the assertion throws.
        for (a in 0 until navigationMenuView.size()) {
            val item = navigationMenuView.getItem(a)
            val customFont = CustomFontsLoader.getTypeface(this@MapsActivity, 2)
            val font = CustomTFSpan(customFont!!)
            val str: Any?
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && item.titleCondensed != null) {
                // Below API 18 the condensed title is used when it exists; otherwise the normal
                // title.
                str = item.titleCondensed
            } else {
                str = item.title
            }

            val _str = str.toString()
            val mNewTitle = SpannableString(_str)

            // The span runs from index 0 to the full length, so the whole title uses the custom
            // font.
            mNewTitle.setSpan(font, 0, mNewTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            item.title = mNewTitle
        }
        //endregion


        //region warning bar
        rlWarning = findViewById(R.id.rlWarning)
        //endregion

        updateIconNo(navigationMenuView)
    }
    //endregion

    //region Load Click and LongClick Event
    private fun loadClickEvents() {
        //region Bottom Sheet Event Trip Accepted Percentage
        val rlTripAccepted = findViewById<RelativeLayout>(R.id.rlTripAccepted)
        // Opens the acceptance-rate page in WebViewActivity with the current locale as the lang
        // parameter, for example "en_US".
        rlTripAccepted?.setOnClickListener {
            val intent = Intent(this@MapsActivity, WebViewActivity::class.java)
            val currentLocale = Locale.getDefault()
            val strCurrentLocale = currentLocale.toString()
            intent.putExtra("URL", "https://www.taxiops.example/Driver/acceptance_rate.html?lang=" + strCurrentLocale)
            intent.putExtra("Title", getString(R.string.suspension_info))
            startActivity(intent)
        }
        //endregion
    }
    //endregion

    //region Load Driver's and EZWallet Balance
    private fun loadDriverDetails() {
        // A new BalanceAdapter replaces any earlier one, so the credit and wallet views are
        // rebuilt each time this runs.
        adapter = BalanceAdapter(this@MapsActivity)
        // Over-scroll glow is turned off and the tab dots are bound to the pager.
        findViewById<ViewPager>(R.id.balancePager).adapter = adapter
        findViewById<ViewPager>(R.id.balancePager).overScrollMode = View.OVER_SCROLL_NEVER
        // The second argument true makes TabLayout refresh its dots when the adapter changes.
        findViewById<TabLayout>(R.id.tabDots).setupWithViewPager(
                findViewById<ViewPager>(R.id.balancePager), true)
        // Fades the top-up button out while the pager is swiped and restores it when the swipe
        // settles.
        findViewById<ViewPager>(R.id.balancePager)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Guard so the fade starts only once per swipe, even though onPageScrolled fires many
            // times.
            var isRunning = false
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // A new animator is built on every scroll callback, but it is only started when a
                // fade begins.
                val valueAnimator = ValueAnimator.ofFloat(1f, 0f)
                // Past 5% offset the button fades from alpha 1 to 0 in 80 ms; for example, an
                // offset of 0.06 starts the fade, and later calls above 0.05 do nothing because
                // isRunning is set.
                if (positionOffset > 0.05) {
                    if (!isRunning) {
                        isRunning = true

                        valueAnimator.duration = 80
                        valueAnimator.interpolator = LinearInterpolator()
                        valueAnimator.start()
                        valueAnimator.addUpdateListener { animation ->
                            rlTopup?.alpha = animation.animatedValue as Float
                        }
                    }
                } else {
                    // When the offset drops back to 0.05 or less, alpha snaps to 1 and the guard
                    // resets for the next swipe.
                    if (isRunning) {
                        isRunning = false
                        rlTopup?.alpha = 1f

                    }
                }
            }

            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }
    //endregion

    private fun addLocationListener() {
        // Each fix is first checked for a mock location; a mocked fix shows the close-app dialog
        // and is ignored, so the camera never follows it.
        locationListener = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                // A null result is skipped.
                if (locationResult != null) {
                    GoogleApiHelper.getInstance()?.let {
                        if (it.checkMockUp(this@MapsActivity, locationResult.lastLocation)) {
                            DialogHelper.showCloseAppMessage(
                                    global!!,
                                    this@MapsActivity,
                                    getString(R.string.msg_mockup_title),
                                    getString(R.string.msg_mockup_message), false
                            )
                            return
                        }
                    }
                    // Fixes move the camera only while following is on; after a drag mLatLng stops
                    // updating until the recenter button reads the last known location.
                    if (allowUpdateCamera) {
                        mLatLng = LatLng(locationResult.lastLocation.latitude, locationResult.lastLocation.longitude)
                        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15f))
                    }
                }
            }
        }
        // Registered once here; onResume registers it again and onPause removes it through
        // GoogleApiHelper.
        GoogleApiHelper.getInstance()?.addLocationListener(locationListener)
    }


    //region Google Map Ready
    override fun onMapReady(googleMap: GoogleMap) {
        // mMap is set before the style or permission checks, so the heatmap and buttons can use
        // the map even when location is not granted.
        mMap = googleMap
        // A parse failure is only logged and a missing resource is reported to Crashlytics; in
        // both cases the map keeps its default style.
        try {
            val styleCreated = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style))
            if (!styleCreated) {
                Log.e(TAG, "Style parsing failed.")
            }
        } catch (e: Resources.NotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(TAG, "Can't find style. Error: " + e.message)
        }

        // Without fine or coarse location permission the method stops here: no location layer,
        // padding, camera move or location callback is set up.
        if (ActivityCompat.checkSelfPermission(this@MapsActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@MapsActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // The blue location dot is shown, but the built-in button is turned off; the floating
        // current_location button does that job.
        mMap?.isMyLocationEnabled = true
        mMap?.uiSettings?.isMyLocationButtonEnabled = false

        // On standby the map is frozen until the on button or the end of a penalty turns gestures
        // on.
        if (!onlineStatus) {
            mMap?.uiSettings?.setAllGesturesEnabled(false)
        }

        //Button padding setting
        if (mMap != null) {
            // 213 dp of bottom padding, converted to pixels, keeps the map centre and controls
            // above the bottom sheet.
            mMap?.setPadding(0, 0, 0, clsCommonFunction!!.convertDpToPixel(this@MapsActivity, 213))
        }

        // Get the button view
        val locationButton = ((mapView?.findViewById<View>(1)?.parent) as View).findViewById<View>(5)
        // The button's parent must be a RelativeLayout for this cast and the rules below to apply.
        val rlp = locationButton.layoutParams as RelativeLayout.LayoutParams

        // position at the top, below the toolbar
        val topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50f,
                resources.displayMetrics).toInt()
        // The button is pinned to the top with a 50 dp margin converted with the display density.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
        rlp.setMargins(0, topMargin, 0, 0)

        // The default position is set first, and getMyLocation replaces it only when a last known
        // location exists.
        mLatLng = ClsCommonUtilities.DEFAULT_LATLNG
        getMyLocation()
        // moveCamera jumps without animation at zoom 15 for the first view.
        mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15f))
        // Live following starts only after the camera is placed, so the first fix animates from
        // the correct position.
        addLocationListener()
    }
    //endregion

    //region OnCreateOptionMenu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is kept so backToMapFragment can hide item 0 later.
        this.menu = menu
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_main_actions, menu)

        //region set calendar icon size
        val calendarIcon = menu.getItem(0).icon
        // The calendar icon is scaled to a 24 dp square; the icon must be a BitmapDrawable or the
        // cast throws.
        val convertedDP = clsCommonFunction?.convertDpToPixel(this@MapsActivity, 24)
        val b = (calendarIcon as BitmapDrawable).bitmap
        // convertedDP is used for both width and height; true turns on bitmap filtering for the
        // scale.
        val bitmapResized = Bitmap.createScaledBitmap(b, convertedDP!!, convertedDP, true)
        val newIcon = BitmapDrawable(resources, bitmapResized)
        menu.getItem(0).icon = newIcon
        //endregion

        menu.getItem(0).isVisible = false
        // Item 0 is built but hidden here; backToMapFragment hides it again after returning from a
        // page.
        return super.onCreateOptionsMenu(menu)
    }
    //endregion

    //region OnClickOptionsItemSelected
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle handles the press only while its indicator is enabled (standby map);
        // otherwise the home arrow falls through to onBackPressed.
        if (toggle != null) {
            if (toggle!!.isDrawerIndicatorEnabled) {
                if (toggle!!.onOptionsItemSelected(item)) {
                    return true
                }
            }
        }
        when (item.itemId) {
            // Returning false leaves the calendar item unhandled here.
            R.id.action_calendar -> return false
            // With the indicator off, the toolbar's home button behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
    //endregion

    //region OnNavigationItemSelected
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId
        // Stays true for every item that opens a fragment; only the guide item clears it and opens
        // a browser instead.
        var redirectPage = true
        // An item not listed here leaves fragment as it was, so the transaction below shows the
        // previous page again, or throws if fragment is null.
        when (id) {
            R.id.nav_ewallet -> fragment = EzWallet()
            R.id.nav_history -> fragment = NewHistory()
            R.id.nav_incentive -> fragment = Incentive()
            R.id.nav_booking -> fragment = AdvanceBooking()
            R.id.nav_reminder -> fragment = Reminder()
            R.id.nav_referral -> fragment = Referral()
            R.id.nav_news -> fragment = News()
            R.id.nav_guide -> {
                redirectPage = false
                // The guide link is opened with an ACTION_VIEW intent in a new task.
                val guideIntent = Intent(Intent.ACTION_VIEW, Uri.parse(DRIVE_GUIDE_LINK))
                guideIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Chrome is tried first; if it is not installed, ActivityNotFoundException is
                // caught and the intent is sent again without a package, so any browser can open
                // it.
                guideIntent.setPackage("com.android.chrome")
                try {
                    startActivity(guideIntent)
                } catch (ex: ActivityNotFoundException) {
                    guideIntent.setPackage(null)
                    startActivity(guideIntent)
                }

            }
            R.id.nav_sos -> fragment = SOS()
            R.id.nav_setting -> fragment = Settings()
        }

        // Opening a page hides street hailing and the bottom sheet, disables top-up and the drawer
        // indicator, and shows frameLayout.
        if (redirectPage) {
            btnStreetHailing?.visibility = View.INVISIBLE
            rlTopup?.isEnabled = false
            toggle?.isDrawerIndicatorEnabled = false
            frameLayout?.visibility = View.VISIBLE
            bottomSheet?.visibility = View.GONE
            toggle?.isDrawerIndicatorEnabled = false
            // The page replaces whatever is in frame_layout with a fade and joins the back stack;
            // commitAllowingStateLoss lets this run even after the state has been saved.
            val ft = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.anim_fade_in, R.animator.anim_fade_out)
            ft.replace(R.id.frame_layout, fragment!!)
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
        }

        // The drawer closes in both cases, and returning true marks the item as handled.
        findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)
        return true
    }
    //endregion

    //region OnBackPressed
    override fun onBackPressed() {
        // Presses within one second of a handled press are ignored; the flag is reset by the
        // delayed post at the end.
        if (!isOnBackPressed) {
            isOnBackPressed = true
            // The soft keyboard is hidden, and pan mode is set so a later keyboard shifts the
            // window rather than resizing it.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

            // Global's currentActivityClass names the page on top; pages such as Settings and
            // Language write it.
            val currentClass = global?.currentActivityClass

            // An open drawer takes the press and nothing else happens.
            if ((findViewById<View>(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
                (findViewById<View>(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
            } else {
                // On the Language page, back removes only the child fragment inside Settings, so
                // the Settings page stays open.
                if (currentClass == "Language") {
                    val frameFragment = supportFragmentManager.findFragmentById(R.id.frame_layout)
                    var languageFragment: Fragment? = null
                    if (frameFragment != null) {
                        // The language page sits in the Settings fragment's own
                        // frameLayoutSettings container.
                        languageFragment = frameFragment.childFragmentManager.findFragmentById(R.id.frameLayoutSettings)
                    }
                    // Removal and onDestroy happen only when both fragments were found.
                    if (languageFragment != null && frameFragment != null) {
                        frameFragment.childFragmentManager.beginTransaction().remove(languageFragment).commitAllowingStateLoss()
                        languageFragment.onDestroy()
                    }

                    // If the outer page is still an attached Settings, it becomes current again
                    // and rebuilds its toolbar.
                    if (frameFragment is Settings
                            && !(frameFragment.isRemoving
                                    && frameFragment.isDetached)) {
                        global?.currentActivityClass = "Settings"
                        frameFragment.loadToolBar()
                    }
                } else {
                    // The map is restored only on standby and off the penalty screen; online or
                    // during a penalty, back does nothing more. super.onBackPressed is never
                    // called, so back never finishes the activity here.
                    if (!isPenaltyScreen && !onlineStatus) { //Driver cannot leave this page when penalty
                        backToMapFragment()
                    }
                }

            }

            // Runs after every handled press, whichever branch was taken.
            freeMemory()

            // The one-second window ends the debounce.
            Handler().postDelayed({ isOnBackPressed = false }, 1000)
        }
    }
    //endregion

    //region Back to Map Fragment
    private fun backToMapFragment() {
        // Any exception while restoring the map is logged and sent to Crashlytics instead of
        // crashing the back press.
        try {
            // The calendar item hidden in onCreateOptionsMenu is hidden again here.
            val item = menu?.getItem(0)
            item?.isVisible = false
            // The drawer is unlocked and the bottom sheet shown, because pages and the penalty
            // screen hide both.
            findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

            // hideStreetHailing then shows or hides the street hailing button from ClsLogin's
            // private flag.
            bottomSheet?.visibility = View.VISIBLE
            hideStreetHailing()

            // Toolbar changes run only when the action bar exists; otherwise the page fragment is
            // not removed either.
            val actionBar = supportActionBar
            if (actionBar != null) {
                // The toolbar goes back to wrap_content width with an empty title, and the page
                // title view is hidden.
                val params = findViewById<Toolbar>(R.id.toolbar)?.layoutParams
                params?.width = ViewGroup.LayoutParams.WRAP_CONTENT
                findViewById<Toolbar>(R.id.toolbar)?.layoutParams = params
                actionBar.title = ""
                findViewById<TextView>(R.id.toolbar_title)?.visibility = View.GONE
                // The toolbar fades from alpha 1 to 0 over 450 ms.
                val valueAnimator = ValueAnimator.ofFloat(1f, 0f)
                valueAnimator.duration = 450
                valueAnimator.interpolator = LinearInterpolator()
                valueAnimator.addUpdateListener { animation -> findViewById<Toolbar>(R.id.toolbar)?.alpha = animation.animatedValue as Float }
                // At the end of the fade the up arrow goes away, the drawer indicator and top-up
                // come back, and alpha returns to 1, so the toolbar reappears in map form.
                valueAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        // restore the map toolbar once it has faded out
                        actionBar.setDisplayHomeAsUpEnabled(false)
                        toggle?.isDrawerIndicatorEnabled = true
                        rlTopup?.isEnabled = true
                        findViewById<Toolbar>(R.id.toolbar)?.alpha = 1f
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
                // The fade runs while the fragment below is removed, so the page is gone before
                // the toolbar comes back.
                valueAnimator.start()

                // The open page is removed with commitAllowingStateLoss, its onDestroy is called,
                // and the field is cleared; with no page, only the frame is hidden.
                if (this.fragment != null) {
                    supportFragmentManager
                            .beginTransaction()
                            .remove(this.fragment!!)
                            .commitAllowingStateLoss()
                    this.fragment!!.onDestroy()
                    this.fragment = null
                }
                // The frame is set to INVISIBLE, not GONE, so it keeps its layout space.
                frameLayout?.visibility = View.INVISIBLE
            }
            // The wallet is refreshed only when a balance was shown before and ClsLogin now holds
            // a different one; for example, a shown "10.00" and a stored "8.50" call
            // updateEzWalletBalance("8.50").
            if (
                    strWalletBalance != null
                    && ClsLogin.getInstance() != null
                    && ClsLogin.getInstance()?.walletBalance != null
                    && strWalletBalance != ClsLogin.getInstance()?.walletBalance) {
                updateEzWalletBalance(ClsLogin.getInstance()?.walletBalance)
            }

        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(TAG, "" + e.message)
        }
    }
    //endregion

    private fun getMyLocation() {
        // Reads GoogleApiHelper's last known location; when there is none, mLatLng keeps its
        // previous value.
        location = GoogleApiHelper.getInstance()?.lastKnownLocation
        if (location != null) {
            mLatLng = LatLng(location!!.latitude, location!!.longitude)
        }
    }

    private fun getToastWarning(){
        // The toast appears only while online; on standby nothing happens.
        if (onlineStatus) {
            if (clsCommonFunction != null) {
                clsCommonFunction?.toastMessage(global!!,applicationContext, getString(R.string.button_block_warning))
            }
        }
    }


    fun hideStreetHailing(){
        // Despite its name, this shows the button for non-private drivers and hides it for private
        // ones; with no login instance the visibility is left unchanged.
        val loginInstance = ClsLogin.getInstance()
        if (loginInstance != null){
            if (loginInstance.isPrivate) {
                btnStreetHailing?.visibility = View.INVISIBLE
            }
            else{
                btnStreetHailing?.visibility = View.VISIBLE
            }
        }
    }

    private fun registerPushNotification() {
        val registrationIntent = Intent(this@MapsActivity, RegistrationJobIntentService::class.java)
        // The registration intent is queued through RegistrationJobIntentService's enqueueWork.
        RegistrationJobIntentService().enqueueWork(this@MapsActivity, registrationIntent)
    }


    /**
     * Refreshes the driver profile: GoogleApiHelper is given Global and initialised with this
     * activity, and login and the ads key are requested only when checkLocationMode returns true.
     * Exceptions are logged and reported.
     */
    fun getDriverProfile() {
        try {
            GoogleApiHelper.getInstance()?.global = global
            GoogleApiHelper.getInstance()?.initialize(this)
            if (GoogleApiHelper.getInstance()?.checkLocationMode(this@MapsActivity) == true) {
                ClsLogin.getInstance()?.global = global
                ClsLogin.getInstance()?.login(this)
                ClsLogin.getInstance()?.getAdsKey(this)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.simpleName + "", "" + e.message)
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1000 expects an image result and logs its Uri; data and its Uri must be non-null
        // when the result is OK.
        val REQUEST_CODE = 1000
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val selectedImage = data!!.data
                Log.e("uri", "" + selectedImage!!)
            } else {
                // Any result other than OK for request 1000 shows a generic alert.
                DialogHelper.showAlertMessage(this@MapsActivity, "", "Oops. something went wrong.")
            }
        }
        // The overlay-permission request code returns here after the user leaves the system
        // overlay settings.
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) { //CALL When user is coming from permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.provider.Settings.canDrawOverlays(this)
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        // The base context is wrapped by LocaleHelper before the activity attaches, so resources
        // load in the stored language from the start.
        val context = LocaleHelper.onAttach(base)
        super.attachBaseContext(context)

    }

    //region update distance from Driver to Passenger
    override fun updateDistance(distance: String) {

        // The text is compared on the calling thread, and the UI update is posted only when the
        // distance changed.
        if(findViewById<TextView>(R.id.distance_text)?.text != distance)runOnUiThread {
            findViewById<TextView>(R.id.distance_text)?.text = distance
        }
    }
    //endregion

    //region Set Menu Counter
    override fun setMenuCounter(itemId: Int, count: Int) {
        // The update is skipped when the count equals the last one written, which avoids repeated
        // UI posts.
        if(totalAdvancedBooking != count) runOnUiThread {
            // The menu item must exist and its action view must be a TextView, or the assertion or
            // cast throws.
            val menuItem = findViewById<NavigationView>(R.id.nav_view)?.menu?.findItem(itemId)
            val view = menuItem!!.actionView
            val tv = view as TextView
            // A count of 3 shows "( 3 )"; zero or less clears the text.
            tv.text = if (count > 0) "( " + count + " )" else null

            val tf = CustomFontsLoader.getTypeface(this@MapsActivity, 2)
            tv.typeface = tf
            totalAdvancedBooking = count
        }
    }
    //endregion

    //region show Penalty
    override fun showPenalty(isPenalty: Boolean) {
        // Both branches run on the UI thread. The penalty screen is skipped if the activity is
        // finishing.
        if(isPenalty) runOnUiThread {
            if(!this.isFinishing){
                isPenaltyScreen = true
                // The driver is set offline locally and in ClsLogin; unlike the standby button, no
                // UpdateOnlineStatus call is made here.
                onlineStatus = false
                fragment = Penalty()
                // The map is frozen and the buttons drawn as standby, matching the standby state.
                ClsLogin.getInstance()?.onlineStatus = false
                mMap?.uiSettings?.setAllGesturesEnabled(false)
                findViewById<ImageButton>(R.id.button_on)?.background = ContextCompat.getDrawable(this@MapsActivity, R.drawable.button_on_released)
                findViewById<ImageButton>(R.id.button_standby)?.background = ContextCompat.getDrawable(this@MapsActivity, R.drawable.button_standby_pressed)
                // Controls, bottom sheet, warning bar, floating buttons, heatmap toggle and street
                // hailing are all hidden, so only the Penalty page can be used.
                controlLayout?.visibility = View.GONE
                bottomSheet?.visibility = View.GONE
                rlWarning?.visibility = View.GONE

                //region Floating current location
                if (findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility == View.VISIBLE) {
                    findViewById<FrameLayout>(R.id.floating_current_location_layout)?.visibility = View.INVISIBLE
                }
                //endregion

                //region Floating Distance
                if (findViewById<FrameLayout>(R.id.floating_distance_layout)?.visibility == View.VISIBLE) {
                    findViewById<FrameLayout>(R.id.floating_distance_layout)?.visibility = View.INVISIBLE
                }
                //endregion

                //region heatmap button
                if (findViewById<ToggleButton>(R.id.heatmap)?.visibility == View.VISIBLE) {
                    findViewById<ToggleButton>(R.id.heatmap)?.visibility = View.INVISIBLE
                }
                //endregion

                if (btnStreetHailing?.visibility == View.VISIBLE) {
                    btnStreetHailing?.visibility = View.INVISIBLE
                }

                // Zero margins make the frame fill the coordinator, covering the toolbar area as
                // well.
                val params = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
                val margin = 0

                params.setMargins(0, margin, 0, margin)
                frameLayout?.layoutParams = params

                // The frame and map cover are shown, and the drawer indicator is turned off.
                frameLayout?.visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.maps_cover)?.visibility = View.VISIBLE
                toggle?.isDrawerIndicatorEnabled = false

                // Penalty replaces the frame's content and joins the back stack; onBackPressed
                // will not leave it while isPenaltyScreen is true.
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.frame_layout, fragment!!)
                        .addToBackStack(null)
                        .commitAllowingStateLoss()
            }
        }
        else runOnUiThread {
            // Ending the penalty clears the flag and marks the map as the current page again
            // before restoring the map.
            isPenaltyScreen = false
            global?.currentActivityClass = "MapsActivity"
            controlLayout?.visibility = View.VISIBLE
            // The heatmap toggle stays hidden because the driver is still offline.
            findViewById<ToggleButton>(R.id.heatmap)?.visibility = View.INVISIBLE

            hideStreetHailing()

            supportActionBar?.show()
            mMap?.uiSettings?.setAllGesturesEnabled(true)
            val params = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
            // The frame's top margin becomes the action bar height, so later pages sit below the
            // toolbar; the action bar must exist or this throws.
            val margin = supportActionBar?.height!!
            params.setMargins(0, margin, 0, 0)
            frameLayout?.layoutParams = params
            findViewById<FrameLayout>(R.id.maps_cover)?.visibility = View.VISIBLE
            // backToMapFragment removes the Penalty page and brings back the bottom sheet and
            // toolbar.
            backToMapFragment()
        }
    }
    //endregion

    //region update language
    override fun updateLanguage() {
        //region update menu
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        // Each drawer title is rebuilt from string resources, so a language change updates the
        // menu without recreating it.
        val menu = navigationView.menu

        for (a in 0 until menu.size()) {
            val item = menu.getItem(a)
            // Any item id not listed, such as the guide, gets the driver guide string.
            val strMenu = when (item.itemId) {
                R.id.nav_history -> {
                    getString(R.string.history)
                }
                R.id.nav_ewallet -> {
                    getString(R.string.ezwallet)
                }
                R.id.nav_incentive -> {
                    getString(R.string.incentive)
                }
                R.id.nav_news -> {
                    getString(R.string.news)
                }
                R.id.nav_booking -> {
                    getString(R.string.advanced_booking)
                }
                R.id.nav_referral -> {
                    getString(R.string.referral)
                }

                R.id.nav_reminder -> {
                    getString(R.string.reminder)
                }
                R.id.nav_setting -> {
                    getString(R.string.setting)
                }
                R.id.nav_sos -> {
                    getString(R.string.sos)
                }
                else -> {
                    getString(R.string.driver_guide)
                }
            }

            // The same custom font is applied as in loadComponents.
            val customFont = CustomFontsLoader.getTypeface(this@MapsActivity, 2)
            val font = CustomTFSpan(customFont!!)
            val mNewTitle = SpannableString(strMenu)
            mNewTitle.setSpan(font, 0, mNewTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            item.title = mNewTitle
        }
        //endregion

        //region update bottom sheet
        findViewById<TextView>(R.id.lbl_bottom_sheet_rating)?.setText(R.string.bottom_sheet_rating)
        // Only the three label views are reloaded; the values in them come from
        // updateRatingDetails.
        findViewById<TextView>(R.id.lbl_bottom_sheet_trip_accepted)?.setText(R.string.trip_accepted)
        findViewById<TextView>(R.id.lbl_bottom_sheet_incentive)?.setText(R.string.incentive)
        //endregion

        loadDriverDetails()

    }
    //endregion

    //region show Zone warning
    override fun showZoneWarning(blnShow: Boolean) {
        // With no bound service nothing changes, so the warning keeps its current state.
        runOnUiThread {
            if (mAlarm != null) {
                val msg = mAlarm!!.suspendWarning
                // The bar is hidden when the service's warning is empty or blnShow is false;
                // otherwise it shows that warning text.
                if (msg.isEmpty() || !blnShow) {
                    rlWarning?.visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.lblMessage)?.text = msg
                    rlWarning?.visibility = View.VISIBLE
                }
            }
        }

    }
    //endregion


    //region update bottom sheet details
    override fun updateRatingDetails(tripAccepted: String?, rating: String?, creditBalance: String, weeklyTrip: String?, isLowCredit: Boolean) {
        // All values are strings parsed here; non-numeric text throws NumberFormatException on the
        // UI thread.
        runOnUiThread {
            //Set Trip Accepted display
            if (tripAccepted != null && tripAccepted.toDouble() == 100.0) {
                // Exactly 100 is shown as "100", so "100.0" becomes "100" in the percentage
                // format; other positive values are shown as given, for example "87.5".
                findViewById<TextView>(R.id.bottom_sheet_trip_accepted)?.text = getString(R.string.percentage, "100")
            } else if (tripAccepted != null && tripAccepted.toDouble() > 0) {
                findViewById<TextView>(R.id.bottom_sheet_trip_accepted)?.text = getString(R.string.percentage, tripAccepted)
            } else {
                // Null, zero or negative acceptance shows "-".
                findViewById<TextView>(R.id.bottom_sheet_trip_accepted)?.text = "-"
            }

            //Set Rating display
            if (rating != null && rating.toDouble() > 0) {
                // A rating shows only when it is above zero; null or "0" shows "-".
                findViewById<TextView>(R.id.bottom_sheet_rating)?.text = rating
            } else {
                findViewById<TextView>(R.id.bottom_sheet_rating)?.text = "-"
            }

            //Set Trip display
            if (weeklyTrip != null && weeklyTrip.toInt() > 0) {
                // The weekly trip count is parsed with toInt, so a decimal value such as "3.5"
                // throws.
                findViewById<TextView>(R.id.bottom_sheet_incentive)?.text = weeklyTrip
            } else {
                findViewById<TextView>(R.id.bottom_sheet_incentive)?.text = "-"
            }

            // Low credit swaps the plain top-up icon for the Lottie animation, and the reverse
            // when credit is fine.
            if (isLowCredit) {
                findViewById<LottieAnimationView>(R.id.button_low_credit)?.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.button_top_up)?.visibility = View.GONE

            } else {
                findViewById<LottieAnimationView>(R.id.button_low_credit)?.visibility = View.GONE
                findViewById<ImageView>(R.id.button_top_up)?.visibility = View.VISIBLE
            }

            // The credit page of the balance pager gets the new figure; the adapter is null once
            // onDestroy has run.
            adapter?.updateCreditBalance(creditBalance, isLowCredit)
            // Marks the bottom section as filled; updateBottomSections sets it again from
            // clsWebService.
            isBottomSectionEmpty = false
        }
    }
    //endregion

    override fun updateEzWalletBalance(balance: String?) {
        // A null balance is ignored, so the stored and shown balances keep their last value.
        if (balance != null) {
            // The balance is stored both here and in ClsLogin before the UI post, so
            // backToMapFragment's comparison sees the new value at once.
            strWalletBalance = balance
            ClsLogin.getInstance()?.walletBalance = balance
            runOnUiThread {
                adapter?.updateWalletBalance(balance)
            }
        }
    }

    /**
     * Opens ActHistoryStatement with the monthly report and the selected date as extras.
     */
    override fun onViewHistoryStatement(report: ResponseMonthlyReport, selectedDate: String) {
        val intent = Intent(this@MapsActivity, ActHistoryStatement::class.java)
        intent.putExtra("MONTHLY_REPORT", report)
        intent.putExtra("SELECTED_DATE", selectedDate)
        startActivity(intent)
    }

    override fun onEmailHistoryStatement(selectedDate: String) {
        // Asks the web service to email the statement for the selected date; ClsLogin must have a
        // driverRECID or this throws.
        clsWebService?.sendHistoryStatement(this@MapsActivity,ClsLogin.getInstance()?.driverRECID!!,selectedDate,object : ResponseListener{
            override fun onResponse(data: String) {
                Toast.makeText(this@MapsActivity,R.string.successfully_sent_statement,Toast.LENGTH_LONG).show()
            }

            override fun onResponseWithError(error: String) {
                // An empty error string is replaced by the generic "unable to send" message.
                val msg = if (error == ""){
                    getString(R.string.unable_send)
                } else {
                    error
                }
                Toast.makeText(this@MapsActivity,msg,Toast.LENGTH_LONG).show()
            }

            // Thrown errors are not shown to the driver.
            override fun onError(throwable: Throwable) {

            }
        })
    }

    override fun onViewHistoryDetail(report: ObjHistoryDetail) {
        val intent = Intent(this@MapsActivity, ActTripDetail::class.java)
        // Each field of the history detail is passed as its own string extra with an "str" prefix.
        intent.putExtra("strOrderDate", report.orderDate)
        intent.putExtra("strBookingDate", report.bookingDate)
        intent.putExtra("strBookingTime", report.bookingTime)
        intent.putExtra("strOrderID", report.orderID)
        intent.putExtra("strAddFrom", report.addFrom)
        intent.putExtra("strAddTo", report.addTo)
        intent.putExtra("strAddMid", report.addMid)
        intent.putExtra("strCreditBefore", report.creditBefore)
        intent.putExtra("strCreditAfter", report.creditAfter)
        intent.putExtra("strCreditRefund", report.creditRefund)
        intent.putExtra("strCreditDeduct", report.creditDeduct)
        intent.putExtra("strStatus", report.status)
        intent.putExtra("strDiscount", report.discount)
        intent.putExtra("strTaxiProductType", report.taxiProductType)
        intent.putExtra("strIsFixFare", report.isFixFare)
        intent.putExtra("strFare", report.fare)
        intent.putExtra("strFare2", report.fare2)
        intent.putExtra("strPaymentType", report.paymentType)
        intent.putExtra("strToll", report.toll)
        intent.putExtra("strPaymentTypeImg", report.paymentTypeImg)
        intent.putExtra("strTips", report.tips)
        // FLAG_ACTIVITY_NEW_TASK is added before the trip detail screen opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // isForeground stays true until onPause.
        isForeground = true

        // Registers the same callback again; before onMapReady it is still null.
        GoogleApiHelper.getInstance()?.addLocationListener(locationListener)

        // The low-credit animation restarts only if it is not already playing.
        if(btnLowCredit != null && !btnLowCredit!!.isAnimating) {
           btnLowCredit?.playAnimation()
        }

        // A mocked last location shows the close-app dialog and ends onResume early, so none of
        // the registration, balance refresh or idle check below runs.
        if (GoogleApiHelper.getInstance()?.checkMockUp(this@MapsActivity,location) == true) {
            DialogHelper.showCloseAppMessage(
                global!!,
                this@MapsActivity,
                getString(R.string.msg_mockup_title),
                getString(R.string.msg_mockup_message),
                false
            )
            return
        }
        // Global is pointed back at this activity and the lock is cleared each time the map
        // returns to the front.
        global?.currentActivity = this
        global?.lock = false
        global?.currentActivityClass = "MapsActivity"
        mAlarm?.mobjContext = this
        // The camera re-centres on the last known target without changing zoom.
        if (mLatLng != null) {
            mMap?.animateCamera(CameraUpdateFactory.newLatLng(mLatLng))
        }

        // Bottom sheet values are filled again from the figures held in clsWebService.
        updateBottomSections()

        // The pager is updated only where the shown text differs from ClsLogin, which avoids
        // needless redraws.
        adapter?.apply {
            // Credit is refreshed with ClsLogin's low-credit flag, or false when that flag is
            // null.
            viewCredit?.let { credit ->
                if (credit.bottomSheetFare?.text != ClsLogin.getInstance()?.creditBalance) {
                    updateCreditBalance(ClsLogin.getInstance()?.creditBalance, ClsLogin.getInstance()?.isLowCredit ?: false)
                }
            }
            // The wallet page is refreshed when its text differs from ClsLogin's wallet balance.
            viewWallet?.let { wallet ->
                if (wallet.bottomSheetFare?.text != ClsLogin.getInstance()?.walletBalance) {
                    adapter?.updateWalletBalance(ClsLogin.getInstance()?.walletBalance)
                }
            }
        }

        // An idle driver goes offline behind a blocking DriverIdle screen on the back stack.
        // onCancelBlock pops it and puts him online again.
        if (global!!.driverIdle && supportFragmentManager.findFragmentById(R.id.block_layout) !is DriverIdle) {
            // Going idle sets the driver offline on the server and in ClsLogin, the same way as
            // standby.
            UpdateOnlineStatus(this@MapsActivity, false).execute()
            ClsLogin.getInstance()?.onlineStatus = false
            // The check above prevents a second DriverIdle when onResume runs again while one is
            // already showing.
            val driverIdle = DriverIdle()
            blocklayout?.visibility = View.VISIBLE
            // DriverIdle goes on the back stack so onCancelBlock can remove it with popBackStack.
            supportFragmentManager.beginTransaction().add(R.id.block_layout, driverIdle).addToBackStack(null).commit()
        }



        // Garbage collection is requested at the end of every resume.
        freeMemory()
    }

    fun updateBottomSections() {
        // Values are copied into the bottom sheet only when a credit figure exists, since credit
        // is passed as non-null.
        if (clsWebService != null) {
            if (clsWebService!!.strCredit != null) {
                updateRatingDetails(
                    clsWebService!!.strTotalAcceptance,
                    clsWebService!!.strTotalRating,
                    clsWebService!!.strCredit!!,
                    clsWebService!!.strWeeklyTrip,
                    clsWebService!!.isLowCredit
                )
            }
            // The section counts as empty exactly while no credit figure exists.
            isBottomSectionEmpty = (clsWebService!!.strCredit == null)
        }
    }

    override fun onCancelBlock() {
        // Cancelling the idle block puts the driver online on the server and in ClsLogin.
        UpdateOnlineStatus(this@MapsActivity, true).execute()
        ClsLogin.getInstance()?.onlineStatus = true
        // The idle flag is cleared before the pop, so a resume that follows does not add
        // DriverIdle again.
        global!!.setDriverIdle(false)
        // This pops the last back-stack entry, which is the DriverIdle added in onResume, provided
        // nothing else was added after it.
        supportFragmentManager.popBackStack()
        blocklayout?.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // Binding is requested when no connection is live; BIND_IMPORTANT asks the system to treat
        // the service as important as this activity.
        if (!mBounded) {
            val intent = Intent(ClsAlarmService.ACTION_FOREGROUND).apply {
                setClass(this@MapsActivity, ClsAlarmService::class.java)
            }
            // The intent carries ClsAlarmService.ACTION_FOREGROUND and names the service class.
            bindService(intent, mConnection, Context.BIND_IMPORTANT)
            // Set as soon as the bind is requested, so onDestroy unbinds even if the connection
            // never completed.
            mBindRequested = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unbinding happens only after bindService was issued, since unbindService throws for an
        // unregistered connection.
        if (mBindRequested) {
            // After unbinding, both flags are cleared, so the activity holds no connection state.
            unbindService(mConnection)
            mBindRequested = false
            mBounded = false
        }

        // Pending toasts are removed and the saved preferences deleted when the activity is
        // destroyed.
        clsCommonFunction?.removeToastMessage()
        clsCommonFunction?.deleteSharedPreferences(this@MapsActivity)


        // Fields are set to null so the activity's views, map and helpers are not kept through
        // these references.
        global = null

        mMap = null
        mLatLng = null
        location = null
        locationListener = null

        fragment = null
        menu = null
        toggle = null
        behavior = null
        adapter = null

        // The pending heatmap refresh is cancelled before its handler reference is dropped.
        runnableHeat?.let { handleHeat?.removeCallbacks(it) }
        mProvider = null
        mOverlay = null
        handleHeat = null
        runnableHeat = null
        getHeatMapData = null
        clsCommonFunction = null

        growAnimation = null
        shrinkAnimation = null
        mapView = null

        bottomSheet = null
        headerView = null
        imgHeader = null
        txtDriverName = null
        txtTaxiNo = null
        controlLayout = null

        frameLayout = null
        rlWarning = null
        btnStreetHailing = null

        strWalletBalance = null
        strCode = null
        freeMemory()
    }

    override fun onPause() {
        super.onPause()
        // While paused, the location callback is removed and Global is told this activity is still
        // current.
        isForeground = false
        // onResume registers the callback again, so a paused or destroyed map gets no fixes.
        GoogleApiHelper.getInstance()?.removeLocationListener()
        // Global keeps pointing at this activity as current and map activity while it is paused.
        global?.currentActivity = this
        global?.currentActivityClass = "MapsActivity"
        global?.mapActivity = this
        clsCommonFunction?.removeToastMessage()
        // Preferences are saved on every pause; onStop saves them again, and the off button and
        // onDestroy delete them.
        clsCommonFunction?.setSharedPreferences(this@MapsActivity)
    }

    override fun onStop() {
        super.onStop()
        clsCommonFunction?.removeToastMessage()
        // Saves the same state as onPause.
        clsCommonFunction?.setSharedPreferences(this@MapsActivity)
    }

    private fun freeMemory() {
        // These calls only ask the runtime to run finalizers and collect; when that happens is up
        // to the runtime.
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    //region Worker Class to Update Driver Online/Offline/Bussy Status
    private class UpdateOnlineStatus internal constructor(activity: MapsActivity, private val onlineStatus: Boolean) : AsyncTask<Void, Void, ObjWebServiceReturn>() {
        /**
         * A weak reference lets the activity be collected while the request is still running.
         */
        private val mActivityRef: WeakReference<MapsActivity> = WeakReference(activity)
        /**
         * Stays null when the activity is gone, no login exists or the driver id is null, so
         * doInBackground returns null in those cases.
         */
        private var objReturn: ObjWebServiceReturn? = null
        /**
         * Sends the online or offline flag for the current driver id through the activity's
         * ClsWebService off the main thread.
         */
        override fun doInBackground(vararg params: Void): ObjWebServiceReturn? {
            val activity = mActivityRef.get()
            if (activity != null) {
                val loginInstance = ClsLogin.getInstance()
                if (loginInstance != null) {
                    val driverId = loginInstance.driverRECID
                    if (driverId != null) {
                        objReturn = activity.clsWebService?.taxiUpdateOnlineStatus(driverId, onlineStatus)
                    }
                }
            }
            return objReturn
        }

        /**
         * A reply whose value1 is "0" is only logged; null replies and other values do nothing,
         * and any exception is reported to Crashlytics.
         */
        override fun onPostExecute(obj: ObjWebServiceReturn?) {
            try {
                if (obj != null && obj.value1 == "0") {
                    Log.e(javaClass.name, "Unable to proceed")
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
            }
        }
    }
    //endregion

    //region Worker class to get Busy Area Data
    private class GetHeatMapData internal constructor(activity: MapsActivity) : AsyncTask<Void, Void, List<LatLng>>() {

        /**
         * Starts as an empty list, so the task returns an empty list when no fetch takes place.
         */
        private var latLngList: List<LatLng>? = ArrayList()
        /**
         * A soft reference lets the activity be collected when memory is low while the fetch runs.
         */
        private val mActivityRef: SoftReference<MapsActivity> = SoftReference(activity)

        override fun doInBackground(vararg params: Void): List<LatLng>? {
            val activity = mActivityRef.get()
            // global is null after onDestroy, so a destroyed activity gets no fetch.
            if (activity != null && activity.global != null) {
                val driverState = GeoAddr.getInstance()?.driverState
                // Busy areas are requested for the driver's state from GeoAddr; ClsLogin must have
                // a driverRECID or the assertion throws.
                if (driverState != null) {
                    latLngList = activity.clsWebService?.taxiGetBusyArea(ClsLogin.getInstance()?.driverRECID!!, driverState)
                }
            }
            return latLngList
        }

        override fun onPostExecute(latLngs: List<LatLng>?) {
            val latLng: List<LatLng>? = latLngs
            try {
                if (latLng != null) {
                    val activity = mActivityRef.get()
                    // The result is used only if the activity is alive and the heatmap toggle is
                    // still checked; otherwise the refresh cycle stops here.
                    if (activity != null && !activity.isDestroyed && activity.findViewById<ToggleButton>(R.id.heatmap)?.isChecked == true) {
                        // An empty list leaves the current overlay as it was, but the next refresh
                        // is still scheduled.
                        if (!latLng.isEmpty()) {
                            if (activity.mProvider != null && activity.mOverlay != null) {
                                // With an overlay already present, the provider gets the new
                                // points and the tile cache is cleared so the tiles are redrawn.
                                activity.mProvider!!.setData(latLng)
                                activity.mOverlay!!.clearTileCache()
                            } else {
                                // The first result builds the provider and adds a tile overlay to
                                // the map; if the map is null, mOverlay stays null and the next
                                // result builds again.
                                activity.mProvider = HeatmapTileProvider.Builder().data(latLng).build()
                                activity.mOverlay = activity.mMap?.addTileOverlay(TileOverlayOptions().tileProvider(activity.mProvider))
                            }
                        }

                        // Any older pending refresh is removed before a new handler is made, so
                        // only one refresh is ever queued.
                        if (activity.runnableHeat != null) {
                            activity.handleHeat?.removeCallbacks(activity.runnableHeat)
                        }
                        activity.handleHeat = null
                        activity.runnableHeat = null
                        activity.handleHeat = Handler()
                        // refresh the busy area data every minute
                        activity.runnableHeat = Runnable {
                            // Each refresh creates a new task, because an AsyncTask can only be
                            // executed once.
                            activity.getHeatMapData = GetHeatMapData(activity)
                            activity.getHeatMapData!!.execute()
                        }
                        // 60000 ms, so the heatmap is fetched again one minute after each result.
                        activity.handleHeat!!.postDelayed(activity.runnableHeat!!, 60000)
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
            }

        }
    }
    //endregion


    companion object {
        /**
         * Log tag used by the activity's error logs.
         */
        internal const val TAG = "MapsActivity"
        /**
         * Request code matched in onActivityResult for the overlay permission screen.
         */
        private const val ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469

        /**
         * Opened by the driver guide menu item.
         */
        private const val DRIVE_GUIDE_LINK = "http://www.taxiguide.example/index.php/drivers-user-guide/"
        private const val SUSPEND_ZONE_LINK = "https://www.taxiops.example/Driver/acceptance_rate.html?lang="
    }

}
