/*
 * Drives a delivery order whose pick-up asks for a photo: it accepts, arrives, picks up, then
 * takes and confirms the photo. It then checks that the server holds exactly one photo for O5001,
 * and that the order's status is still "O".
 */
package my.com.evberia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 13: a delivery whose pick-up asks for a photo takes it, confirms it and uploads it before the pick-up goes on. */
class PhotoTest : OrderFlowTest(mapOf(
    "ServiceType" to "D", "PayBy" to "R", "SenderName" to "Tan Mei Ling", "SenderContact" to "+60123334444",
    "PickupDetail" to "Parcel at the concierge", "IsPickupImage" to true)) {

    @Test
    fun pickUpPhotoIsUploadedBeforeThePickUp() {
        offer()
        phone.tap("Accept")
        waitUntil("== ActPickUpAndDropOff")
        phone.tap("I'm here")
        phone.tap("Picked up")
        waitUntil("btnTakePhoto")
        phone.tap("btnTakePhoto")
        waitUntil("imgCapture")
        // Lets the app's clock and threads run a second before the capture is tapped.
        phone.waitFor(1.0)
        phone.tap("imgCapture")
        waitUntil("btnConfirm")
        phone.tap("btnConfirm")
        val s = waitUntil("btnAction: Reached stop")
        assertTrue(s, s.contains("== ActPickUpAndDropOff"))
        @Suppress("UNCHECKED_CAST")
        val photos = server.state()["photos"] as List<Map<String, Any?>>
        // SeqNo is compared as the string "0".
        assertEquals(listOf("O5001" to "0"), photos.map { it["OrderRECID"] to it["SeqNo"] })
        assertEquals("O", order("O5001")["Status"])
    }
}
