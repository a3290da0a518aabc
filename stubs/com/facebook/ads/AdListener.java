// A plain stand-in of Facebook Audience Network's SDK: the ad listener.
package com.facebook.ads;

public interface AdListener
{
	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);
}
