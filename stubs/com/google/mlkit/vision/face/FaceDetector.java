// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetector (not served here, nor its
// model). A plain stand-in: with no face model, process() answers a failed Task, as ML Kit does
// when its model is unavailable, so callers fall back to another detector.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class FaceDetector {
	private final FaceDetectorOptions options;

	FaceDetector(FaceDetectorOptions options) {
		this.options = options;
	}

	public Task<List<Face>> process(InputImage image) {
		return Tasks.forException(new IllegalStateException("face detection model unavailable"));
	}

	public void close() {
	}
}
