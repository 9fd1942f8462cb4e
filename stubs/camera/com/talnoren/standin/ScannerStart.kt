// The start: hosts CameraScannerActivity under Robolectric, as Android would on a device, with the
// stand-in camera seeing the image files given. Run it with the README's start command; the plain
// test run leaves it out.
//   -Dscan.type=dn|item|sn   the SCAN_TYPE extra (none when not given)
//   -Dscan.frames=a.png,b.png   the frames the camera sees, in order
//   -Dscan.continuous=true   be the caller of continuous mode: print each value the callback gets
package com.talnoren.standin

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.TextureView
import android.widget.TextView
import com.talnoren.driverapp.CameraScannerActivity
import com.talnoren.driverapp.R
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.install()
        val continuous = System.getProperty("scan.continuous") == "true"
        if (continuous) {
            CameraScannerActivity.continuousScanCallback = { value, type -> println("callback: $value ($type)") }
        }
        val intent = Intent(app, CameraScannerActivity::class.java)
        System.getProperty("scan.type")?.let { intent.putExtra("SCAN_TYPE", it) }
        val activity = Robolectric.buildActivity(CameraScannerActivity::class.java, intent).setup().get()
        val preview = activity.findViewById<TextureView>(R.id.camera_preview)
        StandInCamera.showPreview(preview)
        val mainLooper = shadowOf(Looper.getMainLooper())
        mainLooper.idle()
        for (path in System.getProperty("scan.frames", "").split(',').filter { it.isNotBlank() }) {
            val image = ImageIO.read(File(path))
            val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            StandInCamera.frame = Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
            mainLooper.idleFor(Duration.ofMillis(if (continuous) 1500 else 200))
            StandInCamera.render(preview)
            mainLooper.idle()
        }
        for (id in intArrayOf(R.id.tv_scan_label, R.id.tv_scan_counter, R.id.tv_scan_status)) {
            println(activity.resources.getResourceEntryName(id) + ": " + activity.findViewById<TextView>(id).text)
        }
        if (activity.isFinishing) {
            val result = shadowOf(activity).resultIntent
            println("result: code ${shadowOf(activity).resultCode}, BARCODE_VALUE ${result?.getStringExtra("BARCODE_VALUE")}, SCAN_TYPE ${result?.getStringExtra("SCAN_TYPE")}")
        } else {
            println("the scanner is still open")
        }
    }
}
