/*
 * Loads a Facebook native ad for the placement id of the profile active in AdViewNew. requestAd
 * starts the load. On success the listener builds a FacebookNativeAd card, fills it, stores it as
 * adLayout and calls refreshAdView. An error calls next, and clicks send click stats. getAdView
 * returns null until a load has succeeded, and destroy releases the NativeAd.
 */
package com.calldorado.android.ad.adaptor;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import core.Logger;
import core.AppServices;

import com.calldorado.android.ad.AdViewNew;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

public class FacebookNativeAdapter extends AdAdapter {

    private final String networkName = "Facebook";
    private final String logTag = FacebookNativeAdapter.class.getSimpleName();
    private final Object lock = new Object();
    private RelativeLayout adLayout;
    private NativeAd nativeAd;
    private Activity activity;
    private String adSize;
    private long startTime;
    private long endTime = 0;
    private AdViewNew adViewNew;

    public FacebookNativeAdapter(final AdViewNew avn) {
        setAdViewNew(avn);
        activity = avn.getActivity();
        startTime = System.currentTimeMillis();

        this.banners = AppServices.getInstance(activity.getApplicationContext()).getBanners();

        String pID = avn.getCurrent().getAdUnitId();
        // Read from the profile only for the log line below; the card layout does not depend on
        // it.
        adSize = avn.getCurrent().getAdSize();

        Logger.debug("FacebookSize","size = " + adSize);

        synchronized (lock) {

                // Built here but not loaded; nothing is fetched until requestAd calls loadAd.
                nativeAd = new NativeAd(avn.getContext(),pID);
                nativeAd.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        endTime = System.currentTimeMillis();
                        avn.printTime("Failed - Facebook",endTime-startTime);
                        avn.next();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        Logger.debug(logTag, "onReceiveAd  " + Thread.currentThread());

                        //Create view and populate
                        FacebookNativeAd nativeAdView = new FacebookNativeAd(avn.getContext());
                        nativeAdView.populateAd(nativeAd);
                        // Stored before refreshAdView, so the refresh posted to AdViewNew finds
                        // the card through getAdView.
                        adLayout = nativeAdView;

                        endTime = System.currentTimeMillis();
                        avn.printTime("Succes - Facebook",endTime-startTime);
                        // Timing runs from construction to this callback, so it includes adapter
                        // setup.
                        avn.refreshAdView();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        sendClickEvent(avn.getContext(), "Facebook", "???");
                        countClick(avn.getContext());
                    }
                });
            }
        }


    @Override
    public void requestAd() {
        synchronized (lock) {
            nativeAd.loadAd();
        }
    }

    @Override
    public ViewGroup getAdView() {
        // Null until onAdLoaded has run; AdViewNew then hides itself instead of adding a view.
        return adLayout;
    }

    public void setAdViewNew(AdViewNew adViewNew) {
        this.adViewNew = adViewNew;
    }

    @Override
    public void destroy() {
        Logger.debug("FB_ADAP","Destroy");
        synchronized (lock) {
            nativeAd.destroy();
        }
    }
}
