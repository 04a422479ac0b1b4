/*
 * Uncaught-exception handler that records the crash in Firebase Crashlytics, prints the stack
 * trace to stderr, relaunches ActMain in a fresh task and then ends the current process.
 */
package my.com.evberia.tools

import android.content.Context
import android.content.Intent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess
import my.com.evberia.ActMain

class ExceptionHandler(private val context: Context) : Thread.UncaughtExceptionHandler{

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(exception)
            val stackTrace = StringWriter()
            exception.printStackTrace(PrintWriter(stackTrace))
            System.err.println(stackTrace)
            // Restart the app from the main screen
            val intent = Intent(context, ActMain::class.java)
            // NEW_TASK is needed to start an activity from a context that is not an Activity;
            // CLEAR_TASK drops the crashed back stack so ActMain starts alone.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or (Intent.FLAG_ACTIVITY_CLEAR_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            context.startActivity(intent)
            // Kill the crashed process
            android.os.Process.killProcess(android.os.Process.myPid())
            // Runs only if killProcess has not already ended the process.
            exitProcess(0)
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }
}
