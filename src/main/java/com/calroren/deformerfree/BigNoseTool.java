/*
 * Enlarges the nose with one strong zoom-in tool, using the same zeroing, fill-in averaging and
 * clipped copy steps as the eye tool on a single buffer. It returns the tool's rect as given,
 * without clipping.
 */
package com.calroren.deformerfree;

import android.graphics.PointF;
import android.graphics.Rect;

public class BigNoseTool extends FaceTool
{
	@Override
	Rect process(float eyeDistance, PointF faceMidPoint, int[] reper, int w, int h) 
	{
		// nose
		faceMidPoint.x += eyeDistance/32.f;
		int curX = (int) (faceMidPoint.x);
		// The nose centre lies on the shifted midpoint's column, 17/27 of an eye distance lower;
		// eye distance 54 puts it 34 pixels below.
		int curY = (int) (faceMidPoint.y+ 17.f*eyeDistance/27.f);
		
		// nose width = dist*3/4
        int coeff = 100 * (int) (3.f * eyeDistance / 4.f);
        // Nose width as a percentage of the shorter side: 100*(int)40.5 = 4000, over 400 gives 10.
        int size = coeff / Math.min(w, h); // in %

		ToolZoomIn toolNose = new ToolZoomInStrong(size, 1, 0);
		
		toolNose.initTool(curX, curY, w, h);
		
		// real coordinates
		Rect processRectNose = toolNose.getToolRect(curX, curY);
		
		// maxRadius sets the buffer side maxX = 2*maxRadius+1 points used by every pass below; a
		// 20-pixel-wide rect gives 21.
		int maxRadius = processRectNose.width()/2; // any parameter
		
		// moving pixels: overlapping
		int clipRight = w - 1;
		int clipBottom = h - 1;
		
		int[] workRepNose = toolNose.allocWorkRep();

		// reset the clipped pixels to transparent
		for (int i = 0, n = workRepNose.length; i < n; ++i)
		{
			workRepNose[i] = 0;
		}
		toolNose.apply(reper, workRepNose, curX, curY);
		// loop aligned on fsampling points
		int maxX = 2*maxRadius + 1;
		
		// even lines
		int strideX = 4; // sample+gap
		int strideY = maxX*strideX;
		int offset = strideX/2; // skip 1st sample
		for (int y = 0; y < maxX; y+= 2)
		{
			int xi = offset;
			for (int x = 1; x < maxX; x+= 2)
			{
				int v1x = workRepNose[xi-2];
				int v1y = workRepNose[xi-1];
				int v2x = workRepNose[xi+2];
				int v2y = workRepNose[xi+3];
				int v3x = (v1x+v2x)/2;
				int v3y = (v1y+v2y)/2;
				workRepNose[xi] = v3x;
				workRepNose[xi+1] = v3y;
				xi += strideX;
			}
			offset += strideY; // next line
		}
		
		// odd lines
		offset = maxX*2;
		// Switching to a one-point stride here also sets the copy width below to maxX-2 points.
		strideX = 2;
		strideY = maxX*strideX;
		for (int y = 1; y < maxX; y+= 2)
		{
			int xi = offset;
			for (int x = 0; x < maxX; x++)
			{
				int v1x = workRepNose[xi-strideY];
				int v1y = workRepNose[xi-strideY+1];
				int v2x = workRepNose[xi+strideY];
				int v2y = workRepNose[xi+strideY+1];
				int v3x = (v1x+v2x)/2;
				int v3y = (v1y+v2y)/2;
				workRepNose[xi] = v3x;
				workRepNose[xi+1] = v3y;
				xi += strideX;
			}
			offset += strideY*2;
		}
		
		// resultmap writing
		int resultOffset = processRectNose.top*w + processRectNose.left;
		
		int width = maxX-strideX; // one lower
		int repOffset = 0;
		// A rect lying wholly left of the image copies nothing; the left and right cases trim the
		// row width instead.
		if (processRectNose.right <= 0) // out of screen
		{
			width = 0;
			repOffset = 0;
		}
		else if (processRectNose.left < 0)
		{
			width -= -processRectNose.left;
			resultOffset = processRectNose.top*w;
			repOffset = -processRectNose.left;
		}
		else if (processRectNose.right >= clipRight)		
		{
			width -= processRectNose.right - clipRight;
		}
		if (width > 0)
		{
			repOffset *= strideX;
			resultOffset *= strideX;
			int width2 = width*strideX;
			int ydebug = processRectNose.top;
			// The last two rows of the rect are not copied, and rows outside 0..h-2 are skipped.
			for (int y = processRectNose.top; y < processRectNose.bottom-strideX; ++y)
			{
				if (ydebug < 0 || ydebug >= clipBottom) {
					
				}
				else
					System.arraycopy(workRepNose, repOffset, reper, resultOffset, width2);
				
				ydebug++;
				resultOffset += w*strideX;
				repOffset += maxX*strideX;
			}
		}
		
	 	// processRect
		return processRectNose;
	}

}
