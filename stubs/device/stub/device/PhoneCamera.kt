// Part of the stand-in phone: its back camera for the camera2 API, and the screen's part in showing
// a camera preview. Robolectric's camera manager knows no camera until one is added, and with no GPU
// a TextureView never gets the surface a preview is streamed to. Here the phone has one back camera
// that streams up to 1920x1080, and a TextureView gets its surface when the screen first draws it,
// as the hardware renderer gives it one, and tells its listener.
package stub.device

import android.content.Context
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.TextureView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.StreamConfigurationMapBuilder

object PhoneCamera {
    /** Fits the back camera into the phone: its facing and the preview sizes it streams, largest first. */
    fun install(app: Context) {
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        for (s in listOf(Size(4032, 3024), Size(1920, 1080), Size(1280, 720), Size(640, 480))) sizes.addOutputSize(s)
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", back)
    }
}

/** A TextureView gets its surface the first time the screen draws it, as on a phone with a GPU. */
@Implements(TextureView::class)
class PhoneTextureView : ShadowTextureView() {
    @Implementation
    override fun draw(canvas: Canvas) {
        val view = realView as TextureView
        if (view.surfaceTexture != null) return
        val surface = SurfaceTexture(false)
        view.setSurfaceTexture(surface)
        view.surfaceTextureListener?.onSurfaceTextureAvailable(surface, view.width, view.height)
    }
}
