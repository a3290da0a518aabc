/*
 * detect ignores the bitmap and always returns null rather than faces.
 */
package com.calroren.deformerfree;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.mlkit.vision.face.Face;

class HuaweiDetector {
 public SparseArray<Face> detect(Bitmap bmp) {
     return null;
 }
}
