/*
 * Runs the back camera's preview for the item photo screen and turns a tap on the capture button
 * into a square bitmap for the host activity. onResume starts a background handler thread, then
 * opens the camera once the texture is available, either at once or through mTextureListener. The
 * device callback arrives on the main thread and starts a repeating preview request on the
 * texture's surface. cameraDevice and captureSession are shared by these callbacks and by
 * closeCamera, which onPause calls after clearing the listener and before stopping the thread. A
 * tap stops the repeating request, crops the texture's current frame and closes the camera before
 * the host gets the result.
 */
package my.com.evberia.fragment

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics

import my.com.evberia.R
import my.com.evberia.camera.AutoFitTextureView
import my.com.evberia.camera.Size
import my.com.evberia.cls.ClsCommonFunction

/**
 * Shows the back camera's preview on a TextureView through the camera2 API. The capture button
 * crops the same square as TakeItemPhotoLegacy from the current preview frame and hands it to the
 * host activity.
 */
@Suppress("DEPRECATION")
class TakeItemPhoto : Fragment() {

    /**
     * The host activity must implement this, since onAttach throws otherwise, so mListener is set
     * whenever the fragment is attached.
     */
    interface TakeItemPhotoListener {
        fun onTakePhotoClick(image: Bitmap)
    }

    private var mListener: TakeItemPhotoListener? = null

    /**
     * Set in onOpened and onConfigured, and set back to null by closeCamera and the device's
     * disconnect and error callbacks; onConfigured reads cameraDevice as null to tell that the
     * camera was closed meanwhile.
     */
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null

    /**
     * The capture session callbacks run on this thread, so the UI thread is not held up while the
     * preview starts.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    private var vImgCapture: ImageView? = null

    /**
     * The chosen stream size, landscape first as the camera reports it; while it is null the
     * texture keeps its own buffer size.
     */
    private var previewSize: Size? = null
    private var clsCommonFunction: ClsCommonFunction? = null

