// Part of the stand-in phone: binding to a service. A phone runs a service's onStartCommand only for
// startService/startForegroundService; a binding hands over the binder and starts nothing. Robolectric
// lists each bound intent among the started ones, so the intents bound are noted here for the phone
// to pass over.
package stub.device

import android.content.Intent
import android.content.ServiceConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class PhoneServices : ShadowContextImpl() {
    @Implementation
    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean =
        super.bindService(intent, connection, flags).also { if (it) bound.add(intent) }

    companion object {
        /** Intents bound and not yet passed over, each once per binding. */
        val bound = ArrayList<Intent>()

        /** Whether [intent] is in the started list for a binding only; it is then passed over once. */
        fun boundOnly(intent: Intent): Boolean {
            val i = bound.indexOfFirst { it === intent }
            if (i >= 0) bound.removeAt(i)
            return i >= 0
        }
    }
}
