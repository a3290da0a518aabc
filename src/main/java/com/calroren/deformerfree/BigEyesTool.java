/*
 * Enlarges both eyes of one face by running a strong zoom-in tool at each eye over reper, which
 * holds two ints per pixel. For each eye the work buffer is zeroed and filled by apply. The gaps
 * between sampled points are then filled by averaging: odd columns of even rows from their left
 * and right neighbours, then whole odd rows from the rows above and below. The buffer is copied
 * back into reper, clipped to the image, and the method returns a rect from the left eye's
 * top-left to the right eye's bottom-right.
 */
package com.calroren.deformerfree;

import android.graphics.PointF;
import android.graphics.Rect;

public class BigEyesTool extends FaceTool 
{
	BigEyesTool() 
	{
	}
	
	@Override
	Rect process(float eyeDistance, PointF faceMidPoint,
			int[] reper, int w, int h) 
	{
		// big eyes
		faceMidPoint.x += eyeDistance/32.f;
		// Eyes sit half an eye distance either side of the midpoint, which the line above shifts
		// in the caller's own PointF: midpoint x 200 and distance 64 give 202, then eyes at 170
		// and 234.
		int curX = (int) (faceMidPoint.x-eyeDistance/2);
		int curY = (int) faceMidPoint.y;
		
		int curX2 = (int) (faceMidPoint.x+eyeDistance/2);
		int curY2 = (int) faceMidPoint.y;
		
		// eye width = dist* 2/3
		int coeff = 100*(int)(eyeDistance*2.f/3);
		// Eye width as an integer percentage of the shorter side: distance 90 on 480x640 gives
		// 100*60/480 = 12.
		int size = coeff / Math.min(w, h); // in %
		ToolZoomIn toolLeftEye = new ToolZoomInStrong(size, 1, 0);
		ToolZoomIn toolRightEye = new ToolZoomInStrong(size, 1, 0);
		
		toolLeftEye.initTool(curX, curY, w, h);
		toolRightEye.initTool(curX2, curY2, w, h);
		
		// real coordinates
		Rect processRectLeftEye = toolLeftEye.getToolRect(curX, curY);
		int maxRadius = processRectLeftEye.width()/2; // any parameter, same for both eyes
		
		Rect processRectRightEye = toolRightEye.getToolRect(curX2, curY2);
		
		// moving pixels: overlapping
		int clipRight = w - 1;
		int clipBottom = h - 1;
		
		int[] workRepLeftEye = toolLeftEye.allocWorkRep();
		int[] workRepRightEye = toolRightEye.allocWorkRep();

		// reset the clipped pixels to transparent
		for (int i = 0, n = workRepLeftEye.length; i < n; ++i)
		{
			// Bounded by the left buffer's length, so both tools must allocate buffers of the same
			// size.
			workRepRightEye[i] = 0;
			workRepLeftEye[i] = 0;
		}
		toolLeftEye.apply(reper, workRepLeftEye, curX, curY);
		// loop aligned on fsampling points
		int maxX = 2*maxRadius + 1;
		
		// even lines
		int strideX = 4; // sample+gap
		// A row of maxX points is 2*maxX ints, so a strideY of 4*maxX jumps from one even row to
		// the next.
		int strideY = maxX*strideX;
		int offset = strideX/2; // skip 1st sample
		for (int y = 0; y < maxX; y+= 2)
		{
			int xi = offset;
			for (int x = 1; x < maxX; x+= 2)
			{
				int v1x = workRepLeftEye[xi-2];
				int v1y = workRepLeftEye[xi-1];
				int v2x = workRepLeftEye[xi+2];
				int v2y = workRepLeftEye[xi+3];
				// Averaging neighbours (10,4) and (14,8) gives (12,6).
				int v3x = (v1x+v2x)/2;
				int v3y = (v1y+v2y)/2;
				workRepLeftEye[xi] = v3x;
				workRepLeftEye[xi+1] = v3y;
				xi += strideX;
			}
			offset += strideY; // next line
		}
		
		// odd lines
		offset = maxX*2;
		// Odd rows read the same point one row up and one row down, so they must follow the
		// even-row pass; strideX 2 here also sets the copy width below.
		strideX = 2;
		strideY = maxX*strideX;
		for (int y = 1; y < maxX; y+= 2)
		{
			int xi = offset;
			for (int x = 0; x < maxX; x++)
			{
				int v1x = workRepLeftEye[xi-strideY];
				int v1y = workRepLeftEye[xi-strideY+1];
				int v2x = workRepLeftEye[xi+strideY];
				int v2y = workRepLeftEye[xi+strideY+1];
				int v3x = (v1x+v2x)/2;
				int v3y = (v1y+v2y)/2;
				workRepLeftEye[xi] = v3x;
				workRepLeftEye[xi+1] = v3y;
				xi += strideX;
			}
			offset += strideY*2;
		}
		
		// resultmap writing
		int resultOffset = processRectLeftEye.top*w + processRectLeftEye.left;
		
		// With strideX 2 this is maxX-2 points: maxX 21 copies 19 points, or 38 ints, per row.
		int width = maxX-strideX; // one lower
		int repOffset = 0;
		if (processRectLeftEye.right <= 0) // out of screen
		{
			width = 0;
			repOffset = 0;
		}
		else if (processRectLeftEye.left < 0)
		{
			// Left clipping starts at column 0 and skips as many points at the start of each
			// buffer row.
			width -= -processRectLeftEye.left;
			resultOffset = processRectLeftEye.top*w;
			repOffset = -processRectLeftEye.left;
		}
		else if (processRectLeftEye.right >= clipRight)		
		{
			width -= processRectLeftEye.right - clipRight;
		}
		if (width > 0)
		{
			// Offsets so far count points, while reper and the buffer hold two ints per point.
			repOffset *= strideX;
			resultOffset *= strideX;
			int width2 = width*strideX;
			int ydebug = processRectLeftEye.top;
			for (int y = processRectLeftEye.top; y < processRectLeftEye.bottom-strideX; ++y)
			{
				// Rows above 0 or from h-1 down are skipped but still advance both offsets.
				if (ydebug < 0 || ydebug >= clipBottom) {
					
				}
				else
					System.arraycopy(workRepLeftEye, repOffset, reper, resultOffset, width2);
				
				ydebug++;
				resultOffset += w*strideX;
				repOffset += maxX*strideX;
			}
		}
		
		////////////////////////
		// right: same as left
		
		toolRightEye.apply(reper, workRepRightEye, curX2, curY2);
		
		// even lines
		strideX = 4; // sample+gap
		strideY = maxX*strideX;
		offset = strideX/2; // skip 1st sample
		for (int y = 0; y < maxX; y+= 2)
		{
			int xi = offset;
			for (int x = 1; x < maxX; x+= 2)
			{
				int v1x = workRepRightEye[xi-2];
				int v1y = workRepRightEye[xi-1];
				int v2x = workRepRightEye[xi+2];
				int v2y = workRepRightEye[xi+3];
				int v3x = (v1x+v2x)/2;
				int v3y = (v1y+v2y)/2;
				workRepRightEye[xi] = v3x;
				workRepRightEye[xi+1] = v3y;
				xi += strideX;
			}
			offset += strideY; // next line
		}
		
		// odd lines
		offset = maxX*2;
		strideX = 2;
		strideY = maxX*strideX;
		for (int y = 1; y < maxX; y+= 2)
		{
			int xi = offset;
			for (int x = 0; x < maxX; x++)
			{
				int v1x = workRepRightEye[xi-strideY];
				int v1y = workRepRightEye[xi-strideY+1];
				int v2x = workRepRightEye[xi+strideY];
				int v2y = workRepRightEye[xi+strideY+1];
				int v3x = (v1x+v2x)/2;
				int v3y = (v1y+v2y)/2;
				workRepRightEye[xi] = v3x;
				workRepRightEye[xi+1] = v3y;
				xi += strideX;
			}
			offset += strideY*2;
		}
		
		// resultmap writing
		resultOffset = processRectRightEye.top*w + processRectRightEye.left;
		
		width = maxX-strideX; // one lower
		repOffset = 0;
		if (processRectRightEye.right <= 0) // out of screen
		{
			width = 0;
			repOffset = 0;
		}
		else if (processRectRightEye.left < 0)
		{
			width -= -processRectRightEye.left;
			resultOffset = processRectRightEye.top*w;
			repOffset = -processRectRightEye.left;
		}
		else if (processRectRightEye.right >= clipRight)		
		{
			width -= processRectRightEye.right - clipRight;
		}
		if (width > 0)
		{
			repOffset *= strideX;
			resultOffset *= strideX;
			int width2 = width*strideX;
			int ydebug = processRectRightEye.top;
			for (int y = processRectRightEye.top; y < processRectRightEye.bottom-strideX; ++y)
			{
				if (ydebug < 0 || ydebug >= clipBottom) {
					
				}
				else
					System.arraycopy(workRepRightEye, repOffset, reper, resultOffset, width2);
				
				ydebug++;
				resultOffset += w*strideX;
				repOffset += maxX*strideX;
			}
		}
		
	 	// processRect
		return new Rect(processRectLeftEye.left, processRectLeftEye.top, processRectRightEye.right, processRectRightEye.bottom);
	}
}
