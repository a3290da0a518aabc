// A plain stand-in of Flurry's SDK: the banner listener.
package com.flurry.android.ads;

/**
 * Here only onFetched and onError ever fire, unlike Flurry.
 */
public interface FlurryAdBannerListener
{
	void onFetched(FlurryAdBanner banner);

	void onRendered(FlurryAdBanner banner);

	void onShowFullscreen(FlurryAdBanner banner);

	void onCloseFullscreen(FlurryAdBanner banner);

	void onAppExit(FlurryAdBanner banner);

	void onClicked(FlurryAdBanner banner);

	void onVideoCompleted(FlurryAdBanner banner);

	void onError(FlurryAdBanner banner, FlurryAdErrorType type, int errorCode);
}
