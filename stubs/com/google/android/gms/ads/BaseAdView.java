// Plain stand-in for com.google.android.gms.ads.BaseAdView (Google Mobile Ads SDK, not served here),
// the part AdView and PublisherAdView share. No ad service is asked: a load answers on the main
// thread after the call returns; it fills, with a placeholder bar reading "Ad", when a network is
// connected and the ad unit id is not empty, and fails otherwise.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class BaseAdView extends FrameLayout
{
	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;
	private boolean destroyed;

	public BaseAdView(Context context)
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

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	protected void load()
	{
		NetworkInfo info = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final int error = (info == null || !info.isConnected()) ? 2 : (adUnitId == null || adUnitId.isEmpty()) ? 1 : 0;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			// A destroyed view answers no more.
			if (destroyed) return;
			if (error != 0)
			{
				adListener.onAdFailedToLoad(new LoadAdError(error));
				return;
			}
			TextView bar = new TextView(getContext());
			bar.setText("Ad");
			bar.setGravity(Gravity.CENTER);
			bar.setBackgroundColor(Color.LTGRAY);
			// Sized as asked, in dp; a size below 1 is full width or automatic height.
			float dp = getResources().getDisplayMetrics().density;
			int width = adSize != null && adSize.getWidth() > 0 ? (int) (adSize.getWidth() * dp) : LayoutParams.MATCH_PARENT;
			int height = adSize != null && adSize.getHeight() > 0 ? (int) (adSize.getHeight() * dp) : LayoutParams.WRAP_CONTENT;
			removeAllViews();
			addView(bar, new LayoutParams(width, height));
			adListener.onAdLoaded();
		});
	}

	public void destroy()
	{
		destroyed = true;
		removeAllViews();
	}
}
