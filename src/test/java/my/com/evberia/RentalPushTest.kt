package my.com.evberia

import android.preference.PreferenceManager
import com.google.android.gms.ads.AdView
import my.com.evberia.activity.MapsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** Signing in to the map, and what the rental and push tests read. One signing-in test per class (a JVM each). */
abstract class RentalPushBase : JobTestBase() {

    /** Goes online and accepts the first offer (the data without popup news, whose first showing holds the offer back). */
    fun acceptFirstOrder() {
        phone.tap("button_on")
        shows("== ActOrderNew")
        phone.tap("Accept")
        shows("== ActPickUpAndDropOff")
    }

    /** The map's top-up opens the payment screen; its rental tab goes on to the payment choice for [days]. */
    fun chooseRentalPayment(days: String) {
        phone.tap("rl_top_up")
        shows("txtOutstandAmount: RM 135.00")
        phone.type("daysEditText", days)
        phone.tap("btnProceed")
        shows("txtPaymentMethod: Online Banking")
    }
}

/** Job 26: one day's rental paid from the e-wallet, the receipt, and back to the map. */
class RentalEWalletTest : RentalPushBase() {
    @Test
    fun rentalPaidFromTheEWallet() {
        signIn()
        chooseRentalPayment("1")
        phone.tap("E-Wallet")
        shows("txtTotalPayment: RM 48.20")
        phone.tap("btnConfirmPay")
        shows("Payment successful")
        phone.tap("btnDone")
        phone.waitFor(6.0)
        assertFalse(printed().contains("CRASH"))
        assertTrue(screen(), phone.front is MapsActivity)
        assertEquals(80.0 - 48.2, driver()["CashBalance"] as Double, 0.001)
        assertEquals("Paid", rows("rentalRequests").single { it["OrderID"] != null }["Status"])
    }
}

/** A card payment that MOLPay leaves unpaid ends in the incomplete result, and nothing is paid. */
class RentalCardUnpaidTest : RentalPushBase() {
    @Test
    fun cardPaymentLeftUnpaid() {
        signIn()
        chooseRentalPayment("1")
        phone.tap("Credit / Debit Card")
        shows("txtTotalPayment: RM 48.20")
        phone.tap("btnConfirmPay")
        shows("txtFailed: Payment incomplete.")
        assertEquals(80.0, driver()["CashBalance"])
        assertEquals("Open", rows("rentalRequests").single { it["OrderID"] != null }["Status"])
    }
}

/** The server refuses an e-wallet payment larger than the balance: its message shows and nothing is charged. */
class RentalRefusedTest : RentalPushBase() {
    @Test
    fun rentalRefusedByTheServer() {
        signIn()
        chooseRentalPayment("3")
        phone.tap("E-Wallet")
        shows("txtTotalPayment: RM 143.60")
        phone.tap("btnConfirmPay")
        shows("txtFailed: Insufficient e-wallet balance")
        assertEquals(80.0, driver()["CashBalance"])
    }
}

/** Job 27: the token is registered with the hub; a message becomes a notification; a location request is answered; a chat reaches the chat screen. */
class PushTest : RentalPushBase() {
    override val dataFile = orderData()

    @Test
    fun pushesReachTheDriver() {
        signIn()
        phone.waitFor(2.0)
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(phone.app).getString("registrationID", null))
        phone.push("""{"message":{"message":"Your rental is due tomorrow"}}""")
        shows("notification: EvbeRia Your rental is due tomorrow")
        phone.push("""{"message":{"location":{"recid":"D1001"}}}""")
        phone.location(3.1488, 101.7133)
        phone.waitFor(2.0)
        assertEquals(true, driver()["Available"])
        acceptFirstOrder()
        phone.push("""{"title":"ORDERCHAT","driverRECID":"D1001","message":{"message":"I am at the lobby","orderRECID":"O5001","sound":"default"}}""")
        val s = shows("content: I am at the lobby")
        assertTrue(s, s.contains("== ActChatPopup"))
    }
}

/** A push without a message changes nothing. */
class PushWithoutMessageTest : RentalPushBase() {
    @Test
    fun pushWithoutMessage() {
        signIn()
        val before = screen().lines().count { it.startsWith("notification:") }
        phone.push("""{"title":"EvbeRia"}""")
        val s = screen()
        assertTrue(s, phone.front is MapsActivity && s.lines().count { it.startsWith("notification:") } == before)
    }
}

/** Job 28: a page the app links to opens in the web view; the payment page's return address hands its status to the receipt. */
class WebPagesTest : RentalPushBase() {
    override val dataFile = orderData()

    @Test
    fun pagesAndPaymentReturn() {
        signIn()
        phone.tap("rlTripAccepted")
        shows("page https://www.taxiops.example/Driver/acceptance_rate.html?lang=")
        phone.back()
        acceptFirstOrder()
        phone.tap("I'm here"); phone.tap("Picked up")
        shows("Reached stop"); phone.tap("Reached stop")
        shows("btnAction: Drop off"); phone.tap("btnAction")
        shows("== ActReceipt")
        phone.tap("llSelectPayment"); phone.tap("Visa")
        phone.slide("slideProceed")
        shows("page https://payments.example/payment.aspx?oid=O5001")
        phone.web("https://payments.example/Payment_BackStatus_Ret.aspx?status=1")
        val s = shows("lblContent: Payment successful.")
        assertTrue(s, s.contains("== ActReceipt"))
    }
}

/** Job 29: the ad keys come from the server; each banner asks the ads stand-in, which serves none, and the screen goes on. */
class AdsTest : RentalPushBase() {
    @Test
    fun screensGoOnWithoutAds() {
        signIn()
        phone.tap("rl_top_up")
        shows("txtCreditBalance: RM 150.00")
        val units = ArrayList<String?>()
        fun walk(v: android.view.View) { if (v is AdView) units.add(v.adUnitId); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(phone.front!!.window.decorView)
        assertEquals(listOf("ca-app-pub-3940256099942544/6300978111"), units.distinct())
        assertEquals(2, units.size)
        assertTrue(ShadowLog.getLogs().any { it.tag == "ActTop" && it.msg.contains("No fill") })
    }
}

/** Job 30: the payment-return link opens the process screen under the payment title; it logs the link and closes after 5 s. */
class PaymentLandingTest : RentalPushBase() {
    @Test
    fun paymentLinkLanding() {
        phone.link("evberia://payment?status=1")
        shows("== ActProcess")
        shows("Payment")
        assertTrue(ShadowLog.getLogs().any { it.tag == "uri" && it.msg == "evberia://payment?status=1" })
        phone.waitFor(5.5)
        assertTrue(screen().contains("== ActMain"))
    }
}
