package com.calldorado.android.ad.adaptor;

import android.view.ViewGroup;

import common.AdBase;

import com.calldorado.android.Banners;
import com.calldorado.android.ui.banners.AdController;

/**
 * Like AdAdapter, but requestAd takes the call info. Callers hand it an AdController through attachController.
 */
public abstract class AdLoader extends AdBase {
	protected Banners banners;


	public abstract void requestAd(boolean incoming, boolean business, boolean inContacts, boolean missed);

	public abstract ViewGroup getAdView();

	public abstract void attachController(AdController controller);

	public abstract void destroy();


}
