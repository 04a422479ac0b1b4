/*
 * Animator listener that makes the floating drop-off address panel of ActPickUpAndDropOff visible
 * as soon as its animation starts, so the panel shows for the whole animation.
 */
package my.com.evberia.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.RelativeLayout

import my.com.evberia.R

class DropoffAddressShowListener(private val activity: ActPickUpAndDropOff):AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
        activity.findViewById<RelativeLayout>(R.id.rl_float_dropoff_address)!!.visibility = View.VISIBLE
    }
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationStart(animation)
    }
}
