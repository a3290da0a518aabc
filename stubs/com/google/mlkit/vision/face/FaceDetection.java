// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetection (not served here). A plain
// stand-in: hands out a detector for the options.
package com.google.mlkit.vision.face;

public class FaceDetection {
	public static FaceDetector getClient(FaceDetectorOptions options) {
		return new FaceDetector(options);
	}
}
