package com.talnoren.driverapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ToneGenerator
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talnoren.standin.StandInCamera
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class ScannerJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The main looper runs on a fake clock that only idleFor advances, so delayed work the
     * activity posts runs only when a test lets time pass.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Each launch() replaces this, so activity always means the newest scanner; an older one stays
     * reachable only where a test keeps its controller, as job6 does.
     */
    private lateinit var controller: ActivityController<CameraScannerActivity>
    private val activity get() = controller.get()
    /**
     * Filled by the callback that continuous() sets, one "value/type" string per call, e.g.
     * "SN-1/sn".
     */
    private val scanned = mutableListOf<String>()

    @Before
    fun camera() {
        // The callback is static, so a value left over from an earlier test would survive into
        // this one; it is cleared first.
        CameraScannerActivity.continuousScanCallback = null
        // install() also resets frame, repeatingRequest and devicesClosed, so each test's
        // assertions see only its own camera traffic.
        StandInCamera.install()
    }

    /** Starts the scanner as its caller does; with the permission, the preview shows and the session starts. */
    private fun launch(scanType: String?, granted: Boolean = true, preview: Boolean = granted) {
        // Granted before setup() so the activity finds the permission already held; when it is not
        // granted, the test answers the permission request itself, as job2 does.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, CameraScannerActivity::class.java)
        if (scanType != null) intent.putExtra("SCAN_TYPE", scanType)
        // After setup() the preview TextureView still has no surface until showPreview() gives it
        // one.
        controller = Robolectric.buildActivity(CameraScannerActivity::class.java, intent).setup()
        if (preview) showPreview()
    }

    private fun showPreview() {
        StandInCamera.showPreview(view(R.id.camera_preview))
        looper.idle()
    }

    private fun continuous() {
        CameraScannerActivity.continuousScanCallback = { value, type -> scanned += "$value/$type" }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * The !! fails the test at once when no session has received a repeating request.
     */
    private fun <T> request(key: CaptureRequest.Key<T>) = StandInCamera.repeatingRequest!!.get(key)
    /**
     * The cast assumes the status background is a ColorDrawable and throws otherwise.
     */
    private fun statusColor() = (view<View>(R.id.tv_scan_status).background as ColorDrawable).color
    private fun result(extra: String) = shadowOf(activity).resultIntent.getStringExtra(extra)

    /** [afterMs] after the last frame, the camera sees a QR code of [value] (nothing when null) and it renders. */
    private fun see(value: String?, afterMs: Long = 200) {
        // A null value leaves code null, so the frame is blank white.
        val code = value?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 200, 200) }
        // Pixel index it maps to column it % 200 and row it / 200; for example, index 201 is
        // column 1, row 1.
        val pixels = IntArray(200 * 200) { if (code?.get(it % 200, it / 200) == true) Color.BLACK else Color.WHITE }
        StandInCamera.frame = Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888)
        // The clock moves afterMs before the frame arrives, so the gap since the previous frame is
        // exactly afterMs.
        looper.idleFor(Duration.ofMillis(afterMs))
        StandInCamera.render(view(R.id.camera_preview))
        looper.idle()
    }

    @Test
    fun job1_labelFollowsScanType() {
        launch("dn")
        assertEquals("Scan Delivery Note barcode", text(R.id.tv_scan_label))
        assertEquals(View.GONE, view<View>(R.id.tv_scan_status).visibility)
        // The second launch replaces controller, so the next assertion reads the new activity;
        // with no SCAN_TYPE the serial-number label shows.
        launch(null)
        assertEquals("Scan serial number — tap ✕ when done", text(R.id.tv_scan_label))
    }

    @Test
    fun job2_permissionGrantedChoosesTheBackCameraRefusedCloses() {
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        Shadow.extract<ShadowCameraCharacteristics>(cameraManager.getCameraCharacteristics("0"))
            .set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 4.5f)
        launch("dn", granted = false, preview = true) // the preview is ready before the user answers
        var asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The grant goes to the shadow first, so a later permission check also passes, and then
        // the answer is delivered as the system would deliver it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        looper.idle()
        assertEquals(45, view<SeekBar>(R.id.native_focus_slider).max)
        assertNotNull(StandInCamera.repeatingRequest)

        // Revoked so that the second launch really lacks the permission granted above.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)

        launch("dn", granted = false)
        asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is required to scan.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi") // a 1080x2340 phone
    fun job3_previewFillsTheViewAt1080pWithContinuousAutofocus() {
        launch("dn")
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, request(CaptureRequest.CONTROL_AF_MODE))
        val slider = view<SeekBar>(R.id.native_focus_slider)
        assertFalse(slider.isEnabled)
        // While autofocus runs, the slider is disabled and stays at its midpoint.
        assertEquals(50, slider.progress)
        // The 1920x1080 buffer, upright, covers the whole view with its own 1080:1920 shape.
        val preview = view<TextureView>(R.id.camera_preview)
        val shown = RectF(0f, 0f, preview.width.toFloat(), preview.height.toFloat())
        // Maps the view's bounds through its transform. The result must keep the buffer's
        // 1080:1920 ratio (0.5625) and reach at least the view's size on both sides, so the image
        // covers the view and is cropped rather than letterboxed.
        preview.getTransform(Matrix()).mapRect(shown)
        assertEquals(1080f / 1920f, shown.width() / shown.height(), 0.001f)
        assertTrue(shown.width() >= preview.width && shown.height() >= preview.height)
        // Leaving the scanner hands the camera back to other apps; coming back opens it again.
        controller.pause().stop()
        // One close means stop() released the device exactly once.
        assertEquals(1, StandInCamera.devicesClosed)
        // Cleared so that the check after resuming proves a new request was set.
        StandInCamera.repeatingRequest = null
        controller.restart().resume()
        looper.idle()
        assertNotNull(StandInCamera.repeatingRequest)
    }

    @Test
    fun job4_singleScanReturnsTheValueAndCloses() {
        launch("item")
        see("ITEM-42")
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("ITEM-42", result("BARCODE_VALUE"))
        assertEquals("item", result("SCAN_TYPE"))
        // An 80 ms vibration and exactly one beep are the feedback for a single scan.
        assertEquals(80L, shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().single().type())
    }

    @Test
    fun job5_continuousScanFeedsTheCallbackAndStaysOpen() {
        continuous()
        launch("sn")
        see("SN-1")
        assertEquals(listOf("SN-1/sn"), scanned)
        assertEquals("Scanned: 1", text(R.id.tv_scan_counter))
        assertEquals("✓  SN-1", text(R.id.tv_scan_status))
        assertEquals(0xCC00C853.toInt(), statusColor())
        assertEquals(View.VISIBLE, view<View>(R.id.v_success_flash).visibility)
        // Continuous mode shows the hit but does not finish.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun job6_showErrorFromAnyThreadShowsRedStatusThenCloses() {
        launch("sn")
        val previous = controller
        launch("sn") // the caller opens the next scanner before the previous one is destroyed
        // The older scanner is destroyed after the newer one started, and currentInstance must
        // still reach the newer one.
        previous.pause().stop().destroy()
        looper.idle()
        // showError is called from a plain thread; the assertions read its effect only after
        // idle() has run the main looper.
        val caller = Thread { CameraScannerActivity.currentInstance?.showError("Unknown serial") }
        caller.start()
        caller.join()
        looper.idle()
        assertEquals("✕  Unknown serial", text(R.id.tv_scan_status))
        assertEquals(0xCCFF5252.toInt(), statusColor())
        assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().last().type())
        // The finish comes 2000 ms after the error: at 1999 ms it has not run, and one more
        // millisecond runs it.
        looper.idleFor(Duration.ofMillis(1999))
        assertFalse(activity.isFinishing)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun job7_flashTogglesTheTorch() {
        launch("dn")
        val flash = view<Button>(R.id.btn_flash)
        flash.performClick()
        assertEquals("⚡ Flash Off", flash.text.toString())
        assertEquals(Color.parseColor("#00E5FF"), flash.backgroundTintList!!.defaultColor)
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, request(CaptureRequest.FLASH_MODE))
        flash.performClick()
        assertEquals("⚡ Flash", flash.text.toString())
        assertEquals(CaptureRequest.FLASH_MODE_OFF, request(CaptureRequest.FLASH_MODE))
    }

    @Test
    fun job8_manualFocusFollowsTheSliderAndIsRemembered() {
        launch("dn")
        val autofocus = view<Button>(R.id.btn_autofocus)
        val slider = view<SeekBar>(R.id.native_focus_slider)
        autofocus.performClick()
        assertEquals("🎯 AF: OFF", autofocus.text.toString())
        assertTrue(slider.isEnabled)
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, request(CaptureRequest.CONTROL_AF_MODE))
        assertEquals(5f, request(CaptureRequest.LENS_FOCUS_DISTANCE))
        // A finger drags the slider to 80% and lets go.
        val now = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The exact progress depends on the slider's geometry, so the test checks only that it
            // moved and that the distance follows progress / 10.
            slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, slider.width * 0.8f, slider.height / 2f, 0))
        }
        val moved = slider.progress
        assertNotEquals(50, moved)
        assertEquals(moved / 10f, request(CaptureRequest.LENS_FOCUS_DISTANCE))
        autofocus.performClick()
        assertEquals("🎯 AF: ON", autofocus.text.toString())
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, request(CaptureRequest.CONTROL_AF_MODE))
        controller.pause().stop().destroy()
        launch("dn")
        // The progress chosen before destroy comes back in a new activity.
        assertEquals(moved, view<SeekBar>(R.id.native_focus_slider).progress)
    }

    @Test
    fun job9_closeClearsTheCallbackAndDestroyDropsPendingWork() {
        continuous()
        launch("sn")
        view<Button>(R.id.btn_close).performClick()
        assertTrue(activity.isFinishing)
        assertNull(CameraScannerActivity.continuousScanCallback)
        launch("sn")
        // Posts the delayed finish that job6 times at 2000 ms; destroying the activity before it
        // runs must drop it.
        activity.showError("late")
        looper.idle()
        controller.pause().stop().destroy()
        assertNull(CameraScannerActivity.currentInstance)
        continuous() // for the next scanner: the dropped delayed finish must not clear it
        // Three seconds is past that 2000 ms delay, so a finish that survived destroy would
        // already have run.
        looper.idleFor(Duration.ofSeconds(3))
        assertNotNull(CameraScannerActivity.continuousScanCallback)
    }

    // --- The rules the jobs rest on ---

    @Test
    fun framesCloserThan200msApartAreNotDecoded() {
        launch("dn")
        see(null)
        // The blank frame at 200 ms was decoded; DN-1 199 ms later is skipped. DN-1 one
        // millisecond after that is 200 ms after the last decoded frame, so the gap counts from
        // decoded frames, not skipped ones.
        see("DN-1", afterMs = 199)
        assertFalse(activity.isFinishing)
        see("DN-1", afterMs = 1)
        assertEquals("DN-1", result("BARCODE_VALUE"))
    }

    @Test
    fun continuousScanPausesForAMomentAndIgnoresTheSameValueFor3s() {
        continuous()
        launch("sn")
        // Timeline from the first SN-1: SN-2 at 1000 ms falls in the pause, SN-1 at 2000 ms falls
        // in the 3 s repeat window, SN-1 at 3000 ms counts, and SN-2 at 4500 ms counts because
        // 1500 ms outlasts the pause.
        see("SN-1")
        see("SN-2", afterMs = 1000) // still paused
        see("SN-1", afterMs = 1000) // the same value 2 s later
        // The status shown for the first SN-1 is hidden again by 2 s, and the ignored repeat does
        // not bring it back.
        assertEquals(View.GONE, view<View>(R.id.tv_scan_status).visibility)
        see("SN-1", afterMs = 1000) // 3 s later it counts again
        see("SN-2", afterMs = 1500)
        assertEquals(listOf("SN-1/sn", "SN-1/sn", "SN-2/sn"), scanned)
        assertEquals("Scanned: 3", text(R.id.tv_scan_counter))
    }

    @Test
    fun serialNumberWithoutCallbackReturnsAResult() {
        // With no SCAN_TYPE and no callback, the scan is returned as a single result of type "sn".
        launch(null)
        see("SN-7")
        assertTrue(activity.isFinishing)
        assertEquals("SN-7", result("BARCODE_VALUE"))
        assertEquals("sn", result("SCAN_TYPE"))
    }

    @Test
    fun flashAndAutofocusDoNothingBeforeTheSessionExists() {
        // With no surface there is no session, so both clicks below must change nothing.
        launch("dn", preview = false)
        view<Button>(R.id.btn_flash).performClick()
        view<Button>(R.id.btn_autofocus).performClick()
        assertEquals("⚡ Flash", text(R.id.btn_flash))
        assertEquals("🎯 AF: ON", text(R.id.btn_autofocus))
        showPreview()
        // A null FLASH_MODE in the first request shows that the early flash click left no torch
        // setting behind.
        assertNull(request(CaptureRequest.FLASH_MODE))
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, request(CaptureRequest.CONTROL_AF_MODE))
    }
}
