/*
 * Base for tools that work on a square around the click, with a d*2*d int work buffer.
 */
package com.calroren.deformerfree;

public abstract class ToolLocal extends Tool {

	public ToolLocal() {
		super();
	}
	public ToolLocal(int fsize, int dir, int strength)
	{
		super(fsize, dir, strength);
	}

	public Boolean isLocal() {return true;}
	public int[] allocWorkRep() {return new int[d*2*d];}
	
}
