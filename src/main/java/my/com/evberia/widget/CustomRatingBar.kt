package my.com.evberia.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A row of stars (android:numStars, 5 by default) rated in whole stars. Touching or dragging over
 * the row fills the stars up to the one under the finger, at least one, and tells the listener
 * each time the rating changes. The rating starts at android:rating, 0 by default.
 */
class CustomRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnRatingChangeListener {
        fun onRatingChanged(view: View, rating: Float)
    }

    private var mListener: OnRatingChangeListener? = null
    private var numStars = 5
    var rating = 0f
        private set

    private val density = context.resources.displayMetrics.density
    private val filledPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFC107") }
    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#BDBDBD") }
    private val starPath = Path()

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.numStars, android.R.attr.rating))
            numStars = a.getInt(0, 5)
            rating = a.getFloat(1, 0f)
            a.recycle()
        }
    }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener?) {
        mListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val starSize = (48 * density).toInt()
        setMeasuredDimension(
            resolveSize(starSize * numStars, widthMeasureSpec),
            resolveSize(starSize, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = width.toFloat() / numStars
        val radius = min(cell, height.toFloat()) * 0.45f
        for (i in 0 until numStars) {
            drawStar(canvas, cell * i + cell / 2, height / 2f, radius, if (i < rating) filledPaint else emptyPaint)
        }
    }

    /**
     * A five-pointed star centred on (cx, cy), point up, with its inner corners at 40% of radius.
     */
    private fun drawStar(canvas: Canvas, cx: Float, cy: Float, radius: Float, paint: Paint) {
        starPath.reset()
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) radius else radius * 0.4f
            val angle = Math.toRadians(-90.0 + i * 36.0)
            val x = cx + (r * cos(angle)).toFloat()
            val y = cy + (r * sin(angle)).toFloat()
            if (i == 0) starPath.moveTo(x, y) else starPath.lineTo(x, y)
        }
        starPath.close()
        canvas.drawPath(starPath, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // For example, with 5 stars on 500 px a touch at x = 230 gives 3 stars.
                val cell = width.toFloat() / numStars
                val newRating = ceil(event.x / cell).coerceIn(1f, numStars.toFloat())
                if (newRating != rating) {
                    rating = newRating
                    invalidate()
                    mListener?.onRatingChanged(this, rating)
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
