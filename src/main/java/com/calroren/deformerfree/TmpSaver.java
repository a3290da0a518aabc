package com.calroren.deformerfree;

import android.os.Handler;

/**
 * Saves the picture or animation to a temp file for sending; h gets the progress and end messages.
 */
public interface TmpSaver {
	boolean SaveTmpPhoto(Handler h);
	boolean SaveTmpPhotoFull(Handler h);
	boolean SaveTmpAnimationGIF(Handler h);
	boolean SaveTmpAnimationMP4(Handler h);
	String GetTmpSavedFileName();
}
