package com.calroren.deformerfree;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a hint on the deform screen.
 */
public class ToolTip {

	static void show(Activity activity, int stringId) {
		Toast.makeText(activity, stringId, Toast.LENGTH_LONG).show();
	}
}
