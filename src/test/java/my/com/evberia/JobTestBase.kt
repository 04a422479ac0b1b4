package my.com.evberia

import org.junit.After
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.device.DEFAULT_DEVICE_ID
import stub.device.Phone
import stub.device.PhoneJobScheduler
import stub.device.PhoneKeyguard
import stub.device.PhoneServices
import stub.device.PhoneTextureView
import stub.server.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Runs the app on the stand-in phone against a fresh stand-in server, as README's start command does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [PhoneJobScheduler::class, PhoneKeyguard::class, PhoneServices::class, PhoneTextureView::class])
abstract class JobTestBase {
    lateinit var server: StubServer
    lateinit var phone: Phone
    private val output = ByteArrayOutputStream()

    open val dataFile = File("stubs/data/server-data.json")
    open val deviceId = DEFAULT_DEVICE_ID

    @Before
    fun startPhone() {
        server = StubServer.start(0, dataFile)
        System.setProperty("evberia.server", "http://127.0.0.1:${server.port}/")
        phone = Phone(deviceId, PrintStream(output, true))
        phone.boot()
    }

    /** The app's polling thread outlives the test; once the phone is reset it must not end the JVM through the app's crash handler. */
    @After
    fun stopServer() {
        Thread.setDefaultUncaughtExceptionHandler(null)
        server.stop()
    }

    /** What the phone printed since the last call. */
    fun printed(): String = output.toString().also { output.reset() }

    /** The screen as the `screen` command prints it. */
    fun screen(): String { printed(); phone.screen(); return printed() }

    /** Agrees to the policy, allows location and permissions, skips the overlay: as a new driver would. */
    fun signIn() {
        phone.tap("Agree"); phone.tap("Continue"); phone.tap("Allow"); phone.back(); phone.tap("Continue")
        waitUntil("Permission asked"); phone.tap("Allow")
        waitUntil("Display over other apps"); phone.tap("Later")
        waitUntil("bottom_sheet_fare")
        // The first poll shows the data's popup news, if it has any; the driver closes it.
        if (dataFile.readText().contains("\"IsPopup\": true") && waitUntil("lblNewsTitle", 10.0).contains("lblNewsTitle")) phone.tap("btnClose")
    }

    fun shows(text: String): String = waitUntil(text).also { assertTrue(it, it.contains(text)) }

    @Suppress("UNCHECKED_CAST")
    fun rows(list: String) = (server.state()[list] ?: emptyList<Any>()) as List<Map<String, Any?>>

    fun driver() = rows("drivers").first { it["DriverRECID"] == "D1001" }

    /** The default data without its popup news (whose first showing holds the first offer back), with [changes] made to order O5001 and [chat] rows added. */
    fun orderData(changes: Map<String, Any?> = emptyMap(), chat: List<Map<String, Any?>> = emptyList()): File = File.createTempFile("orders", ".json").also { f ->
        val mapper = ObjectMapper()
        @Suppress("UNCHECKED_CAST")
        val data = mapper.readValue(File("stubs/data/server-data.json"), Map::class.java) as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        (data["news"] as List<MutableMap<String, Any?>>).forEach { it["IsPopup"] = false }
        @Suppress("UNCHECKED_CAST")
        (data["orders"] as List<MutableMap<String, Any?>>).first { it["OrderRECID"] == "O5001" }.putAll(changes)
        @Suppress("UNCHECKED_CAST")
        (data["chat"] as MutableList<Any?>).addAll(chat)
        mapper.writeValue(f, data)
    }

    /** Waits up to [seconds] until the screen shows [text]. */
    fun waitUntil(text: String, seconds: Double = 20.0): String {
        var s = screen()
        var waited = 0.0
        while (!s.contains(text) && waited < seconds) { phone.waitFor(0.5); waited += 0.5; s = screen() }
        return s
    }
}
