package com.calroren.deformerfree;

public class ToolZoomInStrong extends ToolZoomIn{

	
	public ToolZoomInStrong(int fsize, int dir, int pwr)
	{
		super(fsize, dir, pwr);
		// Replaces pwr with a fixed power of 1024 for a stronger zoom.
		power = 1024;
	}

}
