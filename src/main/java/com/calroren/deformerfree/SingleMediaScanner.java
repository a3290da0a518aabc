package com.calroren.deformerfree;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Makes a saved file known to the media store, so galleries list it.
 */
public class SingleMediaScanner {

	public SingleMediaScanner(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
