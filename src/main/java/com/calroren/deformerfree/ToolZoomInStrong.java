package com.calroren.deformerfree;

public class ToolZoomInStrong extends ToolZoomIn{

	
	public ToolZoomInStrong(int fsize, int dir, int strength)
	{
		super(fsize, dir, strength);
		// Replaces the power set from strength with a fixed power of 1024 for a stronger zoom.
		power = 1024;
	}

}
