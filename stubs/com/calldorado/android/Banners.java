// A plain stand-in of the caller-ID SDK's banner zones (normally sent by its server): empty until set.
package com.calldorado.android;

import com.calldorado.data.BannerProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Banners
{
	private final Map<String, Zone> zones = new HashMap<String, Zone>();

	public static class Zone
	{
		final ArrayList<BannerProfile> profiles;

		Zone(ArrayList<BannerProfile> profiles) { this.profiles = profiles; }
	}

	public void setZone(String name, BannerProfile... profiles)
	{
		zones.put(name, new Zone(new ArrayList<BannerProfile>(Arrays.asList(profiles))));
	}

	public Zone findZone(String name) { return zones.get(name); }

	public ArrayList<BannerProfile> getBannerProfiles(Zone zone) { return zone == null ? null : zone.profiles; }
}
