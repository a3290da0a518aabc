// Plain stand-in for com.yandex.mobile.ads.banner.BannerAdView (Yandex ads SDK, not served here). No
// ad service is asked: a load answers on the main thread after the call returns; it fills, with a
// placeholder bar reading "Ad", when a network is connected and the ad unit id is not empty, and
// fails otherwise.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends FrameLayout
{
	private String adUnitId;
	private AdSize adSize;
	private BannerAdEventListener listener;

	public BannerAdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}

	public void setBannerAdEventListener(BannerAdEventListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		NetworkInfo info = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final String error = (info == null || !info.isConnected()) ? "Network error"
				: (adUnitId == null || adUnitId.isEmpty()) ? "Invalid request" : null;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (error != null)
			{
				listener.onAdFailedToLoad(new AdRequestError(error));
				return;
			}
			TextView bar = new TextView(getContext());
			bar.setText("Ad");
			bar.setGravity(Gravity.CENTER);
			bar.setBackgroundColor(Color.LTGRAY);
			int width = adSize != null ? (int) (adSize.getWidth() * getResources().getDisplayMetrics().density) : LayoutParams.MATCH_PARENT;
			removeAllViews();
			addView(bar, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
			listener.onAdLoaded();
		});
	}
}
