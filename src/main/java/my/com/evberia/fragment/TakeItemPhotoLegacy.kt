/*
 * Shows a live back-camera preview on a texture view and, when the capture image is tapped, crops
 * a square from the frozen preview frame and passes it to the host activity as a Bitmap. onResume
 * opens the camera at once if the texture is ready, or waits for the surface listener to do so;
 * onPause detaches that listener and releases the camera. Opening the camera applies parameters
 * from a saved baseline, retrying in safe mode if the first attempt throws. It also sizes the
 * texture view to the chosen preview aspect ratio. Tapping capture stops autofocus and the
 * preview, crops, closes the camera, then calls the listener.
 */
package my.com.evberia.fragment

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.journeyapps.barcodescanner.camera.CameraConfigurationUtils
import com.journeyapps.barcodescanner.camera.AutoFocusManager
import com.journeyapps.barcodescanner.camera.CameraSettings

import kotlin.math.abs

import my.com.evberia.R
import my.com.evberia.camera.AutoFitTextureView
import my.com.evberia.camera.Size
import my.com.evberia.cls.ClsCommonFunction

@Suppress("DEPRECATION")
class TakeItemPhotoLegacy : Fragment() {

    /**
     * Must be implemented by the host activity; onAttach throws otherwise, so the crop result
     * always has a receiver type.
     */
    interface TakeItemPhotoLegacyListener {
        fun onTakePhotoClick(image: Bitmap)
    }

    private var mListener: TakeItemPhotoLegacyListener? = null

    /**
     * Shared with AutoFocusManager; launchCamera stores the opened camera id here and
     * setDesiredParameters reads its focus mode and metering flag.
     */
    private var settings = CameraSettings()
    private var camera: Camera? = null

    private var autoFocusManager: AutoFocusManager? = null

    /**
     * Flattened snapshot of the camera's parameters on first read, reused as the baseline for
     * every later configuration attempt.
     */
    private var defaultParameters: String? = null

    private var vImgCapture: ImageView? = null

    /**
     * The preview size asked of the camera (first supported size); previewSize is what the camera
     * actually reports after configuration.
     */
    private var requestedPreviewSize: Size? = null

    private var previewSize: Size? = null
    private var clsCommonFunction: ClsCommonFunction? = null

    companion object {
        internal val TAG = TakeItemPhotoLegacy::class.java.simpleName

        fun newInstance(): TakeItemPhotoLegacy {
            return TakeItemPhotoLegacy()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
        clsCommonFunction = ClsCommonFunction()
    }

    private var mTextureListener: TextureView.SurfaceTextureListener =
        object : TextureView.SurfaceTextureListener {
            // First-time path: fires when onResume found the texture not yet available and
            // installed this listener.
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture, width: Int, height: Int
            ) {
                launchCamera(surface)
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return false
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }
        }

    override fun onResume() {
        super.onResume()
        // The texture view may be ready already (e.g. returning from pause), in which case no
        // availability callback will come, so the camera is opened directly.
        val textureView = requireView().findViewById<AutoFitTextureView?>(R.id.textureView)
            textureView?.let {
            if (requireView().findViewById<AutoFitTextureView>(R.id.textureView).isAvailable) {
                launchCamera(it.surfaceTexture!!)
            } else {
                requireView().findViewById<AutoFitTextureView>(R.id.textureView).surfaceTextureListener = mTextureListener
            }
        }
    }

    private fun launchCamera(surfaceTexture: SurfaceTexture) {
        try {
            // If no back-facing camera exists, camera stays null and every later camera call here
            // is a null-safe no-op; setDesiredParameters then just logs and returns.
            val mCam = getBackCamera()
            if (mCam != null) {
                val cameraId = mCam.second
                camera = Camera.open(cameraId)
                settings.requestedCameraId = cameraId
            }

            setParameters()
            camera?.setPreviewTexture(surfaceTexture)
            // Fixed 90-degree rotation assumes the portrait layout; the aspect-ratio logic in
            // setDesiredParameters accounts for this swap.
            camera?.setDisplayOrientation(90)
            camera?.startPreview()
            // Autofocus starts only after the preview runs, and is recreated on each launch
            // because closeCamera discards it.
            autoFocusManager = AutoFocusManager(camera, settings)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(this.javaClass.name, "" + e.message)
        }
    }

