// A plain stand-in of the caller-ID SDK's services (imported as c.AppServices, core.AppServices and common.AppServices):
// one per application, holding the configuration, call data, banner zones and targeting its server would feed.
package core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calldorado.android.Banners;
import com.calldorado.android.Targeting;
import com.calldorado.data.Item;

import java.util.Date;
import java.util.UUID;

public class AppServices
{
	private static AppServices instance;
	private static boolean testMode = false;
	private final Context context;
	private final Config config = new Config();
	private final CallData callData = new CallData();
	private final Banners banners = new Banners();
	private final Targeting targeting = new Targeting();

	private AppServices(Context context)
	{
		this.context = context;
	}

	public static synchronized AppServices getInstance(Context context)
	{
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new AppServices(app);
		return instance;
	}

	public static boolean isTestMode() { return testMode; }

	public Config getConfig() { return config; }

	public CallData getCallData() { return callData; }

	public Banners getBanners() { return banners; }

	public Targeting getTargeting() { return targeting; }

	/** An id made on first use and kept in the SDK's preferences. */
	public String getClientId()
	{
		SharedPreferences prefs = context.getSharedPreferences("calldorado", Context.MODE_PRIVATE);
		String id = prefs.getString("client_id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("client_id", id).apply();
		}
		return id;
	}

	/** Calls the item's first number. */
	public void callItem(Context c, Item item)
	{
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.getPhones().get(0).getNumber()));
		c.startActivity(call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static class Config
	{
		private boolean adLoadingEnabled = true, postLoading = false, afterCallForContacts = true;
		private String trackingId, trackingKey, userId;
		private int adLocation = 0;

		public boolean isAdLoadingEnabled() { return adLoadingEnabled; }
		public void setAdLoadingEnabled(boolean on) { adLoadingEnabled = on; }
		public boolean isPostLoading() { return postLoading; }
		public void setPostLoading(boolean on) { postLoading = on; }
		public boolean showAfterCallForContacts() { return afterCallForContacts; }
		public void setShowAfterCallForContacts(boolean on) { afterCallForContacts = on; }
		public String getTrackingId() { return trackingId; }
		public String getTrackingKey() { return trackingKey; }
		public String getUserId() { return userId; }
		public void setTracking(String id, String key, String user) { trackingId = id; trackingKey = key; userId = user; }
		public int getAdLocation() { return adLocation; }
	}

	public static class CallData
	{
		private Date callTime = new Date();
		private int callState = 0;

		public Date getCallTime() { return callTime; }
		public void setCallTime(Date time) { callTime = time; }
		public int getCallState() { return callState; }
		public void setCallState(int state) { callState = state; }
	}
}
