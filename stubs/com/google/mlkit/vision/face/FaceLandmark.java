// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceLandmark (not served here). A plain
// stand-in: a landmark's type and position; the type values are ML Kit's.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {
	public static final int LEFT_EYE = 4;
	public static final int RIGHT_EYE = 10;

	private final int type;
	private final PointF position;

	public FaceLandmark(int type, PointF position) {
		this.type = type;
		this.position = position;
	}

	public int getLandmarkType() {
		return type;
	}

	public PointF getPosition() {
		return position;
	}
}
