// Part of the stand-in phone: its lock screen. Unlocked, it lets a request to dismiss the keyguard
// pass without a callback, as Android allows (Robolectric's calls back on the absent callback).
package stub.device

import android.app.Activity
import android.app.KeyguardManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyguardManager

@Implements(KeyguardManager::class)
class PhoneKeyguard : ShadowKeyguardManager() {
    @Implementation(minSdk = 26)
    override fun requestDismissKeyguard(activity: Activity, callback: KeyguardManager.KeyguardDismissCallback?) {
        if (callback != null || isKeyguardLocked) super.requestDismissKeyguard(activity, callback)
    }
}
