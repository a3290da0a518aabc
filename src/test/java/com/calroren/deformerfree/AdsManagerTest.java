package com.calroren.deformerfree;

import static com.calroren.deformerfree.AdsHost.alerts;
import static com.calroren.deformerfree.AdsHost.idle;
import static com.calroren.deformerfree.AdsHost.message;
import static com.calroren.deformerfree.AdsHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest
{
	@Before
	public void setUp()
	{
		StartActivity.showAds = true;
		StartActivity.noAdsOnDeformScreen = false;
	}

	private static DeformScreen deformScreen(StartActivity start)
	{
		assertTrue(DeformerDocFactory.getDoc().loadImageFromAssets(start, "sample2.jpg"));
		DeformScreen screen = Robolectric.setupActivity(DeformScreen.class);
		idle();
		return screen;
	}

	private static void noNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	private static ViewGroup adsPlace(Activity activity)
	{
		return (ViewGroup) activity.findViewById(R.id.adsplace);
	}

	// With a network the deform screen's ads place shows the filled AdMob banner.
	@Test
	public void bannerFillsAdsPlace()
	{
		ViewGroup place = adsPlace(deformScreen(start()));
		assertEquals(1, place.getChildCount());
		TextView bar = (TextView) ((AdView) place.getChildAt(0)).getChildAt(0);
		assertEquals("Ad", bar.getText().toString());
	}

	// Without a network the AdMob banner fails and a Russian locale gets the Yandex banner too.
	@Test
	@Config(qualifiers = "ru-rRU")
	public void failedBannerFallsBackToYandexInRussia()
	{
		noNetwork();
		ViewGroup place = adsPlace(start());
		assertEquals(2, place.getChildCount());
		assertEquals(0, ((AdView) place.getChildAt(0)).getChildCount());
		assertTrue(place.getChildAt(1) instanceof BannerAdView);
	}

	@Test
	public void failedBannerAddsNoYandexOutsideRussia()
	{
		noNetwork();
		ViewGroup place = adsPlace(start());
		assertEquals(1, place.getChildCount());
		assertEquals(0, ((AdView) place.getChildAt(0)).getChildCount());
	}

	// The first back leaves a deform screen at once; the back on a second one goes on to the ads.
	private static DeformScreen backOnSecondScreen()
	{
		StartActivity start = start();
		DeformScreen first = deformScreen(start);
		first.findViewById(R.id.back).performClick();
		assertTrue(first.isFinishing());
		assertTrue(alerts().isEmpty());
		DeformScreen second = deformScreen(start);
		second.findViewById(R.id.back).performClick();
		return second;
	}

	// Every second back shows the loaded interstitial, then asks about the in-app purchase,
	// and "no" leaves.
	@Test
	public void everySecondBackShowsInterstitialThenAsksInApp()
	{
		DeformScreen screen = backOnSecondScreen();
		List<AlertDialog> shown = alerts();
		assertEquals(2, shown.size());
		assertEquals("Ad", message(shown.get(0)));
		assertEquals(screen.getString(R.string.askinapp), message(shown.get(1)));
		shown.get(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
	}

	// With no interstitial loaded (no network) the second back still asks about the purchase.
	@Test
	public void noInterstitialStillAsksInApp()
	{
		noNetwork();
		DeformScreen screen = backOnSecondScreen();
		List<AlertDialog> shown = alerts();
		assertEquals(1, shown.size());
		assertEquals(screen.getString(R.string.askinapp), message(shown.get(0)));
	}

	// In the EEA a first start asks for consent; non-personalized is stored as 0, is not asked
	// again, and makes the banner request non-personalized ads.
	@Test
	@Config(qualifiers = "de-rDE")
	public void consentChoiceIsStoredAndUsed()
	{
		StartActivity activity = start();
		assertEquals(1, alerts().size());
		shadowOf(alerts().get(0)).clickOnItem(1);
		assertEquals(0, Prefs.getGDPRConsent(activity));

		AdView banner = (AdView) adsPlace(start()).getChildAt(0);
		assertEquals(1, alerts().size());
		assertEquals("1", banner.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
	}

	// Ad-free stores no consent, so the next start asks again.
	@Test
	@Config(qualifiers = "de-rDE")
	public void adFreeStoresNoConsent()
	{
		StartActivity activity = start();
		shadowOf(alerts().get(0)).clickOnItem(2);
		assertEquals(-1, Prefs.getGDPRConsent(activity));
		start();
		assertEquals(2, alerts().size());
	}

	// Outside the EEA no consent form is shown.
	@Test
	public void noConsentFormOutsideEea()
	{
		start();
		assertTrue(alerts().isEmpty());
	}

	// The manifest registers BootReceiver for BOOT_COMPLETED, and the host's broadcast reaches it.
	@Test
	public void bootCompletedReachesBootReceiver()
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
		assertEquals(1, receivers.size());
		assertEquals(BootReceiver.class.getName(), receivers.get(0).activityInfo.name);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(boot).get(0) instanceof BootReceiver);
		app.sendBroadcast(boot);
		idle();
	}
}
