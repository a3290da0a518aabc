/*
 * Reshapes the chin by moving skin twice from a chin point, 50/27 eye distances below the shifted
 * midpoint, toward a point one eighth of the move radius lower. It returns the union of the two
 * moved areas. With eye distance 80 the radius is 120 and the inner point lies 15 pixels lower.
 */
package com.calroren.deformerfree;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class ChinTool extends FaceTool 
{
	@Override
	Rect process(float eyeDistance, PointF faceMidPoint, int[] reper, int w, int h) 
	{
		// 2 attach points
		// big reshaping of jaw
		// chin
		faceMidPoint.x += eyeDistance/32.f;
		Point chinPoint =new Point((int) (faceMidPoint.x),(int) (faceMidPoint.y+ 50.f*eyeDistance/27.f));
		// inner point
		Point chinPoint2 = new Point(chinPoint.x, chinPoint.y+(int)(3*eyeDistance/2)/8);
		
		// get the max rect for the 2 calls
		int left = w, top = h, right = 0, bottom = 0;
		for(int i=0; i<2; ++i)
		{
			// skin reshaping
	        Rect curRect = Move.process(chinPoint, chinPoint2,
	        		(int)(3*eyeDistance/2), reper, w, h);
	 		
	        left = Math.min(curRect.left, left);
	        right = Math.max(curRect.right, right);
	        top = Math.min(curRect.top, top);
	        bottom = Math.max(curRect.bottom, bottom);
		}
		return new Rect(left, top, right, bottom);
	}

}
