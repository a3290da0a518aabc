// Plain stand-in for com.google.android.gms.ads.interstitial.InterstitialAd (Google Mobile Ads SDK,
// not served here). No ad service is asked: a load answers on the main thread after the call
// returns; it fills when a network is connected and the ad unit id is not empty, and fails
// otherwise. Showing it opens a plain dialog.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd
{
	private InterstitialAd()
	{
	}

	public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback)
	{
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final int error = (info == null || !info.isConnected()) ? 2 : (adUnitId == null || adUnitId.isEmpty()) ? 1 : 0;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (error == 0) callback.onAdLoaded(new InterstitialAd());
			else callback.onAdFailedToLoad(new LoadAdError(error));
		});
	}

	public void show(Activity activity)
	{
		new AlertDialog.Builder(activity).setMessage("Ad").setPositiveButton(android.R.string.ok, null).show();
	}
}
