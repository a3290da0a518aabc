// A plain stand-in of the caller-ID SDK's view and network helpers (imported as core.ViewUtils and common.ViewUtils).
package core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

public class ViewUtils
{
	private static NetworkInfo activeNetwork(Context context)
	{
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static NetworkInfo.State getNetworkState(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
	}

	public static void assignId(View view)
	{
		view.setId(View.generateViewId());
	}

	public static int dpToPx(int dp, Context context)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
