// Plain stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not served here).
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	// The SDK of the time reported a failure through both forms: the error hands its code on.
	public void onAdFailedToLoad(LoadAdError adError)
	{
		onAdFailedToLoad(adError.getCode());
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}

	public void onAdLeftApplication()
	{
	}

	public void onAdOpened()
	{
	}

	public void onAdClosed()
	{
	}
}
