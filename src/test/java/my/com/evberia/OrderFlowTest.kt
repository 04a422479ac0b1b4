package my.com.evberia

import my.com.evberia.activity.MapsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/**
 * Jobs 5 and 7: the offer on ActOrderNew, then the trip on ActPickUpAndDropOff, from sign-in. One test
 * a class, so each runs in its own JVM: the polling thread of an earlier test would poll this
 * test's server too and start its offer clock early.
 */
abstract class OrderFlowTest(protected val changes: Map<String, Any?> = emptyMap()) : JobTestBase() {

    override val dataFile: File = orderData(changes)

    fun order(id: String) = rows("orders").first { it["OrderRECID"] == id }

    /** Signs in as a new driver does, goes online and waits for the first offer. */
    fun offer(): String {
        signIn()
        phone.tap("button_on")
        return waitUntil("== ActOrderNew", 30.0)
    }
}

class AcceptedOfferTest : OrderFlowTest() {
    @Test
    fun acceptedOfferOpensThePickUp() {
        assertTrue(offer().contains("Aisyah Rahman"))
        phone.tap("Accept")
        val s = waitUntil("== ActPickUpAndDropOff")
        assertTrue(s, s.contains("Suria KLCC"))
        assertEquals("A", order("O5001")["Status"])
        assertEquals("D1001", order("O5001")["Driver"])
    }

}

class TripTest : OrderFlowTest() {
    @Test
    fun tripGoesThroughItsStopToTheReceipt() {
        offer()
        phone.tap("Accept")
        waitUntil("== ActPickUpAndDropOff")
        phone.tap("I'm here")
        phone.tap("Picked up")
        waitUntil("Reached stop")
        phone.back()
        shows("== MapsActivity")
        assertTrue(waitUntil("== ActPickUpAndDropOff").contains("btnAction: Reached stop"))
        phone.tap("Reached stop")
        waitUntil("btnAction: Drop off")
        phone.tap("btnAction")
        val s = waitUntil("== ActReceipt")
        assertTrue(s, s.contains("RM 25.00"))
        assertEquals("O", order("O5001")["Status"])
        assertEquals(true, order("O5001")["ReachedMid"])
        assertEquals(1, (order("O5001")["DriverNotices"] as List<*>).size)
    }

}

class DeclinedOfferTest : OrderFlowTest() {
    @Test
    fun declinedOfferGivesWayToTheNext() {
        offer()
        phone.tap("Decline")
        val s = waitUntil("Rajesh Kumar", 30.0)
        assertTrue(s, s.contains("== ActOrderNew"))
        assertEquals(listOf("D1001"), order("O5001")["Declined"])
    }

}

/** Bidding from 3.2 km away loses to the rival at 2.35 km: the wait ends back on the map. */
class LostBidTest : OrderFlowTest() {
    @Test
    fun bidFromFarAwayIsLost() {
        offer()
        phone.tap("Decline")
        waitUntil("Rajesh Kumar", 30.0)
        phone.tap("Accept")
        waitUntil("== ActWait")
        waitUntil("== MapsActivity", 40.0)
        assertTrue(phone.front is MapsActivity)
        assertEquals("D1003", order("O5002")["Driver"])
    }
}