    companion object {
        internal val TAG = TakeItemPhoto::class.java.simpleName

        fun newInstance(): TakeItemPhoto {
            return TakeItemPhoto()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here, before any view exists, since cropImage needs it for its dp to pixel
        // conversions.
        clsCommonFunction = ClsCommonFunction()
    }

    /**
     * Used only when onResume finds the texture not yet available; the camera then opens on the
     * first onSurfaceTextureAvailable, and size changes and frame updates are ignored.
     */
    private var mTextureListener: TextureView.SurfaceTextureListener =
        object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                openCamera()
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return false
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }
        }

    /**
     * These callbacks run on the main looper passed in openCamera, so isResumed is read on the UI
     * thread.
     */
    private val mStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // The fragment was paused while the camera was opening.
            if (!isResumed) {
                camera.close()
                return
            }
            cameraDevice = camera
            createCameraPreviewSession()
        }

        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            camera.close()
            cameraDevice = null
        }
    }

    /**
     * The thread starts before the camera opens so that backgroundHandler is set when
     * createCameraPreviewSession hands it to the session; each resume makes a new thread, and
     * onPause stops it.
     */
    override fun onResume() {
        super.onResume()
        startBackgroundThread()
        val textureView = requireView().findViewById<AutoFitTextureView?>(R.id.textureView)
        textureView?.let {
            if (it.isAvailable) {
                openCamera()
            } else {
                it.surfaceTextureListener = mTextureListener
            }
        }
    }

    private fun openCamera() {
        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // With no back camera nothing is opened and the preview stays black.
            val cameraId = getBackCamera(manager) ?: return
            val map = manager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val sizes = map?.getOutputSizes(SurfaceTexture::class.java)
            if (!sizes.isNullOrEmpty()) {
                // The sizes are sorted largest first. The first one that fits 1920x1080 is taken, since a
                // preview stream larger than that is not guaranteed.
                val sorted = sizes.sortedByDescending { it.width.toLong() * it.height }
                // For example, from 4032x3024, 1920x1080 and 1280x720, the first is skipped as too
                // large and 1920x1080 is taken; when none fits, the largest size is used.
                val size = sorted.firstOrNull { it.width <= 1920 && it.height <= 1080 } ?: sorted[0]
                previewSize = Size(size.width, size.height)

                // In portrait the camera's landscape size is swapped, so 1920x1080 gives the view
                // a 1080:1920 ratio and it is laid out tall.
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    requireView().findViewById<AutoFitTextureView>(R.id.textureView).setAspectRatio(size.width, size.height)
                } else {
                    requireView().findViewById<AutoFitTextureView>(R.id.textureView).setAspectRatio(size.height, size.width)
                }
            }
            // The device callbacks go to the main looper, not to backgroundHandler.
            manager.openCamera(cameraId, mStateCallback, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(this.javaClass.name, "" + e.message)
        }
    }

    private fun createCameraPreviewSession() {
        try {
            // Returns quietly when the view is gone or its texture is not ready yet.
            val texture = view?.findViewById<AutoFitTextureView>(R.id.textureView)?.surfaceTexture ?: return
            previewSize?.let {
                // Makes the texture's buffers match the chosen stream size; the ratio set in
                // openCamera makes the view show them without distortion.
                texture.setDefaultBufferSize(it.width, it.height)
            }
            val surface = Surface(texture)
            // The one surface is both the request's target and the session's only output, since a
            // request may only target surfaces configured in its session.
            val requestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            requestBuilder.addTarget(surface)
            cameraDevice!!.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The camera was closed while the session was being set up.
                    if (cameraDevice == null)
                        return
                    captureSession = session
                    try {
                        // Continuous picture autofocus is set on the builder before the repeating
                        // request is built, so every preview frame uses it.
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        // With no capture callback the frames go only to the texture, and the
                        // request repeats until stopRepeating or until the session closes.
                        session.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler)
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        Log.e(this@TakeItemPhoto.javaClass.name, "" + e.message)
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Log.w(this@TakeItemPhoto.javaClass.simpleName, "Camera preview session could not be configured")
                }
            }, backgroundHandler)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(this.javaClass.name, "" + e.message)
        }
    }

    /**
     * The session is closed before the device, and both are nulled so that later callbacks see the
     * camera as closed.
     */
    private fun closeCamera() {
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
    }

    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread?.start()
        // looper is read only after start, so the handler is bound to a running thread.
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    private fun stopBackgroundThread() {
        // quitSafely lets messages already due run before the looper stops; the thread is not
        // joined.
        backgroundThread?.quitSafely()
        backgroundThread = null
        backgroundHandler = null
    }

    /**
     * Returns the first camera in cameraIdList order whose lens faces back, or null when none
     * does.
     */
    private fun getBackCamera(manager: CameraManager): String? {
        for (cameraId in manager.cameraIdList) {
            if (manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                return cameraId
            }
        }
        return null
    }

    /**
     * The same square crop as TakeItemPhotoLegacy: its left edge is at the 25 value, its side is
     * the bitmap width minus that margin on both sides, and it is centred vertically in the screen
     * height less the 75 value.
     */
    private fun cropImage() {
        // Reads the frame shown on the texture at the view's size. For example, with a bitmap 1080
        // px wide, a 1920 px screen, and convertDpToPixel giving 66 for 25 and 197 for 75: the
        // side is 1080 - 132 = 948, srcX is 66 and srcY is (1920 - 197) / 2 - 540 = 321.5,
        // truncated to 321. createBitmap throws unless the square fits inside the bitmap.
        val bitmap = requireView().findViewById<AutoFitTextureView>(R.id.textureView)?.bitmap
        val screenHeight = resources.displayMetrics.heightPixels
        val left = clsCommonFunction?.convertDpToPixel(requireActivity(), 25)!!
        val height: Float? = clsCommonFunction?.convertDpToPixel(requireActivity(), 75)?.toFloat()
        val heightPixel = screenHeight - height!!
        bitmap?.let {
            val widthOfscreen = it.width.toFloat()

            val srcY = (heightPixel / 2 - it.width / 2)
            val srcX = left

            val bitmapResult = Bitmap.createBitmap(
                it,
                srcX,
                srcY.toInt(),
                (widthOfscreen - (2 * srcX)).toInt(),
                (widthOfscreen - (2 * srcX)).toInt()
            )

            // The camera is released before the host is called, and it opens again only through
            // onResume.
            closeCamera()
            mListener?.onTakePhotoClick(bitmapResult)
        }
    }

    private fun loadClickEvent() {
        vImgCapture?.setOnClickListener {
            try {
                // Stopping the repeating request first holds the preview on its last frame, so
                // cropImage reads the frame the user saw; a failure here is logged and the crop
                // still runs.
                captureSession?.stopRepeating()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(this.javaClass.name, "" + e.message)
            }
            cropImage()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Same screen as TakeItemPhotoLegacy: the preview and the capture button.
        val rootView = inflater.inflate(R.layout.fragment_take_photo, container, false)
        vImgCapture = rootView?.findViewById(R.id.imgCapture)
        loadClickEvent()

        return rootView
    }

    override fun onPause() {
        // The listener is cleared first, so a texture that becomes available while paused cannot
        // reopen the camera; the camera closes before the thread stops, so the session closes
        // while its handler still exists.
        requireView().findViewById<AutoFitTextureView>(R.id.textureView).surfaceTextureListener = null
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is TakeItemPhotoListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement TakeItemPhotoListener")
        }
    }

}
