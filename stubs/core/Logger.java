// A plain stand-in of the caller-ID SDK's logger (imported as c.Logger, core.Logger and common.Logger): writes to android.util.Log.
package core;

import android.util.Log;

public class Logger
{
	public static void d(String tag, String msg) { Log.d(tag, msg); }

	public static void i(String tag, String msg) { Log.i(tag, msg); }

	public static void e(String tag, String msg) { Log.e(tag, msg); }

	public static void debug(String tag, String msg) { Log.d(tag, msg); }

	public static void error(String tag, String msg) { Log.e(tag, msg); }
}