    private fun closeCamera() {
        // Autofocus is stopped before the camera is released so no focus request reaches a
        // released camera.
        autoFocusManager?.let {
            it.stop()
            autoFocusManager = null
        }
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    /**
     * First tries the full configuration, then safe mode; if both throw, the camera keeps whatever
     * parameters it already had.
     */
    private fun setParameters() {
        try {
            setDesiredParameters(false)
        } catch (re: Exception) {
            try {
                setDesiredParameters(true)
            } catch (re2: Exception) {
                FirebaseCrashlytics.getInstance().recordException(re2)
                Log.w(
                    javaClass.simpleName,
                    "Camera rejected even safe-mode parameters! No configuration"
                )
            }
        }
        // Reads back what the camera accepted; falls back to the requested size only if the camera
        // reports none.
        val cameraSize = camera?.parameters?.previewSize

        previewSize = if (cameraSize == null) {
            requestedPreviewSize
        } else {
            Size(cameraSize.width, cameraSize.height)
        }
    }

    private fun getDefaultCameraParameters(): Camera.Parameters? {
        val parameters: Camera.Parameters? = camera?.parameters
        // On the first call the current parameters become the baseline; later calls (safe-mode
        // retry, relaunch after resume) overwrite the fresh object with that baseline so each
        // attempt starts from the same state.
        if (defaultParameters == null) {
            defaultParameters = parameters?.flatten()
        } else parameters?.unflatten(defaultParameters)
        return parameters
    }

    private fun setDesiredParameters(safeMode: Boolean) {
        val parameters = getDefaultCameraParameters()
        if (parameters == null) {
            Log.w(
                javaClass.simpleName,
                "Device error: no camera parameters are available. Proceeding without configuration."
            )
            return
        }
        Log.i(
            defaultParameters,
            "Initial camera parameters: " + parameters.flatten()
        )
        if (safeMode) {
            Log.w(
                defaultParameters,
                "In camera config safe mode -- most settings will not be honored"
            )
        }
        // Focus is set in both modes (the library gets the safeMode flag), while focus areas and
        // metering are applied only outside safe mode and only if enabled in settings.
        CameraConfigurationUtils.setFocus(
            parameters, settings.focusMode, safeMode
        )
        if (!safeMode) {
            if (settings.isMeteringEnabled) {
                CameraConfigurationUtils.setFocusArea(parameters)
                CameraConfigurationUtils.setMetering(parameters)
            }
        }
        val sizes = getPreviewSizes(parameters)
        if (sizes.isEmpty()) {
            requestedPreviewSize = null
        } else {
            // Takes the first size in the camera's reported order, with no ranking by resolution
            // or ratio.
            requestedPreviewSize = sizes[0]
            requestedPreviewSize?.let {
                parameters.setPreviewSize(it.width, it.height)
            }
        }
        val pictureSizes = getPictureSizes(parameters)
        if (!pictureSizes.isEmpty()) {
            // Picks the first size whose ratio is within 1e-5 of 16:9, e.g. 1920x1080 gives
            // 1.77778 and matches, 1280x960 gives 1.333 and is skipped; if none match the camera's
            // picture size is left unchanged.
            for (pictureSize in pictureSizes) {

                if (abs(pictureSize.width.toFloat() / pictureSize.height - 16f / 9f) < 1e-5f) {
                    parameters.setPictureSize(pictureSize.width, pictureSize.height)
                    break
                }
            }
        } else {
            pictureSizes.firstOrNull()?.let { pictureSize ->
                parameters.setPictureSize(pictureSize.width, pictureSize.height)
            }
        }
        if (requestedPreviewSize != null) {
            var isPortrait = true

            // Defaults to portrait for any orientation other than landscape, such as undefined.
            when (resources
                .configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    isPortrait = true
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    isPortrait = false
                }
            }

            // Preview sizes are reported in the sensor's landscape orientation while the display
            // is rotated 90 degrees, so portrait passes height as the width of the aspect ratio,
            // e.g. 1920x1080 becomes 1080:1920.
            if (isPortrait) {
                requestedPreviewSize?.let {
                    requireView().findViewById<AutoFitTextureView>(R.id.textureView).setAspectRatio(
                        it.height, it.width
                    )
                }
            } else {
                requestedPreviewSize?.let {
                    requireView().findViewById<AutoFitTextureView>(R.id.textureView).setAspectRatio(
                        it.width, it.height
                    )
                }

            }
        }
        Log.i(defaultParameters, "Final camera parameters: " + parameters.flatten())
        // Parameters are applied in one call at the end; a rejection here throws into
        // setParameters, which triggers the safe-mode retry.
        camera?.parameters = parameters
    }

