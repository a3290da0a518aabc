/*
 * Activity type that only defines two public key strings, one for a file name and one for an
 * orientation.
 */
package com.calroren.deformerfree;

import android.app.Activity;

public class FbLoad extends Activity
{
    static public final String KEY_FILE_NAME = "KeyFileNmae";
    static public final String KEY_ORIENTATION = "KeyOrientation";
}
