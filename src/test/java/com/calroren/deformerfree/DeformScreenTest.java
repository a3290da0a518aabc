/*
 * Drives DeformScreen under Robolectric through the helpers statically imported from
 * DeformFixture. Those helpers open a photo or a project, send drags and touches, wait for
 * drawing, and return the shown bitmap and the shared document. Most tests snapshot the shown
 * bitmap, then act through view clicks, touch events or sensor events. They then compare pixels
 * with diffBox, sameAs or meanDiff and read the document's repers, power and preset state. A
 * change is checked to stay inside a box around the touch or inside FACE. Undo between rounds
 * returns the picture to the initial one, so each round starts clean.
 */
package com.calroren.deformerfree;

import static android.view.MotionEvent.*;
import static com.calroren.deformerfree.DeformFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import java.io.File;
import java.io.RandomAccessFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** DeformScreen with its document and engine: tools, presets, magic, undo, power, play, effects. */
@RunWith(RobolectricTestRunner.class)
public class DeformScreenTest {
  /** The face that DeformFixture.picture draws, with a margin. */
  private static final Rect FACE = new Rect(60, 90, 240, 310);
  /**
   * Plain activity that only serves as a Context for writing test pictures and reading system
   * services.
   */
  private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * Every non-face test starts from the same 300x400 picture, so the touch points below fall
   * inside it.
   */
  private ActivityController<DeformScreen> open() throws Exception {
    return openPhoto(picture(host, "photo.jpg", 300, 400, false));
  }

  /**
   * Waiting for drawing after each click makes shown() reflect the click's result rather than an
   * earlier frame.
   */
  private static void click(Activity a, int id) {
    a.findViewById(id).performClick();
    waitForDrawing();
  }

  /**
   * diffBox gives the bounding box of differing pixels, or null when none differ, which the first
   * assertion rejects; the box must then lie wholly inside area. Example: a change spanning
   * (100,150)-(200,250) passes for area (70,120)-(230,280).
   */
  private static void assertChangedOnlyWithin(Bitmap before, Rect area) {
    Rect changed = diffBox(before, shown());
    assertNotNull("nothing changed", changed);
    assertTrue(changed + " outside " + area, area.contains(changed));
  }

  @Test
  public void dragWithEachToolChangesThePictureAroundTheTouchOnly() throws Exception {
    DeformScreen ds = open().get();
    // Each tool is paired by index with a touch point in at; the undo tool reuses the move tool's
    // point (80, 90), where the first round left a change for it to take back.
    int[] tools = {R.id.tool_move, R.id.tool_zoomin, R.id.tool_zoomout, R.id.tool_rotleft,
        R.id.tool_rotright, R.id.tool_bomb, R.id.tool_undo};
    int[][] at = {{80, 90}, {230, 90}, {80, 210}, {230, 210}, {80, 330}, {230, 330}, {80, 90}};
    for (int i = 0; i < tools.length; i++) {
      click(ds, R.id.tools);
      click(ds, tools[i]);
      Bitmap before = shown();
      // The move tool drags 25 px sideways and the others only 3 px; every change must stay within
      // 80 px of the touch point on each side.
      drag(at[i][0], at[i][1], i == 0 ? 25 : 3, 0, 400);
      assertChangedOnlyWithin(before, new Rect(at[i][0] - 80, at[i][1] - 80, at[i][0] + 80, at[i][1] + 80));
      if (i == 0) { // a sideways move pushes sideways: the repers hold (x, y) pairs
        long x = 0, y = 0;
        // Sums |x| and |y| over the pairs; with an x total of 500, the y total must stay under 50
        // to pass.
        for (int k = 0; k < doc().repers.length; k += 2) {
          x += Math.abs(doc().repers[k]);
          y += Math.abs(doc().repers[k + 1]);
        }
        assertTrue(x + " " + y, y * 10 < x);
      }
    }
  }

  @Test
  public void sizeWidensAndStrengthDeepensTheTool() throws Exception {
    DeformScreen ds = open().get();
    // Small then large size at high strength compare widths; large size at high then low strength
    // compare depths.
    int[][] picks = {{R.id.tool_small, R.id.strength_h}, {R.id.tool_large, R.id.strength_h},
        {R.id.tool_large, R.id.strength_l}};
    int[] width = new int[3], depth = new int[3];
    for (int i = 0; i < 3; i++) {
      click(ds, R.id.tools);
      click(ds, picks[i][0]);
      click(ds, picks[i][1]);
      Bitmap before = shown();
      drag(150, 200, 30, 0, 300);
      // The width of the changed box measures the tool's reach, and the largest absolute reper
      // value measures its strongest displacement.
      width[i] = diffBox(before, shown()).width();
      for (int v : doc().repers) depth[i] = Math.max(depth[i], Math.abs(v));
      // Undoing before the next round makes each measurement start from the untouched photo.
      click(ds, R.id.undo);
    }
    assertTrue(width[0] < width[1]);
    assertTrue(depth[2] < depth[1]);
  }

