// A plain stand-in of the caller-ID SDK's call event tracker: builds the event and keeps the last one sent in the SDK's statistics.
package core;

import android.content.Context;

public class CallEventTracker
{
	private final Context context;
	private final String trackingId, trackingKey, clientId, userId;
	private String eventName, event;

	public CallEventTracker(Context context, String trackingId, String trackingKey, String clientId, String userId)
	{
		this.context = context;
		this.trackingId = trackingId;
		this.trackingKey = trackingKey;
		this.clientId = clientId;
		this.userId = userId;
	}

	public void setEventName(String name) { eventName = name; }

	public void buildEvent()
	{
		event = eventName + "|" + trackingId + "|" + trackingKey + "|" + clientId + "|" + userId;
	}

	public void sendEvent()
	{
		Logger.i("CallEventTracker", "send " + event);
		context.getSharedPreferences("calldorado_stats", Context.MODE_PRIVATE).edit().putString("last_call_event", event).apply();
	}
}
