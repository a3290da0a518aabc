/*
 * Runs an ad waterfall for one zone: the zone's banner profiles are tried in order, and for each
 * enabled one an adapter for its provider is built and asked for an ad. Every step is posted to
 * mHandler, so adapter callbacks on any thread only queue work. A failing adapter calls next,
 * which moves index forward and posts the next creation step. A filling adapter calls
 * refreshAdView, which adds its view and reports a fill. Running past the last profile reports no
 * fill and marks targeting not ready, and destroy drops pending steps and releases the current
 * adapter.
 */
package com.calldorado.android.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import core.Logger;
import core.AppServices;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.android.Banners;
import com.calldorado.android.Targeting;
import com.calldorado.android.ad.adaptor.AdAdapter;
import com.calldorado.android.ad.adaptor.DfpAdapter;
import com.calldorado.android.ad.adaptor.FacebookNativeAdapter;
import com.calldorado.android.ad.adaptor.FlurryAdapter;
import com.calldorado.android.ad.adaptor.MopubAdapter;
import com.calldorado.android.ad.adaptor.PubnativeAdapter;
import com.calldorado.android.ad.adaptor.SmaatoAdapter;
import com.calldorado.data.BannerProfile;

import java.util.ArrayList;

public class AdViewNew extends FrameLayout {

    private String TAG = "CIA ADVIEW NEW";

    /**
     * Position in bannerProfiles of the profile being tried; it starts at 0 and only
     * nextOnUIThread changes it, by one each time.
     */
    private int index = 0;

    private ArrayList<BannerProfile> bannerProfiles = null;

    /**
     * View taken from the current adapter once it fills; destroy hides it, and the refresh guard
     * compares against it to skip a repeat refresh.
     */
    public ViewGroup adcontainer;

    private BannerProfile current;
    private Activity activity;
    private Banners banners;
    private Targeting targeting;
    /**
     * Adapter for the profile at index; replaced whenever an enabled profile is reached, and set
     * to null by destroy so a second destroy does nothing.
     */
    private AdAdapter mCurrentAdAdapter;
    private String zone;
    protected boolean isIncoming;
    protected boolean isBusiness;
    protected boolean isInContacts;
    protected boolean missedCall;

    private static final int MAKE_VISIBLE = 0;
    private static final int ANIMATION_COMPLETE = 2;
    /**
     * Set by the first fill; destroy reads it to decide whether abort stats are sent.
     */
    protected boolean completedLoading = false;

    public AdViewNew(Activity activity, String zone, boolean isIncoming, boolean isBusiness, boolean isInContacts, boolean missedCall) {
        super(activity);
        this.activity = activity;
        this.isIncoming = isIncoming;
        this.isBusiness = isBusiness;
        this.isInContacts = isInContacts;
        this.missedCall = missedCall;
        Logger.debug(TAG, "constructor");
        AppServices appServices = AppServices.getInstance(getContext().getApplicationContext());
        banners = appServices.getBanners();
        targeting = appServices.getTargeting();

        this.zone = zone;
        // May be null or empty; the first creation step then goes straight to next, which ends the
        // waterfall with a no-fill report.
        bannerProfiles = banners.getBannerProfiles(banners.findZone(this.zone));

        // mHandler and the runnables are field initializers, which run before this constructor
        // body, so posting here already works.
        load();
    }


    public BannerProfile getCurrent() {
        return current;
    }

    public Activity getActivity() {
        return activity;
    }

