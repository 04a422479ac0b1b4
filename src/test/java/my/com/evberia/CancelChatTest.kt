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

/** Job 11: a passenger's message falls due during the trip; after its push the chat shows it from the server; the driver answers with a predefined one. */
class ChatTest : OrderFlowTest() {
    override val dataFile = orderData(chat = listOf(mapOf("RECID" to "CH0002", "OrderRECID" to "O5001", "Message" to "I am at the lobby now",
        "Sender" to "P", "AfterSeconds" to 20)))

    @Test
    fun chatWithThePassenger() {
        offer()
        phone.tap("Accept")
        waitUntil("== ActPickUpAndDropOff")
        phone.tap("btnChat")
        var s = waitUntil("near the fountain")
        assertTrue(s, s.contains("== ActMessaging") && !s.contains("I am at the lobby now"))
        phone.waitFor(25.0)
        phone.push("""{"title":"ORDERCHAT","driverRECID":"D1001","message":{"message":"I am at the lobby now","orderRECID":"O5001","sound":"default"}}""")
        shows("content: I am at the lobby now")
        phone.tap("btnView")
        s = shows("message_text: I am at the lobby now")
        assertTrue(s, s.contains("== ActMessaging") && s.contains("near the fountain"))
        phone.tap("I am on my way")
        assertTrue(screen().contains("txtInput: [I am on my way]"))
        phone.tap("fab")
        assertTrue(waitUntil("message_text: I am on my way").contains("txtInput: []"))
        @Suppress("UNCHECKED_CAST")
        val chat = server.state()["chat"] as List<Map<String, Any?>>
        assertEquals("I am on my way", chat.last { it["Sender"] == "D" }["Message"])
    }
}
