// Plain stand-in for com.google.android.gms.ads.doubleclick.PublisherAdRequest (Google Mobile Ads
// SDK, not served here).
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest
{
	public static class Builder
	{
		public PublisherAdRequest build()
		{
			return new PublisherAdRequest();
		}
	}
}
