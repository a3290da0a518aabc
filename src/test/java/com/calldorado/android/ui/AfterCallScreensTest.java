/*
 * Each test builds a host intent, runs BannerLoadingService with it through runService, and checks
 * which screen it started and the extras it passed. Other tests then show that screen and read its
 * header, its visible texts, the events stored in the SDK's database, and the call intent it
 * starts. where2go 2 leads to AfterCallActivity and 3 to the redial screens, and the business,
 * contact and missed flags pick the screen, the zone and the header.
 */
package com.calldorado.android.ui;

import static com.calldorado.android.ui.AfterCall.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import com.calldorado.android.view.cristian.RatingView;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BannerLoadingService starts the screens; AfterCallActivity and ResultActivity show them. */
@RunWith(RobolectricTestRunner.class)
public class AfterCallScreensTest {

  @Test
  public void afterCallPreloadsThenStartsTheAfterCallScreen() {
    // With the default config the service preloads, so postLoading is false and no zone is passed.
    Intent started = runService(hostIntent(2, false, false, false, null, search(false, "Acme")));
    assertEquals(AfterCallActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getBooleanExtra("isIncoming", false));
    assertFalse(started.getBooleanExtra("postLoading", true));
    assertNull(started.getStringExtra("zone"));
  }

  @Test
  public void redialOfMissedBusinessCallStartsTheResultScreen() {
    // Redial of a missed business call goes to ResultActivity; the same call not missed falls back
    // to AfterCallActivity.
    Intent started = runService(hostIntent(3, true, false, true, null, search(false, "Acme")));
    assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
    assertFalse(started.getBooleanExtra("isIncoming", true));
    started = runService(hostIntent(3, true, false, false, null, search(false, "Acme")));
    assertEquals(AfterCallActivity.class.getName(), started.getComponent().getClassName());
  }

  @Test
  public void postLoadingPassesTheZoneToTheScreen() {
    sdk().getConfig().setPostLoading(true);
    // The zone joins the call's kind, phonebook, business and position: missed, in contacts,
    // business gives "missed_in_phonebook_business_bottom".
    Intent started = runService(hostIntent(2, true, true, true, "14:05", search(false, "Acme")));
    assertEquals("missed_in_phonebook_business_bottom", started.getStringExtra("zone"));
    assertTrue(started.getBooleanExtra("postLoading", false));
  }

  @Test
  public void nothingStartsUnlessTheCallStateIsIdle() {
    // Call state 1 is not idle, so neither the preload nor the post-loading path starts a screen
    // and runService returns null.
    sdk().getCallData().setCallState(1);
    assertNull(runService(hostIntent(2, false, false, false, null, search(false, "Acme"))));
    sdk().getConfig().setPostLoading(true);
    assertNull(runService(hostIntent(2, false, false, false, null, search(false, "Acme"))));
  }

  /**
   * Finds the header by its content description "HeaderText"; returns null if no TextView carries
   * it.
   */
  private static String header(int where2go, boolean inContacts, boolean missed, String time) {
    AfterCallActivity screen = show(AfterCallActivity.class,
        runService(hostIntent(where2go, false, inContacts, missed, time, search(false, "Acme"))));
    for (TextView t : all(content(screen), TextView.class)) {
      if ("HeaderText".contentEquals(t.getContentDescription())) return t.getText().toString();
    }
    return null;
  }

  @Test
  public void headerTellsTheKindOfCall() {
    assertEquals("Call with an unknown number", header(2, false, false, null));
    assertEquals("Call with a contact", header(2, true, false, null));
    // A time from the host intent is shown as given.
    assertEquals("Missed call at 14:05", header(2, false, true, "14:05"));
    assertEquals("No answer", header(3, true, true, null));
    Calendar time = Calendar.getInstance();
    time.set(Calendar.HOUR_OF_DAY, 9);
    time.set(Calendar.MINUTE, 7);
    sdk().getCallData().setCallTime(time.getTime());
    // With no time in the intent the header takes the stored call time and pads it to two digits
    // each, so 9:07 shows as "09:07".
    assertEquals("Missed call at 09:07", header(2, false, true, null));
  }

