/*
 * Checks the two save-parameter dialogs through Robolectric's ShadowAlertDialog. Each test shows a
 * dialog with okCalls::add as the save callback, changes widgets, presses a button, then reads the
 * stored values back through Prefs. OK must store the picks and call the callback once with the
 * activity. The don't-show box makes the next show call the callback at once without a dialog, and
 * cancel stores nothing and skips the callback. The last test reaches the MP4 dialog from the
 * Prefs screen through PrefsTest.tap.
 */
package com.calroren.deformerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Mp4ParamsDialog and GifParamsDialog: what they store and when they run the save. */
@RunWith(RobolectricTestRunner.class)
public class ParamsDialogTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * Collects the activity handed to the save callback, one entry per call.
   */
  private final List<Activity> okCalls = new ArrayList<>();

  private static void click(AlertDialog dialog, int id) {
    dialog.findViewById(id).performClick();
  }

  private static void ok(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs work the click posted, so stored values and callbacks are in
    // place before the asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void mp4StoresPickAndDontShowSkipsNextTime() {
    // Storing 10 beforehand shows the dialog opens on the stored rate.
    Prefs.setMp4Fps(activity, 10);
    new Mp4ParamsDialog().show(activity, okCalls::add);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(R.id.fps10, ((RadioGroup) dialog.findViewById(R.id.fps)).getCheckedRadioButtonId());
    // Progress 6 on the seek bar below stores a duration of 7: the stored value is one more than
    // the progress.
    click(dialog, R.id.fps15);
    ((SeekBar) dialog.findViewById(R.id.seekDuration)).setProgress(6);
    click(dialog, R.id.loop);
    // Read after clicking the box and before OK; the stored value must end as its opposite.
    boolean loop = Prefs.getMp4Loop(activity);
    click(dialog, R.id.dontshow);
    ok(dialog);
    assertEquals(15, Prefs.getMp4Fps(activity));
    assertEquals(7, Prefs.getMp4Duration(activity));
    assertEquals(!loop, Prefs.getMp4Loop(activity));
    assertEquals(1, okCalls.size());
    assertSame(activity, okCalls.get(0));

    // With the box checked, the second show opens no dialog and calls the save callback directly,
    // making two calls.
    ShadowAlertDialog.reset();
    new Mp4ParamsDialog().show(activity, okCalls::add);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(2, okCalls.size());
  }

  @Test
  public void gifStoresPickAndDontShowSkipsNextTime() {
    new GifParamsDialog().show(activity, okCalls::add);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Progress 3, set next, stores a duration of 4.
    click(dialog, R.id.fps15);
    ((SeekBar) dialog.findViewById(R.id.seekDuration)).setProgress(3);
    click(dialog, R.id.dither);
    boolean dither = Prefs.getGifDither(activity);
    click(dialog, R.id.dontshow);
    ok(dialog);
    assertEquals(15, Prefs.getGifFps(activity));
    assertEquals(4, Prefs.getGifDuration(activity));
    assertEquals(!dither, Prefs.getGifDither(activity));
    assertEquals(1, okCalls.size());

    ShadowAlertDialog.reset();
    new GifParamsDialog().show(activity, okCalls::add);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(2, okCalls.size());
  }

  @Test
  public void cancelStoresNothingAndSkipsTheSave() {
    new GifParamsDialog().show(activity, okCalls::add);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    click(dialog, R.id.fps5);
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The fps5 pick is dropped, leaving the rate at 10, and the callback never runs.
    assertEquals(10, Prefs.getGifFps(activity));
    assertTrue(okCalls.isEmpty());
  }

  /** After don't-show, Settings still opens the dialogs (without the box) to change the values. */
  @Test
  public void settingsEntryEditsVideoParamsAfterDontShow() {
    Prefs.setMp4Dontshow(activity, true);
    Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
    PrefsTest.tap(prefs, "mp4params");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // From Settings the box is GONE, and the dontshow flag stays true after OK.
    assertEquals(View.GONE, dialog.findViewById(R.id.dontshow).getVisibility());
    click(dialog, R.id.fps30);
    ok(dialog);
    assertEquals(30, Prefs.getMp4Fps(prefs));
    assertTrue(Prefs.getMp4Dontshow(prefs));
    // OK both stores the rate and dismisses the dialog.
    assertFalse(dialog.isShowing());
  }
}
