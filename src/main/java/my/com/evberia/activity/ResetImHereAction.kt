/*
 * Function object that clears the activity's blnImHereButtonCheck flag each time it is invoked.
 */
package my.com.evberia.activity

internal class ResetImHereAction(private val activity: ActPickUpAndDropOff):()->Unit {
    override fun invoke() {
        activity.blnImHereButtonCheck = false
    }
}
