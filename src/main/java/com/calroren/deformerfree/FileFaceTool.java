/*
 * Warps a face with a mask template from the app's assets: process reads a little-endian header,
 * inflates the zlib-compressed mask, then places and scales it from the eye distance and face
 * midpoint. ToolMask applies the mask into a zeroed work grid, the grid's gaps are filled by
 * averaging neighbours, and the clipped grid is copied row by row into the caller's reps array.
 * Any exception makes process return null instead of the rectangle.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.InputStream;
import java.util.zip.Inflater;

public class FileFaceTool extends FaceTool {
	private String strFile;
	Activity parent;
	
	FileFaceTool(Activity act, String file) {
		strFile = file;
		parent = act;
	}
	
	// reads a little-endian 32-bit integer
	private int readint(InputStream is ) {
		// Each byte fills its own 8-bit slot, so bytes 0x10, 0x01, 0, 0 give 16 + 256 = 272.
		int ret;
		try {
			ret = is.read() | 
				(is.read()<<8)|
				(is.read()<<16)|
				(is.read()<<24);
		}
		catch(Exception e) {
			ret = 0; 
			return ret;
		}
		return ret;
	}

	@Override
	Rect process(float eyeDistance, PointF faceMidPoint, int reps[], int w, int h) {
		try {
			InputStream is = parent.getAssets().open("templates/"+strFile);
			// The header is seven such ints in this order; bufSize is the inflated mask length and
			// realSize the count of compressed bytes that follow.
			int width = readint(is);
			int height = readint(is);
			int xCustomCenter = readint(is);
			int yCustomCenter = readint(is);
			int defDistance = readint(is);
			int bufSize = readint(is);
			int realSize = readint(is);
			byte []buffer = new byte[realSize];
			new java.io.DataInputStream(is).readFully(buffer,0,realSize);
			Inflater decompresser = new Inflater();
			decompresser.setInput(buffer, 0, realSize);
			byte[] mask = new byte[bufSize];
			decompresser.inflate(mask);
			decompresser.end();
			is.close();
			// This changes the caller's PointF: with eyeDistance 64 its x moves right by 2.
			faceMidPoint.x += eyeDistance/32;
			float fx = Math.max(width,height)*eyeDistance;
			// Moves the template centre to faceMidPoint. With width 200, centre x 80, eyeDistance 50
			// and distance 100, x moves by 50*20/100 = 10.
			int x = (int)faceMidPoint.x+ (int)(eyeDistance*(width/2-xCustomCenter)/defDistance);
			int y = (int)faceMidPoint.y+(int) (eyeDistance*(height/2-yCustomCenter)/defDistance);
			// With a 200x100 template, eyeDistance 50, distance 100 and min(w,h) 1000, level is
			// 100*50/1000 = 5.
			int level = (int)(fx/defDistance)*50 /Math.min(w, h);
			ToolMask fm = new ToolMask(mask, width,height,level,1,0);
			fm.initTool(x, y, w, h);
			Rect rect = fm.getToolRect(x, y);
			int radius = rect.width()/2;
			
			int right = w-1;
			int bottom = h-1;

			int fullSize = radius*2+1;
			int Rep[] = fm.allocWorkRep();
			
			// The loops below treat Rep as fullSize rows of fullSize pixels, two ints per pixel;
			// zeroing first makes entries that apply leaves untouched read as 0.
			int fill=0;
			int repPointer=0;
			for(repPointer=0;repPointer < Rep.length; repPointer++) {
				Rep[repPointer] = fill;
			}
			fm.apply(reps, Rep, x, y);

			// interpolate the odd columns of the even rows
			{
				int pos = 2;
				for(int yy = 0; yy < fullSize; yy+=2 ) {
					int pos2 = pos;
					for(int xx=1; xx < fullSize; xx+=2 ) {
						Rep[pos2] = (Rep[pos2-2]+Rep[pos2+2])/2;
						pos2++;
						Rep[pos2] =(Rep[pos2-2]+Rep[pos2+2])/2;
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
					Rep[pos2] = (Rep[pos2-fullSize*2]+Rep[pos2+fullSize*2])/2;
					pos2++;
					Rep[pos2] =(Rep[pos2-fullSize*2]+Rep[pos2+fullSize*2])/2;
					pos2++;
				}
				pos += fullSize*4;
			}
			}
			int start = rect.top*w+rect.left;
			int hsize = fullSize-2;

			int dpointer = 0;
			
			// Clips columns to the image: with fullSize 21 and rect.left -3, copying starts at
			// image column 0 and source pixel 3 and moves 16 pixels per row; a rect ending at or
			// left of column 0 copies nothing.
			if(rect.right>0) {
				if( rect.left<0) {
					start = rect.top*w;
					dpointer=-rect.left;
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
				// Offsets and lengths become int counts; rows outside the image are skipped while
				// both pointers still advance one row.
				dpointer *=2;
				start*=2;
				hsize *= 2;
				for(int row=rect.top;row < rect.bottom-2; row++){
					if(row>=0 && row < bottom)
						System.arraycopy(Rep, dpointer, reps, start , hsize);
					dpointer += fullSize*2;
					start += w*2;
				}
			}
			
			return rect;
		}
		catch( Exception e ) {
			return null;
		}
	}
	
}
