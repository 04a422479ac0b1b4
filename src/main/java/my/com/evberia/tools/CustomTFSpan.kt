/*
 * Span that applies a given Typeface straight to the paint instead of looking up a font family by
 * name.
 */
package my.com.evberia.tools

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTFSpan(typeFace:Typeface):TypefaceSpan("") {
    private val typeFace = typeFace

    override fun updateDrawState(ds: TextPaint) {
        applyTypeFace(ds,typeFace)
    }

    /**
     * Measuring uses the same typeface too, so widths match the drawn text.
     */
    override fun updateMeasureState(paint: TextPaint) {
        applyTypeFace(paint,typeFace)
    }

    private fun applyTypeFace(paint: Paint, tf: Typeface) {
        paint.typeface = tf
    }
}
