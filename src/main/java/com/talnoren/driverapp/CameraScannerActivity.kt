package com.talnoren.driverapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/**
 * Full-screen barcode scanner on a Camera2 preview with ML Kit decoding. It either returns one
 * value as the activity result or, in continuous mode, feeds each value to continuousScanCallback
 * and stays open.
 */
class CameraScannerActivity : AppCompatActivity() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no scanner activity is
         * alive.
         */
        var currentInstance: CameraScannerActivity? = null

        // Non-null together with scanType "sn" = continuous mode (scanner stays open).
        // Otherwise the scanned value is returned as the activity result.
        var continuousScanCallback: ((barcodeValue: String, scanType: String) -> Unit)? = null
    }

    private var scanType    = "sn"  // Defaults to serial-number scanning unless overridden
    private val SCAN_INTERVAL_MS = 200L  // Process at most one frame per 200ms

    // --- CONTINUOUS SCAN DEDUP ---
    private var lastScannedValue = ""
    private var lastScannedAt    = 0L
    private val DEDUPE_WINDOW_MS = 3000L
    private var sessionScanCount = 0

    private var isFlashOn    = false
    private var isAutoFocus  = true
    private var isScanningActive = true  // Paused while a scan result or error is being handled
    private val uiHandler = Handler(Looper.getMainLooper())
    private var lastScanAttempt = 0L  // Time of the last frame sent to ML Kit

    private lateinit var cameraManager: CameraManager
    private var cameraId: String = "0"
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    private var previewSize: Size? = null
    // One detector for the scanner's lifetime, closed in onDestroy.
    private val barcodeScanner = BarcodeScanning.getClient()

    private lateinit var textureView: TextureView
    private lateinit var focusSlider: SeekBar
    private lateinit var btnFlash: Button
    private lateinit var btnAutoFocus: Button
    private lateinit var btnClose: Button
    private lateinit var tvScanLabel: TextView
    private lateinit var tvScanStatus: TextView
    private lateinit var tvScanCounter: TextView
    private lateinit var vSuccessFlash: View
    lateinit var prefs: SharedPreferences

    // Requests the camera permission; closes the scanner if it is denied
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            setupCameraId()
            // The preview surface may have become available while the permission was being asked.
            if (textureView.isAvailable) openHardwareCamera()
        } else {
            Toast.makeText(this, "Camera permission is required to scan.", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Use a fade animation instead of the default transition
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        currentInstance = this

        textureView = findViewById(R.id.camera_preview)
        focusSlider = findViewById(R.id.native_focus_slider)
        btnFlash = findViewById(R.id.btn_flash)
        btnAutoFocus = findViewById(R.id.btn_autofocus)
        btnClose = findViewById(R.id.btn_close)
        tvScanLabel   = findViewById(R.id.tv_scan_label)
        tvScanStatus  = findViewById(R.id.tv_scan_status)
        tvScanCounter = findViewById(R.id.tv_scan_counter)
        vSuccessFlash = findViewById(R.id.v_success_flash)

        // Scan type passed by the caller
        // Any value other than "dn" or "item" falls through to the serial-number label.
        scanType = intent.getStringExtra("SCAN_TYPE") ?: "sn" // Defaults to serial-number scanning

        // Update label based on target scan context
        tvScanLabel.text = when (scanType) {
            "dn"   -> "Scan Delivery Note barcode"
            "item" -> "Scan item barcode"
            else   -> "Scan serial number — tap ✕ when done"
        }

        // Flashlight toggle
        btnFlash.setOnClickListener { toggleFlashlight() }

        // Toggle between autofocus and manual focus
        btnAutoFocus.setOnClickListener { toggleAutoFocus() }

        // Close button ends the scanning session
        btnClose.setOnClickListener { finish() }

        // Stores the last manual focus position
        prefs = getSharedPreferences("TalnorenScannerPrefs", Context.MODE_PRIVATE)
        cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager

        startLaserAnimation()

        // Check the camera permission before using the camera
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            setupCameraId()
        } else {
            // The camera is opened from onSurfaceTextureAvailable, which also rechecks the
            // permission, or from the launcher once it is granted.
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }

        // Open the camera once the preview surface is ready and scan frames as they render
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                if (ContextCompat.checkSelfPermission(this@CameraScannerActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openHardwareCamera()
                }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                updateTransform(width, height)
            }

            // Fires once per rendered frame. Throttled to SCAN_INTERVAL_MS so only
            // one frame per interval goes to ML Kit — the rest are skipped.
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                val now = System.currentTimeMillis()
                // isScanningActive is false during the continuous-mode cooldown and after a final
                // result or error, so no frames reach ML Kit then.
                if (isScanningActive && now - lastScanAttempt >= SCAN_INTERVAL_MS) {
                    lastScanAttempt = now
                    runBarcodeExtraction()
                }
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
        }
    }

    private fun startLaserAnimation() {
        val laser = findViewById<View>(R.id.laser_line)
        if (laser != null) {
            val animator = android.animation.ObjectAnimator.ofFloat(laser, "translationY", -250f, 250f)
            animator.duration = 1800
            animator.repeatCount = android.animation.ObjectAnimator.INFINITE
            animator.repeatMode = android.animation.ObjectAnimator.REVERSE
            animator.start()
        }
    }

    private fun updateTransform(viewWidth: Int, viewHeight: Int) {
        // previewSize is null until a preview session has picked a size, so early size changes are
        // ignored.
        val size = previewSize ?: return
        // Skips the call before layout, when the view still has zero size.
        if (viewWidth == 0 || viewHeight == 0) return

        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // Width and height are swapped because the sensor buffer is landscape while the view is
        // portrait. A 1920x1080 buffer becomes a 1080-wide, 1920-tall rect.
        val bufferRect = RectF(0f, 0f, size.height.toFloat(), size.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
        // Takes the larger ratio so the preview fills the view and crops rather than letterboxing.
        // For example, a 1080x2340 view with a 1920x1080 buffer gives max(2340/1080, 1080/1920),
        // which is about 2.17.
        val scale = maxOf(viewHeight.toFloat() / size.height, viewWidth.toFloat() / size.width)
        matrix.postScale(scale, scale, centerX, centerY)

        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        // A sensor orientation of 90 (also the default) means no extra rotation, while 270 rotates
        // by 180.
        matrix.postRotate(sensorOrientation - 90f, centerX, centerY)
        textureView.setTransform(matrix)
    }

    private fun setupCameraId() {
        for (id in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(id)
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
            // Uses the first back-facing camera found. If there is none, cameraId stays "0".
            if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                cameraId = id
                // The manual focus range is only used when the lens supports manual sensor control
                val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                if (capabilities?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true) {
                    // Focus distance multiplied by 10 to fit the SeekBar's integer range
                    val maxFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
                    // LENS_INFO_MINIMUM_FOCUS_DISTANCE is in diopters, so 10.0 gives a slider max
                    // of 100, and progress / 10 maps back to diopters. A fixed-focus lens reports
                    // 0, which gives max 0.
                    focusSlider.max = (maxFocus * 10).toInt()
                }
                break
            }
        }
    }

    private fun openHardwareCamera() {
        // A null handler delivers these callbacks on the calling thread's looper, here the main
        // thread.
        cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                cameraDevice = device
                startCameraPreviewSession()
            }
            override fun onDisconnected(device: CameraDevice) {
                device.close()
                cameraDevice = null
            }
            override fun onError(device: CameraDevice, error: Int) {
                device.close()
                cameraDevice = null
            }
        }, null)
    }

    private fun startCameraPreviewSession() {
        // Returns if the surface was destroyed before the camera finished opening.
        val surfaceTexture = textureView.surfaceTexture ?: return

        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return

        // Prefer 1920x1080; otherwise fall back to the first supported size.
        val availableSizes = map.getOutputSizes(SurfaceTexture::class.java) ?: return
        val bestSize = availableSizes.find { it.width == 1920 && it.height == 1080 } ?: availableSizes[0]
        previewSize = bestSize

        // Set before wrapping the texture in a Surface so the stream is produced at the chosen
        // size.
        surfaceTexture.setDefaultBufferSize(bestSize.width, bestSize.height)
        updateTransform(textureView.width, textureView.height)
        val surface = Surface(surfaceTexture)

        // cameraDevice was assigned in onOpened immediately before this call.
        previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(surface)
            // Slider starts disabled (autofocus on) at the last saved position
            focusSlider.alpha = 0.3f
            focusSlider.isEnabled = false
            // Falls back to 50 when no position has been saved yet.
            focusSlider.progress = prefs.getInt("LAST_FOCUS_POSITION", 50)

            // Start in continuous autofocus
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }

        cameraDevice!!.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                // Manual focus slider
                focusSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                        // fromUser filters out the programmatic progress set during setup. Slider
                        // moves in autofocus mode do not touch the request.
                        if (fromUser && !isAutoFocus) {
                            previewRequestBuilder.set(
                                CaptureRequest.LENS_FOCUS_DISTANCE,
                                progress / 10f
                            )
                            // runCatching swallows failures such as a session that has already
                            // been closed.
                            runCatching {
                                captureSession?.setRepeatingRequest(previewRequestBuilder.build(), null, null)
                            }
                        }
                    }
                    override fun onStartTrackingTouch(sb: SeekBar?) {}
                    override fun onStopTrackingTouch(sb: SeekBar?) {
                        // Saves the focus position when the user releases the slider
                        if (sb != null) {
                            prefs.edit().putInt("LAST_FOCUS_POSITION", sb.progress).apply()
                        }
                    }
                })
                // Starts the preview. The slider listener is attached only here, so no focus
                // request is sent before the session exists.
                runCatching {
                    captureSession?.setRepeatingRequest(previewRequestBuilder.build(), null, null)
                }
            }
            override fun onConfigureFailed(session: CameraCaptureSession) {
                Toast.makeText(this@CameraScannerActivity, "Camera setup failed.", Toast.LENGTH_SHORT).show()
                finish()
            }
        }, null)
    }

    // Repeats of the same value within DEDUPE_WINDOW_MS are ignored.
    // Dual-path on decode:
    //   Continuous mode (callback active AND scanType == "sn"): fire callback, 1.5s cooldown, keep camera open.
    //   Batch mode (everything else): vibrate + tone, setResult(RESULT_OK), finish().
    private fun runBarcodeExtraction() {
        // Copies the currently displayed frame on the main thread. It returns null when no frame
        // is available.
        val bitmap = textureView.bitmap ?: return
        val image = InputImage.fromBitmap(bitmap, 0)

        barcodeScanner.process(image)
            .addOnSuccessListener { barcodes ->
                if (!barcodes.isNullOrEmpty() && isScanningActive) {
                    // Only the first detected barcode is used, and a barcode without a raw value
                    // is ignored.
                    val value = barcodes[0].rawValue ?: return@addOnSuccessListener
                    val now = System.currentTimeMillis()
                    // The window counts from the last accepted scan. If a value is accepted at
                    // 1000ms, the same value at 3500ms is ignored and at 4100ms is accepted again.
                    // Only the continuous path updates these fields.
                    if (value == lastScannedValue && now - lastScannedAt < DEDUPE_WINDOW_MS) {
                        return@addOnSuccessListener
                    }

                    // The callback is read once into a local so the check and the invoke use the
                    // same instance.
                    val callback = continuousScanCallback
                    if (scanType == "sn" && callback != null) {
                        lastScannedValue = value
                        lastScannedAt = now
                        isScanningActive = false
                        triggerVibration()
                        playSuccessTone()
                        triggerSuccessFlash()
                        sessionScanCount++
                        tvScanCounter.text = "Scanned: $sessionScanCount"
                        showScanStatus("✓  $value", true)
                        callback.invoke(value, scanType)
                        // After a 1.5s pause scanning resumes. The 3s dedup window still blocks
                        // the same code until it expires.
                        uiHandler.postDelayed({
                            isScanningActive = true
                            clearScanStatus()
                        }, 1500L)
                    } else {
                        // Stops further frames from producing a second result while the activity
                        // finishes.
                        isScanningActive = false
                        triggerVibration()
                        playSuccessTone()
                        val resultIntent = Intent().apply {
                            putExtra("BARCODE_VALUE", value)
                            putExtra("SCAN_TYPE", scanType)
                        }
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    }
                }
            }
    }

    // --- CONTINUOUS MODE ERROR DISPLAY ---
    // Shows a red status bar (2s), plays an error tone, then closes the scanner.
    fun showError(message: String) {
        // Posts to the main looper so this can be called from any thread through currentInstance.
        uiHandler.post {
            isScanningActive = false
            playErrorTone()
            showScanStatus("✕  $message", false)
            // The delayed finish is dropped if onDestroy runs first.
            uiHandler.postDelayed({ finish() }, 2000L)
        }
    }

    // --- SUCCESS FLASH ---
    // Overlay fades in then out over 450ms. Plays on every continuous-mode scan.
    private fun triggerSuccessFlash() {
        vSuccessFlash.alpha = 0f
        vSuccessFlash.visibility = View.VISIBLE
        val anim = android.animation.ObjectAnimator.ofFloat(vSuccessFlash, "alpha", 0f, 0.60f, 0f)
        anim.duration = 450
        anim.start()
    }

    // --- AUDIO FEEDBACK ---
    // A handler of its own releases the ToneGenerator after the tone ends, so onDestroy clearing
    // uiHandler does not drop the release.
    // Volume 90; 130ms tone. Errors play a different, longer tone to distinguish from success.
    private fun playSuccessTone() {
        try {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, 130)
            // Release is delayed past the 130ms tone, because releasing immediately would cut the
            // tone off. ToneGenerator construction can throw, and that failure is ignored.
            Handler(Looper.getMainLooper()).postDelayed({ runCatching { tg.release() } }, 250L)
        } catch (e: Exception) {}
    }

    private fun playErrorTone() {
        try {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            tg.startTone(ToneGenerator.TONE_PROP_NACK, 350)
            // The 500ms release delay outlasts the 350ms tone.
            Handler(Looper.getMainLooper()).postDelayed({ runCatching { tg.release() } }, 500L)
        } catch (e: Exception) {}
    }

    // --- SCAN STATUS BAR ---
    // success=true → green (#CC00C853), success=false → red (#CCFF5252).
    // CC prefix = 80% opacity.
    private fun showScanStatus(text: String, success: Boolean) {
        tvScanStatus.text = text
        tvScanStatus.setBackgroundColor(
            Color.parseColor(if (success) "#CC00C853" else "#CCFF5252")
        )
        tvScanStatus.visibility = View.VISIBLE
    }

    private fun clearScanStatus() {
        tvScanStatus.visibility = View.GONE
        tvScanStatus.text = ""
    }

    // --- VIBRATION ---
    // Version-forked: API 31+ uses VibratorManager; below uses deprecated Vibrator service.
    private fun triggerVibration() {
        val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(80L)
        }
    }

    // Switches between continuous autofocus and manual focus from the slider
    private fun toggleAutoFocus() {
        // The toggle does nothing, and its state stays unchanged, until the capture session is
        // configured.
        if (captureSession == null) return
        isAutoFocus = !isAutoFocus

        btnAutoFocus.text = if (isAutoFocus) "🎯 AF: ON" else "🎯 AF: OFF"
        val colorHex = if (isAutoFocus) "#00E5FF" else "#333333"
        btnAutoFocus.backgroundTintList = ColorStateList.valueOf(Color.parseColor(colorHex))
        btnAutoFocus.setTextColor(if (isAutoFocus) Color.BLACK else Color.WHITE)

        // The slider is only usable in manual focus
        focusSlider.alpha = if (isAutoFocus) 0.3f else 1.0f
        focusSlider.isEnabled = !isAutoFocus

        val targetAfMode = if (isAutoFocus) {
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        } else {
            CaptureRequest.CONTROL_AF_MODE_OFF
        }
        // LENS_FOCUS_DISTANCE only takes effect when CONTROL_AF_MODE is OFF.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, targetAfMode)

        // In manual focus, apply the slider's current focus distance
        if (!isAutoFocus) {
            // Applies the slider position at the moment of switching, so focus matches the slider
            // without the user moving it.
            previewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusSlider.progress / 10f)
        }

        runCatching {
            captureSession?.setRepeatingRequest(previewRequestBuilder.build(), null, null)
        }
    }

    private fun toggleFlashlight() {
        // The toggle does nothing until the session exists, so the button state never diverges
        // from the request.
        if (captureSession == null) return
        isFlashOn = !isFlashOn
        btnFlash.text = if (isFlashOn) "⚡ Flash Off" else "⚡ Flash"
        val colorHex = if (isFlashOn) "#00E5FF" else "#333333"
        btnFlash.backgroundTintList = ColorStateList.valueOf(Color.parseColor(colorHex))
        btnFlash.setTextColor(if (isFlashOn) Color.BLACK else Color.WHITE)

        previewRequestBuilder.set(
            CaptureRequest.FLASH_MODE,
            if (isFlashOn) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF
        )
        runCatching {
            captureSession?.setRepeatingRequest(previewRequestBuilder.build(), null, null)
        }
    }

    // Clears the continuous-scan callback whenever the scanner closes.
    override fun finish() {
        // Every exit path calls finish(), including close, result, error and denied permission.
        // Clearing the callback here keeps a later scanner from starting in continuous mode unless
        // the caller sets it again.
        continuousScanCallback = null
        super.finish()
        // Called after super.finish so the exit transition uses the fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Reopens the camera that onStop closed when the preview surface outlived the stop; a new
    // surface opens it from onSurfaceTextureAvailable instead.
    override fun onStart() {
        super.onStart()
        if (textureView.isAvailable && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openHardwareCamera()
        }
    }

    // Hands the camera back while the scanner is hidden. Flash and manual focus return to their
    // starting state, which the reopened session starts in.
    override fun onStop() {
        if (isFlashOn) toggleFlashlight()
        if (!isAutoFocus) toggleAutoFocus()
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        super.onStop()
    }

    override fun onDestroy() {
        // A newer scanner may already have replaced this one.
        if (currentInstance === this) currentInstance = null
        // Drops pending cooldown, status and delayed-finish runnables so none of them runs on a
        // destroyed activity.
        uiHandler.removeCallbacksAndMessages(null)
        // The session is closed before its camera device.
        captureSession?.close()
        cameraDevice?.close()
        barcodeScanner.close()
        super.onDestroy()
    }
}
