package my.com.evberia

import my.com.evberia.activity.MapsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 10: the passenger cancels the accepted order; the polling service opens the cancel popup, which closes to the map. */
class PassengerCancelTest : OrderFlowTest(mapOf("Notifications" to
    listOf(mapOf("NotifyStatus" to "PC", "AfterSeconds" to 2, "NotifyRemarks" to "Passenger changed plans")))) {

    @Test
    fun passengerCancelShowsThePopup() {
        offer()
        phone.tap("Accept")
        waitUntil("== ActPickUpAndDropOff")
        val s = waitUntil("== ActCancelPopup")
        assertTrue(s, s.contains("Passenger changed plans"))
        assertEquals("PC", order("O5001")["Status"])
        phone.tap("btnOkay")
        assertTrue(screen(), phone.front is MapsActivity)
        phone.waitFor(1.0)
        assertEquals("true", (order("O5001")["Notifications"] as List<Map<*, *>>)[0]["IsNotifyMsgRead"])
    }
}

/** Job 11: the driver reads the passenger's message in the chat and answers with a predefined one. */
class ChatTest : OrderFlowTest() {
    @Test
    fun chatWithThePassenger() {
        offer()
        phone.tap("Accept")
        waitUntil("== ActPickUpAndDropOff")
        phone.tap("btnChat")
        val s = waitUntil("near the fountain")
        assertTrue(s, s.contains("== ActMessaging") && s.contains("Hi, I am at the main entrance near the fountain"))
        phone.tap("I am on my way")
        assertTrue(screen().contains("txtInput: [I am on my way]"))
        phone.tap("fab")
        assertTrue(waitUntil("message_text: I am on my way").contains("txtInput: []"))
        @Suppress("UNCHECKED_CAST")
        val chat = server.state()["chat"] as List<Map<String, Any?>>
        assertEquals("I am on my way", chat.last { it["Sender"] == "D" }["Message"])
    }
}
