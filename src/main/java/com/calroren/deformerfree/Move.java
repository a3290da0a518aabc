/*
 * Applies a move deformation from startPoint to endPoint onto the displacement map repmap, two
 * ints per pixel, and returns the tool's rectangle around the end point. The steps match
 * FileFaceTool.process: apply the tool to a zeroed work grid, fill odd grid cells by averaging
 * neighbours, then copy the clipped grid rows into repmap.
 */
package com.calroren.deformerfree;

import android.graphics.Point;
import android.graphics.Rect;

public class Move {
	public static Rect process(Point startPoint, Point endPoint,
			                   int toolSize, int[] repmap, int width,
			                   int height) {
		// Tool size is a percentage of the smaller image side: toolSize 50 on a 1000x800 image
		// gives 50*100/800 = 6.
		int size = toolSize*100/Math.min(width, height);
		int radius;
		ToolMove move = new ToolMove(size, 1, 0);
		move.initTool(startPoint.x,
		              startPoint.y,
		              width, height);
		Rect rect = move.getToolRect(endPoint.x,
		                             endPoint.y);
		radius = rect.width()/2;

		int right = width-1;
		int bottom = height-1;

		int fullSize = radius*2+1;
		int rep[] = move.allocWorkRep();

		int fill = 0;
		int ptr;
		for(ptr = 0;ptr < rep.length; ptr++) {
			rep[ptr] = fill;
		}
		// The tool is first initialised at startPoint to size the rect at endPoint, then
		// re-initialised at endPoint before apply.
		move.initTool(endPoint.x, endPoint.y, width, height);
		move.apply(repmap, rep, endPoint.x, endPoint.y);
		// interpolate the odd columns of the even rows
		{
			int pos = 2;
			for(int yy = 0; yy < fullSize; yy+=2 ) {
				int pos2 = pos;
				for(int xx=1; xx < fullSize; xx+=2 ) {
					rep[pos2] = (rep[pos2-2]+rep[pos2+2])/2;
					pos2++;
					rep[pos2] =(rep[pos2-2]+rep[pos2+2])/2;
					pos2++;
					pos2 += 2;
				}
				pos += fullSize*4;
			}
		}
		// interpolate the odd rows
		{
			int pos = fullSize*2;
			for(int yy=1; yy < fullSize; yy+=2 ) {
				int pos2 = pos;
				for(int xx=0; xx < fullSize; xx++ ) {
					rep[pos2] = (rep[pos2-fullSize*2]+rep[pos2+fullSize*2])/2;
					pos2++;
					rep[pos2] =(rep[pos2-fullSize*2]+rep[pos2+fullSize*2])/2;
					pos2++;
				}
				pos += fullSize*4;
			}
		}
		int start = rect.top*width+rect.left;
		int hsize = fullSize-2;

		int dpointer = 0;

		if (rect.right > 0) {
			if (rect.left < 0) {
				start = rect.top * width;
				dpointer = -rect.left;
				hsize -= dpointer;
			}
			else {
				if(rect.right>=right)
					hsize -= rect.right-right;
			}
		}
		else {
			hsize = 0;
		}

		if( hsize>0 ) {
			dpointer *=2;
			start*=2;
			hsize *= 2;
			for(int y=rect.top;y < rect.bottom-2; y++){
				if(y>=0 && y < bottom)
					System.arraycopy(rep, dpointer, repmap, start, hsize);
				dpointer += fullSize*2;
				start += width*2;
			}
		}

		return rect;
	}
}
