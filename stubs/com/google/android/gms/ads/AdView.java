// Plain stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, not served here);
// see BaseAdView for how a load answers.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView
{
	private AdRequest adRequest;

	public AdView(Context context)
	{
		super(context);
	}

	public void loadAd(AdRequest adRequest)
	{
		this.adRequest = adRequest;
		load();
	}

	// What the last load asked for (the SDK would send it to its server).
	public AdRequest getAdRequest()
	{
		return adRequest;
	}
}
