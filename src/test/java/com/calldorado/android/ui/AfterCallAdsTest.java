/*
 * Each test sets the banner zone for this screen to a list of BannerProfiles, opens the after-call
 * screen through the AfterCall helpers, then reads the texts in its ad container and the counters
 * in the stats preferences. Post-loading on means the screen's AdViewNew walks the profiles
 * itself; off means the service preloads through AdController before it starts the screen. The
 * created and takeFirstProfile helpers stop the screen right after create, so destroy can land
 * while a waterfall step is still posted on the main looper.
 */
package com.calldorado.android.ui;

import static com.calldorado.android.ui.AfterCall.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import com.calldorado.android.ad.AdViewNew;
import com.calldorado.data.BannerProfile;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The ad waterfalls: AdViewNew in the after-call screen (post-loading) and AdController (preload). */
@RunWith(RobolectricTestRunner.class)
public class AfterCallAdsTest {
  /**
   * The zone afterCall's intent maps to: a completed call, not in the phonebook, not a business
   * (compare "missed_in_phonebook_business_bottom" in the screens tests).
   */
  private static final String ZONE = "completed_not_in_phonebook_unknown_bottom";

  private static BannerProfile profile(String provider, String unit, boolean enabled) {
    return new BannerProfile(provider, unit, "BANNER", enabled);
  }

  private static AfterCallActivity screen(boolean postLoading, BannerProfile... profiles) {
    sdk().getConfig().setPostLoading(postLoading);
    // With no profiles the zone is left unset, so the screen finds no profile at all.
    if (profiles.length > 0) sdk().getBanners().setZone(ZONE, profiles);
    return afterCall(search(false, "Acme"));
  }

  /**
   * For example ["Ad · Pubnative"] when that network fills, or an empty list when nothing does.
   */
  private static List<String> ad(AdActivity screen) {
    return texts(screen.adViewContainer);
  }

  @Test
  public void adViewSkipsDisabledProfilesAndUnknownProviders() {
    // Disabled smaato and the unknown "acme" are both passed over, so pubnative is the first to
    // load, and one fill is counted.
    AfterCallActivity screen = screen(true, profile("smaato", "s1", false),
        profile("acme", "a1", true), profile("pubnative", "p1", true));
    assertEquals(asList("Ad · Pubnative"), ad(screen));
    assertEquals(1, stat("ad_filled"));
  }

  @Test
  public void adViewMovesPastAFailingNetworkAndShowsTheFirstFill() {
    // The mopub profile's empty unit fails, facebook fills, and the walk stops there, so smaato is
    // never loaded.
    AfterCallActivity screen = screen(true, profile("mopub", "", true),
        profile("facebook", "f1", true), profile("smaato", "s1", true));
    assertTrue(ad(screen).contains("Ad · Facebook"));
    assertFalse(ad(screen).contains("Ad · Smaato"));
    assertEquals(1, stat("ad_filled"));
    assertEquals(0, stat("ad_unfilled"));
  }

  @Test
  public void noProfileOrNoFillReportsUnfilledAndTargetingNotReady() {
    // Both cases run in one test, so ad_unfilled counts up: 1 after the empty zone, 2 after the
    // failing flurry profile.
    assertEquals(Collections.emptyList(), ad(screen(true)));
    assertEquals(1, stat("ad_unfilled"));
    assertFalse(sdk().getTargeting().isReady());
    assertEquals(Collections.emptyList(), ad(screen(true, profile("flurry", "", true))));
    assertEquals(2, stat("ad_unfilled"));
  }

  /** The post-loading screen created, its ad view's first step still posted. */
  private static ActivityController<AfterCallActivity> created(BannerProfile... profiles) {
    sdk().getConfig().setPostLoading(true);
    sdk().getBanners().setZone(ZONE, profiles);
    // create() alone leaves the ad view's first posted step unrun, unlike show(), which idles the
    // looper.
    Intent started = runService(hostIntent(2, false, false, false, null, search(false, "Acme")));
    return Robolectric.buildActivity(AfterCallActivity.class, started).create();
  }

  /** Runs the screen's tasks until its ad view has taken up the first profile. */
  private static void takeFirstProfile(ActivityController<AfterCallActivity> screen) {
    // Steps the looper one task at a time, so the loop ends as soon as a profile is taken and
    // before its load can finish.
    AdViewNew adView = all(content(screen.get()), AdViewNew.class).get(0);
    while (adView.getCurrent() == null) shadowOf(Looper.getMainLooper()).runOneTask();
  }

  @Test
  public void destroyBeforeAFillReportsTheAdAborted() {
    ActivityController<AfterCallActivity> screen = created(profile("pubnative", "p1", true));
    takeFirstProfile(screen);
    screen.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, stat("ad_aborted"));
    assertEquals(0, stat("ad_filled"));
  }

  @Test
  public void destroyCancelsTheWaterfallStepStillPosted() {
    // The first case destroys while the create step is still posted; the second puts a disabled
    // profile first, so a later step is still queued when destroy comes.
    created(profile("pubnative", "p1", true)).destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("create step", 0, stat("ad_filled"));
    ActivityController<AfterCallActivity> screen =
        created(profile("smaato", "s1", false), profile("pubnative", "p1", true));
    takeFirstProfile(screen);
    screen.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("next step", 0, stat("ad_filled"));
  }

  @Test
  public void preloadWalksTheLoadersAndHandsTheFillToTheScreen() {
    // On the preload path the loaders skip disabled smaato, unknown acme and failing mopub;
    // pubnative fills, so the second smaato is never tried.
    AfterCallActivity screen = screen(false, profile("smaato", "s1", false),
        profile("acme", "a1", true), profile("mopub", "", true), profile("pubnative", "p1", true),
        profile("smaato", "s2", true));
    assertEquals(asList("Ad · Pubnative"), ad(screen));
    assertEquals(1, stat("banner_shown"));
  }

  @Test
  public void failedPreloadLaunchesTheScreenWithoutABanner() {
    // The screen is still started after the only loader fails, only with an empty ad container.
    AfterCallActivity screen = screen(false, profile("facebook", "", true));
    assertEquals(0, screen.adViewContainer.getChildCount());
    assertEquals(1, stat("banner_not_shown"));
  }

  @Test
  public void dfpAdapterAppliesASizeList() {
    // The size list's first entry, 300:100, is in dp; at density 1.5 the bar would be 450 by 150
    // pixels, with the int cast truncating.
    AfterCallActivity screen =
        screen(true, new BannerProfile("dfp", "d1", "300:100,MEDIUM_RECTANGLE", true));
    ViewGroup.LayoutParams bar =
        all(screen.adViewContainer, PublisherAdView.class).get(0).getChildAt(0).getLayoutParams();
    float dp = screen.getResources().getDisplayMetrics().density;
    assertEquals((int) (300 * dp), bar.width);
    assertEquals((int) (100 * dp), bar.height);
  }
}
