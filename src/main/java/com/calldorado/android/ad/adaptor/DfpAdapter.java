/*
 * Wraps a Google publisher ad view for the profile active in AdViewNew. The view, its unit id and
 * its sizes are set up in the constructor, so requestAd only builds an empty request and loads it.
 * Listener callbacks report back: a load calls refreshAdView, a failure calls next, and opening
 * the ad counts as a click. The lock field guards adView across construction, loading, reading and
 * destroy.
 */
package com.calldorado.android.ad.adaptor;

import android.app.Activity;
import android.view.ViewGroup;

import core.Logger;
import core.AppServices;

import com.calldorado.android.ad.AdViewNew;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class DfpAdapter extends AdAdapter {
	private final String logTag = "CIA Publisher Adapter";
	private final Object lock = new Object();
	private PublisherAdView adView;
	private long startTime = 0;
	private long endTime = 0;
	private Activity activity;
	private AdViewNew adViewNew;

	public DfpAdapter(final AdViewNew avn) {
		adViewNew = avn;
		// Taken at construction, so the times printed by the listener include setup as well as the
		// network wait.
		startTime = System.currentTimeMillis();
		activity = avn.getActivity();
		AppServices.getInstance(activity.getApplicationContext());

		String adUnitId = avn.getCurrent().getAdUnitId();
		Logger.debug(logTag, "adUnitId = " + adUnitId);

		if (activity != null) {
			synchronized (lock) {
				adView = new PublisherAdView(activity);

				adView.setAdUnitId(adUnitId);

				// Only the exact string "BANNER" takes this shortcut; every other value is parsed
				// as a list.
				if (avn.getCurrent().getAdSize().equals("BANNER")) {
					adView.setAdSizes(AdSize.BANNER);
				} else {
					applyAdSizes();
				}


				// Callbacks only call into AdViewNew, whose next and refreshAdView post to its
				// handler, so the thread they arrive on does not matter.
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						Logger.debug(logTag, "onReceiveAd  " + Thread.currentThread());
						endTime = System.currentTimeMillis();
						avn.printTime("Succes - DFP",endTime-startTime);
						avn.refreshAdView();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						endTime = System.currentTimeMillis();
						avn.printTime("Failed - DFP",endTime-startTime);
						avn.next();
						Logger.debug(logTag, "onFailedToReceiveAd  " + Thread.currentThread());
						Logger.debug(logTag, "onFailedToReceiveAd errorCode = " + Integer.toString(errorCode));
					}

					@Override
					public void onAdLeftApplication() {
						Logger.debug(logTag, "onLeaveApplication  " + Thread.currentThread());

					}

					@Override
					public void onAdOpened() {
						Logger.debug(logTag, "onPresentScreen  " + Thread.currentThread());
						avn.onAdClicked(activity);
						sendClickEvent(avn.getContext(), "DFP", "???");
						countClick(avn.getContext());
					}

					@Override
					public void onAdClosed() {
						Logger.debug(logTag, "onDismissScreen  " + Thread.currentThread());

					}
				});

			}
		}
	}

	/**
	 * Sets the sizes from a comma separated list of size names or "width:height" pairs.
	 */
	private void applyAdSizes() {
		AppServices.getInstance(activity.getApplicationContext());
		int i = 0;

		String formatted = adViewNew.getCurrent().getAdSize();
		String[] adSizes = formatted.split(",");

		// One slot per comma-separated entry, filled in list order through i.
		AdSize[] sizes = new AdSize[adSizes.length];

		for (String adSize : adSizes) {
			Logger.debug(logTag, adSize);
			AdSize adS;
			if (!adSize.contains(":")) {
				if (adSize.equals("MEDIUM_RECTANGLE")) {
					adS = AdSize.MEDIUM_RECTANGLE;
				} else if (adSize.equals("SMART_BANNER")) {
					adS = AdSize.SMART_BANNER;
				} else {
					adS = AdSize.BANNER;
				}
			} else {
				String[] widthHeight = adSize.split(":");
				int width = Integer.parseInt(widthHeight[0]);
				int height = Integer.parseInt(widthHeight[1]);

				adS = new AdSize(width, height);
			}
			sizes[i] = adS;
			i++;
		}
		adView.setAdSizes(sizes);
	}

	@Override
	public void requestAd() {
		Logger.debug(logTag, "requestAd  " + Thread.currentThread());

		synchronized (lock) {
			PublisherAdRequest request = new PublisherAdRequest.Builder()
					.build();
			adView.loadAd(request);
		}
	}

	@Override
	public ViewGroup getAdView() {
		Logger.debug(logTag, "getAdView  " + Thread.currentThread());
		synchronized (lock) {
			return adView;
		}
	}

	@Override
	public void destroy() {

		synchronized (lock) {
			adView.destroy();
		}
	}
}
