/*
 * Lifts the two mouth corners below a face centre. It places a left and a right point from the
 * given distance, moves each up and outward with Move.process, and returns the union of the
 * changed areas.
 */
package com.calroren.deformerfree;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class SmileTool extends FaceTool
{
	 Rect process(float distance, PointF center, int [] deform, int W, int H)
		{
		float levelGap = distance * 30.0f/ 27.0f;
		float gap = distance * 0.7f / 2.0f;

		// Mutates the caller's PointF; with distance 100, levelGap is about 111, gap 35, size 50,
		// and centre.x grows by 3.125.
		center.x += distance/32;

		Point p1 = new Point((int)(center.x - gap), (int)(center.y + levelGap));
		Point p2 = new Point((int)(center.x + gap), (int)(center.y + levelGap));
		int size = (int)(distance / 2.0f);
		
		int left = W, right=0, top = H, bottom=0;
		Point p1a = new Point(p1.x - size/2, p1.y-size/2);
		Point p2a = new Point(p2.x + size/2, p2.y-size/2);
		// The loop calls Move.process twice per corner, each time with the same points. The
		// starting bounds are inverted (left=W, right=0), so the first min/max always takes r1 and
		// r2.
		for(int i=0;i<2;i++)
			{
			Rect r1 = Move.process(p1, p1a, size, deform, W, H);
			Rect r2 = Move.process(p2, p2a, size, deform, W, H);
			left = Math.min(r1.left, left);
			right = Math.max(r2.right, right);
			top = Math.min(r1.top, top);
			bottom = Math.max(r2.bottom, bottom);
			}
		return new Rect(left, top, right, bottom);
		}
}
