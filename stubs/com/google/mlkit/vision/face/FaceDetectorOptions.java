// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetectorOptions (not served here). A
// plain stand-in: holds the modes chosen; the constant values are ML Kit's.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
	public static final int PERFORMANCE_MODE_FAST = 1;
	public static final int LANDMARK_MODE_ALL = 2;
	public static final int CLASSIFICATION_MODE_NONE = 1;

	final int performanceMode;
	final int landmarkMode;
	final int classificationMode;

	private FaceDetectorOptions(Builder b) {
		performanceMode = b.performanceMode;
		landmarkMode = b.landmarkMode;
		classificationMode = b.classificationMode;
	}

	public static class Builder {
		private int performanceMode = PERFORMANCE_MODE_FAST;
		/**
		 * ML Kit names this default LANDMARK_MODE_NONE, a constant this stub does not define, so
		 * it writes the value 1.
		 */
		private int landmarkMode = 1;
		private int classificationMode = CLASSIFICATION_MODE_NONE;

		public Builder setPerformanceMode(int mode) {
			performanceMode = mode;
			return this;
		}

		public Builder setLandmarkMode(int mode) {
			landmarkMode = mode;
			return this;
		}

		public Builder setClassificationMode(int mode) {
			classificationMode = mode;
			return this;
		}

		public FaceDetectorOptions build() {
			return new FaceDetectorOptions(this);
		}
	}
}
