/*
 * Serves a Flurry banner for the profile active in AdViewNew. The profile's ad-size field is used
 * as the Flurry API key and its ad unit id as the ad space. The constructor starts a Flurry
 * session and binds the banner to whatever container AdViewNew holds at that moment. requestAd
 * fetches the ad; a fetch displays it and calls refreshAdView, while an error calls next and ends
 * the session. destroy releases the banner and ends the session too. getAdView returns the
 * AdViewNew itself, not a separate view.
 */
package com.calldorado.android.ad.adaptor;

import android.app.Activity;
import android.view.ViewGroup;

import core.Logger;
import core.AppServices;

import com.calldorado.android.ad.AdViewNew;
import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdTargeting;

public class FlurryAdapter extends AdAdapter {

    private final String logTag = "CIA Publisher Adapter";
    private AdViewNew adViewNew;
    private long startTime;
    private long endTime = 0;
    private Activity activity;
    private FlurryAdBanner banner = null;
    private String apiKey;
    private String adSpaceId;
    private final Object lock = new Object();

    public FlurryAdapter(final AdViewNew avn){
        this.adViewNew = avn;
        activity = adViewNew.getActivity();
        startTime = System.currentTimeMillis();

        this.banners = AppServices.getInstance(activity.getApplicationContext()).getBanners();
        adSpaceId = avn.getCurrent().getAdUnitId();
        // For this provider the ad-size field carries the API key passed to FlurryAgent.init.
        apiKey = avn.getCurrent().getAdSize();

        FlurryAgent.init(activity, apiKey);
        // Opened here and closed in onError or destroy, so every path that stops using this
        // adapter ends the session.
        FlurryAgent.onStartSession(activity);

        synchronized (lock) {
            Logger.debug("FLURRY", "adID = " + adSpaceId);
            // Bound to avn.adcontainer as it stands when this adapter is created; a container set
            // later by a fill is not seen here.
            banner = new FlurryAdBanner(activity, avn.adcontainer, adSpaceId);

            FlurryAdTargeting target = new FlurryAdTargeting();
            target.setEnableTestAds(true);
            banner.setTargeting(target);
            banner.setListener(new FlurryAdBannerListener() {
                @Override
                public void onFetched(FlurryAdBanner flurryAdBanner) {
                    endTime = System.currentTimeMillis();
                    adViewNew.printTime("Succes - Flurry", endTime - startTime);
                    // The banner is shown into its bound container before AdViewNew is told to
                    // refresh.
                    flurryAdBanner.displayAd();
                    adViewNew.refreshAdView();
                }

                @Override
                public void onRendered(FlurryAdBanner flurryAdBanner) {

                }

                @Override
                public void onShowFullscreen(FlurryAdBanner flurryAdBanner) {

                }

                @Override
                public void onCloseFullscreen(FlurryAdBanner flurryAdBanner) {

                }

                @Override
                public void onAppExit(FlurryAdBanner flurryAdBanner) {

                }

                @Override
                public void onClicked(FlurryAdBanner flurryAdBanner) {
                    sendClickEvent(adViewNew.getContext(), "Flurry", "???");
                    countClick(adViewNew.getContext());
                }

                @Override
                public void onVideoCompleted(FlurryAdBanner flurryAdBanner) {

                }

                @Override
                public void onError(FlurryAdBanner flurryAdBanner, FlurryAdErrorType flurryAdErrorType, int errorCode) {
                    endTime = System.currentTimeMillis();
                    adViewNew.printTime("Failed - Flurry", endTime - startTime);
                    // next only posts the following creation step; the session is ended right
                    // after on this callback's thread.
                    adViewNew.next();
                    FlurryAgent.onEndSession(activity);
                }
            });
        }
    }


    @Override
    public void requestAd() {
        synchronized (lock) {
            banner.fetchAd();
        }
    }

    @Override
    public void destroy() {
        synchronized (lock) {
            // The banner is released before the session ends, both under the same lock as fetchAd.
            banner.destroy();
            FlurryAgent.onEndSession(activity);
        }
    }

    @Override
    public ViewGroup getAdView() {
        return adViewNew;
    }
}