    /**
     * Lists the supported preview sizes, falling back to the current one.
     */
    private fun getPreviewSizes(parameters: Camera.Parameters): List<Size> {
        val rawSupportedSizes = parameters.supportedPreviewSizes
        val previewSizes = ArrayList<Size>()
        if (rawSupportedSizes == null) {
            val defaultSize = parameters.previewSize
            if (defaultSize != null) {
                previewSizes.add(Size(defaultSize.width, defaultSize.height))
            }
            return previewSizes
        }

        for (size in rawSupportedSizes) {
            previewSizes.add(Size(size.width, size.height))
        }

        return previewSizes
    }

    /**
     * Same fallback as getPreviewSizes: the current picture size alone when the supported list is
     * null, or an empty list if that is also null.
     */
    private fun getPictureSizes(parameters: Camera.Parameters): List<Size> {
        val rawSupportedSizes = parameters.supportedPictureSizes
        val pictureSizes = ArrayList<Size>()
        if (rawSupportedSizes == null) {
            val defaultSize = parameters.pictureSize
            if (defaultSize != null) {
                pictureSizes.add(Size(defaultSize.width, defaultSize.height))
            }
            return pictureSizes
        }

        for (size in rawSupportedSizes) {
            pictureSizes.add(Size(size.width, size.height))
        }

        return pictureSizes
    }

    /**
     * Returns the info object and index of the lowest-numbered back-facing camera, or null when
     * none is found; the CameraInfo instance is reused across the loop.
     */
    private fun getBackCamera(): Pair<Camera.CameraInfo, Int>? {
        val cameraInfo = Camera.CameraInfo()
        val numberOfCameras = Camera.getNumberOfCameras()
        for (i in 0 until numberOfCameras) {
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return Pair(cameraInfo, i)
            }
        }
        return null
    }

    /**
     * Worked example: screen height 2000, values 50 and 150 from convertDpToPixel, bitmap width
     * 1080 gives heightPixel 1850, srcY 925 - 540 = 385, srcX 50 and a 980x980 square from (50,
     * 385).
     */
    private fun cropImage() {
        val bitmap = requireView().findViewById<AutoFitTextureView>(R.id.textureView)?.bitmap
        val screenHeight = resources.displayMetrics.heightPixels
        // The horizontal inset, applied on both sides, so the crop side is bitmap width minus
        // twice this value.
        val left = clsCommonFunction?.convertDpToPixel(activity!!, 25)!!
        val height: Float? = clsCommonFunction?.convertDpToPixel(activity!!, 75)?.toFloat()
        // The value returned for 75 is subtracted from the screen height before centring the crop
        // vertically.
        val heightPixel = screenHeight - height!!
        bitmap?.let {
            val widthOfscreen = it.width.toFloat()

            val srcY = (heightPixel / 2 - it.width / 2)
            val srcX = left

            val bitmapResult = Bitmap.createBitmap(
                it,
                srcX.toInt(),
                srcY.toInt(),
                (widthOfscreen - (2 * srcX)).toInt(),
                (widthOfscreen - (2 * srcX)).toInt()
            )

            // The camera is released before the bitmap is handed over, so the listener receives a
            // finished image with no open camera behind it.
            closeCamera()
            mListener?.onTakePhotoClick(bitmapResult)

        }

    }

    private fun loadClickEvent() {
        // Autofocus is stopped and the preview frozen first so the texture bitmap read in
        // cropImage is a still frame.
        vImgCapture?.setOnClickListener {
            autoFocusManager?.let {
                it.stop()
                autoFocusManager = null
            }

            camera?.stopPreview()
            cropImage()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_take_photo, container, false)
        vImgCapture = rootView?.findViewById(R.id.imgCapture)
        loadClickEvent()

        return rootView
    }

    override fun onPause() {
        super.onPause()
        // Detaching the listener stops a texture that becomes available while paused from
        // reopening the camera; onResume restores it.
        requireView().findViewById<AutoFitTextureView>(R.id.textureView).surfaceTextureListener = null
        closeCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting activity is the listener; attaching to any other host fails immediately.
        if (context is TakeItemPhotoLegacyListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement TakeItemPhotoLegacyListener")
        }
    }

}
