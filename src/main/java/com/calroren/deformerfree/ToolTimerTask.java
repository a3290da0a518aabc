/*
 * A TimerTask that hands each tick to the document's processToolTimer on the Timer's thread.
 */
package com.calroren.deformerfree;

import java.util.TimerTask;

public class ToolTimerTask extends TimerTask {
	private DeformerDoc editImage;

    public ToolTimerTask(DeformerDoc editImage)
    {
		this.editImage = editImage;
	}

	@Override
	public void run() {
		editImage.processToolTimer();
	}
}
