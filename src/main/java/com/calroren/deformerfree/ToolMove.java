/*
 * An untimed local tool that pushes pixels in one direction, set by sina and cosa, with a strength
 * that falls off from the click point. apply samples every second pixel of the tool rectangle into
 * the work buffer.
 */
package com.calroren.deformerfree;

import android.graphics.Rect;

public class ToolMove extends ToolLocal{

	public ToolMove(int fsize, int dir, int strength)
	{
		super(fsize, dir, strength);
		
		isTimed = false;
	}
	

	void do_apply(int x, int y, int rep[], int pos, int[] sxy)
	{
		int rx = x - click_x;
		int ry = y - click_y;
		// The leading minus reverses the push. Each product is multiplied by power before the
		// division by 4096.
		int i = -(loc_power * this.expx((rx*rx+ry*ry)*64 / r2) / 2);
		int sx = sina * i * power/4096;
		int sy = i * cosa * power/4096;
		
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
			if (i <= 0 || i >= h1)
			{
				posw += w*2;
				continue;
			}
			for (int j = rc.left, k = posw, k2 = posd; j < rc.right; j+=2)
			{
				if (j > 0 && j < w1)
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
