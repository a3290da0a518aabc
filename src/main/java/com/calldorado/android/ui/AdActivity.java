/*
 * Reads the call flags and an ad zone from the launching intent, then fills a container supplied
 * by a subclass with a banner in one of two ways. With post-loading, loadAd builds a fresh ad
 * view, waiting for connectivity when needed. Without it, showLoaderView moves in a view group
 * that was loaded earlier and handed over through the static setContainer slot. A click flag, set
 * by onAdClicked and cleared in onResume, lets onStop keep the ad view when the activity stops
 * after an ad click.
 */
package com.calldorado.android.ui;

import android.app.Activity;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ViewGroup;

import core.Logger;
import core.NetworkWaitTask;
import core.ViewUtils;
import core.NetworkReadyCallback;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.android.ad.AdViewNew;
import com.calldorado.android.ad.interfaces.OnClickInterface;
import com.calldorado.android.ui.banners.AdViewContainer;

public class AdActivity extends Activity implements OnClickInterface {
    private static final String TAG = AdActivity.class.getName();
    protected AdViewContainer adViewContainer = null;
    /**
     * Replaced in onCreate by the intent's zone extra, which is null when that extra is absent,
     * and passed to every new ad view.
     */
    protected String zone = "";
    private AdViewNew adView;
    /**
     * Static, so a banner can be handed over before any instance of this activity exists; it stays
     * set until setContainer is called again.
     */
    private static ViewGroup sharedContainer;
    protected boolean postLoading, incoming, business, inContacts, missedCall;
    /**
     * While true, onStop leaves the ad view alone; onResume resets it.
     */
    boolean clicked = false;
    public static void setContainer(ViewGroup parent) {
        sharedContainer = parent;
    }
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        zone = getIntent().getStringExtra("zone");
        postLoading = getIntent().getBooleanExtra("postLoading", false);
        incoming = getIntent().getBooleanExtra("isIncoming", false);
        business = getIntent().getBooleanExtra("isBusiness", false);
        inContacts = getIntent().getBooleanExtra("isInContacts", false);
        missedCall = getIntent().getBooleanExtra("missedCall", false);
        CalldoradoStatsReceiver.trackActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed here only in post-loading mode, where loadAd built it; in the
        // other mode the banner comes from the shared container.
        if (adView != null && postLoading) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Any existing banner is cleared first. When connected, the view is added at once; otherwise a
     * NetworkWaitTask adds it from its ready callback, whether the state is connecting or fully
     * down.
     */
    protected void loadAd(final AdViewContainer container) {
        if (container != null) {
            container.removeAllViews();
        }
        // Destroys and drops any earlier ad view so each load starts with a fresh one in an empty
        // container.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }

        if (ViewUtils.isNetworkConnected(this)) {
            addAdView(container);

        } else if (!ViewUtils.isNetworkConnected(this) && ViewUtils.getNetworkState(this) == NetworkInfo.State.CONNECTING) {
            // Wait for the network before adding the ad
            new NetworkWaitTask(this, new NetworkReadyCallback() {
                @Override
                public void onNetworkReady() {
                    addAdView(container);

                }
            }).execute();

        } else if (!ViewUtils.isNetworkConnected(this)) {
            new NetworkWaitTask(this, new NetworkReadyCallback() {
                @Override
                public void onNetworkReady() {
                    addAdView(container);

                }
            }).execute();
        }

    }

    /**
     * May run later from a network callback, so the container's children are cleared again just
     * before the new view becomes its only child.
     */
    private void addAdView(AdViewContainer container) {
        adView = new AdViewNew(this, zone, incoming, business, inContacts, missedCall);
        if (adView != null) {
            container.removeAllViews();
            container.addView(adView);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The post-loaded ad view is destroyed only when the screen is still on and no ad was
        // clicked. A stop caused by the screen turning off, or by leaving through an ad click,
        // keeps it.
        if (pm.isScreenOn()) {
            if (!clicked) {
                if (adView != null && postLoading) {
                    adView.destroy();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        clicked = false;
    }

    /**
     * A view can have only one parent, so the shared banner is detached from any earlier parent
     * before it becomes the container's only child. The shown event is tracked even when no banner
     * exists, with a flag saying whether one did.
     */
    protected void showLoaderView(final AdViewContainer container) {
        Logger.d(TAG, "loader activity testing");
        if (sharedContainer != null) {
            ViewGroup parent = (ViewGroup) sharedContainer.getParent();
            if (parent != null) {
                parent.removeView(sharedContainer);
            }
            container.removeAllViews();
            container.addView(sharedContainer);
        }
        CalldoradoStatsReceiver.trackBannerShown(this, incoming, business, inContacts, missedCall, sharedContainer != null);
    }

    @Override
    public void onAdClicked() {
        clicked = true;

    }
}
