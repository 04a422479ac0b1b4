package my.com.evberia

import my.com.evberia.activity.MapsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 8 and 9: the receipt at drop-off with its payment, then the passenger's rating. [changes] are made to order O5001. */
abstract class ReceiptTestBase(changes: Map<String, Any?> = emptyMap()) : OrderFlowTest(changes) {

    /** Takes the first offer through its trip (the mid-stop if it has one) to the receipt. */
    fun receipt(): String {
        offer()
        phone.tap("Accept")
        shows("== ActPickUpAndDropOff")
        phone.tap("I'm here"); phone.tap("Picked up")
        if (changes["AddMid"] != "") { shows("Reached stop"); phone.tap("Reached stop") }
        shows("btnAction: Drop off"); phone.tap("btnAction")
        return shows("lblPaymentType")
    }

    fun payWith(title: String) {
        phone.tap("llSelectPayment"); phone.tap(title)
        phone.slide("slideProceed")
    }
}

/** Jobs 8 and 9: paid by QR e-wallet instead of cash, dropped off, the passenger rated. */
class ReceiptAndRatingTest : ReceiptTestBase() {
    @Test
    fun paidByQrThenRated() {
        receipt()
        payWith("Touch 'n Go eWallet")
        assertTrue(shows("== ActScanQR").contains("txtTotalFare: RM 25.00"))
        phone.scan("TNG-QR-0001")
        shows("Payment successful."); phone.tap("button_ok")
        shows("== ActRating")
        phone.slide("ratingBar"); phone.tap("Very polite"); phone.type("txtComments", "Thank you")
        phone.tap("btnSubmit")
        shows("txtPassengerName: Rajesh Kumar") // back on the map, still online: the next offer opens
        val o = order("O5001")
        assertEquals(listOf("D", 25.0, "TNG", true, 25.0), listOf(o["Status"], o["Fare"], o["FinalPaymentType"], o["Paid"], o["PaidAmount"]))
        assertEquals(mapOf("Rate" to "5.0", "Comment" to "THANK YOU", "PreComment" to "10"), (o["Rating"] as Map<*, *>).filterKeys { it != "At" })
    }
}

/** A metered fare must be keyed in, is cut to 4 digits and 2 decimals, and a toll asks to confirm the total. */
class FareInputTest : ReceiptTestBase(mapOf("IsFixedFare" to false)) {
    @Test
    fun fareIsCheckedBeforePayment() {
        receipt()
        phone.slide("slideProceed")
        shows("Please key in the fare."); phone.tap("OK")
        phone.type("txtKeyFare", "30.456")
        phone.type("txtAddToll", "2.5")
        assertTrue(screen().contains("txtKeyFare: [RM 30.45]"))
        phone.slide("slideProceed")
        shows("Is the total payment of RM 32.95 correct?"); phone.tap("No")
        assertNull(order("O5001")["FinalPaymentType"])
        phone.slide("slideProceed"); phone.tap("Yes")
        shows("== ActRating")
        val o = order("O5001")
        assertEquals(listOf("D", 30.45, 2.5, "CASH"), listOf(o["Status"], o["Fare"], o["Toll"], o["FinalPaymentType"]))
    }
}

/** A card payment the payment page reports failed is offered again and drops nothing off until it succeeds. */
class FailedCardPaymentTest : ReceiptTestBase() {
    @Test
    fun failedCardPaymentIsRetried() {
        receipt()
        payWith("Visa")
        shows("page https://payments.example/payment.aspx?oid=O5001")
        phone.web("https://payments.example/Payment_BackStatus_Ret.aspx?status=0")
        shows("Payment unsuccessful. Please try again.")
        assertEquals("O", order("O5001")["Status"])
        phone.tap("button_ok")
        shows("page https://payments.example/payment.aspx?oid=O5001")
        phone.web("https://payments.example/Payment_BackStatus_Ret.aspx?status=1")
        shows("== ActRating")
        assertEquals(listOf("D", "VISA"), listOf(order("O5001")["Status"], order("O5001")["FinalPaymentType"]))
    }
}

/** A delivery the sender pays: paid on the receipt at pick-up, then dropped off to the delivery result, not the rating. */
class DeliveryReceiptTest : ReceiptTestBase(mapOf("ServiceType" to "D", "PayBy" to "S", "AddMid" to "", "DropOffCount" to 1)) {
    @Test
    fun senderPaysAtPickUpDeliveryEndsOnItsResult() {
        offer()
        phone.tap("Accept")
        shows("== ActPickUpAndDropOff")
        phone.tap("I'm here"); phone.tap("Picked up")
        assertTrue(shows("lblPaymentType: Cash").contains("== ActReceipt"))
        phone.slide("slideProceed")
        shows("btnAction: Drop off")
        assertEquals(listOf("O", "CASH"), listOf(order("O5001")["Status"], order("O5001")["FinalPaymentType"]))
        phone.tap("btnAction")
        shows("lblPaymentType: Cash"); phone.slide("slideProceed")
        shows("== ActDeliveryResult"); phone.tap("btnOkay")
        assertTrue(phone.front is MapsActivity)
        assertEquals("D", order("O5001")["Status"])
    }
}