  @Test
  public void afterCallShowsTheItemAndStoresOneImpression() {
    AfterCallActivity screen = afterCall(search(false, "Acme"));
    // "5550" is the first item's number, and the subtitle names the call as incoming and not in
    // the contacts.
    assertTrue(texts(content(screen)).containsAll(asList("Acme", "5550", "Incoming call, not in your contacts")));
    assertTrue(all(content(screen), RatingView.class).isEmpty());
    // Rating is off for this item, so no RatingView is shown, and the only event is the
    // impression: rating 0, comment null, source "source0".
    assertEquals(asList("IMPRESSION COMPLETED 5550 source0 0 null"), events());
  }

  @Test
  public void contactScreensTheConfigTurnsOffFinishWithoutAnImpression() {
    // With contact screens turned off, both the plain contact call and the missed business contact
    // finish at once and store nothing.
    sdk().getConfig().setShowAfterCallForContacts(false);
    assertTrue(show(AfterCallActivity.class, runService(
        hostIntent(2, false, true, false, null, search(false, "Ann")))).isFinishing());
    assertTrue(show(AfterCallActivity.class, runService(
        hostIntent(2, true, true, true, "14:05", search(false, "Bolt")))).isFinishing());
    afterCall(search(false, "Acme"));
    assertEquals(asList("IMPRESSION COMPLETED 5550 source0 0 null"), events());
  }

  @Test
  public void sentReviewIsStoredAsAReviewEvent() {
    // Only the first item allows rating, so exactly one RatingView is shown; its bar, text and
    // button feed the REVIEW row stored after the impression.
    AfterCallActivity screen = afterCall(search(true, "Acme"));
    RatingView rating = all(content(screen), RatingView.class).get(0);
    all(rating, RatingBar.class).get(0).setRating(2);
    all(rating, EditText.class).get(0).setText("Rude");
    all(rating, Button.class).get(0).performClick();
    assertEquals(asList("IMPRESSION COMPLETED 5550 source0 0 null",
        "REVIEW COMPLETED 5550 source0 2 Rude"), events());
  }

  @Test
  public void callKeyTracksTheCallThenCallsTheItem() {
    sdk().getConfig().setTracking("track", "key", "user");
    AfterCallActivity screen = afterCall(search(false, "Acme"));
    // onKeyDown returns true to claim the call key; the tracking event is written first, then
    // ACTION_CALL dials the first item's number.
    assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL)));
    assertTrue(app().getSharedPreferences("calldorado_stats", 0).getString("last_call_event", "")
        .startsWith("Calldorado completed call user call|track|key|"));
    Intent call = shadowOf(app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:5550", call.getDataString());
  }

  @Test
  public void resultScreenListsEveryItemInOrderAndStoresOneImpression() {
    ResultActivity screen = show(ResultActivity.class,
        runService(hostIntent(3, true, false, true, null, search(false, "Acme", "Bolt", "Cork"))));
    RecyclerView list = all(content(screen), RecyclerView.class).get(0);
    assertEquals(3, list.getChildCount());
    // Only the first row carries "Best match", and the second row opens with "Other results:
    // Acme".
    assertEquals(asList("Best match", "Acme", "5550"), texts(list.getChildAt(0)));
    assertEquals(asList("Other results: Acme", "Bolt", "5551"), texts(list.getChildAt(1)));
    assertEquals(asList("Cork", "5552"), texts(list.getChildAt(2)));
    // On the redial screen the event stores the item id "id0" where the after-call screen stores
    // its source.
    assertEquals(asList("IMPRESSION REDIAL 5550 id0 0 null"), events());
  }
}
