package my.com.evberia.tools

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Keeps the app's language. setLocale saves a language code (e.g. "ms", or "en_US" as given by
 * Locale.toString), makes it the default locale and applies it to the context's resources.
 * onAttach applies the saved one, or the default locale when none is saved, to the base context an
 * activity is about to use.
 */
object LocaleHelper {

    private const val PREFS_NAME = "LocaleHelper"
    private const val SELECTED_LANGUAGE = "SelectedLanguage"

    fun onAttach(context: Context): Context {
        val language = getPersistedLanguage(context, Locale.getDefault().toString())
        return setLocale(context, language)
    }

    /**
     * The language part of the saved code, e.g. "en" for "en_US".
     */
    fun getLanguage(context: Context): String {
        return toLocale(getPersistedLanguage(context, Locale.getDefault().toString())).language
    }

    /**
     * Returns a context whose resources use the language. The given context's own resources are
     * updated too, so an activity that calls this in onCreate reads its strings in that language.
     * A null language stands for the default locale.
     */
    fun setLocale(context: Context, language: String?): Context {
        @Suppress("NAME_SHADOWING")
        val language = language ?: Locale.getDefault().toString()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(SELECTED_LANGUAGE, language).apply()

        val locale = toLocale(language)
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return context.createConfigurationContext(configuration)
    }

    private fun getPersistedLanguage(context: Context, defaultLanguage: String): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(SELECTED_LANGUAGE, defaultLanguage) ?: defaultLanguage
    }

    /**
     * "ms" gives the language ms; "en_US" gives language en, country US.
     */
    private fun toLocale(language: String): Locale {
        val parts = language.split("_")
        return if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
    }
}
