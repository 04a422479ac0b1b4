package my.com.evberia

import com.fasterxml.jackson.databind.ObjectMapper
import my.com.evberia.activity.MapsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Signing in to the map, and what the map and wallet tests read. One signing-in test per class (a JVM each). */
abstract class MapWalletBase : JobTestBase() {

    fun openWallet() { phone.slide("drawer_layout"); phone.tap("nav_ewallet"); shows("btnCashOut") }
}

/** Job 3: On and Standby tell the server; Off ends the app's process, so it is run by hand only. */
class OnlineStandbyTest : MapWalletBase() {
    @Test
    fun onlineThenStandby() {
        signIn()
        phone.tap("button_on")
        shows("heatmap: Busy areas")
        phone.waitFor(1.0)
        assertEquals(true, driver()["Online"])
        phone.tap("button_standby")
        shows("Standby: tap On to take orders")
        phone.waitFor(1.0)
        assertEquals(false, driver()["Online"])
    }
}

/** Job 4: the busy-area layer on the map, on and off; with no order waiting, no offer opens over the map. */
class BusyAreaHeatMapTest : MapWalletBase() {
    @Suppress("UNCHECKED_CAST")
    override val dataFile: File = orderData().apply {
        val mapper = ObjectMapper()
        mapper.writeValue(this, mapper.readValue(this, Map::class.java) as Map<String, Any?> + ("orders" to emptyList<Any>()))
    }
    private fun heatLayer() = MapsActivity::class.java.getDeclaredField("mOverlay").apply { isAccessible = true }.get(phone.front)

    @Test
    fun busyAreasOnTheMap() {
        signIn()
        phone.tap("button_on")
        phone.tap("heatmap")
        shows("Busy areas: on")
        phone.waitFor(2.0)
        assertNotNull(heatLayer())
        phone.tap("heatmap")
        assertNull(heatLayer())
    }
}

/** Job 12: a street hail paid in cash, with a promo code. */
class StreetHailingTest : MapWalletBase() {
    @Test
    fun streetHailPaidInCashWithPromoCode() {
        signIn()
        phone.tap("street_hailing")
        phone.type("lblFare", "12.50"); phone.type("txtAddToll", "2"); phone.type("txtPromoCode", "WELCOME5")
        phone.tap("btn_apply")
        shows("lblTotalPayment: RM 9.50")
        phone.slide("slideProceed")
        shows("Please collect the fare in cash")
        val hail = rows("streetHails").single()
        assertEquals(listOf(12.5, 2.0, 5.0, 9.5, "CASH", "PR01"),
            listOf(hail["Fare"], hail["Toll"], hail["Discount"], hail["TotalFare"], hail["PaymentType"], hail["PromoCodeRECID"]))
        phone.tap("dialog_notice_btn")
        shows("== MapsActivity")
    }
}

/** Job 14: e-wallet money moved to credit, then cashed out. */
class EzWalletTest : MapWalletBase() {
    @Test
    fun eWalletToCreditAndCashOut() {
        signIn()
        openWallet()
        phone.tap("btnTopup"); phone.type("txtTopUp", "RM 15"); phone.tap("btnTopUp")
        shows("txtBalance: 15.00"); phone.tap("btnConfirm")
        shows("Your request has been sent."); phone.tap("OK")
        phone.tap("btnCashOut"); phone.type("txtCashOut", "RM 25"); phone.tap("btnCashOut")
        shows("txtBalance: 24.00"); phone.tap("btnConfirm")
        shows("Your request has been sent."); phone.tap("OK")
        shows("txtEzWalletBalance: RM 40.00")
        assertEquals(listOf(40.0, 60.5), listOf(driver()["CashBalance"], driver()["TopUpCreditBal"]))
        assertEquals(listOf("TOP UP", "CASH OUT"), rows("wallet").takeLast(2).map { it["Type"] })
    }
}

