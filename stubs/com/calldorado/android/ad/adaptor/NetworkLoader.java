// Shared part of the plain stand-ins of the caller-ID SDK's Smaato, MoPub, Pubnative and offline loaders for
// AdController: a request follows the shared fill rule (core.AdFill); a fill goes to successdirect, a failure to next.
package com.calldorado.android.ad.adaptor;

import android.view.ViewGroup;

import com.calldorado.android.ui.banners.AdController;

import core.AdFill;

abstract class NetworkLoader extends AdLoader
{
	private final String network;
	private AdController controller;
	private AdFill fill;
	private ViewGroup adView;

	NetworkLoader(AdController controller, String network)
	{
		this.controller = controller;
		this.network = network;
	}

	@Override
	public void attachController(AdController controller) { this.controller = controller; }

	@Override
	public void requestAd(boolean incoming, boolean business, boolean inContacts, boolean missed)
	{
		setCallInfo(incoming, business, inContacts, missed);
		fill = new AdFill(controller.getParentActivity(), controller.getCurrent().getAdUnitId(), network)
		{
			@Override
			protected void onFill(ViewGroup placeholder)
			{
				adView = placeholder;
				controller.successdirect();
			}

			@Override
			protected void onFail()
			{
				controller.next();
			}
		};
		fill.load();
	}

	@Override
	public ViewGroup getAdView() { return adView; }

	@Override
	public void destroy()
	{
		if (fill != null)
			fill.cancel();
	}
}
