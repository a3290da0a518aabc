// A plain stand-in of the caller-ID SDK's banner profile: one ad network entry of a banner zone.
package com.calldorado.data;

public class BannerProfile
{
	private final String provider, adUnitId, adSize;
	private final boolean enabled;
	private boolean active;

	public BannerProfile(String provider, String adUnitId, String adSize, boolean enabled)
	{
		this.provider = provider;
		this.adUnitId = adUnitId;
		this.adSize = adSize;
		this.enabled = enabled;
	}

	public void markActive(BannerProfile profile) { profile.active = true; }

	public boolean isEnabled() { return enabled; }

	public String getProvider() { return provider; }

	public String getAdUnitId() { return adUnitId; }

	public String getAdSize() { return adSize; }
}
