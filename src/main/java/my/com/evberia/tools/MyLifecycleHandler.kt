package my.com.evberia.tools

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Registered once by Global. Counts resumed and paused activities across the app, so the app is in
 * the foreground while more activities were resumed than paused.
 */
class MyLifecycleHandler : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        ++resumed
    }

    override fun onActivityPaused(activity: Activity) {
        ++paused
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var resumed = 0
        private var paused = 0

        fun isApplicationInForeground(): Boolean {
            return resumed > paused
        }
    }
}
