package com.calroren.deformerfree;

import android.graphics.PointF;

/**
 * The screen that shows the document: DeformerDoc calls it back when the picture, undo state,
 * power or playback changes.
 */
public interface ViewHolder {
	PointF viewToImage(PointF pt);
	void updateImage();
	void updateUndoRedo();
	void updatePower(int power);
	void updatePlayState();
	void animationStarted();
	void animationStopted();
}
