// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (not served here; the real one
// needs the ML Kit runtime). A plain stand-in: it only holds the picture handed to the detector.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
	private final Bitmap bitmap;
	private final int rotationDegrees;

	private InputImage(Bitmap bitmap, int rotationDegrees) {
		this.bitmap = bitmap;
		this.rotationDegrees = rotationDegrees;
	}

	public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
		return new InputImage(bitmap, rotationDegrees);
	}
}
