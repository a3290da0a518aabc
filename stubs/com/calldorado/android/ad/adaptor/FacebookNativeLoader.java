// A plain stand-in of the caller-ID SDK's Facebook native loader for AdController: loads through Facebook's NativeAd
// (its stand-in) into a FacebookNativeAd view; a fill goes to successdirect, a failure to next.
package com.calldorado.android.ad.adaptor;

import android.content.Context;
import android.view.ViewGroup;

import com.calldorado.android.ui.banners.AdController;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

public class FacebookNativeLoader extends AdLoader
{
	private AdController controller;
	private NativeAd nativeAd;
	private ViewGroup adLayout;

	public FacebookNativeLoader(AdController controller)
	{
		this.controller = controller;
	}

	@Override
	public void attachController(AdController controller) { this.controller = controller; }

	@Override
	public void requestAd(boolean incoming, boolean business, boolean inContacts, boolean missed)
	{
		setCallInfo(incoming, business, inContacts, missed);
		final Context context = controller.getParentActivity();
		nativeAd = new NativeAd(context, controller.getCurrent().getAdUnitId());
		nativeAd.setAdListener(new AdListener()
		{
			@Override
			public void onError(Ad ad, AdError error)
			{
				controller.next();
			}

			@Override
			public void onAdLoaded(Ad ad)
			{
				FacebookNativeAd view = new FacebookNativeAd(context);
				view.populateAd(nativeAd);
				adLayout = view;
				controller.successdirect();
			}

			@Override
			public void onAdClicked(Ad ad)
			{
				sendClickEvent(context, "Facebook", "???");
				countClick(context);
			}
		});
		nativeAd.loadAd();
	}

	@Override
	public ViewGroup getAdView() { return adLayout; }

	@Override
	public void destroy()
	{
		if (nativeAd != null)
			nativeAd.destroy();
	}
}