  @Test
  public void eachPresetWithItsIconDeformsAroundTheFace() throws Exception {
    // A project with a detected face shows the presets bar; its gallery's first child is the row
    // holding one view per preset, in the order of doc().presets.
    DeformScreen ds = openProjectWithFace().get();
    assertEquals(View.VISIBLE, ds.findViewById(R.id.presets).getVisibility());
    ViewGroup row = (ViewGroup) ((ViewGroup) ds.findViewById(R.id.gallery_presets)).getChildAt(0);
    String[] presets = doc().presets;
    assertTrue(presets.length > 4);
    for (int i = 0; i < presets.length; i++) {
      File icon = new File(ds.getExternalCacheDir(), presets[i] + "_ico.jpg");
      // The test uses a preset's row only after that preset's icon file has appeared in the
      // external cache.
      waitFor(icon::exists);
      click(ds, R.id.presets);
      row.getChildAt(i).performClick();
      waitForDrawing();
      // Compared with the initial bitmap because the undo at the end of each round returns to it.
      assertChangedOnlyWithin(doc().getInitialBitmap(), FACE);
      click(ds, R.id.undo);
    }
  }

  @Test
  public void magicFromButtonLongPressDoubleTapAndShakeNeverRepeatsAPreset() throws Exception {
    // The accelerometer is added before the screen opens, so the screen has a sensor to register
    // its shake listener on.
    SensorManager sensors = (SensorManager) host.getSystemService(Activity.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    ActivityController<DeformScreen> c = openProjectWithFace();
    DeformScreen ds = c.get();
    int previous = -1;
    // Each round fires magic by a different route: the button, a long press on presets, a double
    // tap, then a shake.
    for (int i = 0; i < 4; i++) {
      if (i == 0) ds.findViewById(R.id.magic).performClick();
      else if (i == 1) ds.findViewById(R.id.presets).performLongClick();
      else if (i == 2) {
        // Two taps 150 ms apart at the same point, each 50 ms long, form the double tap.
        long t = SystemClock.uptimeMillis();
        PointF p = new PointF(150, 330);
        touch(t, t, ACTION_DOWN, p);
        touch(t, t + 50, ACTION_UP, p);
        touch(t + 150, t + 150, ACTION_DOWN, p);
        touch(t + 150, t + 200, ACTION_UP, p);
      } else {
        // Sensor timestamps are in nanoseconds, so n * 25_000_000 spaces the 20 events 25 ms
        // apart, each with 30 on the x axis.
        for (int n = 0; n < 20; n++) { // half a second of strong shaking
          shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
              .setSensor(accelerometer).setValues(new float[] {30, 0, 0}).setTimestamp(n * 25_000_000L).build());
        }
      }
      waitForDrawing();
      // The first argument is read before the assignment, so this compares the last preset value
      // with the new one and keeps the new one for the next round; starting at -1 lets the first
      // round pass on any value.
      assertNotEquals(previous, previous = doc().prevRandPresets);
      assertChangedOnlyWithin(doc().getInitialBitmap(), FACE);
    }
    // Thirty direct calls widen the check that no preset follows itself.
    for (int i = 0; i < 30; i++) {
      doc().getRandomFaceTool(ds);
      assertNotEquals(previous, previous = doc().prevRandPresets);
    }
    // Shake is heard only while the screen is in front.
    c.pause();
    // The shadow lists the registered sensor listeners: pause must leave none, and resume must
    // register at least one again.
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
    c.resume();
    assertFalse(shadowOf(sensors).getListeners().isEmpty());
    // Magic on the deformed picture before faces are known fades it and gives the screen back.
    doc().faceProcess = null;
    click(ds, R.id.magic);
    // After magic without faces, the tools button is enabled again.
    assertTrue(ds.findViewById(R.id.tools).isEnabled());
  }

  @Test
  public void undoAndRedoRestoreThePicturesInBothStyles() throws Exception {
    // Runs the same flow with the oldstyleundo preference off, then on; commit writes it before
    // the screen opens.
    for (boolean oldStyle : new boolean[] {false, true}) {
      PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("oldstyleundo", oldStyle).commit();
      ActivityController<DeformScreen> c = open();
      Bitmap photo = shown();
      drag(150, 200, 30, 0, 300);
      Bitmap deformed = shown();
      int undos = 0, redos = 0;
      // Undo is pressed while its button is visible, capped at 20 presses so a button that never
      // hides still ends the loop.
      for (; c.get().findViewById(R.id.undo).getVisibility() == View.VISIBLE && undos < 20; undos++) click(c.get(), R.id.undo);
      assertTrue(photo.sameAs(shown()));
      for (; c.get().findViewById(R.id.redo).getVisibility() == View.VISIBLE && redos < 20; redos++) click(c.get(), R.id.redo);
      assertTrue(deformed.sameAs(shown()));
      // One drag takes 8 undo steps in the old style and a single step in the new one, with as
      // many redos back.
      assertEquals(oldStyle ? 8 : 1, undos);
      assertEquals(undos, redos);
      // The screen is destroyed before the next iteration, so the next open reads the new
      // preference.
      c.pause().stop().destroy();
    }
  }

