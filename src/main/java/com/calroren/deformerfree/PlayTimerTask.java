/*
 * Each tick calls doc.processPlayTimer on the Timer's thread, not the UI thread.
 */
package com.calroren.deformerfree;

import java.util.TimerTask;

public class PlayTimerTask extends TimerTask {
	private DeformerDoc doc;

	public PlayTimerTask(DeformerDoc doc) {
		this.doc = doc;
	}

	@Override
	public void run() {
		doc.processPlayTimer(); 
	}
}
