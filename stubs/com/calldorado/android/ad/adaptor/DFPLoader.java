// A plain stand-in of the caller-ID SDK's DFP loader for AdController: loads a banner through DFP's PublisherAdView
// (the Google ads stand-in); a fill goes to successdirect, a failure to next.
package com.calldorado.android.ad.adaptor;

import android.view.ViewGroup;

import com.calldorado.android.ui.banners.AdController;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class DFPLoader extends AdLoader
{
	private AdController controller;
	private PublisherAdView adView;

	public DFPLoader(AdController controller)
	{
		this.controller = controller;
	}

	@Override
	public void attachController(AdController controller) { this.controller = controller; }

	@Override
	public void requestAd(boolean incoming, boolean business, boolean inContacts, boolean missed)
	{
		setCallInfo(incoming, business, inContacts, missed);
		adView = new PublisherAdView(controller.getParentActivity());
		adView.setAdUnitId(controller.getCurrent().getAdUnitId());
		adView.setAdSizes(AdSize.BANNER);
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				controller.successdirect();
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				controller.next();
			}
		});
		adView.loadAd(new PublisherAdRequest.Builder().build());
	}

	@Override
	public ViewGroup getAdView() { return adView; }

	@Override
	public void destroy()
	{
		if (adView != null)
			adView.destroy();
	}
}