  @Test
  public void pinchAndPowerBarSetTheShownStrength() throws Exception {
    DeformScreen ds = open().get();
    Bitmap photo = shown();
    drag(150, 200, 30, 0, 300);
    Bitmap deformed = shown();
    click(ds, R.id.level);
    long t = SystemClock.uptimeMillis();
    PointF a = new PointF(100, 200), b = new PointF(200, 200), b2 = new PointF(150, 200);
    touch(t, t, ACTION_DOWN, a);
    // The second finger's pointer index goes in the bits above ACTION_POINTER_INDEX_SHIFT; that
    // finger moves from 100 px to 50 px from the first finger before lifting.
    touch(t, t, ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), a, b);
    touch(t, t, ACTION_MOVE, a, b2);
    touch(t, t, ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), a, b2);
    touch(t, t, ACTION_UP, a);
    waitForDrawing();
    // After the level button and this pinch, power is 32, and the shown picture is unlike both the
    // photo and the full deformation.
    assertEquals(32, doc().getPower());
    assertFalse(shown().sameAs(deformed) || shown().sameAs(photo));

    SeekBar bar = ds.findViewById(R.id.power);
    for (int action : new int[] {ACTION_DOWN, ACTION_MOVE, ACTION_UP})
      bar.dispatchTouchEvent(obtain(t, t, action, 0, bar.getHeight() / 2f, 0));
    waitForDrawing();
    assertEquals(0, doc().getPower());
    assertTrue(photo.sameAs(shown()));
  }

  @Test
  public void playAnimatesTheDeformationAndStopsAtFullPower() throws Exception {
    DeformScreen ds = open().get();
    drag(150, 200, 30, 0, 300);
    Bitmap deformed = shown();
    ds.findViewById(R.id.play).performClick();
    assertTrue(doc().isOnPlay());
    boolean moving = false;
    // Polls up to 20 times at 50 ms, one second in all, for a frame that differs from the
    // deformation.
    for (int i = 0; i < 20 && !moving; i++) {
      pause(50);
      moving = !deformed.sameAs(shown());
    }
    assertTrue(moving);
    click(ds, R.id.play);
    assertFalse(doc().isOnPlay());
    // Stopping play leaves the full deformation shown.
    assertTrue(deformed.sameAs(shown()));
  }

  @Test
  public void effectsModeShowsThreeLooksAndEffectNoRestoresThePicture() throws Exception {
    DeformScreen ds = open().get();
    drag(150, 200, 30, 0, 300);
    Bitmap deformed = shown();
    // next enters effects mode, which the visible effects bar confirms.
    click(ds, R.id.next);
    assertEquals(View.VISIBLE, ds.findViewById(R.id.bar_effects).getVisibility());
    Bitmap[] looks = new Bitmap[3];
    int[] buttons = {R.id.effect1, R.id.effect2, R.id.effect3};
    for (int i = 0; i < 3; i++) {
      click(ds, buttons[i]);
      looks[i] = shown();
      assertFalse(deformed.sameAs(looks[i]));
      // Each look must differ from the deformation and from every earlier look.
      for (int j = 0; j < i; j++) assertFalse(looks[j].sameAs(looks[i]));
    }
    click(ds, R.id.effectNo);
    assertTrue(deformed.sameAs(shown()));
    // Back leaves effects mode and hides the bar as INVISIBLE, not GONE.
    ds.onBackPressed();
    assertEquals(View.INVISIBLE, ds.findViewById(R.id.bar_effects).getVisibility());
  }

  @Test
  public void projectFileKeepsPictureDeformationAndFacesAndRefusesMismatchedSizes() throws Exception {
    DeformScreen ds = openProjectWithFace().get();
    // Magic gives the document a face deformation before it is written.
    click(ds, R.id.magic);
    File f = new File(ds.getCacheDir(), "round" + DeformerDoc.FTYPE);
    assertTrue(doc().writeToFile(f.getPath()));

    // A second document read from the same file must match the first in repers and face count, and
    // its picture must be within a mean difference under 10.
    DeformerDoc back = new DeformerDoc(true);
    assertTrue(back.readFromFile(f.getPath()));
    assertArrayEquals(doc().repers, back.repers);
    assertEquals(1, back.getNumFaces());
    assertTrue(meanDiff(doc().getInitialBitmap(), back.getInitialBitmap(), new Rect(0, 0, 300, 400)) < 10);
    // Running the same eye preset on both documents shows the stored face yields the same
    // deformation as the live one.
    doc().presetEyes(false, false);
    back.presetEyes(false, false);
    assertArrayEquals(doc().repers, back.repers);

    // Reads the int at offset 0 as the position of a second block, then the int there as an offset
    // within that block. It overwrites the int it points to with the stored width minus 2, after
    // which reading must fail.
    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
      int second = raf.readInt();
      raf.seek(second);
      raf.seek(second + raf.readInt());
      raf.writeInt(back.imageWidth - 2);
    }
    assertFalse(new DeformerDoc(true).readFromFile(f.getPath()));
  }
}
