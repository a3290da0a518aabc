/*
 * Opens DeformScreen on a small solid-coloured JPEG through the shared document from
 * DeformerDocFactory. It then drives the screen's options menu, the Prefs screen and its tooltip
 * toast. The face search runs on another thread and posts back to the main looper, so every
 * opening waits for it with awaitFaces. The static helpers openDeformScreen, openSettings and tap
 * are also used from ParamsDialogTest.
 */
package com.calroren.deformerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The deform screen's menu (settings, about), the settings screen and the tooltip. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

  /** Loads a small picture into the document as StartActivity does and opens the deform screen. */
  static DeformScreen openDeformScreen() throws Exception {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    DeformerDocFactory.getDoc().prepare(host, false);
    // A 120x160 picture in one colour, written as a quality-90 JPEG to the cache so loadImage can
    // read it from a path.
    Bitmap bm = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
    bm.eraseColor(Color.rgb(200, 150, 120));
    File jpg = new File(host.getCacheDir(), "face.jpg");
    try (FileOutputStream out = new FileOutputStream(jpg)) {
      bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    assertTrue(DeformerDocFactory.getDoc().loadImage(jpg.getPath()));
    // The screen is built only after loadImage has succeeded on the shared document.
    DeformScreen screen = Robolectric.buildActivity(DeformScreen.class).setup().get();
    awaitFaces();
    return screen;
  }

  /** Waits for the face search that InitialScaleBitmap starts, then runs what it posts (postScale). */
  static void awaitFaces() throws InterruptedException {
    // Polls up to 200 times at 20 ms, four seconds in all, for the face search to set faceProcess.
    for (int i = 0; i < 200 && DeformerDocFactory.getDoc().faceProcess == null; i++) Thread.sleep(20);
    for (int i = 0; i < 10; i++) { // the search thread posts postScale right after setting faceProcess
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Fails the test if the search never set faceProcess within the wait.
    assertTrue(DeformerDocFactory.getDoc().faceProcess != null);
  }

  /** Opens Settings from the deform screen's menu. */
  static Prefs openSettings(DeformScreen screen) {
    shadowOf(screen).clickMenuItem(R.id.settings);
    // The menu click starts Prefs by intent, so Prefs is built from that same intent.
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(Prefs.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildActivity(Prefs.class, started).setup().get();
  }

  /** Taps the row of the preference with this key. */
  static void tap(Prefs prefs, String key) {
    ListView list = prefs.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Matches by identity between the adapter item and the preference found by key; an unknown
      // key clicks nothing.
      if (list.getAdapter().getItem(i) == prefs.getPreferenceScreen().findPreference(key)) {
        shadowOf(list).performItemClick(i);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void settingsFromMenuSetWhatPrefsReturns() throws Exception {
    DeformScreen screen = openDeformScreen();
    Prefs prefs = openSettings(screen);
    // darkbckg reads false before the tap and true after it.
    assertFalse(Prefs.darkBckg(screen));
    tap(prefs, "darkbckg");
    assertTrue(Prefs.darkBckg(screen));
    tap(prefs, "scaleto3_4");
    assertTrue(Prefs.getScaleTo3_4(screen));
  }

  @Test
  public void aboutFromMenu() throws Exception {
    DeformScreen screen = openDeformScreen();
    shadowOf(screen).clickMenuItem(R.id.about);
    Dialog about = ShadowDialog.getLatestDialog();
    assertTrue(about.isShowing());
    assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().startsWith("v."));
  }

  @Test
  public void tooltipShowsOncePerScreen() throws Exception {
    DeformScreen screen = openDeformScreen();
    // Opening the screen shows the move tip exactly once.
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(screen.getString(R.string.movetip), ShadowToast.getTextOfLatestToast());
    DeformerDocFactory.getDoc().faceProcess = null;
    // Clearing faceProcess lets awaitFaces wait for the new search this rescale starts.
    screen.InitialScaleBitmap(240, 320); // scaled again, as after a rotation
    awaitFaces();
    // Still one toast, because the second scale of the same screen shows no tip.
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void tooltipOffInSettingsShowsNone() throws Exception {
    DeformScreen screen = openDeformScreen();
    // One tap turns showtooltips off, and the reset drops the toasts counted so far, so the fresh
    // screen's count starts at zero.
    tap(openSettings(screen), "showtooltips");
    ShadowToast.reset();
    DeformerDocFactory.getDoc().faceProcess = null;
    Robolectric.buildActivity(DeformScreen.class).setup();
    awaitFaces();
    assertEquals(0, ShadowToast.shownToastCount());
  }
}
