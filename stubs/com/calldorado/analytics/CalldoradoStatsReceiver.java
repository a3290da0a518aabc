// A plain stand-in of the caller-ID SDK's statistics: counts each statistic in the SDK's preferences (normally sent to its server).
package com.calldorado.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class CalldoradoStatsReceiver
{
	public static void count(Context context, String stat)
	{
		SharedPreferences prefs = context.getSharedPreferences("calldorado_stats", Context.MODE_PRIVATE);
		prefs.edit().putInt(stat, prefs.getInt(stat, 0) + 1).apply();
	}

	public static void trackActivityCreated(Context context)
	{
		count(context, "activity_created");
	}

	public static void trackBannerShown(Context context, boolean incoming, boolean business, boolean inContacts, boolean missed, boolean shown)
	{
		count(context, shown ? "banner_shown" : "banner_not_shown");
	}

	public static void sendAdAbortedStats(Context context, boolean incoming, boolean business, boolean inContacts, boolean missed)
	{
		count(context, "ad_aborted");
	}

	public static void sendAdFillStats(Context context, boolean incoming, boolean business, boolean inContacts, boolean missed, boolean filled)
	{
		count(context, filled ? "ad_filled" : "ad_unfilled");
	}
}
