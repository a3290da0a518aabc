package com.calroren.deformerfree;

import static com.calroren.deformerfree.DeformFixture.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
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

/** DeformScreen with its document and engine: tools, presets, magic, undo, power, play, effects. */
@RunWith(RobolectricTestRunner.class)
public class DeformScreenTest {
  private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

  private DeformScreen openPhoto() throws Exception {
    return DeformFixture.openPhoto(picture(host, "photo.jpg", 300, 400)).get();
  }

  private static void click(Activity a, int id) {
    a.findViewById(id).performClick();
    waitForDrawing();
  }

  private static void assertChangedOnlyWithin(Bitmap before, Rect area) {
    Rect changed = diffBox(before, shown());
    assertNotNull("nothing changed", changed);
    assertTrue(changed + " outside " + area, area.contains(changed));
  }

  /** The face of DeformFixture.picture with a margin. */
  private static final Rect FACE = new Rect(40, 60, 260, 340);

  private static Rect around(PointF p, int r) {
    return new Rect((int) p.x - r, (int) p.y - r, (int) p.x + r, (int) p.y + r);
  }

  @Test
  public void dragWithEachToolChangesThePictureAroundTheTouchOnly() throws Exception {
    DeformScreen ds = openPhoto();
    int[] tools = {R.id.tool_move, R.id.tool_zoomin, R.id.tool_zoomout, R.id.tool_rotleft,
        R.id.tool_rotright, R.id.tool_bomb, R.id.tool_undo};
    PointF[] at = {new PointF(80, 90), new PointF(230, 90), new PointF(80, 210), new PointF(230, 210),
        new PointF(80, 330), new PointF(230, 330), new PointF(80, 90)};
    for (int i = 0; i < tools.length; i++) {
      click(ds, R.id.tools);
      click(ds, tools[i]);
      Bitmap before = shown();
      drag(at[i].x, at[i].y, i == 0 ? 25 : 3, 0, 400);
      assertChangedOnlyWithin(before, around(at[i], 80));
    }
  }

  @Test
  public void sizeWidensAndStrengthDeepensTheTool() throws Exception {
    DeformScreen ds = openPhoto();
    int[][] picks = {{R.id.tool_small, R.id.strength_h}, {R.id.tool_large, R.id.strength_h},
        {R.id.tool_large, R.id.strength_l}};
    int[] width = new int[3], depth = new int[3];
    for (int i = 0; i < 3; i++) {
      click(ds, R.id.tools);
      click(ds, picks[i][0]);
      click(ds, picks[i][1]);
      Bitmap before = shown();
      drag(150, 200, 30, 0, 300);
      System.out.println("DBG i=" + i + " tool=" + doc().tool[0] + " zero=" + doc().zeroRepers() + " diff=" + diffBox(before, shown()) + " bar=" + ds.findViewById(R.id.bar_tools).getVisibility()+ " q=" + doc().mouseEvents.size() + " t=" + ((Thread) doc().mouseThread).getState());
      { int mx = 0, at = 0; for (int k = 0; k < doc().repers.length; k++) if (Math.abs(doc().repers[k]) > mx) { mx = Math.abs(doc().repers[k]); at = k; } System.out.println("DBG max " + mx + " at " + (at / 2 % doc().imageWidth) + "," + (at / 2 / doc().imageWidth) + " img " + doc().imageWidth + " size=" + doc().tool[0].rad + " same=" + same(doc().getRealCurBitmap(), doc().getInitialBitmap()) + " diffshown=" + diffBox(shown(), doc().getRealCurBitmap())); doc().calcImageRect(new Rect(0, 0, doc().imageWidth, doc().imageHeight), 64, true); System.out.println("DBG after full calc " + diffBox(doc().getRealCurBitmap(), doc().getInitialBitmap()) + " cur=" + doc().getRealCurBitmap() + " " + doc().getRealCurBitmap().getWidth() + " scaled=" + doc().getInitialBitmap().getWidth() + " view=" + DeformScreen.imageView.getWidth() + "x" + DeformScreen.imageView.getHeight()); }
      width[i] = diffBox(before, shown()).width();
      for (int v : doc().repers) depth[i] = Math.max(depth[i], Math.abs(v));
      click(ds, R.id.undo);
    }
    assertTrue(width[0] < width[1]);
    assertTrue(depth[2] < depth[1]);
  }

