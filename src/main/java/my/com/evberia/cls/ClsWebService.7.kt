package my.com.evberia.cls

import android.util.Log
import my.com.evberia.obj.ObjNews
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * SOAP calls that fetch and log news and screen views for the driver app.
 */
class ClsWebService {

    /**
     * Fetches news rows through a blocking SOAP call, so it must run off the main thread. It never
     * throws: a network error, a failed cast or any non-"1" result yields an empty list. Row order
     * follows the server's order.
     */
    fun taxiGetNews(
        strDriverRECID: String?,
        strLongitude: String?,
        strLatitude: String?,
        strDeviceName: String?,
        strPlatform: String?,
        strUUID: String?,
        strVersion: String?,
        strCode: String?
    ): ArrayList<ObjNews> {
        val strRetMsg: String
        val method = "TaxiGetNews2"
        val url = ClsCommonUtilities.SOAP_ADDRESS
        val namespace = "http://tempuri.org/"
        // The SOAPAction header is the namespace followed by the method name, so renaming the
        // method changes the action the server matches on.
        val soapAction = namespace + method

        // Create a new web service request
        val request = SoapObject(namespace, method)

        // ksoap2 writes properties in the order they are added. Each name must match a parameter
        // of the server method.
        var pi = PropertyInfo()
        pi.name = "strAuthToken"
        pi.value = "YOUR_AUTH_TOKEN"
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDriverRECID"
        pi.value = strDriverRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLongitude"
        pi.value = strLongitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLatitude"
        pi.value = strLatitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDeviceName"
        pi.value = strDeviceName
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strPlatform"
        pi.value = strPlatform
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLatitude"
        pi.value = strLatitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDeviceName"
        pi.value = strDeviceName
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strPlatform"
        pi.value = strPlatform
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strUUID"
        pi.value = strUUID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strVersion"
        pi.value = strVersion
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        // The strCode argument is sent under the parameter name strLanguage.
        pi.name = "strLanguage"
        pi.value = strCode
        pi.type = String::class.java
        request.addProperty(pi)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        // The dotNet flag makes ksoap2 write parameters in the form a .NET service expects.
        // Without it the service may not bind the parameters and treats them as missing.
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val transport = HttpTransportSE(url)
        val subModel = java.util.ArrayList<ObjNews>()

        try {
            transport.call(soapAction, envelope)
            val response = envelope.response as SoapObject

            strRetMsg = response.getProperty("strReturn").toString()

            var itemObjNewses: ObjNews

            // Only a strReturn of exactly "1" is treated as success. Any other code returns an
            // empty list without reading objDT.
            if (strRetMsg == "1") {

                val objDataSet = response.getProperty("objDT") as SoapObject
                val diffgram = objDataSet.getProperty("diffgram") as SoapObject
                // ksoap2 renders an element with no content as the text "anyType{}". An empty
                // diffgram means the server returned no rows, so the list stays empty.
                if (diffgram.toString() != "anyType{}") {
                    val newDS = diffgram.getProperty("NewDataSet") as SoapObject
                    val propertySize = newDS.propertyCount

                    // NewDataSet holds one child per news row, and each row is read by index.
                    for (i in 0 until propertySize) {
                        itemObjNewses = ObjNews()
                        val objNewses = newDS.getProperty(i) as SoapObject

                        // Any column that comes back as "anyType{}" leaves the matching ObjNews
                        // field at its default instead of storing that text.
                        if (objNewses.getProperty("PublishDate").toString() != "anyType{}") {
                            itemObjNewses.newsDate = objNewses.getProperty("PublishDate").toString()
                        }

                        if (objNewses.getProperty("NewsTitle").toString() != "anyType{}") {
                            itemObjNewses.newsTitle = objNewses.getProperty("NewsTitle").toString()
                        }

                        if (objNewses.getProperty("NewsDesc").toString() != "anyType{}") {
                            itemObjNewses.newsDesc = objNewses.getProperty("NewsDesc").toString()
                        }

                        if (objNewses.getProperty("NewsType").toString() != "anyType{}") {
                            itemObjNewses.newsType = objNewses.getProperty("NewsType").toString()
                        }

                        // NewsURL is checked for null before toString() so a missing value cannot
                        // throw here. Only a non-null, non-empty value is copied.
                        if (objNewses.getProperty("NewsURL") != null && objNewses.getProperty(
                                "NewsURL"
                            ).toString() != "anyType{}"
                        ) {
                            itemObjNewses.newsUrl = objNewses.getProperty("NewsURL").toString()
                        }

                        // A null NewsURL always ends up as "", so callers see an empty string
                        // rather than the ObjNews default.
                        if (objNewses.getProperty("NewsURL") == null) {
                            itemObjNewses.newsUrl = ""
                        }

                        if (objNewses.getProperty("RECID").toString() != "anyType{}") {
                            itemObjNewses.newsRECID = objNewses.getProperty("RECID").toString()
                        }

                        if (objNewses.getProperty("NewsImage").toString() != "anyType{}") {
                            itemObjNewses.newsImage =
                                objNewses.getProperty("NewsImage").toString()
                        }

                        subModel.add(itemObjNewses)

                    }
                }
            }
        } catch (e: Exception) {
            // Log.e needs a non-null message, but e.message may be null. "" + null yields the text
            // "null", so this call cannot fail on it.
            Log.e(this@ClsWebService.javaClass.simpleName, "" + e.message)
        }
        return subModel
    }

