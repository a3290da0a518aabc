// A plain stand-in of Flurry's SDK: ad targeting.
package com.flurry.android.ads;

public class FlurryAdTargeting
{
	private boolean testAds;

	public void setEnableTestAds(boolean enable) { testAds = enable; }
}
