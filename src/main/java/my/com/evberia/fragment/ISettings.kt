/*
 * Declares a callback for asking a fragment to refresh itself.
 */
package my.com.evberia.fragment

interface ISettings {
    fun refreshFragment()
}
