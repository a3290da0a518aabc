/*
 * A timed local tool that twists pixels around the click point by an angle that shrinks with
 * distance. A full turn is 8192 angle units, and values are read from shared sine and cosine
 * tables that cover half a turn and are built lazily.
 */
package com.calroren.deformerfree;

import android.graphics.Rect;

public class ToolRotate extends ToolLocal {

	private static int[] maskSin = new int[4097];
	private static int[] maskCos = new int[4097];
	
	public ToolRotate(int fsize, int dir, int strength)
	{
		super(fsize, dir, strength);
		
		isTimed = true;
		// Zeroing these sentinel entries makes the next sinx or cosx call rebuild the shared
		// tables.
		maskSin[2048] = 0;
		maskCos[0] = 0;
	}
	
	int sinx(int x)
	{
		if (maskSin[2048] == 0)
		{
			for (int i = 0; i <= 4096; i++)
				maskSin[i] = (int)(Math.sin(i*3.14159265/4096)*4096);
		}
		int x2;
		// Values above 4096 read 8192-x negated, and a negative x negates the result, so 6144
		// returns -maskSin[2048].
		if (x >= 0)
		{
			x2 = x;
			if (x2 > 8192) x2 %= 8192;
			if (x2 > 4096) return -maskSin[8192-x2]; else return maskSin[x2];
		} else {
			x2 = -x;
			if (x2 > 8192) x2 %= 8192;
			if (x2 > 4096) return maskSin[8192-x2]; else return -maskSin[x2];
		}
	}
	
	int cosx(int x)
	{
		int x2;
		
		if (maskCos[0] == 0)
		{
			for (int i = 0; i <= 4096; i++)
				maskCos[i] = (int)(Math.cos(i*3.14159265/4096)*4096);
		}
		if (x < 0) x = -x;
		if (x > 8192) x %= 8192;
		// Cosine is even and mirrors about a half turn, so 6144 reads maskCos[2048].
		if (x > 4096) x2 = 8192-x; else x2 = x;
		return maskCos[x2];
	}
	
	
	protected void do_apply(int x, int y, int rep[], int pos, int[] sxy)
	{
		double sx = 0, sy = 0;
		int sx_, sy_;
		int rx = x - click_x;
		int ry = y - click_y;
		int i = expx((rx*rx+ry*ry)*64 / r2);
		if (i != 0) {
			// dk works out to direction*power*i/32, and adding 0.5 rounds positive angles to the
			// nearest unit.
			double dk = direction*2.0*power*i*4096/256/256/4;
			int a = (int)(dk+0.5);
			// Integer division leaves sx and sy whole values from -64 to 64. The shift is the
			// rotated offset minus the original offset, both times 64, so a = 0 gives zero.
			sx = sinx(a)*64/4096;
			sy = cosx(a)*64/4096;
			sx_ = (int)(rx*sy+ry*sx-rx*64);
			sy_ = (int)(-rx*sx+ry*sy-ry*64);
		} else {
			sx_ = 0;
			sy_ = 0;
		}
		
		do_shift(x, y, rep, pos, sx_, sy_, sxy);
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
