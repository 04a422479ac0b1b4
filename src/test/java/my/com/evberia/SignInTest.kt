package my.com.evberia

import my.com.evberia.activity.MapsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.device.Phone

/** Job 1: the launcher's gates, then the login by device id, end on the map. */
class SignInTest : JobTestBase() {

    @Test
    fun registeredDriverSignsInToTheMap() {
        signIn()
        val s = screen()
        assertTrue(s, phone.front is MapsActivity && s.contains("RM 150.00"))
    }

    @Test
    fun declinedPolicyClosesTheApp() {
        phone.tap("No")
        assertEquals(null, phone.front)
    }
}

/** Account checks at login: the launcher stays with a closing dialog, and the map never opens. */
abstract class RefusedSignInTest(private val expected: (Phone) -> String) : JobTestBase() {
    @Test
    fun refusedAtLogin() {
        phone.tap("Agree"); phone.tap("Continue"); phone.tap("Allow"); phone.back(); phone.tap("Continue")
        waitUntil("Permission asked")
        phone.tap("Allow")
        val s = waitUntil("-- dialog")
        assertTrue(s, s.contains("== ActMain") && s.contains(expected(phone)))
    }
}

/** A device the server doesn't know gets the identifiers to report. */
class UnregisteredDeviceTest : RefusedSignInTest({ "UUID: 0000000000000000" }) {
    override val deviceId = "0000000000000000"
}

/** A suspended driver gets the suspension message. */
class SuspendedDriverTest : RefusedSignInTest({ it.app.getString(R.string.msg_suspend_account) }) {
    override val deviceId = "a1b2c3d4e5f60002"
}