    /**
     * Records that a driver opened a news item. Returns the server's strReturn code, or "" if the
     * call or parsing throws.
     */
    fun logNewsRead(
        strLoginID: String?,
        strTaxiNo: String?,
        strDriverRECID: String?,
        strNewsRECID: String?,
        strLongitude: String?,
        strLatitude: String?,
        strDeviceName: String?,
        strPlatform: String?,
        strUUID: String?,
        strVersion: String?
    ): String {
        var strRetMsg = ""
        val method = "TaxiLogNewsRead"
        val url = ClsCommonUtilities.SOAP_ADDRESS
        val namespace = "http://tempuri.org/"
        val soapAction = namespace + method

        // Create a new web service request
        val request = SoapObject(namespace, method)

        var pi = PropertyInfo()
        pi.name = "strAuthToken"
        pi.value = "YOUR_AUTH_TOKEN"
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLoginID"
        pi.value = strLoginID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strTaxiNo"
        pi.value = strTaxiNo
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDriverRECID"
        pi.value = strDriverRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strNewsRECID"
        pi.value = strNewsRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLongitude"
        pi.value = strLongitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLatitude"
        pi.value = strLatitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDeviceName"
        pi.value = strDeviceName
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strPlatform"
        pi.value = strPlatform
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strUUID"
        pi.value = strUUID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strVersion"
        pi.value = strVersion
        pi.type = String::class.java
        request.addProperty(pi)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val transport = HttpTransportSE(url)

        try {
            transport.call(soapAction, envelope)
            val response = envelope.response as SoapObject

            strRetMsg = response.getProperty("strReturn").toString()

        } catch (e: Exception) {
            Log.e(this@ClsWebService.javaClass.simpleName, "" + e.message)
        }
        return strRetMsg
    }

    /**
     * Records that a screen was shown. Returns strReturn, or "" on any exception, so callers must
     * treat "" as failure.
     */
    fun logScreenShow(
        strLoginID: String,
        strTaxiNo: String,
        strDriverRECID: String,
        strOrderRECID: String,
        strScreenNo: String,
        strLongitude: String,
        strLatitude: String,
        strDeviceName: String,
        strPlatform: String,
        strUUID: String,
        strVersion: String
    ): String {
        var strRetMsg = ""
        val method = "TaxiLogScreenShow"
        val url = ClsCommonUtilities.SOAP_ADDRESS
        val namespace = "http://tempuri.org/"
        val soapAction = namespace + method

        // Create a new web service request
        val request = SoapObject(namespace, method)

        var pi = PropertyInfo()
        pi.name = "strAuthToken"
        pi.value = "YOUR_AUTH_TOKEN"
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLoginID"
        pi.value = strLoginID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strTaxiNo"
        pi.value = strTaxiNo
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDriverRECID"
        pi.value = strDriverRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strOrderRECID"
        pi.value = strOrderRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strScreenNo"
        pi.value = strScreenNo
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLongitude"
        pi.value = strLongitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLatitude"
        pi.value = strLatitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDeviceName"
        pi.value = strDeviceName
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strPlatform"
        pi.value = strPlatform
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strUUID"
        pi.value = strUUID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strVersion"
        pi.value = strVersion
        pi.type = String::class.java
        request.addProperty(pi)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val transport = HttpTransportSE(url)

        try {
            transport.call(soapAction, envelope)
            val response = envelope.response as SoapObject

            strRetMsg = response.getProperty("strReturn").toString()

        } catch (e: Exception) {
            // A ":" prefix here still turns a null message into ":null" rather than passing null
            // to Log.e.
            Log.e(this@ClsWebService.javaClass.simpleName, ":" + e.message)
            // The result is reset to "" in case strReturn was read before the exception.
            strRetMsg = ""
        }
        return strRetMsg
    }
}
