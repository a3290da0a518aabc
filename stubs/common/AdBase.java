// A plain stand-in of the caller-ID SDK's ad base class: keeps the call info and counts ad clicks in the SDK's statistics.
package common;

import android.content.Context;

import com.calldorado.analytics.CalldoradoStatsReceiver;

public abstract class AdBase
{
	protected boolean isIncoming, isBusiness, isInContacts, missedCall;

	public void setCallInfo(boolean incoming, boolean business, boolean inContacts, boolean missed)
	{
		isIncoming = incoming;
		isBusiness = business;
		isInContacts = inContacts;
		missedCall = missed;
	}

	public void sendClickEvent(Context context, String network, String placement)
	{
		CalldoradoStatsReceiver.count(context, "ad_click_" + network);
	}

	public void countClick(Context context)
	{
		CalldoradoStatsReceiver.count(context, "ad_clicks");
	}
}
