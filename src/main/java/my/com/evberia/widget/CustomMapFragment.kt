package my.com.evberia.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.SupportMapFragment

/**
 * A map fragment whose view is wrapped in a MapWrapperLayout, so the host can hear drags on the
 * map through setOnDragListener.
 */
class CustomMapFragment : SupportMapFragment() {

    private var mOnDragListener: MapWrapperLayout.OnDragListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val originalView = super.onCreateView(inflater, container, savedInstanceState)
        val mapWrapperLayout = MapWrapperLayout(inflater.context)
        mapWrapperLayout.addView(originalView)
        mapWrapperLayout.setOnDragListener(mOnDragListener)
        return mapWrapperLayout
    }

    /**
     * Also applies to a view made later.
     */
    fun setOnDragListener(onDragListener: MapWrapperLayout.OnDragListener) {
        mOnDragListener = onDragListener
        (view as? MapWrapperLayout)?.setOnDragListener(onDragListener)
    }
}