    private void load() {
        mHandler.post(mCreateAdAdapter);

    }

    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructed
     * this view. Only MAKE_VISIBLE is handled; other message codes are ignored.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MAKE_VISIBLE:
                    setVisibility(VISIBLE);
                    break;

            }
        }
    };

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private final Runnable mCreateAdAdapter = new Runnable() {
        public void run() {
            createAdAdapterOnUiThread();
        }
    };

    /**
     * Steps still posted to the handler are dropped. Abort stats go out only for an adapter that
     * has not filled. A second call does nothing because the adapter is cleared.
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mCurrentAdAdapter != null) {
            if (!completedLoading) {
                CalldoradoStatsReceiver.sendAdAbortedStats(getActivity(), isIncoming, isBusiness, isInContacts, missedCall);
            }

            mCurrentAdAdapter.destroy();

            if(adcontainer != null){
                adcontainer.setVisibility(GONE);
            }

            mCurrentAdAdapter = null;
        }
    }


    /**
     * Adapters pass the milliseconds between their own construction and their load or error
     * callback.
     */
    public void printTime(String partnerName, long time) {
        Logger.debug("BANNERTIME", partnerName + " : " + time + " milli");
    }

    /**
     * Example with three profiles where only the second is enabled: index 0 goes to next, index 1
     * builds its adapter, and if that fails, index 2 goes to next and the list is exhausted.
     */
    private void createAdAdapterOnUiThread() {
        if (bannerProfiles == null || bannerProfiles.isEmpty()) {
            next();
            return;
        }

        current = bannerProfiles.get(index);
        current.markActive(current);
        if (current.isEnabled()) {
            String partner = current.getProvider();
            // The adapter still held is one that failed, so it is destroyed before it is dropped.
            if (mCurrentAdAdapter != null) {
                mCurrentAdAdapter.destroy();
            }
            mCurrentAdAdapter = null;
            // Providers are matched ignoring case, so "DFP" and "dfp" both build a DfpAdapter. An
            // unknown provider leaves the adapter null, and the step falls through to next.
            if (partner.equalsIgnoreCase("dfp")) {
                mCurrentAdAdapter = new DfpAdapter(this);
            } else if (partner.equalsIgnoreCase("smaato")) {
                mCurrentAdAdapter = new SmaatoAdapter(this);
            } else if (partner.equalsIgnoreCase("mopub")) {
                mCurrentAdAdapter = new MopubAdapter(this);
            } else if (partner.equalsIgnoreCase("facebook")) {
                mCurrentAdAdapter = new FacebookNativeAdapter(this);
            } else if (partner.equalsIgnoreCase("flurry")) {
                mCurrentAdAdapter = new FlurryAdapter(this);
            } else if (partner.equalsIgnoreCase("pubnative")) {
                mCurrentAdAdapter = new PubnativeAdapter(this);
            }

            if (mCurrentAdAdapter != null) {
                mCurrentAdAdapter.requestAd();
                mCurrentAdAdapter.setCallInfo(isIncoming, isBusiness, isInContacts, missedCall);
            } else {
                next();
            }


        } else {
            next();
        }

    }

    public void next() {
        mHandler.post(mNext);
    }

    private final Runnable mNext = new Runnable() {
        public void run() {
            nextOnUIThread();
        }
    };


    /**
     * Example with two profiles: a failure at index 1 makes index 2, which is not below size 2, so
     * no-fill stats go out and nothing more is posted.
     */
    public void nextOnUIThread() {
        index++;
        if (bannerProfiles != null && index < bannerProfiles.size()) {
            load();
        } else {
            CalldoradoStatsReceiver.sendAdFillStats(getActivity(), isIncoming, isBusiness, isInContacts, missedCall, false);

            if (targeting != null) {
                targeting.markNotReady();
            }

        }
    }

    private void adClickedCount(Activity activity) {
    }

    private void adImpressionCount(Activity activity) {
    }


    public void onAdReadyToBeShown(Activity activity) {

    }

    public void onAdImpression(Activity activity) {
        adImpressionCount(activity);
    }

    public void onAdClicked(Activity activity) {
        adClickedCount(activity);
    }

    public void refreshAdView() {
        mHandler.post(mUpdateAdView);

    }

    private final Runnable mUpdateAdView = new Runnable() {
        public void run() {
            refreshAdViewOnUiThread();
        }
    };

    /**
     * Runs once for each posted fill callback. The first pass marks completion and sends fill
     * stats, even if the adapter then yields no view.
     */
    private void refreshAdViewOnUiThread() {
        // A refresh of the ad already shown from this adapter is neither counted nor added again.
        if (completedLoading && mCurrentAdAdapter != null && mCurrentAdAdapter.getAdView() == adcontainer) {
            return;
        }
        completedLoading = true;
        Logger.debug(TAG, "done send stats - filled");
        CalldoradoStatsReceiver.sendAdFillStats(getActivity(), isIncoming, isBusiness, isInContacts, missedCall, true);
        try {
            if (mCurrentAdAdapter != null) {
                adcontainer = mCurrentAdAdapter.getAdView();
                if (adcontainer != null) {
                    addView(adcontainer);
                    setVisibility(VISIBLE);
                } else {
                    // A null view from the adapter hides this layout rather than adding an empty
                    // child.
                    setVisibility(GONE);
                }

            } else {
                // With no adapter held, any earlier child views are removed and the layout is
                // hidden.
                removeAllViews();
                setVisibility(GONE);
            }
        } catch (Exception e) {
            Logger.error("calldoradoApp", "refreshAdViewOnUiThread Exception " + e.getMessage());
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        getParent();
    }


}
