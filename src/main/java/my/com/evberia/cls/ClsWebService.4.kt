package my.com.evberia.cls

import android.app.Activity
import android.content.Context
import android.util.Log

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.ActCashOut
import my.com.evberia.activity.ActCheckout
import my.com.evberia.activity.ActTopUp
import my.com.evberia.activity.IMapsActivity
import my.com.evberia.activity.MapsActivity
import my.com.evberia.fragment.EzWallet
import my.com.evberia.obj.ObjDistanceInfo
import my.com.evberia.obj.ObjNotify
import my.com.evberia.obj.ObjOrder
import my.com.evberia.obj.ObjProfile
import my.com.evberia.obj.ObjSOS
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Wraps the TaxiCheckOrder12 SOAP call. The parsed driver state is kept in fields, and each poll
 * pushes it to whichever screen is current.
 */
class ClsWebService {

    /**
     * Holds the SOS rows of the last fully parsed reply, and is replaced as a whole.
     */
    private var SOSList: ArrayList<ObjSOS>? = null
    private var blnIsBidOrder = false
    private var clsCommonFunction: ClsCommonFunction? = null
    private var currentActivity: Activity? = null
    private var currentClass: String? = null
    private var distanceWithin: String? = null
    private var global: Global? = null
    private var isLowCredit = false
    private var mAlarm: ClsAlarmService? = null
    private var mapsActivity: IMapsActivity? = null
    /**
     * Holds the last cash balance passed to the screens. It is compared against each reply so
     * callbacks only fire on a change.
     */
    private var strCashBalance: String? = null
    private var strCredit: String? = null
    private var strDriverStatus: String? = null
    private var strMonthlyCreditBal: String? = null
    private var strRewardCreditBal: String? = null
    private var strRewardPoint: String? = null
    private var strTopupCreditBal: String? = null
    private var strTotalNews: String? = null
    private var totalAdvanceBooking: String? = null
    private var blnCreatedDialog = true
    private var strWeeklyTrip = "0"

    /**
     * Checks the server for the driver status, orders, notifications and SOS,
     * and calculates ETA and distance of pending orders.
     *
     * @param strLongitude            my longitude.
     * @param strLatitude             my latitude.
     * @param strDeviceName           my strDeviceName.
     * @param strPlatform             m platform.
     * @param strUUID                 m UUID.
     * @param strVersion              m version.
     * @param strState                m state.
     * @param strIsShowBanner         m Is Show Banner.
     * @param strIsOnline             m is Online.
     * @param strLanguage             mLanguage.
     * @param strOrderRECID           order detail.
     * @param dblDistanceWithin       within distance.
     */
    fun taxiCheckOrder(
        context: Context,
        strImeiNo: String?,
        strTaxiNo: String?,
        strDriverRECID: String?,
        strLongitude: String?,
        strLatitude: String?,
        strDeviceName: String?,
        strPlatform: String?,
        strUUID: String?,
        strVersion: String?,
        strState: String?,
        strIsShowBanner: String?,
        strIsShowNews: String?,
        strOrderRECID: String?,
        strBearing: String?,
        dblDistanceWithin: Double?,
        odrList: ArrayList<ObjOrder>?,
        strIsOnline: String?,
        strLanguage: String?,
        strSpeed: String?,
        ): ArrayList<ObjOrder> {


        // This method makes a blocking network call, so it must be called off the main thread,
        // where Android rejects network access. That is why the TestFairy update below is posted
        // with runOnUiThread.
        var dblPickupDistance: Double? = 0.0
        global = context.applicationContext as Global

        // The method and SOAP action names must match the service contract exactly. So must the
        // parameter names added below, including the unprefixed "IsShowNews" and "IsOnline".
        val ClsSoap = SoapObject("http://tempuri.org/", "TaxiCheckOrder12")

        var pi = PropertyInfo()
        pi.name = "strAuthToken"
        pi.value = "YOUR_AUTH_TOKEN"
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strImeiNo"
        pi.value = strImeiNo
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strTaxiNo"
        pi.value = strTaxiNo
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDriverRECID"
        pi.value = strDriverRECID
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLongitude"
        pi.value = strLongitude
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLatitude"
        pi.value = strLatitude
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDeviceName"
        pi.value = strDeviceName
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strPlatform"
        pi.value = strPlatform
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strUUID"
        pi.value = strUUID
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strVersion"
        pi.value = strVersion
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strState"
        pi.value = strState
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strIsShowBanner"
        pi.value = strIsShowBanner
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "IsShowNews"
        pi.value = strIsShowNews
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strOrderRECID"
        pi.value = strOrderRECID
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strBearing"
        pi.value = strBearing
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "IsOnline"
        pi.value = strIsOnline
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLanguage"
        pi.value = strLanguage
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strAppVer"
        pi.value = "3.0.49"
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strAppSrc"
        pi.value = "EvbeRia"
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strSpeed"
        pi.value = strSpeed
        pi.type = String::class.java
        ClsSoap.addProperty(pi)

        // dotNet makes ksoap2 serialize the request the way a .NET web service expects, with the
        // parameters qualified by the service namespace. Without it the server can receive every
        // parameter as empty.
        val enve = SoapSerializationEnvelope(110)
        enve.dotNet = true
        enve.setOutputSoapObject(ClsSoap)
        // The second argument is the transport timeout in milliseconds. A slow server makes call()
        // throw after 10 seconds, and the method then returns an empty list.
        val AHT = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS, 10000)
        val orderList = ArrayList<ObjOrder>()
        var order: ObjOrder
        val notifyList = ArrayList<ObjNotify>()
        var notify: ObjNotify
        var findOrder: Boolean
        val objProfile = ObjProfile()

        clsCommonFunction = ClsCommonFunction()
        var eta: ObjDistanceInfo
        var dblDistanceLimit = dblDistanceWithin

        var SOS: ObjSOS
        val SOSListBuffer = ArrayList<ObjSOS>()

