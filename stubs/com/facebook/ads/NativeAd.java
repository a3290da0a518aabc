// A plain stand-in of Facebook Audience Network's SDK: a native ad, loaded by the shared fill rule of the ad stand-ins
// (core.AdFill); its title is the placeholder text, its cover a plain grey picture.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import core.AdFill;

public class NativeAd implements Ad
{
	public static class Image
	{
	}

	private final AdFill fill;
	private AdListener listener;
	private String title;

	public NativeAd(Context context, String placementId)
	{
		fill = new AdFill(context, placementId, "Facebook")
		{
			@Override
			protected void onFill(ViewGroup placeholder)
			{
				title = AdFill.label("Facebook");
				listener.onAdLoaded(NativeAd.this);
			}

			@Override
			protected void onFail()
			{
				listener.onError(NativeAd.this, AdError.NO_FILL);
			}
		};
	}

	public void setAdListener(AdListener listener) { this.listener = listener; }

	public void loadAd() { fill.load(); }

	public void destroy() { fill.cancel(); }

	public String getAdTitle() { return title; }

	public Image getAdCoverImage() { return title == null ? null : new Image(); }

	public String getAdCallToAction() { return "Install"; }

	public static void downloadAndDisplayImage(Image image, ImageView view)
	{
		if (image != null)
			view.setImageDrawable(new ColorDrawable(Color.LTGRAY));
	}

	public void registerViewForInteraction(View view)
	{
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onAdClicked(NativeAd.this);
			}
		});
	}
}
