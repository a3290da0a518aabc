// A plain stand-in of the caller-ID SDK's network wait task: calls back once a connectivity change leaves the device connected.
package core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class NetworkWaitTask extends BroadcastReceiver
{
	private final Context context;
	private final NetworkReadyCallback callback;

	public NetworkWaitTask(Context context, NetworkReadyCallback callback)
	{
		this.context = context;
		this.callback = callback;
	}

	public void execute()
	{
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onReceive(Context c, Intent intent)
	{
		if (ViewUtils.isNetworkConnected(context))
		{
			context.unregisterReceiver(this);
			callback.onNetworkReady();
		}
	}
}
