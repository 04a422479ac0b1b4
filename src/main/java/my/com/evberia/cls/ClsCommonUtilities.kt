package my.com.evberia.cls

import com.google.android.gms.maps.model.LatLng
import java.net.URL

/**
 * Server addresses and keys shared by the web service calls. Every address is built from the
 * system property "evberia.server" (a base URL ending in "/") each time it is read, so a change of
 * the property applies to the next call.
 */
object ClsCommonUtilities {

    /**
     * Base URL of the server, e.g. "http://127.0.0.1:8765/".
     */
    val SERVER_ADDRESS: String
        get() = System.getProperty("evberia.server", "http://127.0.0.1:8765/")!!

    /**
     * The SOAP 1.1 endpoint of every ksoap2 call.
     */
    val SOAP_ADDRESS: String
        get() = SERVER_ADDRESS + "Service.asmx"

    /**
     * Ends in "/" because the page names (e.g. "request_ads_key.aspx") are appended to it.
     */
    val MAIN_API_ADDRESS: String
        get() = SERVER_ADDRESS + "api/"

    /**
     * Base of the distance matrix and geocode JSON calls, without a trailing "/".
     */
    val GOOGLE_API_BASE: String
        get() = SERVER_ADDRESS + "maps/api"

    /**
     * Host and port of the server, used by the internet probe. A URL without a port gives the
     * scheme's default port (80 for http).
     */
    val SERVER_HOST: String
        get() = URL(SERVER_ADDRESS).host

    val SERVER_PORT: Int
        get() = URL(SERVER_ADDRESS).let { if (it.port > 0) it.port else it.defaultPort }

    /**
     * Placeholders, sent as they are.
     */
    const val SERVER_KEY = "YOUR_SERVER_KEY"
    const val GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY"

    /**
     * Kuala Lumpur city centre. The map starts here until the first location is known.
     */
    val DEFAULT_LATLNG = LatLng(3.139003, 101.686855)
}
