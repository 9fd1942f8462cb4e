// Replacement for ML Kit's barcode client: the real decoder is an Android-native library that cannot
// load on a JVM host (see README). This one decodes the frame's pixels with ZXing and answers through
// the real play-services Task, whose success listeners run on the main thread as ML Kit's do.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

/** One decoded barcode. */
class Barcode(val rawValue: String?)

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}

class BarcodeScanner {
    /** Every barcode found in the image as it is (the activity gives no rotation), an empty list when none. */
    fun process(image: InputImage): Task<List<Barcode>> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val frame = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val found = try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(frame, mapOf(DecodeHintType.TRY_HARDER to true))
                .map { Barcode(it.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
        return Tasks.forResult(found)
    }

    /** ZXing holds no native resources, so there is nothing to free. */
    fun close() {}
}
