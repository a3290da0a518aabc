/*
 * Image view that hands touches to its DeformScreen activity, runs the document's magic on a
 * double tap, asks the activity to scale the bitmap once the view has a real size, and maps view
 * points back into image coordinates.
 */
package com.calroren.deformerfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class DeformScreenView extends AppCompatImageView
{
	DeformScreen deformScreen;
	GestureDetector gestureDetector;
	
	// current bitmap, kept so that drawing is skipped once it has been recycled
	Bitmap curBitmap;

	public DeformScreenView(Context context) {
		super(context);
		
		// The hosting context must be a DeformScreen, otherwise this cast throws.
		deformScreen = (DeformScreen)context;
		setFocusable(true);
	    setFocusableInTouchMode(true);
	    
	    gestureDetector = new GestureDetector(context, new GestureListener());
	}
	
	public DeformScreenView(Context context, AttributeSet attrs)
    { 
        super(context, attrs);
    	deformScreen = (DeformScreen)context;
    	setFocusable(true);
        setFocusableInTouchMode(true);
        gestureDetector = new GestureDetector(context, new GestureListener());
    } 
	 
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// Zero sizes are ignored, so scaling only happens once the view has a usable area.
		if (w > 0 && h > 0)
		{
			deformScreen.InitialScaleBitmap(w, h);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		//////////////////////////////////////////////////
		// so we can detect action swipe/down and up on click
		gestureDetector.onTouchEvent(event);
		//////////////////////////////////////////////////
		//////////////////////////////////////////////////
		
		if (deformScreen.DontProcessMouseEvent(event))
			return false;
		
		// The result is ignored; every event not refused above is reported as consumed.
		if (!deformScreen.ProcessMouseEvent(event))
		{
		}
		
		return true;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) 
	{
		// Stores a mutable copy rather than the passed bitmap, so edits to curBitmap do not reach
		// the caller's bitmap.
		if (bm != null)
			bm = bm.copy(bm.getConfig(), true);	// mutable
		curBitmap = bm;
		super.setImageBitmap(bm);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		if (curBitmap != null && curBitmap.isRecycled())
			return;
		
		super.onDraw(canvas);
	}

	
	/**
	 * Inverts the current image matrix to undo the view's scaling and translation; if the matrix
	 * cannot be inverted, the view point is returned unchanged.
	 */
	public PointF viewToImage(PointF ptView)
	{
		Matrix m = getImageMatrix();
        if (m == null)
        	return ptView;
        Matrix m1 = new Matrix();
        if (!m.invert(m1))
        	return ptView;
        float[] mappedPoint = new float[]{ptView.x,ptView.y};
        m1.mapPoints(mappedPoint);
        return new PointF(mappedPoint[0], mappedPoint[1]);
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{

        @Override
        public boolean onDown(MotionEvent e) 
        {
        	// Returning true on down lets the detector go on to recognize the double tap.
        	return true;
        }
  
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
        	DeformerDocFactory.getDoc().magic(deformScreen);
        	return true;
        }
	}
}
