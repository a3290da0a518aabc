// A plain stand-in of the caller-ID SDK's search result item: its names and phones (lists to fill), source and rating.
package com.calldorado.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Item implements Serializable
{
	private final String id, source;
	private final boolean ratingEnabled, trackable;
	private final float rating;
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<Phone> phones = new ArrayList<Phone>();
	private boolean testMode;

	public Item(String id, String source, boolean ratingEnabled, float rating, boolean trackable)
	{
		this.id = id;
		this.source = source;
		this.ratingEnabled = ratingEnabled;
		this.rating = rating;
		this.trackable = trackable;
	}

	public ArrayList<Phone> getPhones() { return phones; }

	public ArrayList<String> getNames() { return names; }

	public String getName() { return names.isEmpty() ? "" : names.get(0); }

	public boolean isRatingEnabled() { return ratingEnabled; }

	public float getRating() { return rating; }

	public boolean isTrackable() { return trackable; }

	public String getSource() { return source; }

	public String getId() { return id; }

	public void setTestMode(boolean on) { testMode = on; }
}
