package my.com.evberia.widget

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Wraps the map's view to report every touch on the map to an OnDragListener before the map
 * handles it.
 */
class MapWrapperLayout(context: Context) : FrameLayout(context) {

    interface OnDragListener {
        fun onDrag(motionEvent: MotionEvent)
    }

    private var mOnDragListener: OnDragListener? = null

    fun setOnDragListener(onDragListener: OnDragListener?) {
        mOnDragListener = onDragListener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        mOnDragListener?.onDrag(ev)
        return super.dispatchTouchEvent(ev)
    }
}
