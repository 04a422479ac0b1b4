// Start command of the stand-in phone: starts the stand-in server with its data file, then switches
// the phone on under Robolectric (the app's host here) and reads typed commands from standard input.
// Arguments: [data file] [device id]; defaults stubs/data/server-data.json and a1b2c3d4e5f60001.
package stub.device

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.server.StubServer
import java.io.File
import kotlin.system.exitProcess

const val DEFAULT_DEVICE_ID = "a1b2c3d4e5f60001"

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val data = File(args.getOrElse(0) { "stubs/data/server-data.json" })
        System.setProperty("evberia.device", args.getOrElse(1) { DEFAULT_DEVICE_ID })
        val server = StubServer.start(0, data)
        System.setProperty("evberia.server", "http://127.0.0.1:${server.port}/")
        val result = JUnitCore().run(DeviceSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        server.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The phone's session, run inside Robolectric's sandbox. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [PhoneJobScheduler::class, PhoneKeyguard::class, PhoneServices::class, PhoneTextureView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSession {
    @Test
    fun session() {
        Phone(System.getProperty("evberia.device", DEFAULT_DEVICE_ID)).run(System.`in`.bufferedReader())
    }
}