/** Job 15: the month's wallet history and one entry's detail. */
class WalletHistoryTest : MapWalletBase() {
    @Test
    fun walletHistoryShowsTodaysMove() {
        signIn()
        openWallet()
        phone.tap("btnTopup"); phone.type("txtTopUp", "RM 15"); phone.tap("btnTopUp")
        shows("btnConfirm"); phone.tap("btnConfirm")
        shows("Your request has been sent."); phone.tap("OK")
        phone.tap("action_calendar")
        shows("lblType: Top Up")
        phone.waitFor(0.5) // the list ignores taps in its first 300 ms
        phone.tap("Top Up")
        val s = shows("Top Up Detail")
        assertTrue(s, s.contains("txtEzWalletAmount: RM 80.00") && s.contains("txtTotal: RM 65.00"))
    }
}

/** Job 16: a credit top-up below the minimum is refused; then the payment page (stand-in: unpaid). */
class CreditTopUpTest : MapWalletBase() {
    @Test
    fun creditTopUpEndsUnpaid() {
        signIn()
        phone.tap("rl_top_up"); phone.tap("imgCash")
        phone.type("txtTopUp", "RM 5"); phone.enter()
        shows("The minimum top-up is RM 10.00"); phone.tap("OK")
        phone.tap("imgCash")
        phone.type("txtTopUp", "RM 20"); phone.enter()
        shows("txtTotalPayment: RM 21.70")
        phone.tap("btnCheckout")
        shows("Payment incomplete.")
        val pay = rows("topUps").single()
        assertEquals(listOf(20.0, "Cash", "Pending"), listOf(pay["Amount"], pay["Channel"], pay["Status"]))
    }
}

/** The minimum amounts to move to credit and to cash out. */
class WalletMinimumsTest : MapWalletBase() {
    @Test
    fun walletMinimums() {
        signIn()
        openWallet()
        phone.tap("btnTopup"); phone.type("txtTopUp", "RM 5"); phone.tap("btnTopUp")
        shows("The minimum amount is RM 10."); phone.tap("OK")
        phone.type("txtTopUp", "RM 12345678901"); phone.waitFor(1.0); phone.tap("btnTopUp")
        shows("Insufficient balance."); phone.tap("OK"); phone.back()
        phone.tap("btnCashOut"); phone.type("txtCashOut", "RM 15"); phone.tap("btnCashOut")
        shows("The minimum amount is RM 20.")
        assertEquals(3, rows("wallet").size)
    }
}

/** A refused promo code; a payment type that needs a QR scan before the hail is recorded. */
class PromoAndScanTest : MapWalletBase() {
    @Test
    fun refusedPromoCodeThenScanPayment() {
        signIn()
        phone.tap("street_hailing")
        phone.type("lblFare", "20"); phone.type("txtPromoCode", "OLD10"); phone.tap("btn_apply")
        shows("This promo code has expired"); phone.tap("OK")
        phone.tap("llSelectPayment"); shows("Touch 'n Go eWallet"); phone.tap("Touch 'n Go eWallet")
        phone.tap("btnClose")
        phone.slide("slideProceed")
        shows("== ActScanQR")
        assertTrue(rows("streetHails").isEmpty())
        phone.scan("TNG-QR-0001")
        shows("Payment successful.")
        val hail = rows("streetHails").single()
        assertEquals(listOf("TNG", "", true, 20.0), listOf(hail["PaymentType"], hail["PromoCodeRECID"], hail["Paid"], hail["PaidAmount"]))
    }
}

/** A driver with no bank account can't cash out. */
class CashOutWithoutBankAccountTest : MapWalletBase() {
    override val dataFile: File = File.createTempFile("nobank", ".json").apply {
        deleteOnExit()
        writeText(File("stubs/data/server-data.json").readText().replace("\"BankAccount\": \"114012345678\"", "\"BankAccount\": \"\""))
    }

    @Test
    fun cashOutNeedsBankAccount() {
        signIn(); openWallet()
        phone.tap("btnCashOut"); phone.type("txtCashOut", "RM 25"); phone.tap("btnCashOut")
        shows("Please add your bank account in Settings first.")
        assertEquals(3, rows("wallet").size)
    }
}
