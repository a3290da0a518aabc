// A plain stand-in of the caller-ID SDK's event store: one SQLite table of events per application.
package com.calldorado.android.db.cristian;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDatabase extends SQLiteOpenHelper
{
	private static EventDatabase instance;
	private final Context context;

	private EventDatabase(Context context)
	{
		super(context, "calldorado_events.db", null, 1);
		this.context = context;
	}

	public static synchronized EventDatabase getInstance(Context context)
	{
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new EventDatabase(app);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, screen TEXT, business INTEGER, incoming INTEGER,"
				+ " in_contacts INTEGER, event_type TEXT, date TEXT, source TEXT, phone TEXT, rating INTEGER, comment TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public long insertEvent(EventModel e)
	{
		ContentValues v = new ContentValues();
		v.put("screen", e.screen);
		v.put("business", e.business);
		v.put("incoming", e.incoming);
		v.put("in_contacts", e.inContacts);
		v.put("event_type", e.eventType);
		v.put("date", e.date);
		v.put("source", e.source);
		v.put("phone", e.phone);
		v.put("rating", e.rating);
		v.put("comment", e.comment);
		return getWritableDatabase().insert("events", null, v);
	}
}
