// Stand-in for the camera, a device these machines lack (see README): one back camera registered
// with Robolectric's camera shadows, a capture session that holds the last repeating request as a
// device would, and a TextureView whose bitmap is the frame that the run gives. Compiled with the tests.
package com.talnoren.standin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.StreamConfigurationMapBuilder

object StandInCamera {
    /** What the camera sees now; TextureView.getBitmap() hands it out. */
    var frame: Bitmap? = null

    /** The last repeating request the activity gave the capture session. */
    var repeatingRequest: CaptureRequest? = null

    /** How many times the activity closed the camera device, handing it back for other apps. */
    var devicesClosed = 0

    /** Registers one back camera: 1920x1080 among its sizes, manual sensor, 10 diopters. */
    fun install() {
        frame = null
        repeatingRequest = null
        devicesClosed = 0
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR))
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(Size(640, 480)).addOutputSize(Size(1920, 1080)).build())
        }
        val cameraManager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)
        Shadow.extract<ShadowCameraManager>(cameraManager as CameraManager).addCamera("0", characteristics)
    }

    /** Gives the view a surface and says so to its listener, as the view's layer does on first draw. */
    fun showPreview(view: TextureView) {
        val surface = SurfaceTexture(false)
        view.setSurfaceTexture(surface)
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, view.width, view.height)
    }

    /** A frame has rendered into the view. */
    fun render(view: TextureView) = view.surfaceTextureListener!!.onSurfaceTextureUpdated(view.surfaceTexture!!)
}

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class StandInCameraDevice : ShadowCameraDeviceImpl() {
    // Android takes a null handler as the calling thread's looper; Robolectric's shadow does not.
    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) =
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))

    @Implementation
    public override fun close() {
        StandInCamera.devicesClosed++
        super.close()
    }
}

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class StandInCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        StandInCamera.repeatingRequest = request
        return super.setRepeatingRequest(request, listener, handler)
    }
}

@Implements(TextureView::class)
class StandInTextureView : ShadowTextureView() {
    @Implementation
    fun getBitmap(): Bitmap? = StandInCamera.frame
}
