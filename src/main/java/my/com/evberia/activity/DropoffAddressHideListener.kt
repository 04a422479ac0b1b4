/*
 * Hides the floating drop-off address panel of ActPickUpAndDropOff once the animation it listens
 * to has ended.
 */
package my.com.evberia.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.RelativeLayout

import my.com.evberia.R

class DropoffAddressHideListener(private val activity: ActPickUpAndDropOff):AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        activity.findViewById<RelativeLayout>(R.id.rl_float_dropoff_address)!!.visibility = View.GONE
    }

}
