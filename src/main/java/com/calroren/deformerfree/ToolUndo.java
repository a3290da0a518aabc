/*
 * A timed local tool that draws stored displacements back toward zero near the click point. apply
 * samples every second pixel of the tool rectangle and keeps do_shift's output in the work buffer.
 */
package com.calroren.deformerfree;

import android.graphics.Rect;

public class ToolUndo extends ToolLocal {


	public ToolUndo(int fsize, int dir, int strength)
	{
		super(fsize, dir, strength);
		
		isTimed = true;
	}
	
	
	protected void do_apply(int x, int y, int rep[], int pos, int[] sxy)
	{
		int rx = x - click_x;
		int ry = y - click_y;
		// rep holds two ints per pixel at pos*2. Each is negated and scaled by i/4096, so i = 2048
		// turns a stored 100 into -50.
		int i = power*expx((rx*rx+ry*ry)*64 / r2) / 8;
		int pos2 = pos*2;
		int sx = -rep[pos2] * i / 4096;
		pos2++;
		int sy = -rep[pos2] * i / 4096;
		
		do_shift(x, y, rep, pos, sx, sy, sxy);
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
				k2 += 4;
				k += 2;
			}
			posw += w*2;
		}
		
	}



}
