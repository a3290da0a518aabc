/*
 * A timed local tool that pushes pixels outward in random directions around the click point.
 * initTool builds a table of random shift pairs for the current d, and apply scales each entry by
 * the falloff from the click before do_shift fills the work buffer.
 */
package com.calroren.deformerfree;

import android.graphics.Rect;

public class ToolExplosion extends ToolLocal {

	int[] mask;

	public ToolExplosion(int fsize, int dir, int strength)
	{
		super(fsize, dir, strength);
		
		// Starting at zero means the first initTool that sets a nonzero d builds mask.
		d = 0;
		isTimed = true;
	}
	
	@Override
	public void initTool(int x, int y, int w, int h) {
		int old_d = d;
		super.initTool(x, y, w, h);
		if (d == old_d) return;
		// rebuild the random shift mask for the new tool size
		RandDeform rd = new RandDeform(RandDeform.BLOT, 3200, 30, d);
		rd.m_iRnd = 0;
		mask = allocWorkRep();
		int[] shift = new int[2];
		// The pair for row i and column j lands at (i*d+j)*2.
		for (int i = 0, k = 0; i < d; i++)
			for (int j = 0; j < d; j++)
			{
				rd.GetShift(j, i, d, d, shift);
				mask[k++] = shift[0];
				mask[k++] = shift[1];
			}
	}
	
	void do_apply(int x, int y, int rep[], int pos, int[] sxy)
	{
		int i;
		int rx = x - click_x;
		int ry = y - click_y;
		i = loc_power * 2 * this.power * expx((rx*rx+ry*ry)*64 / r2);
		// The offset from the click is moved by rad on both axes to index mask; an index past the
		// end returns without calling do_shift.
		int k = ((rad+ry)*d+rad+rx)*2;
		if (k >= d*2*d) return;
		int dx = mask[k++];
		int dy = mask[k];
		// Each entry is scaled by i/4096, so with i = 4096 the shift equals the stored value.
		dx = dx * i/4096;
		dy = dy * i/4096;
		
		do_shift(x, y, rep, pos, dx, dy, sxy);
	}
	
	
	@Override
	public void apply(int[] rep_from, int[] rep_to, int x, int y) {
		Rect rc = getToolRect(x, y);
		int posw = rc.top*w+rc.left;
		int posd = 0;
		int[] sxy = new int[2];
		if (x == NO_WHERE || y == NO_WHERE) return;
		// Rows and columns step by two, so k2 gains 4 per column and d*4 per row pair, and only
		// every other cell of rep_to is written.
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
