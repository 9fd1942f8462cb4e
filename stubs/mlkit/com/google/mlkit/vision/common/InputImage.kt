// Replacement for ML Kit's InputImage, part of the stand-in for ML Kit's barcode decoder: the real
// one decodes in an Android-native library that cannot load on a JVM host (see README).
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** A frame to decode: the bitmap and how far it is turned. */
class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
