// A plain stand-in of Flurry's SDK: a banner fetched by the shared fill rule of the ad stand-ins (core.AdFill) and
// displayed in the ViewGroup it was made with.
package com.flurry.android.ads;

import android.content.Context;
import android.view.ViewGroup;

import core.AdFill;

public class FlurryAdBanner
{
	private final ViewGroup container;
	private final AdFill fill;
	private FlurryAdBannerListener listener;
	private FlurryAdTargeting targeting;
	private ViewGroup ad;

	public FlurryAdBanner(Context context, ViewGroup container, String adSpace)
	{
		this.container = container;
		fill = new AdFill(context, adSpace, "Flurry")
		{
			@Override
			protected void onFill(ViewGroup placeholder)
			{
				ad = placeholder;
				listener.onFetched(FlurryAdBanner.this);
			}

			@Override
			protected void onFail()
			{
				listener.onError(FlurryAdBanner.this, FlurryAdErrorType.FETCH, 0);
			}
		};
	}

	public void setTargeting(FlurryAdTargeting targeting) { this.targeting = targeting; }

	public void setListener(FlurryAdBannerListener listener) { this.listener = listener; }

	public void fetchAd() { fill.load(); }

	public void displayAd()
	{
		if (container != null && ad != null)
			container.addView(ad);
	}

	public void destroy()
	{
		fill.cancel();
		if (ad != null && ad.getParent() != null)
			((ViewGroup) ad.getParent()).removeView(ad);
	}
}
