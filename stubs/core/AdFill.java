// Shared fill rule of the plain ad-network stand-ins (after-call ad networks): a request fills only with a connected
// network and a non-empty ad unit id, and answers on the main thread after the call returns; a fill is a plain
// placeholder with the word "Ad" and the network's name.
package core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class AdFill implements Runnable
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final String unitId, network;

	protected AdFill(Context context, String unitId, String network)
	{
		this.context = context;
		this.unitId = unitId;
		this.network = network;
	}

	protected abstract void onFill(ViewGroup placeholder);

	protected abstract void onFail();

	public void load() { handler.post(this); }

	public void cancel() { handler.removeCallbacks(this); }

	@Override
	public void run()
	{
		if (ViewUtils.isNetworkConnected(context) && unitId != null && unitId.length() > 0)
			onFill(placeholder(context, network));
		else
			onFail();
	}

	public static String label(String network) { return "Ad · " + network; }

	public static ViewGroup placeholder(Context context, String network)
	{
		FrameLayout frame = new FrameLayout(context);
		TextView text = new TextView(context);
		text.setText(label(network));
		frame.addView(text);
		return frame;
	}
}
