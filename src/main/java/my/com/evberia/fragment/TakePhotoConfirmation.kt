/*
 * Confirmation screen that precedes taking a photo: the SEQ_NO argument chooses between the
 * take-photo image with item-collect text and the confirm-receive image with item-delivered text.
 * Tapping the button checks the CAMERA permission, requesting it on API 23 and above if missing.
 * Once granted, it notifies the host activity through onConfirmTakePhoto. The host must implement
 * that listener or attaching fails.
 */
package my.com.evberia.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.tools.GlideApp

@Suppress("DEPRECATION")
class TakePhotoConfirmation : Fragment() {

    private var mContext: Context? = null
    /**
     * Assigned in onAttach, which throws for a host without the listener, so it is set before any
     * click can reach goto_takePhoto.
     */
    private lateinit var mListener: TakePhotoConfirmationListener
    private var btnTakePhoto: Button? = null
    private var global: Global? = null
    private var imgStatus: ImageView? = null
    private var tvTitle: TextView? = null
    private var tvMessage: TextView? = null
    private var alert: AlertDialog? = null

    companion object {
        const val TAG = "TakePhotoConfirmation"
        /**
         * Identifies this fragment's permission request when the result arrives in
         * onRequestPermissionsResult.
         */
        private const val CAMERA_REQUEST_CODE = 3333
        /**
         * SEQ_NO "0" selects the take-photo screen; any other value selects the delivery
         * confirmation screen.
         */
        fun newInstance(seqNo: String) =
            TakePhotoConfirmation().apply {
                arguments = Bundle().apply {
                    putString("SEQ_NO", seqNo)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
        this.mContext = this.activity


        // Casts the application object to Global and records this screen as the current one.
        this.global = this.activity?.applicationContext as Global
        this.global?.setCurrentActivityClass("TakePhotoConfirmation")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_take_photo_confirmation, container, false)
        btnTakePhoto = rootView.findViewById(R.id.btnTakePhoto)
        imgStatus = rootView.findViewById(R.id.imgStatus)
        tvTitle = rootView.findViewById(R.id.tvTitle)
        tvMessage = rootView.findViewById(R.id.tvMessage)

        loadClickEvent()

        this.arguments?.let {
            // A missing SEQ_NO also falls to the confirmation branch, since null does not equal
            // "0"; no arguments at all leaves the layout defaults.
            if (it.getString("SEQ_NO") == "0") {
                GlideApp.with(this.mContext!!).load(R.drawable.take_photo).into(this.imgStatus!!)

                tvTitle?.text = getString(R.string.take_photo)
                tvMessage?.text = getString(R.string.item_collect)
            } else {
                GlideApp.with(this.mContext!!).load(R.drawable.confirm_receive)
                    .into(this.imgStatus!!)

                tvTitle?.text = getString(R.string.confirm)
                tvMessage?.text = getString(R.string.item_delivered)
            }
        }

        return rootView
    }

    interface TakePhotoConfirmationListener {
        fun onConfirmTakePhoto()
    }

    private fun loadClickEvent() {
        btnTakePhoto?.setOnClickListener {
            checkCameraPermission()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Routes the toolbar home button to the activity's back handling; returning false
            // leaves the event unconsumed.
            android.R.id.home -> activity?.onBackPressed()
        }
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is TakePhotoConfirmationListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement TakePhotoConfirmationListener")
        }
    }

    private fun checkCameraPermission() {
        //Request Camera Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(
                    activity!!, Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE
                )
            } else goto_takePhoto()
        } else goto_takePhoto()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            // Proceeds only when the first permission is CAMERA and it was granted; denial or an
            // empty result does nothing, and the user can tap the button again.
            if (permissions.getOrNull(0) == Manifest.permission.CAMERA) {
                if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
                    goto_takePhoto()
                }
            }
        }
    }

    private fun goto_takePhoto() {
        mListener.onConfirmTakePhoto()
    }

}
