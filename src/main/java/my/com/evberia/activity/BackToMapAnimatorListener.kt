/*
 * When the animation ends, updates MapsActivity's top bar: the action bar background becomes
 * transparent and the toolbar fully opaque, and the drawer indicator and rlTopup are enabled
 * again.
 */
package my.com.evberia.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.drawable.ColorDrawable

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import my.com.evberia.R

class BackToMapAnimatorListener(private val actionBar: ActionBar, private val activity: MapsActivity) : AnimatorListenerAdapter(){
    override fun onAnimationEnd(animation: Animator) {
        val transparent = ContextCompat.getColor(activity.applicationContext, android.R.color.transparent)

        actionBar.setBackgroundDrawable(ColorDrawable(transparent))

        activity.findViewById<Toolbar>(R.id.toolbar)?.alpha = 1.0f
        // toggle and rlTopup are skipped when null.
        activity.toggle?.isDrawerIndicatorEnabled = true
        activity.rlTopup?.isEnabled = true
    }
}
