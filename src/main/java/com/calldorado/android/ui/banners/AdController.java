/*
 * Walks the banner profiles configured for one zone. For each enabled profile it picks a loader
 * class from the profile's provider name and asks that loader for an ad, passing the call flags
 * given at construction. getBanner, next and success post their step to a Handler, so the step
 * runs later on the thread that built the controller, while the matching OnUIThread methods run it
 * at once. The chosen loader reports back through next, which advances the shared index, or
 * through success, which hands the loader's view to the callback. Both of these endings clear the
 * single target on the Targeting.
 */
package com.calldorado.android.ui.banners;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import core.Logger;
import core.AppServices;

import com.calldorado.android.Banners;
import com.calldorado.android.Targeting;
import com.calldorado.android.ad.adaptor.AdLoader;
import com.calldorado.android.ad.adaptor.DFPLoader;
import com.calldorado.android.ad.adaptor.FacebookNativeLoader;
import com.calldorado.android.ad.adaptor.MopubLoader;
import com.calldorado.android.ad.adaptor.OfflineLoader;
import com.calldorado.android.ad.adaptor.PubnativeLoader;
import com.calldorado.android.ad.adaptor.SmaatoLoader;
import com.calldorado.data.BannerProfile;

import java.util.ArrayList;

/**
 * Tries the zone's banner profiles in order, one loader at a time, until one succeeds or the list
 * runs out. Exactly one of onSuccess or onFailed ends a successful or exhausted walk.
 */
public class AdController {

    private static final String TAG = AdController.class.getSimpleName();
    /**
     * Position in bannerProfiles of the profile being tried; the constructor resets it to 0 and
     * only nextOnUIThread advances it.
     */
    private int index = 0;
    private Banners banners = null;
    private Targeting targeting = null;
    private String mZone = null;
    private ArrayList<BannerProfile> bannerProfiles = null;
    private AdControlCallback callback = null;
    private BannerProfile current;
    /**
     * Loader built for the current profile, or null when the provider name matched none;
     * successOnUIThread and displayAd both use it.
     */
    private AdLoader mCurrentAdLoader;
    private Context context;
    private boolean isIncoming;
    private boolean isBusiness;
    private boolean isInContacts;
    private boolean missedCall;

    public BannerProfile getCurrent() {
        return current;
    }

    public void setCurrent(BannerProfile current) {
        this.current = current;
    }

    public AdController(Context context, String zone, AdControlCallback callback, boolean
            incoming, boolean business, boolean inContacts, boolean isMissedCall) {

        // Create the instance.
        AppServices settings = AppServices.getInstance(context.getApplicationContext());
        // Extract members.
        this.context = context;
        this.callback = callback;

        // Obtain banners.
        banners = settings.getBanners();

        // Obtain target.
        targeting = settings.getTargeting();

        // Obtain banner profiles and start at index 0.
        index = 0;
        // This may be null or empty. Then the first getBanner call falls through next() straight
        // to onFailed.
        bannerProfiles = banners.getBannerProfiles(banners.findZone(zone));
        Logger.d(TAG, "Banner profiles: " + bannerProfiles);
        // Boolean variables
        this.isIncoming = incoming;
        this.isBusiness = business;
        this.isInContacts = inContacts;
        this.missedCall = isMissedCall;

    }

    public Targeting getTargeting() {
        return targeting;
    }

    // Loader thread.
    private final Handler mHandler = new Handler();


    /**
     * One shared Runnable is reused for every posted getBanner step.
     */
    private final Runnable mGetBanner = new Runnable() {
        @Override
        public void run() {
            Logger.d("loader", "loader Thread start");
            getBannerOnUIThread();
        }
    };

    public void getBanner() {
        mHandler.post(mGetBanner);
    }

    /**
     * Running past the end also goes through next: with two profiles and index 2, next raises
     * index to 3, which is not below 2, so onFailed is called.
     */
    public void getBannerOnUIThread() {
        AdLoader adLoader = null;
        if (bannerProfiles == null || bannerProfiles.isEmpty() || index == bannerProfiles.size()) {
            next();
            return;
        }
        current = bannerProfiles.get(index);
        current.markActive(current);
        if (current.isEnabled()) {

            String mProvider = current.getProvider();
            Logger.d("BannerProvider", "Provider = " + mProvider);
            // Provider names are compared case-insensitively; a name that matches none leaves
            // adLoader null, and that profile is then skipped through next.
            if (mProvider.equalsIgnoreCase("smaato")) {
                adLoader = new SmaatoLoader(this);

            } else if (mProvider.equalsIgnoreCase("dfp")) {
                adLoader = new DFPLoader(this);
            } else if (mProvider.equalsIgnoreCase("offline")) {
                adLoader = new OfflineLoader(this);
            } else if (mProvider.equalsIgnoreCase("facebook")) {
                adLoader = new FacebookNativeLoader(this);
            } else if (mProvider.equalsIgnoreCase("mopub")) {
                adLoader = new MopubLoader(this);
            } else if (mProvider.equalsIgnoreCase("pubnative")) {
                adLoader = new PubnativeLoader(this);
            }
            mCurrentAdLoader = adLoader;

            if (mCurrentAdLoader != null) {

                // The loader receives this controller both in its constructor and through
                // attachController before its request is made.
                mCurrentAdLoader.attachController(this);
                mCurrentAdLoader.requestAd(isIncoming, isBusiness, isInContacts, missedCall);
            } else {
                next();
            }
        } else {
            // A disabled profile is skipped without creating a loader.
            next();
        }
    }

    public Banners getBanners() {
        return banners;
    }

    public Context getParentActivity() {
        return context;
    }

    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            nextOnUIThread();
        }
    };

    public void next() {
        mHandler.post(mNext);
    }

    /**
     * Example: with three profiles and index 2, the index becomes 3, the single target is cleared
     * and onFailed is called; a null list always ends in onFailed.
     */
    public void nextOnUIThread() {
        //banners profile index
        index++;
        if (bannerProfiles != null && index < bannerProfiles.size()) {
            getBanner();
        } else {
            targeting.clearSingleTarget();
            callback.onFailed();
        }
    }

    private final Runnable mSuccess = new Runnable() {
        @Override
        public void run() {
            successOnUIThread();
        }
    };

    /**
     * The delay is in milliseconds and is passed to postDelayed; successdirect runs the same step
     * without posting.
     */
    public void success(int delay) {
        mHandler.postDelayed(mSuccess, delay);
    }

    public void successdirect() {
        successOnUIThread();
    }

    public void successOnUIThread() {
        try {
            clearSingleTarget();
            Logger.d("loader", "finish loading");
            callback.onSuccess(mCurrentAdLoader.getAdView());

        } catch (NullPointerException e) {
            // A missing loader or view ends the walk as a failure.
            callback.onFailed();
        }
    }

    /**
     * The container argument is not used; this only destroys the current loader.
     */
    public void displayAd(ViewGroup container) {
        mCurrentAdLoader.destroy();
    }

    public void clearSingleTarget() {
        targeting.clearSingleTarget();
    }

    /**
     * The ad location is read from the config on every call rather than cached.
     */
    public int adLocationProvider() {
        return AppServices.getInstance(context.getApplicationContext()).getConfig().getAdLocation();
    }
}
