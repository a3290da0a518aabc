/*
 * A local tool that moves pixels by a caller-supplied shift map. The map holds 8 bytes per cell, a
 * little-endian x int then y int, row-major and maskW cells wide. do_apply scales the tool square
 * onto the map, and apply samples every second pixel of the tool rectangle.
 */
package com.calroren.deformerfree;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ToolMask extends ToolLocal {

	private byte[] mask;
	private int maskW;
	private int maskH;
	private int maskSize;
	
	public ToolMask(byte[] aMask, int w, int h, int len, int dir, int strength)
	{
		super(len, dir, strength);
		
		mask = aMask;
		maskW = w;
		maskH = h;
		maskSize = Math.max(maskW, maskH);
		isTimed = false;
	}

	protected void do_apply(int x, int y, int rep[], int pos, int[] sxy)
	{
		int dx = 0, dy = 0;
		
		// The map is centred in a square of side maskSize: maskW 100 and maskH 50 give maskOffY
		// 25, so the click point maps to cell (50, 25).
		int maskOffX = (maskSize-maskW)/2, maskOffY = (maskSize-maskH)/2;
		
		int maskX = maskSize*(x-click_x)/(rad*2)+maskSize/2-maskOffX, 
				maskY = maskSize*(y-click_y)/(rad*2)+maskSize/2-maskOffY;
		
		if (maskX >= 0 && maskX < maskW && maskY >= 0 && maskY < maskH)
		{
			ByteBuffer buf = ByteBuffer.wrap(mask, 8*(maskY*maskW+maskX), 8);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			// Shifts are scaled by rad*2/maskSize. Outside the map both stay 0 and do_shift still
			// runs.
			dx = rad*2*buf.getInt()/maskSize;
			dy = rad*2*buf.getInt()/maskSize;
		}
		
		do_shift(x, y, rep, pos, dx, dy, sxy);
	}
	

	@Override
	public void apply(int[] rep_from, int[] rep_to, int x, int y) {
		if (x == NO_WHERE || y == NO_WHERE) return;
		Rect rc = getToolRect(x, y);
		int posw = rc.top*w+rc.left;
		int posd = 0;
		int[] sxy = new int[2];
		for (int i = rc.top; i < rc.bottom; i+=2, posd += d*4)
		{
			if (i < 0 || i >= h)
			{
				posw += w*2;
				continue;
			}
			for (int j = rc.left, k = posw, k2 = posd; j < rc.right; j+=2)
			{
				if (j > 0 && j < w)
				{
					do_apply(j, i, rep_from, k, sxy);
					rep_to[k2] = sxy[0];
					rep_to[k2+1] = sxy[1];
				}
				// k and k2 advance even for skipped columns, which keeps both indexes aligned with
				// j.
				k2 += 4;
				k += 2;
			}
			posw += w*2;
		}
	}

}
