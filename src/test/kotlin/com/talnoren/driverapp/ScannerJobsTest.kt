package com.talnoren.driverapp

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannerJobsTest {

    private fun launch(scanType: String?): CameraScannerActivity {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), CameraScannerActivity::class.java)
        if (scanType != null) intent.putExtra("SCAN_TYPE", scanType)
        return Robolectric.buildActivity(CameraScannerActivity::class.java, intent).setup().get()
    }

    @Test
    fun job1_labelFollowsScanType() {
        val dn = launch("dn")
        assertEquals("Scan Delivery Note barcode", dn.findViewById<TextView>(R.id.tv_scan_label).text.toString())
        assertEquals(View.GONE, dn.findViewById<View>(R.id.tv_scan_status).visibility)
        assertEquals("Scan serial number — tap ✕ when done",
            launch(null).findViewById<TextView>(R.id.tv_scan_label).text.toString())
    }
}