        try {
            AHT.call("http://tempuri.org/TaxiCheckOrder12", enve)
            // The reply is expected as a .NET DataSet, reached through ObjDT, then diffgram, then
            // NewDataSet. A different shape fails the cast and returns an empty list.
            val resultsRequestSOAP = enve.response as SoapObject
            val result0 = resultsRequestSOAP.getProperty("ObjDT") as SoapObject
            val result1 = result0.getProperty("diffgram") as SoapObject
            val result2 = result1.getProperty("NewDataSet") as SoapObject
            val soapChild = result2
            // Each child of NewDataSet is one row of the .NET DataSet, and its RecordType chooses
            // the branch. Rows are handled in server order, and that order matters. DRIVER sets
            // the distance limit used by later ORDER rows, and an out-of-range ORDER stops all
            // reading.
            for (l in 0 until soapChild.getPropertyCount()) {

                val obj = soapChild.getProperty(l) as SoapObject
                // Elements read with getProperty(name) and no hasProperty check must be present in
                // every row of that type. ksoap2 throws for an absent name, which ends the whole
                // call in the catch. Only the fields guarded by hasProperty may be left out.
                val strRecordType = obj.getProperty("RecordType").toString()

                notify = ObjNotify()
                SOS = ObjSOS()

                findOrder = false
                if (strRecordType == "DRIVER") {
                    mapsActivity = global?.mapActivity as IMapsActivity?
                    currentActivity = global?.currentActivity as Activity?
                    currentClass = global?.currentActivityClass

                    // Every mAlarm write in this method is skipped while mAlarm is null. The
                    // values are then lost for this poll, not queued.
                    if (mAlarm != null) {
                        mAlarm!!.suspendStartDate =
                            if (obj.getProperty("SuspendStartDate")
                                    .toString() != "anyType{}"
                            ) obj.getProperty("SuspendStartDate").toString() else ""
                    }
                    if (mAlarm != null) {
                        mAlarm!!.suspendEndDate =
                            if (obj.getProperty("SuspendEndDate")
                                    .toString() != "anyType{}"
                            ) obj.getProperty("SuspendEndDate").toString() else ""
                    }

                    if (obj.hasProperty("SuspendReason") && obj.getProperty("SuspendReason")
                            .toString() != "anyType{}"
                    ) {
                        if (mAlarm != null) mAlarm!!.suspendReason =
                            obj.getProperty("SuspendReason").toString()
                    }

                    if (obj.getProperty("SuspendWarning").toString() != "anyType{}") {
                        if (mapsActivity != null) {
                            if (currentActivity is MapsActivity) {
                                // showZoneWarning is only called when the warning text changes, so
                                // a repeated poll does not re-show it. The stored warning is only
                                // updated while MapsActivity is current. A warning that arrives on
                                // another screen is therefore still new on the first poll after
                                // returning to the map.
                                if (getMAlarm()?.suspendWarning != obj.getProperty("SuspendWarning")
                                        .toString()
                                ) {
                                    getMAlarm()?.setSuspendWarning(
                                        obj.getProperty("SuspendWarning")
                                            .toString()
                                    )
                                    mapsActivity!!.showZoneWarning(true)
                                }
                            }
                        }
                    } else {
                        if (mapsActivity != null) {
                            if (currentActivity is MapsActivity) {
                                if (getMAlarm()?.suspendWarning != "") {
                                    getMAlarm()?.setSuspendWarning("")
                                    mapsActivity!!.showZoneWarning(false)
                                }
                            }
                        }
                    }

                    // ServerDate is written as an empty string when the element is empty, so an
                    // older date is not kept.
                    if (mAlarm != null) mAlarm!!.serverDate =
                        if (obj.getProperty("ServerDate")
                                .toString() != "anyType{}"
                        ) obj.getProperty("ServerDate").toString() else ""

                    if (obj.getProperty("DriverStatus").toString() != "anyType{}") {
                        objProfile.status = obj.getProperty("DriverStatus").toString()
                        strDriverStatus = obj.getProperty("DriverStatus").toString()

                        // Status "R" shows the penalty screen unless it is already shown. Any
                        // other status hides it only if it is showing, so each poll changes the
                        // screen at most once.
                        if (strDriverStatus == "R") {
                            if (mapsActivity != null) {
                                if (currentActivity is MapsActivity) {
                                    if (currentClass != "Penalty") {
                                        mapsActivity!!.showPenalty(true)
                                    }
                                }
                            }
                        } else {
                            if (mapsActivity != null) {
                                if (currentActivity is MapsActivity) {
                                    if (currentClass == "Penalty") {
                                        mapsActivity!!.showPenalty(false)
                                    }
                                }

                            }
                        }

                        // Only the TestFairy attribute is removed here, and only while
                        // MapsActivity is current.
                        if (currentActivity is MapsActivity && blnCreatedDialog) {
                            if (currentActivity != null) {
                                (currentActivity as MapsActivity?)!!.runOnUiThread {
                                    if ((currentActivity as MapsActivity?)!!.testFairy != null) {
                                        (currentActivity as MapsActivity?)!!.testFairy!!.removeAttribute(
                                            "DriverStatus"
                                        )
                                    }
                                }
                            }
                        }
                    }

                    if (obj.getProperty("DistanceWithin").toString() != "anyType{}") {
                        distanceWithin = obj.getProperty("DistanceWithin").toString()

                        if (mapsActivity != null && currentActivity != null) {
                            if (currentActivity is MapsActivity) {
                                if (obj.getProperty("DistanceWithin").toString().isNotEmpty()) {
                                    mapsActivity!!.updateDistance(
                                        obj.getProperty("DistanceWithin").toString()
                                    )
                                }
                            }
                        }
                        dblDistanceLimit = obj.getProperty("DistanceWithin").toString().toDouble()
                    }

                    // The balances are reset to "0" before each read, so a DRIVER row with an
                    // empty element saves "0" to the database rather than an older value.
                    objProfile.setRewardPoint("0")
                    if (obj.getProperty("RewardPoint").toString() != "anyType{}") {
                        objProfile.setRewardPoint(obj.getProperty("RewardPoint").toString())
                        strRewardPoint = obj.getProperty("RewardPoint").toString()
                    }

                    if (obj.getProperty("TaxiModel").toString() != "anyType{}") {
                        objProfile.setTaxiModel(obj.getProperty("TaxiModel").toString())
                    }

                    if (obj.getProperty("TaxiType").toString() != "anyType{}") {
                        objProfile.setTaxiType(obj.getProperty("TaxiType").toString())
                    }

                    objProfile.setMonthlyCreditBal("0")
                    if (obj.getProperty("MonthlyCreditBal").toString() != "anyType{}") {
                        objProfile.setMonthlyCreditBal(obj.getProperty("MonthlyCreditBal").toString())
                        strMonthlyCreditBal = obj.getProperty("MonthlyCreditBal").toString()
                    }

                    objProfile.setTopupCreditBal("0")
                    if (obj.getProperty("TopUpCreditBal").toString() != "anyType{}") {
                        objProfile.setTopupCreditBal(obj.getProperty("TopUpCreditBal").toString())
                        strTopupCreditBal = obj.getProperty("TopUpCreditBal").toString()
                    }

                    objProfile.setRewardCreditBal("0")
                    if (obj.getProperty("RewardCreditBal").toString() != "anyType{}") {
                        objProfile.setRewardCreditBal(obj.getProperty("RewardCreditBal").toString())
                        strRewardCreditBal = obj.getProperty("RewardCreditBal").toString()
                    }

                    objProfile.setWeeklyTrip("0")
                    if (obj.getProperty("WeeklyTrip").toString() != "anyType{}") {
                        objProfile.setWeeklyTrip(obj.getProperty("WeeklyTrip").toString())
                        // The weekly trip count is kept in three places: the profile, the login
                        // singleton, and this class's strWeeklyTrip. strWeeklyTrip keeps its last
                        // value when the element is empty.
                        ClsLogin.getInstance()
                            ?.setWeeklyTrip(obj.getProperty("WeeklyTrip").toString())
                        strWeeklyTrip = obj.getProperty("WeeklyTrip").toString()
                    }

                    if (obj.hasProperty("IsLowCredit") && obj.getProperty("IsLowCredit").toString() != "anyType{}") {
                        // Entering this branch ignores case, but the stored value is true only for
                        // exactly "true". If IsLowCredit is missing or empty, the previous
                        // isLowCredit and login value are kept.
                        if (obj.getProperty("IsLowCredit").toString()
                                .uppercase() == "TRUE"
                        ) {
                            objProfile.setLowCredit(
                                obj.getProperty("IsLowCredit")
                                    .toString() == "true"
                            )
                            ClsLogin.getInstance()
                                ?.setLowCredit(obj.getProperty("IsLowCredit").toString() == "true")
                            isLowCredit =
                                obj.getProperty("IsLowCredit").toString() == "true"
                        } else {
                            objProfile.setLowCredit(false)
                            ClsLogin.getInstance()?.setLowCredit(false)
                            isLowCredit = false
                        }
                    }

                    if (obj.getProperty("TotalAdvanceBooking").toString() != "anyType{}") {
                        // An empty element stores "0", but the menu counter is left as it was.
                        totalAdvanceBooking =
                            obj.getProperty("TotalAdvanceBooking").toString()
                        if (mapsActivity != null && currentActivity != null) {
                            if (currentActivity is MapsActivity) {

                                if (obj.getProperty("TotalAdvanceBooking").toString()
                                        .isNotEmpty()
                                ) {
                                    // toInt throws on a non-integer count, which ends the call in
                                    // the catch.
                                    mapsActivity!!.setMenuCounter(
                                        R.id.nav_booking, obj.getProperty(
                                            "TotalAdvanceBooking"
                                        ).toString().toInt()
                                    )
                                }
                            }
                        }
                    } else {
                        totalAdvanceBooking = "0"
                    }

                    if (obj.getProperty("TotalAcceptance").toString() != "anyType{}" && obj.getProperty(
                            "TotalRating"
                        ).toString() != "anyType{}"
                        && obj.getProperty("Credit").toString() != "anyType{}"
                    ) {
                        // The credit data is ignored entirely while any other screen is current.
                        if (currentActivity != null) {
                            if (currentActivity is MapsActivity) {
                                // Acceptance, rating and credit are only taken while the map's
                                // bottom section is empty. Otherwise objProfile.credit is not set
                                // and the database save below receives whatever ObjProfile holds
                                // by default.
                                if ((currentActivity as MapsActivity?)!!.isBottomSectionEmpty) {
                                    setStrTotalAcceptance(
                                        obj.getProperty("TotalAcceptance").toString()
                                    )
                                    setStrTotalRating(
                                        obj.getProperty("TotalRating").toString()
                                    )
                                    setStrCredit(obj.getProperty("Credit").toString())
                                    // Keep the credit balance in the login
                                    ClsLogin.getInstance()?.setCreditBalance(getStrCredit())
                                    objProfile.setCredit(getStrCredit())

                                    // The top-up screen is updated only when it is current and the
                                    // credit is non-empty.
                                    if (global != null && global?.topUp != null) {
                                        val topup = global?.topUp
                                        if (getStrCredit() != null) {
                                            //Update topup screen ewallet credit balance
                                            if (currentClass == "TopUp") {
                                                if (getStrCredit()!!.isNotEmpty()) {
                                                    topup!!.balanceCallBack(getStrCredit())
                                                }
                                            }
                                        }
                                    }

                                    if (mapsActivity != null) {
                                        val credit = getStrCredit()
                                        if (credit != null) {
                                            // Rating details are pushed if any one of acceptance,
                                            // rating or credit is non-empty. Both getters are
                                            // assumed non-null here because their setters ran just
                                            // above.
                                            if (!getStrTotalAcceptance()!!.isEmpty() ||
                                                !getStrTotalRating()!!.isEmpty() ||
                                                !credit.isEmpty()
                                            ) {
                                                mapsActivity?.updateRatingDetails(
                                                    getStrTotalAcceptance(), getStrTotalRating(),
                                                    credit, getStrWeeklyTrip(), isLowCredit()
                                                )
                                            }
                                        }
                                    } else {
                                        if (currentActivity is ActCheckout) {
                                            (currentActivity as ActCheckout?)!!.balanceCallBack(getStrCredit())
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (obj.getProperty("CashBalance").toString() != "anyType{}") {
                        // The cash balance is cached in strCashBalance, and the screens are only
                        // called back when it changes. The first value after construction always
                        // goes through because the cache starts null.
                        if (strCashBalance == null || strCashBalance != obj.getProperty(
                                "CashBalance"
                            ).toString()
                        ) {
                            strCashBalance = obj.getProperty("CashBalance").toString()
                            //Store the wallet balance in the login
                            ClsLogin.getInstance()?.setWalletBalance(strCashBalance)

                            //Call back from ezwallet fragment (update ewallet screen balance)
                            val ezWallet: EzWallet?
                            ezWallet = if (global != null && global?.ezWallet != null) {
                                global?.ezWallet
                            } else {
                                null
                            }

                            if (ezWallet != null) {
                                // The wallet fragment and top-up screen are only updated when
                                // their class name is the current one, so hidden screens are not
                                // touched.
                                if (currentClass == "EzWallet") {
                                    ezWallet.balanceCallBack(strCashBalance)
                                }
                            }

                            //Update mapsactivity home screen ewallet balance
                            if (currentActivity != null) {
                                // The map screen takes priority. Otherwise the cash-out or top-up
                                // screen gets the balance if it is current.
                                if (mapsActivity != null && currentActivity is MapsActivity) {
                                    if (mapsActivity != null) {
                                        mapsActivity!!.updateEzWalletBalance(strCashBalance)
                                    }
                                } else {
                                    if (currentActivity is ActCashOut) {
                                        (currentActivity as ActCashOut?)!!.balanceCallBack(
                                            strCashBalance
                                        )
                                    } else {
                                        if (currentActivity is ActTopUp) {
                                            (currentActivity as ActTopUp?)!!.balanceCallBack(
                                                strCashBalance
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (strRecordType == "ORDER") {
                    var strStatus = ""
                    var strOrderRECID = ""
                    if (obj.getProperty("OrderRECID").toString() != "anyType{}") {
                        strOrderRECID = obj.getProperty("OrderRECID").toString()
                    }

                    // New orders start with these defaults. Fields missing from the row keep them.
                    order = ObjOrder()

                    order.setDropOff("false")
                    order.setPickup("false")
                    order.setDriverReachMid("false")
                    order.setDropOffCount(0)
                    order.isRead = false
                    order.isDecline = false
                    order.isNew = true
                    order.isAlertSound = false
                    order.isCallPassenger = false
                    order.isCancelable = false

                    if (obj.getProperty("Status").toString() != "anyType{}") {
                        order.setStatus(obj.getProperty("Status").toString())
                        strStatus = obj.getProperty("Status").toString()
                    }

                    // Existing orders are matched by OrderRECID. An order whose OrderRECID is
                    // empty matches a cached order whose id text is also empty.
                    if (odrList != null && !odrList.isEmpty()) {
                        for (loop in odrList.indices) {

                            if (strOrderRECID == odrList[loop].orderRECID.toString()) {

                                //reuse the existing order
                                order = odrList[loop]

                                if (odrList[loop].isDecline) {
                                    order.isDecline = true
                                }

                                //Update existing order here
                                order.isAlertSound = true
                                // For a reused order, only the server date, alert sound and isNew
                                // flag are refreshed from this row.
                                if (obj.getProperty("ServerDate").toString() != "anyType{}") {
                                    order.setOrderServerDate(
                                        obj.getProperty("ServerDate").toString()
                                    )
                                }
                                order.isNew = false

                                orderList.add(order)
                                findOrder = true
                                break
                            }
                        }
                    }

                    // Only orders not already held by the caller get the full parse and the
                    // distance filter. Known orders are re-added unconditionally, whatever their
                    // distance.
                    if (!findOrder) {
                        eta = ObjDistanceInfo()

                        // This is reset for each new order. Without it, a non-"P" order would be
                        // checked against the previous order's pickup distance.
                        dblPickupDistance = 0.0

                        if (obj.getProperty("EstimatedTimeToPickup")
                                .toString() != "anyType{}"
                        ) {
                            order.setDuration(
                                obj.getProperty("EstimatedTimeToPickup")
                                    .toString()
                            )
                        }
                        // The pickup ETA is only computed for status "P". The sources are tried in
                        // this order: DistanceMatrixUrl, then AddFromLat and AddFromLng, then the
                        // AddFrom address text. With no usable source, or when strLatitude is
                        // null, eta stays a default ObjDistanceInfo and its values are copied into
                        // the order.
                        if (strStatus == "P") {
                            if (obj.hasProperty("DistanceMatrixUrl") && obj.getProperty("DistanceMatrixUrl")
                                    .toString() != "anyType{}"
                            ) {
                                // A null result from getETA throws at the !!, ending the call. The
                                // second and third calls also throw if strLongitude is null while
                                // strLatitude is not.
                                eta = clsCommonFunction?.getETA(
                                    strLatitude, strLongitude,
                                    obj.getProperty("AddFromLat")
                                        .toString(), obj.getProperty(
                                        "AddFromLng"
                                    ).toString(), null,
                                    obj.getProperty("DistanceMatrixUrl")
                                        .toString()
                                )!!
                            } else {
                                if (obj.getProperty("AddFromLat")
                                        .toString() != "anyType{}"
                                ) {
                                    if (strLatitude != null) {
                                        //update ETA
                                        eta = clsCommonFunction?.getETA(
                                            strLatitude, strLongitude!!,
                                            obj.getProperty("AddFromLat")
                                                .toString(),
                                            obj.getProperty("AddFromLng")
                                                .toString(), null, null
                                        )!!
                                    }
                                } else {
                                    if (obj.getProperty("AddFrom")
                                            .toString() != "anyType{}"
                                    ) {
                                        if (strLatitude != null) {
                                            //update ETA
                                            eta = clsCommonFunction?.getETA(
                                                strLatitude, strLongitude!!, null,
                                                null,
                                                obj.getProperty("AddFrom")
                                                    .toString(), null
                                            )!!
                                        }
                                    }
                                }
                            }
                            dblPickupDistance = eta.distance1
                            order.setDistance(eta.strDistance)
                            // For "P" orders this replaces the EstimatedTimeToPickup duration set
                            // above with the computed one.
                            order.setDuration(eta.strDuration)
                            order.setDistance1(eta.distance1.toString())
                            order.setDistance2(eta.distance2.toString())
                            order.setDuration1(eta.duration1)
                            order.setDuration2(eta.duration2)
                        }

                        // The order records the driver position used for its distance check.
                        order.longitude = strLongitude
                        order.latitude = strLatitude

                        order.ignoreDistance = false

                        // For any status other than "P", dblPickupDistance is still 0.0 from the
                        // reset above. Those orders pass whenever the limit is zero or more.
                        // dblDistanceLimit starts as dblDistanceWithin and is replaced by the
                        // DRIVER record's DistanceWithin. An ORDER row read before any DRIVER row
                        // is compared against the caller's value, and a null limit throws into the
                        // catch. For example, a limit of 5.0 keeps an order 3.2 away and rejects
                        // one 7.0 away.
                        if (dblPickupDistance!! <= dblDistanceLimit!!) {
                            order.longitude = strLongitude
                            order.latitude = strLatitude

                            if (obj.getProperty("IsMustPick")
                                    .toString() != "anyType{}"
                            ) {
                                order.isMustPick =
                                    obj.getProperty("IsMustPick").toString()
                            }

                            // This is the only flag tested as "not FALSE", so any other text
                            // counts as true. That includes "True", "1" and the empty-element text
                            // "anyType{}".
                            order.isEzCab = obj.getProperty("IsEzCab")
                                .toString().uppercase() != "FALSE"

                            if (obj.getProperty("OrderRECID")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderRECID(
                                    obj.getProperty("OrderRECID").toString()
                                )
                            }

                            if (obj.getProperty("OrderID")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderID(obj.getProperty("OrderID").toString())
                            }

                            if (obj.getProperty("AddFrom")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderAddFrom(
                                    obj.getProperty("AddFrom").toString()
                                )
                            }

                            if (obj.getProperty("AddTo")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderAddTo(obj.getProperty("AddTo").toString())
                            }

                            if (obj.getProperty("AddMid")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderAddMid(
                                    obj.getProperty("AddMid").toString()
                                )
                            }

                            if (obj.getProperty("AddFromLat")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderAddFromLat(
                                    obj.getProperty("AddFromLat").toString()
                                )
                            }

                            if (obj.getProperty("AddFromLng")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderAddFromLng(
                                    obj.getProperty("AddFromLng").toString()
                                )
                            }

                            if (obj.getProperty("AddMidLat")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderAddMidLat(
                                    obj.getProperty("AddMidLat").toString()
                                )
                            }

                            if (obj.getProperty("AddMidLng")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderAddMidLng(
                                    obj.getProperty("AddMidLng").toString()
                                )
                            }

                            if (obj.getProperty("AddToLat")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderAddToLat(
                                    obj.getProperty("AddToLat").toString()
                                )
                            }

                            if (obj.getProperty("AddToLng")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderAddToLng(
                                    obj.getProperty("AddToLng").toString()
                                )
                            }

                            if (obj.getProperty("PassengerName")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderPassengerName(
                                    obj.getProperty("PassengerName").toString()
                                )
                            }

                            if (obj.getProperty("Message")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderMessage(
                                    obj.getProperty("Message").toString()
                                )
                            }

                            if (obj.getProperty("BookingDate")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderBookingDate(
                                    obj.getProperty("BookingDate").toString()
                                )
                            }

                            if (obj.getProperty("IsAdvanceBooking")
                                    .toString() != "anyType{}"
                            ) {
                                order.setAdvanceBooking(
                                    obj.getProperty("IsAdvanceBooking").toString()
                                )
                            }

                            if (obj.getProperty("IsPickup")
                                    .toString() != "anyType{}"
                            ) {
                                order.setPickup(obj.getProperty("IsPickup").toString())
                            }

                            if (obj.getProperty("IsDropOff")
                                    .toString() != "anyType{}"
                            ) {
                                order.setDropOff(obj.getProperty("IsDropOff").toString())
                            }

                            if (obj.getProperty("IsDriverReachMid")
                                    .toString() != "anyType{}"
                            ) {
                                order.setDriverReachMid(
                                    obj.getProperty("IsDriverReachMid").toString()
                                )
                            }

                            if (obj.getProperty("AppVersion")
                                    .toString() != "anyType{}"
                            ) {
                                order.setAppVersion(
                                    obj.getProperty("AppVersion").toString()
                                )
                            }

                            if (obj.getProperty("AddFromDisplay")
                                    .toString() != "anyType{}"
                            ) {
                                order.setAddFromDisplay(
                                    obj.getProperty("AddFromDisplay")
                                        .toString()
                                )
                            }

                            if (obj.getProperty("AddToDisplay")
                                    .toString() != "anyType{}"
                            ) {
                                order.setAddToDisplay(
                                    obj.getProperty("AddToDisplay").toString()
                                )
                            }

                            if (obj.getProperty("ServerDate")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderServerDate(
                                    obj.getProperty("ServerDate").toString()
                                )
                            }

                            if (obj.getProperty("OrderTimeBal")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderTimeBal(
                                    obj.getProperty("OrderTimeBal")
                                        .toString()
                                )
                            }

                            if (obj.getProperty("EstimatedFare")
                                    .toString() != "anyType{}"
                            ) {
                                order.setEstimateFare(
                                    obj.getProperty("EstimatedFare")
                                        .toString()
                                )
                            }

                            if (obj.getProperty("MessageDisplay")
                                    .toString() != "anyType{}"
                            ) {
                                order.setOrderMessageDisplay(
                                    obj.getProperty("MessageDisplay")
                                        .toString()
                                )
                            }

                            if (obj.getProperty("CreditToDeduct")
                                    .toString() != "anyType{}"
                            ) {
                                order.setCreditToDeduct(
                                    obj.getProperty("CreditToDeduct").toString()
                                )
                            }

                            if (obj.getProperty("DropOffCount")
                                    .toString() != "anyType{}"
                            ) {
                                // toInt throws on a non-integer DropOffCount, ending the call in
                                // the catch.
                                order.setDropOffCount(
                                    obj.getProperty("DropOffCount")
                                        .toString().toInt()
                                )
                            }

                            if (obj.hasProperty("IsHighFare")) {
                                if (obj.getProperty("IsHighFare")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setIsHighFare(
                                        obj.getProperty("IsHighFare")
                                            .toString()
                                    )
                                }
                            }

                            // Every accepted order resets the flag and then sets it from its own
                            // IsCurrentOrder. After the loop, mAlarm reflects only the last
                            // accepted order. blnIsBidOrder below follows the same last-wins rule.
                            if (mAlarm != null) {
                                mAlarm!!.setCurrentActiveOrder(false)
                            }

                            if (obj.getProperty("IsCurrentOrder").toString() == "true") {
                                if (mAlarm != null) {
                                    mAlarm!!.setCurrentActiveOrder(true)
                                }
                            }

                            //set default
                            blnIsBidOrder = false

                            //Check if is bid
                            if (obj.getProperty("IsBidOrder")
                                    .toString() == "true"
                            ) {
                                blnIsBidOrder = true
                            }

                            if (obj.getProperty("PassengerContact")
                                    .toString() != "anyType{}"
                            ) {
                                order.setPassengerContact(
                                    obj.getProperty("PassengerContact")
                                        .toString()
                                )
                            }

                            // The boolean flags below start false and become true only for the
                            // exact lowercase text "true". "True" and "1" leave them false. The
                            // image and payment-status flags instead compare in upper case.
                            if (obj.getProperty("IsCallPassenger")
                                    .toString() != "anyType{}"
                            ) {
                                if (obj.getProperty("IsCallPassenger")
                                        .toString() == "true"
                                ) {
                                    order.isCallPassenger = true
                                }
                            }

                            if (obj.getProperty("AppSource")
                                    .toString() != "anyType{}"
                            ) {
                                order.setAppSource(
                                    obj.getProperty("AppSource").toString()
                                )
                            }

                            // Cleared first, so an empty element leaves an empty product type
                            // rather than ObjOrder's default.
                            order.setTaxiProductType("")
                            if (obj.getProperty("TaxiProductType")
                                    .toString() != "anyType{}"
                            ) {
                                order.setTaxiProductType(
                                    obj.getProperty("TaxiProductType")
                                        .toString()
                                )
                            }

                            // Cleared first, so the flag is true only when this row says "true".
                            order.isFixedFare = false
                            if (obj.getProperty("IsFixedFare")
                                    .toString() != "anyType{}"
                            ) {
                                if (obj.getProperty("IsFixedFare")
                                        .toString() == "true"
                                ) {
                                    order.isFixedFare = true
                                }
                            }

                            if (obj.getProperty("PaymentType")
                                    .toString() != "anyType{}"
                            ) {
                                order.setPaymentType(
                                    obj.getProperty("PaymentType").toString()
                                )
                            }

                            if (obj.getProperty("Discount")
                                    .toString() != "anyType{}"
                            ) {
                                var disc =
                                    obj.getProperty("Discount").toString()
                                // For example, "MYR 12.00" becomes "RM 12.00". Only the prefix
                                // with a trailing space is replaced.
                                disc = disc.replace("MYR ", "RM ")
                                order.setDiscount(disc)
                            }

                            if (obj.getProperty("IsCancelable")
                                    .toString() != "anyType{}"
                            ) {
                                if (obj.getProperty("IsCancelable")
                                        .toString() == "true"
                                ) {
                                    order.isCancelable = true
                                }
                            }

                            //PaymentTypeImg
                            if (obj.hasProperty("PaymentTypeImg")) {
                                if (obj.getProperty("PaymentTypeImg")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setPaymentTypeImg(
                                        obj.getProperty("PaymentTypeImg")
                                            .toString()
                                    )
                                }
                            }

                            //PassengerRate
                            if (obj.hasProperty("PassengerRate")) {
                                if (obj.getProperty("PassengerRate")
                                        .toString() != "anyType{}"
                                ) {
                                    order.passengerRate =
                                        obj.getProperty("PassengerRate").toString()
                                }
                            }

                            //PromoPaymentType
                            if (obj.hasProperty("PromoPaymentType")) {
                                if (obj.getProperty("PromoPaymentType")
                                        .toString() != "anyType{}"
                                ) {
                                    order.promoPaymentType =
                                        obj.getProperty("PromoPaymentType")
                                            .toString()
                                }
                            }

                            //Chat Status
                            if (obj.hasProperty("IsChat")) {
                                if (obj.getProperty("IsChat")
                                        .toString() != "anyType{}"
                                ) {
                                    if (obj.getProperty("IsChat")
                                            .toString() == "true"
                                    ) {
                                        order.setChat(true)
                                    }
                                }
                            }

                            //Unread Chat
                            if (obj.hasProperty("UnreadChat")) {
                                if (obj.getProperty("UnreadChat")
                                        .toString() != "anyType{}"
                                ) {
                                    // toInt throws on a non-integer count, ending the call in the
                                    // catch.
                                    order.setUnreadChat(
                                        obj.getProperty("UnreadChat")
                                            .toString().toInt()
                                    )
                                }
                            }

                            //DriverRECID
                            if (obj.hasProperty("DriverRECID")) {
                                if (obj.getProperty("DriverRECID")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setDriverRECID(
                                        obj.getProperty("DriverRECID")
                                            .toString()
                                    )
                                }
                            }

                            //ServiceType
                            if (obj.hasProperty("ServiceType")) {
                                if (obj.getProperty("ServiceType")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setServiceType(
                                        obj.getProperty("ServiceType")
                                            .toString()
                                    )
                                }
                            }

                            //PayBy
                            if (obj.hasProperty("PayBy")) {
                                if (obj.getProperty("PayBy")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setPayBy(
                                        obj.getProperty("PayBy").toString()
                                    )
                                }
                            }

                            //SenderName
                            if (obj.hasProperty("SenderName")) {
                                if (obj.getProperty("SenderName")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setSenderName(
                                        obj.getProperty("SenderName").toString()
                                    )
                                }
                            }

                            //SenderContact
                            if (obj.hasProperty("SenderContact")) {
                                if (obj.getProperty("SenderContact")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setSenderContact(
                                        obj.getProperty("SenderContact").toString()
                                    )
                                }
                            }

                            //SenderContact
                            if (obj.hasProperty("SenderContact")) {
                                if (obj.getProperty("SenderContact")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setSenderContact(
                                        obj.getProperty("SenderContact").toString()
                                    )
                                }
                            }

                            //PickupDetail
                            if (obj.hasProperty("PickupDetail")) {
                                // PickupDetail and the fields below are optional and only read
                                // when present.
                                if (obj.getProperty("PickupDetail")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setPickupDetail(
                                        obj.getProperty("PickupDetail").toString()
                                    )
                                }
                            }

                            //PickupImage
                            if (obj.hasProperty("IsPickupImage")) {
                                if (obj.getProperty("IsPickupImage")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setPickupImage(
                                        obj.getProperty("IsPickupImage")
                                            .toString().uppercase() == "TRUE"
                                    )
                                }
                            }

                            //RecipientName
                            if (obj.hasProperty("RecipientName")) {
                                if (obj.getProperty("RecipientName")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setRecipientName(
                                        obj.getProperty("RecipientName")
                                            .toString()
                                    )
                                }
                            }

                            //RecipientContact
                            if (obj.hasProperty("RecipientContact")) {
                                if (obj.getProperty("RecipientContact")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setRecipientContact(
                                        obj.getProperty("RecipientContact")
                                            .toString()
                                    )
                                }
                            }

                            //DropOffDetail
                            if (obj.hasProperty("DropOffDetail")) {
                                if (obj.getProperty("DropOffDetail")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setDropOffDetail(
                                        obj.getProperty("DropOffDetail").toString()
                                    )
                                }
                            }

                            //Item
                            if (obj.hasProperty("Item")) {
                                if (obj.getProperty("Item")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setItems(obj.getProperty("Item").toString())
                                }
                            }

                            //DropOffImage
                            if (obj.hasProperty("IsDropOffImage")) {
                                if (obj.getProperty("IsDropOffImage")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setDropOffImage(
                                        obj.getProperty("IsDropOffImage")
                                            .toString().uppercase() == "TRUE"
                                    )
                                }
                            }

                            //RecipientName2
                            if (obj.hasProperty("RecipientName2")) {
                                if (obj.getProperty("RecipientName2")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setRecipientName2(
                                        obj.getProperty("RecipientName2")
                                            .toString()
                                    )
                                }
                            }

                            //RecipientContact2
                            if (obj.hasProperty("RecipientContact2")) {
                                if (obj.getProperty("RecipientContact2")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setRecipientContact2(
                                        obj.getProperty("RecipientContact2")
                                            .toString()
                                    )
                                }
                            }

                            //DropOffDetail2
                            if (obj.hasProperty("DropOffDetail2")) {
                                if (obj.getProperty("DropOffDetail2")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setDropOff2Detail(
                                        obj.getProperty("DropOffDetail2").toString()
                                    )
                                }
                            }

                            //Item2
                            if (obj.hasProperty("Item2")) {
                                if (obj.getProperty("Item2")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setItems2(obj.getProperty("Item2").toString())
                                }
                            }

                            //DropOffImage2
                            if (obj.hasProperty("IsDropOffImage2")) {
                                if (obj.getProperty("IsDropOffImage2")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setDropOff2Image(
                                        obj.getProperty("IsDropOffImage2")
                                            .toString().uppercase() == "TRUE"
                                    )
                                }
                            }

                            //PaymentStatus
                            if (obj.hasProperty("PaymentStatus")) {
                                if (obj.getProperty("PaymentStatus")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setPaymentStatus(
                                        obj.getProperty("PaymentStatus")
                                            .toString().uppercase() == "TRUE"
                                    )
                                }
                            }

                            // Only orders within the limit are added.
                            orderList.add(order)
                        } else {
                            // an order beyond the allowed distance ends reading the reply
                            break
                        }
                    }
                } else if (strRecordType == "NOTIFY") {
                    if (obj.getProperty("NotifyRECID").toString() != "anyType{}") {
                        notify.notifyRECID = obj.getProperty("NotifyRECID").toString()
                    }
                    if (obj.getProperty("NotifyStatus").toString() != "anyType{}") {
                        notify.notifyStatus = obj.getProperty("NotifyStatus").toString()
                    }
                    if (obj.getProperty("NotifyNo").toString() != "anyType{}") {
                        notify.notifyNo = obj.getProperty("NotifyNo").toString()
                    }
                    if (obj.getProperty("IsNotifyMsgRead").toString() != "anyType{}") {
                        notify.notifyMsgRead = obj.getProperty("IsNotifyMsgRead").toString()
                    }
                    if (obj.getProperty("NotifyMsgReadDate").toString() != "anyType{}") {
                        notify.notifyMsgReadDate = obj.getProperty("NotifyMsgReadDate").toString()
                    }
                    if (obj.getProperty("PassengerRequestWait").toString() != "anyType{}") {
                        notify.passengerRequestWait = obj.getProperty("PassengerRequestWait").toString()
                    }
                    if (obj.getProperty("PassengerExtraTips").toString() != "anyType{}") {
                        notify.passengerExtraTips = obj.getProperty("PassengerExtraTips").toString()
                    }
                    if (obj.getProperty("TimeBalAllowNotify").toString() != "anyType{}") {
                        // toInt throws on non-integer text. toBoolean below gives true only for
                        // "true", ignoring case, and false for anything else.
                        notify.timeBalAllowNotify = obj.getProperty("TimeBalAllowNotify").toString().toInt()
                    }
                    if (obj.getProperty("IsAllowNotify").toString() != "anyType{}") {
                        notify.allowNotify = obj.getProperty("IsAllowNotify").toString().toBoolean()
                    }
                    if (obj.getProperty("NotifyRemarks").toString() != "anyType{}") {
                        notify.notifyRemarks = obj.getProperty("NotifyRemarks").toString()
                    }

                    // A notify is added even when all of its fields were empty. It then carries
                    // only ObjNotify's defaults.
                    notifyList.add(notify)
                }else if (strRecordType == "SOS"){

                    // SOS fields that are empty keep ObjSOS's defaults.
                    if (obj.getProperty("SOSRECID").toString() != "anyType{}") {
                        SOS.recid = obj.getProperty("SOSRECID").toString()
                    }
                    if (obj.getProperty("SOSDate").toString() != "anyType{}") {
                        SOS.sosDate = obj.getProperty("SOSDate").toString()
                    }
                    if (obj.getProperty("SOSTaxiNo").toString() != "anyType{}") {
                        SOS.sosTaxiNo = obj.getProperty("SOSTaxiNo").toString()
                    }
                    if (obj.getProperty("SOSAddress").toString() != "anyType{}") {
                        SOS.sosAddress = obj.getProperty("SOSAddress").toString()
                    }
                    if (obj.getProperty("SOSMsg").toString() != "anyType{}") {
                        SOS.sosMsg = obj.getProperty("SOSMsg").toString()
                    }

                    // A SOS row is added even when all of its fields were empty.
                    SOSListBuffer.add(SOS)
                }

                // NEWS and POPUP rows are only read when the caller passes exactly "1". They are
                // tested outside the chain above because no row type matches both.
                if (strIsShowNews == "1") {
                    if (strRecordType == "NEWS") {
                        // TotalNews keeps its previous value when empty.
                        if (obj.getProperty("TotalNews").toString() != "anyType{}") {
                            strTotalNews = obj.getProperty("TotalNews").toString()
                        }
                    }
                    if (strRecordType == "POPUP") {
                        if (obj.getProperty("PopUpNewsRECID").toString() != "anyType{}") {
                            // A POPUP field that is empty leaves the previous popup's value in
                            // mAlarm, so one popup can carry fields from an earlier one.
                            if (mAlarm != null) mAlarm!!.newsRECID =
                                obj.getProperty("PopUpNewsRECID").toString()
                        }
                        if (obj.getProperty("PopUpNewsTitle").toString() != "anyType{}") {
                            if (mAlarm != null) mAlarm!!.newsTitle =
                                obj.getProperty("PopUpNewsTitle").toString()
                        }
                        if (obj.getProperty("PopUpNewsDesc").toString() != "anyType{}") {
                            if (mAlarm != null) mAlarm!!.newsDesc =
                                obj.getProperty("PopUpNewsDesc").toString()
                        }
                        if (obj.getProperty("PopUpNewsImg").toString() != "anyType{}") {
                            if (mAlarm != null) mAlarm!!.newsImg =
                                obj.getProperty("PopUpNewsImg").toString()
                        }
                        if (obj.getProperty("PopUpNewsURL").toString() != "anyType{}") {
                            if (mAlarm != null) mAlarm!!.newsURL =
                                obj.getProperty("PopUpNewsURL").toString()
                        }
                        if (obj.hasProperty("PopUpIsIncentive") && obj.getProperty("PopUpIsIncentive")
                                .toString() != "anyType{}"
                        ) {
                            if (mAlarm != null) {
                                mAlarm!!.setIsIncentive(obj.getProperty("PopUpIsIncentive").toString())
                            }
                        }
                        if (obj.hasProperty("PopUpImage") && obj.getProperty("PopUpImage")
                                .toString() != "anyType{}"
                        ) {
                            if (mAlarm != null) {
                                mAlarm!!.newsContentImgURL =
                                    obj.getProperty("PopUpImage").toString()
                            }
                        }
                        if (obj.hasProperty("PopUpNewsDate") && obj.getProperty("PopUpNewsDate")
                                .toString() != "anyType{}"
                        ) {
                            if (mAlarm != null) {
                                mAlarm!!.newsDate = obj.getProperty("PopUpNewsDate").toString()
                            }
                        }
                    }
                }
            }

            //update database profile status
            val db = ClsDatabaseHandler(context)
            db.updateProfileStatus(
                objProfile.status!!,
                objProfile.credit, objProfile.rewardPoint,
                objProfile.rewardPointPercent, objProfile.monthlyCreditBal,
                objProfile.topupCreditBal, objProfile.rewardCreditBal
            )
            // The handler is closed straight away. The save runs once per successful poll.
            db.close()

            //update notifyList
            if (mAlarm != null) {
                // The alarm's notify list is replaced whole, so notifications missing from this
                // reply are dropped. This is also skipped when mAlarm is null.
                mAlarm!!.setNotifyList(notifyList)
            }

            // The SOS list is only swapped in after the whole reply has parsed. Readers see either
            // the previous complete list or the new one, never a partly filled one.
            SOSList = SOSListBuffer

        } catch (e: Exception) {
            // Any failure jumps here, whether a timeout, a missing element, a bad number, a null
            // from getETA or a missing DriverStatus. The call then returns the orders gathered so
            // far and skips the profile save, the notify list update and the SOS list swap. The
            // previous values of those stay in place.
            Log.e(javaClass.simpleName, "" + e.message)
        }

        // This is a new list in server order and holds only orders that appear in this reply.
        // Cached orders that are absent from the reply are not carried over.
        return orderList
    }
}
