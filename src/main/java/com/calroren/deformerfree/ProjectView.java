/*
 * Draws the initial bitmap in the left half of the view and the deformed one in the right, both
 * cut with the first bitmap's size, scaled to fit with aspect kept, inset by a twentieth of the
 * half width and covered by a frame image. Frames load once into static fields shared by every
 * instance, and landscape bitmaps get the horizontal frame.
 */
package com.calroren.deformerfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ProjectView extends View {
	private static Bitmap bmFrameVert;
	private static Bitmap bmFrameHorz;
	private Bitmap bmInitial = null;
	private Bitmap bmDeformed = null;
	int bmWidth;
	int bmHeight;
	
	public ProjectView(Context context ) {
		super (context);
		if( bmFrameVert == null ) {
			Drawable d = context.getResources().getDrawable(R.drawable.frame);
			bmFrameVert = ((BitmapDrawable)d).getBitmap();
		}
		if( bmFrameHorz == null ) {
			Drawable d = context.getResources().getDrawable(R.drawable.frame_horz);
			bmFrameHorz = ((BitmapDrawable)d).getBitmap();
		}
	}
	
	boolean hasBitmaps() {
		return bmInitial != null && bmInitial.isRecycled() == false;
	}
	
	void setBitmaps(Bitmap bmFirst, Bitmap bmSecond) {
		bmInitial = bmFirst;
		// A null first bitmap leaves the last recorded size in place.
		if( bmInitial != null ) {
		    bmWidth = bmInitial.getWidth();
		    bmHeight = bmInitial.getHeight();
		}
		bmDeformed = bmSecond;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			int height;
			int width2;
			height = getHeight();
			width2 = getWidth()/2;
			if(height == 0 || width2 == 0)
				return;

			int nHeight;
			int dTop;
			Rect destRect1 = new Rect();
			Rect destRect2 = new Rect();
			// Wider than the half: fit width. A 400x300 bitmap in 500x500 halves gives nHeight 375
			// and top 62; otherwise nHeight holds the scaled width, centred horizontally.
			if(bmWidth*height>bmHeight*width2) {
				destRect1.left = 0;
				destRect1.right = width2;
				destRect2.left = width2;
				destRect2.right = 2*width2;
				nHeight = bmHeight*width2/bmWidth;
				destRect1.top = destRect2.top = (height-nHeight)/2;
				destRect1.bottom = destRect2.bottom = destRect1.top+nHeight;
			}
			else {
				destRect1.top = destRect2.top = 0;
				destRect1.bottom = destRect2.bottom = height;
				nHeight = height*bmWidth/bmHeight;
				destRect1.left = (width2-nHeight)/2;
				destRect1.right = destRect1.left+nHeight;
				destRect2.left = destRect1.left+width2;
				destRect2.right = destRect1.right+width2;
			}
			// With halves 500 wide, every edge moves in by 25.
			dTop = width2/20;
			destRect1.top += dTop;
			destRect2.top += dTop;
			destRect1.left += dTop;
			destRect2.left += dTop;
			destRect1.right -= dTop;
			destRect2.right -= dTop;
			destRect1.bottom -= dTop;
			destRect2.bottom -= dTop;
			
			Rect rect1 = new Rect(0,0,bmWidth,bmHeight);

			Bitmap bmFrame = (bmWidth>bmHeight)?bmFrameHorz:bmFrameVert;
			Rect frame1 = new Rect(0, 0, bmFrame.getWidth(), bmFrame.getHeight());
			
			
			if(bmInitial != null) {
				canvas.drawBitmap(bmInitial, rect1, destRect1, null);
				canvas.drawBitmap(bmFrame, frame1, destRect1, null);
			}
			if( bmDeformed != null ) {
				canvas.drawBitmap(bmDeformed, rect1, destRect2, null);
				canvas.drawBitmap(bmFrame, frame1, destRect2, null);
			}


		}
		catch (Exception e) {
			// Any drawing error, such as a division by a zero size before bitmaps are set, ends
			// this frame with nothing more drawn.
			e.toString();
		}
	}
}
