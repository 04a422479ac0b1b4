package my.com.evberia.tools

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import my.com.evberia.R

object CustomFontsLoader {

    private const val NUM_OF_CUSTOM_FONTS = 7


    private var fontsLoaded = false
    private val fonts = arrayOfNulls<Typeface>(NUM_OF_CUSTOM_FONTS)

    // NOTE: Assumes that typefaces are in same order as typeface id's!
    private val fontPath = intArrayOf(
        R.font.lato_regular,
        R.font.helvetica_bold,
        R.font.helvetica_light,
        R.font.lato_bold,
        R.font.lato_medium,
        R.font.lato_semibold,
        R.font.lato_light
    )

    /**
     * fontIdentifier must be 0 to 6; any other value throws ArrayIndexOutOfBoundsException.
     */
    fun getTypeface(context: Context, fontIdentifier: Int): Typeface? {
        // Ensure fonts are loaded
        if (!fontsLoaded) {
            loadFonts(context)
        }

        // Fetch and return the indicated typeface
        return fonts[fontIdentifier]
    }

    /**
     * A font that fails to load stays null and is still marked loaded, so later calls get null
     * rather than a retry.
     */
    private fun loadFonts(c: Context) {
        for (i in 0 until NUM_OF_CUSTOM_FONTS) {
            try {
                fonts[i] = ResourcesCompat.getFont(c, fontPath[i])
            } catch (e: Exception) {
                Log.e(javaClass.name,""+e.message)
            }
        }
        fontsLoaded = true
    }
}
