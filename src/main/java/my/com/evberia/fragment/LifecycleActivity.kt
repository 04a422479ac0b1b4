package my.com.evberia.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The activity the fragment is attached to, or null before onAttach and after onDetach.
 */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity

/**
 * Java-style form of lifecycleActivity, for the callers written that way.
 */
@JvmName("lifecycleActivityOf")
fun Fragment.getLifecycleActivity(): FragmentActivity? = activity
