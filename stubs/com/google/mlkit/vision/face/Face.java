// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (not served here). A plain stand-in:
// a detected face's bounding box and landmarks.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

public class Face {
	private final Rect boundingBox;
	private final List<FaceLandmark> landmarks;

	public Face(Rect boundingBox, List<FaceLandmark> landmarks) {
		this.boundingBox = boundingBox;
		this.landmarks = landmarks;
	}

	public Rect getBoundingBox() {
		return boundingBox;
	}

	public List<FaceLandmark> getAllLandmarks() {
		return landmarks;
	}
}
