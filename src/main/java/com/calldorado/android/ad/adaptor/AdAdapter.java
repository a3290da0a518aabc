/*
 * Base for one ad network: AdViewNew builds it, calls requestAd, reads getAdView, then destroy.
 */
package com.calldorado.android.ad.adaptor;

import android.view.ViewGroup;

import common.AdBase;

import com.calldorado.android.Banners;

public abstract class AdAdapter extends AdBase
{
	protected Banners banners;

	public abstract void requestAd();

	public abstract ViewGroup getAdView();

	public abstract void destroy();
}
