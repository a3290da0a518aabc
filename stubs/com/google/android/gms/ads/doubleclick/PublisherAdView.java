// Plain stand-in for com.google.android.gms.ads.doubleclick.PublisherAdView (Google Mobile Ads SDK,
// not served here); see BaseAdView for how a load answers.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public class PublisherAdView extends BaseAdView
{
	public PublisherAdView(Context context)
	{
		super(context);
	}

	// The placeholder takes the first size.
	public void setAdSizes(AdSize... adSizes)
	{
		setAdSize(adSizes[0]);
	}

	public void loadAd(PublisherAdRequest request)
	{
		load();
	}
}
