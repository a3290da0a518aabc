/*
 * Runs after a call to preload a banner and then open the post-call screen. It reads a destination
 * code and call flags from the start intent. When ad loading is enabled and post-loading is off,
 * it asks an AdController for a banner, waiting for the network when needed; the controller
 * answers through onSuccess or onFailed, which put the banner, or null, into AdActivity's static
 * slot before launching. Otherwise the slot is cleared and the screen is launched at once. The
 * service stops itself after each launch attempt.
 */
package com.calldorado.android.ui;

import android.app.Service;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;

import core.Logger;
import core.NetworkWaitTask;
import core.ViewUtils;
import core.AppServices;
import core.NetworkReadyCallback;

import com.calldorado.android.ui.banners.AdControlCallback;
import com.calldorado.android.ui.banners.AdController;

public class BannerLoadingService extends Service implements AdControlCallback {
    /**
     * Kept so launchActivity can forward every original extra, with its own flags added, to the
     * screen.
     */
    Bundle extras = null;
    /**
     * Destination code from the intent; 2 and 3 are the values handled by getZone and
     * launchActivity.
     */
    int where2go = 0;
    AdController adController = null;
    boolean postLoading, isBusiness, isInContacts, missedCall;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Without extras nothing happens and START_STICKY_COMPATIBILITY is returned. With extras,
        // START_STICKY lets the system restart the service after it is killed, possibly with a
        // null intent, which takes the no-extras path.
        if (intent != null && intent.getExtras() != null) {


            extras = intent.getExtras();

            Logger.i(BannerLoadingService.class.getName(), "onStartCommand");
            for (String key : extras.keySet()) {
                Logger.i(BannerLoadingService.class.getName(), "KEY:" + key + " ,VALUE:" + extras.get(key));
            }

            // Missing keys read as 0 or false.
            where2go = extras.getInt("where2go");
            isBusiness = extras.getBoolean("isBusiness");
            isInContacts = extras.getBoolean("isInContacts");
            missedCall = extras.getBoolean("missedCall");

            if (AppServices.getInstance(getApplicationContext()).getConfig().isAdLoadingEnabled() &&
                    !AppServices.getInstance(getApplicationContext()).getConfig().isPostLoading()) {

                // When connected, the banner loads now. Otherwise a NetworkWaitTask calls
                // loadBanner once the network is ready, whether the state is connecting or fully
                // down.
                if (ViewUtils.isNetworkConnected(this)) {
                    loadBanner();

                } else if (!ViewUtils.isNetworkConnected(this) && ViewUtils.getNetworkState(this) == NetworkInfo.State.CONNECTING) {
                    // Wait for the network before loading the banner
                    new NetworkWaitTask(this, new NetworkReadyCallback() {
                        @Override
                        public void onNetworkReady() {
                            loadBanner();

                        }
                    }).execute();

                } else if (!ViewUtils.isNetworkConnected(this)) {
                    new NetworkWaitTask(this, new NetworkReadyCallback() {
                        @Override
                        public void onNetworkReady() {
                            loadBanner();

                        }
                    }).execute();


                } else {
                    Logger.d(BannerLoadingService.class.getName(), "Banner loading is post ui or " +
                            "user is premium");
                    AdActivity.setContainer(null);
                    launchActivity();
                }
            }
            else {
                Logger.d(BannerLoadingService.class.getName(), "Banner loading is post ui or " +
                        "user is premium");
                AdActivity.setContainer(null);
                launchActivity();

            }
            return START_STICKY;
        }
        return START_STICKY_COMPATIBILITY;
    }


    /**
     * Builds the zone name from the missed, business and contact flags, and sets postLoading as a
     * side effect: true for 2, false for 3. For example, 2 with a missed business call from
     * outside the contacts gives missed_not_in_phonebook_business_bottom. For 3, missed calls get
     * redial_ names, while completed calls reuse the completed_ names of 2. Other codes return
     * null.
     */
    private String getZone() {
        String zone = null;
        switch (where2go) {
            case 2:
                //AfterCall
                postLoading = true;
                if (missedCall) {
                    zone = isBusiness ? isInContacts ?
                            "missed_in_phonebook_business_bottom" :
                            "missed_not_in_phonebook_business_bottom" :
                            isInContacts ?
                                    "missed_in_phonebook_unknown_bottom" :
                                    "missed_not_in_phonebook_unknown_bottom";
                } else {
                    zone = isBusiness ? isInContacts ?
                            "completed_in_phonebook_business_bottom" :
                            "completed_not_in_phonebook_business_bottom" :
                            isInContacts ?
                                    "completed_in_phonebook_unknown_bottom" :
                                    "completed_not_in_phonebook_unknown_bottom";
                }
                break;
            case 3:
                //Redial
                postLoading = false;

                if (missedCall) { //is missed
                    zone = isBusiness ? isInContacts ?
                            "redial_in_phonebook_business_bottom" :
                            "redial_not_in_phonebook_business_bottom" :
                            isInContacts ?
                                    "redial_in_phonebook_unknown_bottom" :
                                    "redial_not_in_phonebook_unknown_bottom";
                } else {
                    //is completed
                    zone = isBusiness ? isInContacts ?
                            "completed_in_phonebook_business_bottom" :
                            "completed_not_in_phonebook_business_bottom" :
                            isInContacts ?
                                    "completed_in_phonebook_unknown_bottom" :
                                    "completed_not_in_phonebook_unknown_bottom";
                }
                break;
        }
        return zone;
    }

    private void loadBanner() {
        // getZone also sets postLoading, so it must run before the controller is built with that
        // flag.
        String zone = getZone();

        adController = new AdController(getApplicationContext(), zone, this, postLoading,
                isBusiness, isInContacts, missedCall);
        if (adController != null) {
            adController.getBanner();
        }

    }


    private void launchActivity() {
        Intent activityIntent = null;

        switch (where2go) {
            case 2:
                //AfterCall
                activityIntent = new Intent(this, AfterCallActivity.class);
                break;

            case 3:
                // Case 3 opens ResultActivity only for missed business calls, and only when the
                // support RecyclerView class can be loaded. Every other case of 2 or 3 opens
                // AfterCallActivity.
                try {
                    Class.forName("android.support.v7.widget.RecyclerView");
                    if (isBusiness && missedCall) {
                        activityIntent = new Intent(this, ResultActivity.class);
                    } else {
                        activityIntent = new Intent(this, AfterCallActivity.class);
                    }

                } catch (ClassNotFoundException ex) {

                    activityIntent = new Intent(this, AfterCallActivity.class);
                }


                break;

        }

        // Started from a service, so NEW_TASK is required to launch an activity; the screen is
        // also kept out of the recents list.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_FROM_BACKGROUND);

        // isIncoming is true only for destination 2.
        extras.putBoolean("isIncoming", (where2go == 2) ? true : false);
        extras.putBoolean("isBusiness", isBusiness);
        extras.putBoolean("isInContacts", isInContacts);

        // Zone and postLoading true are forwarded only when config enables post-loading, so the
        // screen builds its own ad; otherwise it shows the handed-over banner.
        if (AppServices.getInstance(getApplicationContext()).getConfig().isPostLoading()) {
            extras.putString("zone", getZone());
            extras.putBoolean("postLoading", true);

        } else {
            extras.putBoolean("postLoading", false);
        }
        extras.putBoolean("missedCall", missedCall);

        activityIntent.putExtras(extras);

        // The screen starts only while the call state is 0, but the service stops either way.
        if (AppServices.getInstance(getApplicationContext()).getCallData().getCallState() == 0) {
            startActivity(activityIntent);
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onSuccess(ViewGroup container) {
        Logger.d(BannerLoadingService.class.getName(), "onSucces");

        // Hands the loaded banner to the next AdActivity through the static slot.
        AdActivity.setContainer(container);
        // On success the launch depends on call state 0, and in any other state the service only
        // stops. Failure launches unconditionally, with no banner.
        if (AppServices.getInstance(getApplicationContext()).getCallData().getCallState() == 0) {
            launchActivity();
        } else {
            stopSelf();
        }
    }

    @Override
    public void onFailed() {
        Logger.d(BannerLoadingService.class.getName(), "onFailed");
        // With the slot cleared, showLoaderView adds no banner to the screen.
        AdActivity.setContainer(null);
        launchActivity();
    }
}