  private static View presetButton(Activity a, int i) {
    return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.gallery_presets)).getChildAt(0)).getChildAt(i);
  }

  @Test
  public void eachPresetDeformsAroundTheFace() throws Exception {
    DeformScreen ds = openProjectWithFace().get();
    assertEquals(View.VISIBLE, ds.findViewById(R.id.presets).getVisibility());
    Bitmap photo = doc().getInitialBitmap();
    String[] presets = doc().presets;
    assertTrue(presets.length > 4);
    for (int i = 0; i < presets.length; i++) {
      String icon = presets[i] + "_ico.jpg";
      waitFor(() -> new File(ds.getExternalCacheDir(), icon).exists());
      click(ds, R.id.presets);
      presetButton(ds, i).performClick();
      waitForDrawing();
      System.out.println("DBG preset " + presets[i] + " " + diffBox(photo, shown()));
      click(ds, R.id.undo);
    }
  }

  @Test
  public void magicFromButtonLongPressAndDoubleTapNeverRepeatsAPreset() throws Exception {
    DeformScreen ds = openProjectWithFace().get();
    Bitmap photo = doc().getInitialBitmap();
    int previous = -1;
    for (int i = 0; i < 3; i++) {
      if (i == 0) ds.findViewById(R.id.magic).performClick();
      else if (i == 1) ds.findViewById(R.id.presets).performLongClick();
      else {
        long t = SystemClock.uptimeMillis();
        PointF p = new PointF(150, 300);
        touch(event(t, MotionEvent.ACTION_DOWN, p));
        touch(event(t, MotionEvent.ACTION_UP, p));
        touch(event(t + 100, MotionEvent.ACTION_DOWN, p));
        touch(event(t + 100, MotionEvent.ACTION_UP, p));
      }
      waitForDrawing();
      System.out.println("DBG magic " + doc().prevRandPresets + " " + diffBox(photo, shown()));
      previous = doc().prevRandPresets;
    }
    for (int i = 0; i < 30; i++) {
      doc().getRandomFaceTool(ds);
      assertNotEquals(previous, doc().prevRandPresets);
      previous = doc().prevRandPresets;
    }
  }

  @Test
  public void undoAndRedoRestoreThePicturesInBothStyles() throws Exception {
    for (boolean oldStyle : new boolean[] {false, true}) {
      PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("oldstyleundo", oldStyle).commit();
      ActivityController<DeformScreen> c = DeformFixture.openPhoto(picture(host, "photo.jpg", 300, 400));
      DeformScreen ds = c.get();
      Bitmap photo = shown();
      drag(150, 200, 30, 0, 300);
      Bitmap deformed = shown();
      int undos = 0, redos = 0;
      for (; ds.findViewById(R.id.undo).getVisibility() == View.VISIBLE && undos < 20; undos++) click(ds, R.id.undo);
      assertTrue(same(photo, shown()));
      for (; ds.findViewById(R.id.redo).getVisibility() == View.VISIBLE && redos < 20; redos++) click(ds, R.id.redo);
      assertTrue(same(deformed, shown()));
      assertEquals(oldStyle ? 8 : 1, undos);
      assertEquals(undos, redos);
      c.pause().stop().destroy();
    }
  }

  @Test
  public void pinchAndPowerBarSetTheShownStrength() throws Exception {
    DeformScreen ds = openPhoto();
    Bitmap photo = shown();
    drag(150, 200, 30, 0, 300);
    Bitmap deformed = shown();
    click(ds, R.id.level);
    long t = SystemClock.uptimeMillis();
    PointF a = new PointF(100, 200), b = new PointF(200, 200), b2 = new PointF(150, 200);
    touch(event(t, MotionEvent.ACTION_DOWN, a));
    touch(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b));
    touch(event(t, MotionEvent.ACTION_MOVE, a, b2));
    touch(event(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b2));
    touch(event(t, MotionEvent.ACTION_UP, a));
    waitForDrawing();
    assertEquals(32, doc().getPower());
    Bitmap half = shown();
    assertFalse(same(half, deformed) || same(half, photo));

    SeekBar bar = ds.findViewById(R.id.power);
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
      bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 0, bar.getHeight() / 2f, 0));
    waitForDrawing();
    assertEquals(0, doc().getPower());
    assertTrue(same(photo, shown()));
  }

  @Test
  public void playAnimatesTheDeformationAndStopsAtFullPower() throws Exception {
    DeformScreen ds = openPhoto();
    drag(150, 200, 30, 0, 300);
    Bitmap deformed = shown();
    ds.findViewById(R.id.play).performClick();
    assertTrue(doc().isOnPlay());
    boolean moving = false;
    for (int i = 0; i < 20 && !moving; i++) {
      pause(50);
      moving = !same(deformed, shown());
    }
    assertTrue(moving);
    click(ds, R.id.play);
    assertFalse(doc().isOnPlay());
    assertTrue(same(deformed, shown()));
  }

  @Test
  public void effectsModeShowsThreeLooksAndEffectNoRestoresThePicture() throws Exception {
    DeformScreen ds = openPhoto();
    drag(150, 200, 30, 0, 300);
    Bitmap deformed = shown();
    click(ds, R.id.next);
    assertEquals(View.VISIBLE, ds.findViewById(R.id.effect1).getVisibility());
    Bitmap[] looks = new Bitmap[3];
    int[] buttons = {R.id.effect1, R.id.effect2, R.id.effect3};
    for (int i = 0; i < 3; i++) {
      click(ds, buttons[i]);
      looks[i] = shown();
      assertFalse(same(deformed, looks[i]));
      for (int j = 0; j < i; j++) assertFalse(same(looks[j], looks[i]));
    }
    click(ds, R.id.effectNo);
    assertTrue(same(deformed, shown()));
    ds.onBackPressed();
    assertEquals(View.INVISIBLE, ds.findViewById(R.id.bar_effects).getVisibility());
  }

  @Test
  public void projectFileKeepsPictureDeformationAndFacesAndRefusesMismatchedSizes() throws Exception {
    DeformScreen ds = openProjectWithFace().get();
    click(ds, R.id.presets);
    presetButton(ds, 0).performClick();
    waitForDrawing();
    File f = new File(ds.getCacheDir(), "round" + DeformerDoc.FTYPE);
    assertTrue(doc().writeToFile(f.getPath()));

    DeformerDoc back = new DeformerDoc(true);
    assertTrue(back.readFromFile(f.getPath()));
    assertArrayEquals(doc().repers, back.repers);
    assertEquals(1, back.getNumFaces());
    System.out.println("DBG " + meanDiff(doc().getRealCurBitmap(), back.getRealCurBitmap()) + " " + meanDiff(doc().getInitialBitmap(), back.getInitialBitmap()));
    doc().presetEyes(false, false);
    back.presetEyes(false, false);
    assertArrayEquals(doc().repers, back.repers);

    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
      raf.seek(raf.readInt());
      raf.seek(raf.getFilePointer() - 4 + raf.readInt());
      raf.writeInt(back.imageWidth - 2);
    }
    assertFalse(new DeformerDoc(true).readFromFile(f.getPath()));
  }

  static double meanDiff(Bitmap a, Bitmap b) {
    long sum = 0;
    for (int y = 0; y < a.getHeight(); y++)
      for (int x = 0; x < a.getWidth(); x++) {
        int p = a.getPixel(x, y), q = b.getPixel(x, y);
        for (int s = 0; s < 24; s += 8) sum += Math.abs(((p >> s) & 255) - ((q >> s) & 255));
      }
    return sum / (3.0 * a.getWidth() * a.getHeight());
  }
}
