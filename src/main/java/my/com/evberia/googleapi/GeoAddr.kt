/*
 * Keeps the driver's address, city, state and name as mutable fields on a shared instance and
 * fills them from GoogleApiHelper's last known location. getGeocoderAddress builds a query for the
 * server geocoding page and hands it to GetPlaces. GetPlaces fetches and parses the JSON on a
 * background thread and writes the fields back on the main thread. getPlaces2 fills the same
 * fields from the platform Geocoder instead.
 */
package my.com.evberia.googleapi

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.AsyncTask
import android.util.Log
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import my.com.evberia.Global
import my.com.evberia.cls.ClsCommonUtilities
import my.com.evberia.jackson.GeocodeResult
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

class GeoAddr {
    var global: Global? = null
    var driverId: String = ""
    var driverAddress: String = ""
    var driverCity: String = ""
    var driverState: String = ""
    var driverName: String = ""

    /**
     * Returns null in every case, and the result arrives later in the driver fields. With no
     * location from GoogleApiHelper, no request is sent and the fields keep their values.
     */
    fun getGeocoderAddress(): List<Address>? {
        val location = GoogleApiHelper.instance?.lastKnownLocation
        if (location != null) {

            val sb = StringBuilder("${ClsCommonUtilities.SERVER_ADDRESS}geocoding.aspx?")
            sb.append("key=${ClsCommonUtilities.SERVER_KEY}")
            sb.append("&latitude=${location.latitude}")
            sb.append("&longitude=${location.longitude}")
            sb.append("&did=$driverId")

            val getPlaces = GetPlaces(this)
            getPlaces.execute(sb)
        }
        return null
    }

    fun getRevGeocodeAddr() {
        driverAddress = ""
    }

    private fun setAddress(address: String) {
        this.driverAddress = address
    }

    private fun setState(state: String) {
        this.driverState = state
    }

    private fun setCity(city: String) {
        this.driverCity = city
    }

    /**
     * Takes only the first Geocoder match, with English output. With no global the geocoder is
     * null, so driverAddress is cleared while city and state stay. Any exception is logged and
     * dropped.
     */
    private fun getPlaces2(){
        try {
            val googleApiHelper = GoogleApiHelper.instance
            val lastKnownLocation = googleApiHelper?.lastKnownLocation
            var geoCoderResult: List<Address>? = null
            if (lastKnownLocation != null){
                val geocoder = global?.let {  Geocoder(it, Locale.ENGLISH) }
                geoCoderResult = geocoder?.getFromLocation(lastKnownLocation.latitude, lastKnownLocation.longitude, 1)

                driverAddress = ""

                if (geoCoderResult != null && geoCoderResult.size > 0) {
                    for (i in 0..3) {
                        if (geoCoderResult[0].getAddressLine(i) != null) {
                            if (i > 0)
                                driverAddress += ", "

                            driverAddress += geoCoderResult[0].getAddressLine(i).replace(",", "")
                        }
                    }

                    // State and city change only when present, so a missing value keeps the
                    // previous one.
                    if (geoCoderResult[0].adminArea != null) {
                        this.driverState = geoCoderResult[0].adminArea
                    }

                    if (geoCoderResult[0].locality != null)
                        this.driverCity = geoCoderResult[0].locality

                }
            }

        }catch (ex: Exception){
            Log.e(javaClass.simpleName, "${ex.message}")

        }

    }

    /**
     * Holds its GeoAddr through a weak reference so a pending task does not keep it alive. Once it
     * is collected, no request is made and nothing is written.
     */
    private class GetPlaces(geoAddr: GeoAddr) : AsyncTask<StringBuilder, Void, GeocodeResult>() {

        private val mGeoAddrRef: WeakReference<GeoAddr> = WeakReference(geoAddr)
        /**
         * Stays null when the URL or connection fails, so null is returned and onPostExecute
         * writes nothing.
         */
        private var geocodeResult: GeocodeResult? = null

        override fun doInBackground(vararg place: StringBuilder): GeocodeResult? {

            if (mGeoAddrRef.get() != null) {
                try {
                    val mapper = ObjectMapper()
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    // The query carries the server key, so only the part before it is logged
                    Log.e("GetPlaces", "url : ${place[0].toString().substringBefore("key=")}")

                    // jackson library
                    geocodeResult = mapper.readValue(URL(place[0].toString()), GeocodeResult::class.java)
                } catch (e: MalformedURLException) {
                    Log.e(GetPlaces::class.java.name, "Error processing Geocode API URL", e)
                } catch (e: IOException) {
                    Log.e(GetPlaces::class.java.name, "Error connecting to Geocode API", e)
                }

            }

            return geocodeResult

        }

        /**
         * All four values must be non-null, because the !! throws at the first null. Fields
         * assigned before it keep their new values and later ones stay as they were; for example,
         * a null city updates state and address but not city or name. The exception then goes to
         * Crashlytics.
         */
        override fun onPostExecute(geocodeResult: GeocodeResult?) {

            try {
                val geoAddr = mGeoAddrRef.get()

                if (geoAddr != null && geocodeResult != null) {

                    geoAddr.driverState = geocodeResult.state!!
                    geoAddr.driverAddress = geocodeResult.address!!
                    geoAddr.driverCity = geocodeResult.city!!
                    geoAddr.driverName = geocodeResult.name!!
                }
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(GetPlaces::class.java.name, "${ex.message}")
            }
        }

    }

    companion object {

        private val API_KEY = ClsCommonUtilities.GOOGLE_API_KEY

        private val GEOCODE_API_BASE get() = ClsCommonUtilities.GOOGLE_API_BASE

        private const val TYPE_GEOCODE = "/geocode"
        private const val OUT_JSON = "/json"

        private var mInstance: GeoAddr? = null

        /**
         * Created on first read. After the setter stores null, the next read makes a fresh
         * instance with empty fields.
         */
        var instance: GeoAddr?
            get() {
                if (mInstance == null) {
                    mInstance = GeoAddr()
                }
                return mInstance
            }
            set(instance) {
                mInstance = instance
            }

        /**
         * Java-style form of instance, for the callers written that way. The JVM name differs so it
         * does not clash with the getter of instance.
         */
        @JvmName("getInstanceOrCreate")
        fun getInstance(): GeoAddr? = instance
    }
}
