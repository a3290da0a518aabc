// Shared part of the plain stand-ins of the caller-ID SDK's Smaato, MoPub and Pubnative adapters for AdViewNew:
// a request follows the shared fill rule (core.AdFill); a fill goes to refreshAdView, a failure to next.
package com.calldorado.android.ad.adaptor;

import android.view.ViewGroup;

import com.calldorado.android.ad.AdViewNew;

import core.AdFill;

abstract class NetworkAdapter extends AdAdapter
{
	private final AdFill fill;
	private ViewGroup adView;

	NetworkAdapter(final AdViewNew avn, String network)
	{
		fill = new AdFill(avn.getContext(), avn.getCurrent().getAdUnitId(), network)
		{
			@Override
			protected void onFill(ViewGroup placeholder)
			{
				adView = placeholder;
				avn.refreshAdView();
			}

			@Override
			protected void onFail()
			{
				avn.next();
			}
		};
	}

	@Override
	public void requestAd() { fill.load(); }

	@Override
	public ViewGroup getAdView() { return adView; }

	@Override
	public void destroy() { fill.cancel(); }
}
