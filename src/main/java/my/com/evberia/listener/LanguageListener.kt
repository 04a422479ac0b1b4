package my.com.evberia.listener

/**
 * Told of a language change. The listening screen registers itself in instance and clears it when
 * it is destroyed.
 */
interface LanguageListener {
    companion object {
        var instance: LanguageListener? = null
    }
}
