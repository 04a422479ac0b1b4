package my.com.evberia.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment

import my.com.evberia.R

/**
 * Shows the photo just taken. Confirm hands it to the host activity, which uploads it; back
 * returns to the camera for another try.
 */
class ItemPhotoConfirmation : Fragment() {

    interface ItemPhotoConfirmationListener {
        fun onConfirmPhoto(image: Bitmap)
    }

    private var mListener: ItemPhotoConfirmationListener? = null

    /**
     * Kept on the fragment rather than in its arguments, because a full-size bitmap in the saved
     * state can exceed the size a saved state may have.
     */
    private var image: Bitmap? = null

    private var imgPhoto: ImageView? = null
    private var btnConfirm: Button? = null

    companion object {
        fun newInstance(image: Bitmap): ItemPhotoConfirmation {
            return ItemPhotoConfirmation().apply {
                this.image = image
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_item_photo_confirmation, container, false)
        imgPhoto = rootView.findViewById(R.id.imgPhoto)
        btnConfirm = rootView.findViewById(R.id.btnConfirm)

        imgPhoto?.setImageBitmap(image)
        loadClickEvent()

        return rootView
    }

    private fun loadClickEvent() {
        btnConfirm?.setOnClickListener {
            image?.let {
                mListener?.onConfirmPhoto(it)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the listener, or attaching fails immediately.
        if (context is ItemPhotoConfirmationListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement ItemPhotoConfirmationListener")
        }
    }

}
