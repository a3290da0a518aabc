// A plain stand-in of Flurry's SDK: the agent, keeping the API key and the number of open sessions.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent
{
	private static String apiKey;
	private static int sessions;

	public static void init(Context context, String key) { apiKey = key; }

	public static synchronized void onStartSession(Context context) { sessions++; }

	public static synchronized void onEndSession(Context context) { if (sessions > 0) sessions--; }
}
