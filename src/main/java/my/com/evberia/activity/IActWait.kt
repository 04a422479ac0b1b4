/*
 * Declares two no-argument callbacks, goToPickUp and goToLose, for an implementer to provide.
 */
package my.com.evberia.activity

interface IActWait {
    fun goToPickUp()
    fun goToLose()
}
