// A plain stand-in of the caller-ID SDK's event record (impressions and reviews of the after-call screens).
package com.calldorado.android.db.cristian;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class EventModel
{
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	public enum CallType { MISSED, COMPLETED }

	public enum EventType { IMPRESSION, REVIEW }

	public enum ScreenType { REDIAL }

	final String screen, eventType, date, source, phone, comment;
	final boolean business, incoming, inContacts;
	final int rating;

	private EventModel(String screen, boolean business, boolean incoming, boolean inContacts, EventType eventType,
			String date, String source, String phone, int rating, String comment)
	{
		this.screen = screen;
		this.business = business;
		this.incoming = incoming;
		this.inContacts = inContacts;
		this.eventType = eventType.name();
		this.date = date;
		this.source = source;
		this.phone = phone;
		this.rating = rating;
		this.comment = comment;
	}

	public EventModel(CallType callType, boolean business, boolean incoming, boolean inContacts, EventType eventType,
			String date, String source, String phone)
	{
		this(callType.name(), business, incoming, inContacts, eventType, date, source, phone, 0, null);
	}

	public EventModel(CallType callType, boolean business, boolean incoming, boolean inContacts, EventType eventType,
			String date, String source, String phone, int rating, String comment)
	{
		this(callType.name(), business, incoming, inContacts, eventType, date, source, phone, rating, comment);
	}

	public EventModel(ScreenType screenType, boolean business, boolean incoming, boolean inContacts, EventType eventType,
			String date, String source, String phone)
	{
		this(screenType.name(), business, incoming, inContacts, eventType, date, source, phone, 0, null);
	}
}
