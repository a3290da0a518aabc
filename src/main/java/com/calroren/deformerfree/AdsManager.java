/*
 * Runs the app's banner ads, full-screen ads and GDPR consent flow through static state shared by
 * all callers. At start, initOnStart asks for consent info when no consent is stored, then
 * initializes the Google Mobile Ads SDK and the Yandex ads SDK. startAdsInView puts an AdMob
 * banner into the activity's ads container and falls back to a Yandex banner for a Russian country
 * locale if the AdMob load fails. initInter preloads an AdMob interstitial and, for that locale, a
 * Yandex one into static fields. showWallAdd later shows whichever is ready on every second call
 * and may then offer the in-app purchase dialog.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class AdsManager
{
	/**
	 * Marks AdMob as the banner network; usedBanerAds is compared with it to choose the AdMob
	 * banner and interstitial paths.
	 */
	static final int ADMOB_ID = 1;
	/**
	 * Starts as ADMOB_ID, so every AdMob branch below is taken unless this is changed at runtime.
	 */
	static int usedBanerAds = ADMOB_ID;
	final static boolean useOguru = true;
	
	final static String adMobAppID = "ADMOB_APP_ID";
	static String adMobBannerID = "ADMOB_BANNER_ID";
	static String adMobInterstitialID = "ADMOB_INTERSTITIAL_ID";
	static String adMobPublisherID = "ADMOB_PUBLISHER_ID";
	
	static String yandexBannerID = "YANDEX_BANNER_ID";
	static String yandexFullScreenID = "YANDEX_FULLSCREEN_ID";

	static Object interstitial;
	static InterstitialAd interstitialAd;
	static boolean showFullScreenAd;
	
	static ProgressDialog progress;

	/**
	 * Set only by initInter's load callback and cleared on failure, so non-null means an AdMob
	 * interstitial is ready for showNotOguruWallAdd.
	 */
	private static InterstitialAd mInterstitialAd;
    /**
     * Set only after a successful Yandex load, and cleared when loading fails or the locale is not
     * Russian.
     */
    private static com.yandex.mobile.ads.interstitial.InterstitialAd mInterstitialAdYandex;

	/**
	 * Kept in a field so the listener's onConsentFormLoaded can reach the form, which is built
	 * after the listener is created.
	 */
	static ConsentForm mForm;	
	
	/**
	 * Returns true only when an active network exists and reports itself both connected and
	 * available; a null active network counts as offline.
	 */
	static boolean checkInet(Activity parent)
	{
	    ConnectivityManager cm = (ConnectivityManager)
	    		parent.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo == null) return false;
	    if (!netInfo.isConnected()) return false;
	    if (!netInfo.isAvailable()) return false;
	    return true;
	}

	/**
	 * The consent update is asynchronous, so the outcome arrives in the listener; adsLayout is
	 * only passed on to showConsent.
	 */
	public static void checkGDPRDataUsage(final Activity activity, final View adsLayout)
	{
		ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
		String[] publisherIds = {adMobPublisherID};
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
        {
		    @Override
		    public void onConsentInfoUpdated(ConsentStatus consentStatus)
		    {
				ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
				// The OrUnknown check treats an undetermined location like the EEA, so the form is
				// also shown when the location cannot be resolved.
				boolean isEEA = consentInformation.isRequestLocationInEeaOrUnknown();
				Prefs.setGDPRValid(activity, isEEA);
				if (isEEA)
				{
					showConsent(activity, adsLayout);
				}
			}
		    // A failure stores nothing, so a consent value still at -1 makes initOnStart request
		    // the update again on the next start.
		    @Override
		    public void onFailedToUpdateConsentInfo(String errorDescription)
		    {
		    }
		});
	}

	/**
	 * Builds a form offering personalized, non-personalized and ad-free choices; it is shown only
	 * from onConsentFormLoaded because it must finish loading first.
	 */
	private static void showConsent(final Activity activity, final View adsLayout)
	{
		URL privacyUrl = null;
		try
		{
		    privacyUrl = new URL("http://www.company.example/privacypolicy.html");
		}
		catch (MalformedURLException e)
		{
		    e.printStackTrace();
		}

		mForm = new ConsentForm.Builder(activity, privacyUrl)
		    .withListener(new ConsentFormListener()
		    {
		        @Override
		        public void onConsentFormLoaded()
		        {
						if (mForm != null) mForm.show();
		        }		        

				@Override
		        public void onConsentFormOpened()
		        {
		        }

		        @Override
		        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
		        {		        	
					// The ad-free choice starts the purchase flow and stores no consent value.
					if (userPrefersAdFree)
					{
						StartActivity.inapp(activity);
					}
					else
					{
						switch (consentStatus)
						{
							case NON_PERSONALIZED:
								Prefs.setGDPRConsent(activity, 0); // 0-false, 1-true, -1-not set
								break;
							case PERSONALIZED:
								Prefs.setGDPRConsent(activity, 1); // 0-false, 1-true, -1-not set
								break;
							// UNKNOWN leaves the stored value unchanged, so an unset consent is
							// asked for again on a later start.
							case UNKNOWN:
								break;
						}
					}
		        }

		        @Override
		        public void onConsentFormError(String errorDescription)
		        {
		        }

		    }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().withAdFreeOption().build();
		// Loading is asynchronous; display and the user's choice come back through the listener
		// above.
		mForm.load();
	}

	/**
	 * Any Throwable from consent or SDK setup is caught and dropped here, so a failure never
	 * propagates out of this call.
	 */
	public static void initOnStart(final StartActivity activity)
	{
		try
		{
			int gdprConcent = Prefs.getGDPRConsent(activity);
			if (gdprConcent == -1)
			{
				// Passing null is fine because showConsent never uses the layout argument.
				checkGDPRDataUsage(activity, null);
			}
			
			// AdMob is initialized only when it is the chosen banner network, while Yandex below
			// is initialized on every call.
			if (usedBanerAds == ADMOB_ID)
			{
				MobileAds.initialize(activity, new OnInitializationCompleteListener()
				{
		            @Override
		            public void onInitializationComplete(InitializationStatus initializationStatus)
					{
					}
				});
			}
			com.yandex.mobile.ads.common.MobileAds.initialize(activity, new com.yandex.mobile.ads.common.InitializationListener()
			{
				@Override
				public void onInitializationCompleted()
				{
					// Считаем, что SDK готова к работе
				}
			});

		} catch (Throwable e) {
		}
	}	
	
	// Yandex banner is shown only for Russian locale
	private static void startYandexAdsInView(Activity activity)
	{
		// From API 24 the first entry of the locale list is the primary locale; older versions
		// expose a single locale field.
		String currentCountry;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			LocaleList currentLocale = activity.getResources().getConfiguration().getLocales();
			currentCountry = currentLocale.get(0).getCountry();
		}
		else
		{
			Locale deviceLocale = activity.getResources().getConfiguration().locale;
			currentCountry = deviceLocale.getCountry();
		}		
		
		// For example, ru_RU gives "RU", which compares equal to "ru" and continues, while en_US
		// gives "US" and returns with no banner.
		if (currentCountry.compareToIgnoreCase("ru") != 0) return;

		LinearLayout adsLayout = (LinearLayout) activity.findViewById(R.id.adsplace);
		// Without the adsplace container in the current layout, no Yandex banner is created.
		if (adsLayout == null) return;

		final BannerAdView mAdView = new BannerAdView(activity);
		mAdView.setAdUnitId(yandexBannerID);
		// Requests a sticky banner sized for a width of 320.
		mAdView.setAdSize(AdSize.stickySize(320));
		adsLayout.addView(mAdView);
		
		AdRequest adRequest = new AdRequest.Builder()
							.build();
		
	    mAdView.setBannerAdEventListener(new BannerAdEventListener() {
	        @Override
	        public void onAdLoaded() {
	        }

	        @Override
	        public void onAdFailedToLoad(final AdRequestError error) {
	        	error.getDescription();
	        }

	        @Override
	        public void onAdClicked() {
	        }

	        @Override
	        public void onLeftApplication() {
	        }

	        @Override
	        public void onReturnedToApplication() {
	        }

	        @Override
	        public void onImpression(ImpressionData data) {
	        }
	    });
	    
		// The load starts only after the listener is attached, so no load event is missed.
		mAdView.loadAd(adRequest);
	}
	
	public static void stopAds(Activity activity)
	{
	}

	public static void startAds(Activity activity)
	{
	}
	
	/**
	 * Returns the AdMob banner view, or null when AdMob is not selected; a stored consent of 0
	 * forces the banner path on regardless.
	 */
	public static View startAdsInView(final Activity activity)
	{
		try {
		    Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}	
		
		boolean useBaner = (usedBanerAds == ADMOB_ID);
		if (Prefs.getGDPRConsent(activity) == 0) useBaner = true;
		
		if (useBaner)
		{
			AdView mAdView = new AdView(activity);
			mAdView.setAdUnitId(adMobBannerID);
	        mAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);

			LinearLayout adsLayout = (LinearLayout) activity.findViewById(R.id.adsplace);
			// The banner is still loaded and returned when the container is missing, just not
			// attached to any layout.
			if (adsLayout != null) adsLayout.addView(mAdView);
			
			com.google.android.gms.ads.AdRequest adRequest;
			// Only a stored value of 0 (the non-personalized choice) adds the npa extra; 1 or
			// unset -1 sends a default request.
			if (Prefs.getGDPRConsent(activity) == 0)
			{
			    Bundle extras = new Bundle();
			    extras.putString("npa", "1"); // non-personalized ads
			    
				adRequest = new com.google.android.gms.ads.AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
			}		
			else
			{
				adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
			}
			
			mAdView.setAdListener(new AdListener()
			{
				@Override
				public void onAdFailedToLoad(LoadAdError adError) 
				{
					// On AdMob failure a Yandex banner is added to the same container, but only
					// for a Russian country locale.
					startYandexAdsInView(activity);						
				}					
			});
			mAdView.loadAd(adRequest);
			
			return mAdView;
		}
		else
		{
			return null;
		}
	}

	public static void stopAdsInView(Activity activity, View adsView)
	{
	}

	/**
	 * No dialog is shown when inAppMethod is 0 or canInapp is false; with isOnBack the activity is
	 * just finished.
	 */
	static void askInApp(final Activity activity, final boolean isStartActivity, final boolean isOnBack)
	{
		if (StartActivity.inAppMethod == 0)
		{
			if (isOnBack) activity.finish();
			return;
		}

		if (!StartActivity.canInapp)
		{
			if (isOnBack) activity.finish();
			return;
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String askinapp = activity.getString(R.string.askinapp);
		String yes = activity.getString(R.string.yes);
		String no = activity.getString(R.string.no);
		// Not cancelable, so the dialog closes only through one of the two buttons.
		builder.setMessage(askinapp)
				   .setCancelable(false)
				   .setPositiveButton(yes, new DialogInterface.OnClickListener() 
				   {
						public void onClick(final DialogInterface dialog, int id) 
						{
							dialog.cancel();
							if (isStartActivity)
							{
								((StartActivity)activity).inapp();
							}
							else
							{
								// From any other activity, Yes only acts on back, by setting the
								// flag for StartActivity and finishing.
								if (isOnBack)
								{
									StartActivity.callInAppOnStart = true;
									activity.finish();
								}
							}
						}
				   })
				   .setNegativeButton(no, new DialogInterface.OnClickListener() 
				   {
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
							// No on back clears callInAppOnStart before finishing.
							if (isOnBack)
							{
								StartActivity.callInAppOnStart = false;
								activity.finish();
							}
						}
				   });
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void initInter(final Activity activity)
	{
		final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

		RequestConfiguration configuration = MobileAds.getRequestConfiguration()
				.toBuilder()
				.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
		        .build();
		
	    Bundle extras = new Bundle();
	    // These extras ask for G-rated, non-personalized ads whatever consent is stored, and apply
	    // to the request passed to load below.
	    extras.putString("max_ad_content_rating", "G");
	    extras.putString("npa", "1"); // non-personalized ads
	    
		com.google.android.gms.ads.AdRequest request = new com.google.android.gms.ads.AdRequest.Builder()
				.addNetworkExtrasBundle(AdMobAdapter.class, extras)
				.build();
	    
		InterstitialAd.load(activity, adMobInterstitialID, request, new InterstitialAdLoadCallback()
		{
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd)
			{
				// The mInterstitialAd reference will be null until
				// an ad is loaded.
				mInterstitialAd = interstitialAd;
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError)
			{
				// Clearing the field lets showNotOguruWallAdd fall back to the Yandex ad.
				mInterstitialAd = null;
			}
		});

		// The Yandex load starts whatever the AdMob outcome, so both ads may end up ready.
		initInterYandex(activity);
	}

	/**
	 * Uses the same country test as the banner; outside Russia the field is cleared so no Yandex
	 * interstitial is shown.
	 */
	public static void initInterYandex(final Activity activity)
	{
		String currentCountry;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			LocaleList currentLocale = activity.getResources().getConfiguration().getLocales();
			currentCountry = currentLocale.get(0).getCountry();
		}
		else
		{
			Locale deviceLocale = activity.getResources().getConfiguration().locale;
			currentCountry = deviceLocale.getCountry();
		}		
		
		if (currentCountry.compareToIgnoreCase("ru") != 0)
		{
            mInterstitialAdYandex = null;
			return;
		}

		final com.yandex.mobile.ads.interstitial.InterstitialAd interstitialAd = new com.yandex.mobile.ads.interstitial.InterstitialAd(activity);
		interstitialAd.setAdUnitId(yandexFullScreenID);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Создание слушателя для рекламы
        interstitialAd.setInterstitialAdEventListener(new InterstitialAdEventListener() {
            // The field is assigned only here, so the show path never gets an ad that has not
            // finished loading.
            @Override
            public void onAdLoaded() {
                // Вызывается, когда загрузка рекламы завершена.
				mInterstitialAdYandex = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(final AdRequestError error) {
                // Вызывается, если при загрузке рекламы произошли ошибки или данные не были получены за отведенное время.
				mInterstitialAdYandex = null;
            }

            @Override
            public void onAdClicked() {
                // Вызывается при нажатии на рекламный объект.
            }

            @Override
            public void onLeftApplication() {
                // Вызывается, когда показ рекламы привел к добавлению приложения в фоновый режим
            }

            @Override
            public void onReturnedToApplication() {
                // Вызывается, когда показ рекламы привел к тому, что пользователь вернулся в приложение.
            }

            @Override
            public void onImpression(final ImpressionData impressionData) {
            }

            @Override
            public void onAdDismissed() {
                // Вызывается, когда экран с рекламой был закрыт.
            }

			@Override
			public void onAdShown()
			{				
			}
        });

        interstitialAd.loadAd(adRequest);
	}

	/**
	 * AdMob is preferred and Yandex is used only when no AdMob ad is loaded; if neither is ready
	 * nothing is shown.
	 */
	private static void showNotOguruWallAdd(final Activity activity, final boolean isOnBack)
	{
		if (usedBanerAds == ADMOB_ID)
		{
			if (mInterstitialAd != null)
			{
				mInterstitialAd.show(activity);
			}
			else if (mInterstitialAdYandex != null)
			{
				mInterstitialAdYandex.show();
			}
		}			
	}
	
	/**
	 * Returns early, finishing on back, when showAds is false.
	 */
	public static void showWallAdd(final Activity activity, boolean isStartActivity, final boolean isOnBack)
	{
		if (!StartActivity.showAds)
		{
			if (isOnBack) activity.finish();
			return;
		}

		// full screen ad is shown on every second call
		SharedPreferences prefs = activity.getSharedPreferences("wallads", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The counter increments on each call that passes the showAds check: counts 1 and 3 skip,
		// 2 and 4 show an ad.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		// commit writes synchronously, so the new count is stored before the parity check.
		editor.commit();
		if ((launch_count % 2) != 0)
		{
			if (isOnBack) activity.finish();
			return;
		}

		showNotOguruWallAdd(activity, isOnBack);
		
		// askInApp also decides when the activity finishes on back, immediately without a dialog
		// or after a button press.
		askInApp(activity, isStartActivity, isOnBack);
	}		
	
	public static void processBootReceiver(Context context)
	{
	}
}
