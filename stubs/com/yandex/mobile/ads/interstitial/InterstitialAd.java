// Plain stand-in for com.yandex.mobile.ads.interstitial.InterstitialAd (Yandex ads SDK, not served
// here). No ad service is asked: a load answers on the main thread after the call returns; it fills
// when a network is connected and the ad unit id is not empty, and fails otherwise. Showing it
// opens a plain dialog.
package com.yandex.mobile.ads.interstitial;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAd
{
	private final Context context;
	private String adUnitId;
	private InterstitialAdEventListener listener;

	public InterstitialAd(Context context)
	{
		this.context = context;
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdEventListener(InterstitialAdEventListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final String error = (info == null || !info.isConnected()) ? "Network error"
				: (adUnitId == null || adUnitId.isEmpty()) ? "Invalid request" : null;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (error == null) listener.onAdLoaded();
			else listener.onAdFailedToLoad(new AdRequestError(error));
		});
	}

	public void show()
	{
		new AlertDialog.Builder(context).setMessage("Ad").setPositiveButton(android.R.string.ok, null).show();
	}
}
