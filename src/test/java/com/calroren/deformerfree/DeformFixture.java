package com.calroren.deformerfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import androidx.core.content.FileProvider;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Pictures, documents and gestures shared by the deform-screen and save/share tests. */
class DeformFixture {
  /** Eyes of the face that picture() draws, in its 300x400 pixels. */
  static final PointF LEFT_EYE = new PointF(130, 150), RIGHT_EYE = new PointF(170, 150);

  /**
   * Storage mounted, as on a device. Each test has its own folders, so the process-wide caches of
   * them (TempManager, FileProvider's roots) start anew.
   */
  static void freshStorage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ReflectionHelpers.setStaticField(TempManager.class, "instance", null);
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
  }

  static DeformerDoc doc() {
    return DeformerDocFactory.getDoc();
  }

  /** A w x h JPEG: a checkerboard (so any displacement shows), with a face drawn over it if asked. */
  static File picture(Activity a, String name, int w, int h, boolean face) throws Exception {
    Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bm);
    c.scale(w / 300f, h / 400f);
    Paint p = new Paint();
    for (int y = 0; y < 400; y += 10)
      for (int x = 0; x < 300; x += 10) {
        p.setColor(((x + y) / 10) % 2 == 0 ? Color.rgb(40, 90, 200) : Color.rgb(240, 220, 60));
        c.drawRect(x, y, x + 10, y + 10, p);
      }
    if (face) {
      p.setColor(Color.rgb(230, 180, 150));
      c.drawOval(100, 110, 200, 240, p);
      p.setColor(Color.BLACK);
      c.drawCircle(LEFT_EYE.x, LEFT_EYE.y, 6, p);
      c.drawCircle(RIGHT_EYE.x, RIGHT_EYE.y, 6, p);
      c.drawRect(130, 200, 170, 206, p);
    }
    File f = new File(a.getExternalFilesDir(null), name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return f;
  }

  /** Opens a photo as StartActivity does: prepare, loadImage, then DeformScreen. */
  static ActivityController<DeformScreen> openPhoto(File photo) {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    doc().prepare(a, false);
    doc().loadImage(photo.getPath());
    return start();
  }

  /**
   * Opens, as a saved project does, a 300x400 picture whose face the camera path (addFace) gave:
   * the project is written by writeToFile and read back by readFromFile.
   */
  static ActivityController<DeformScreen> openProjectWithFace() throws Exception {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    doc().prepare(a, false);
    DeformerDoc d = new DeformerDoc(true);
    d.loadImage(picture(a, "face.jpg", 300, 400, true).getPath());
    d.scaleBitmap(a, 400, 400, true, false);
    d.faceProcess = new FaceProcess();
    d.faceProcess.startFacesFromCamera();
    d.faceProcess.addFace(new Face(new Rect(100, 110, 200, 240), Arrays.asList(
        new FaceLandmark(FaceLandmark.LEFT_EYE, LEFT_EYE),
        new FaceLandmark(FaceLandmark.RIGHT_EYE, RIGHT_EYE))), 300, 400);
    File project = new File(a.getCacheDir(), "face" + DeformerDoc.FTYPE);
    d.writeToFile(project.getPath());
    doc().readFromFile(project.getPath());
    return start();
  }

  private static ActivityController<DeformScreen> start() {
    ActivityController<DeformScreen> c = Robolectric.buildActivity(DeformScreen.class).setup();
    waitFor(() -> doc().faceProcess != null);
    pause(100);
    return c;
  }

  /** Real time for the app's worker and timer threads, with the main looper kept running. */
  static void pause(long ms) {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() <= end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  static void waitFor(BooleanSupplier done) {
    for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) pause(10);
    if (!done.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** Waits for the queued moves and any animation (it disables the views), then for the redraws. */
  static void waitForDrawing() {
    waitFor(() -> doc().mouseEvents.isEmpty());
    pause(150);
    waitFor(() -> DeformScreen.imageView.isEnabled());
    pause(100);
  }

  static Bitmap shown() {
    return ((BitmapDrawable) DeformScreen.imageView.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, false);
  }

  /** Sends a touch with its fingers at points of the picture. */
  static void touch(long down, long time, int action, PointF... imagePts) {
    int n = imagePts.length;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      float[] v = {imagePts[i].x, imagePts[i].y};
      DeformScreen.imageView.getImageMatrix().mapPoints(v);
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = v[0];
      coords[i].y = v[1];
    }
    DeformScreen.imageView.dispatchTouchEvent(
        MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  /** A one-finger drag by (dx, dy) picture pixels, held holdMs (timed tools act while held). */
  static void drag(float x, float y, float dx, float dy, long holdMs) {
    long down = SystemClock.uptimeMillis();
    touch(down, down, MotionEvent.ACTION_DOWN, new PointF(x, y));
    for (int i = 1; i <= 5; i++) {
      touch(down, down, MotionEvent.ACTION_MOVE, new PointF(x + dx * i / 5, y + dy * i / 5));
      pause(holdMs / 5);
    }
    touch(down, down, MotionEvent.ACTION_UP, new PointF(x + dx, y + dy));
    waitForDrawing();
  }

  /** The box of the pixels that differ between a and b, or null when none does. */
  static Rect diffBox(Bitmap a, Bitmap b) {
    Rect r = null;
    for (int y = 0; y < a.getHeight(); y++)
      for (int x = 0; x < a.getWidth(); x++)
        if (a.getPixel(x, y) != b.getPixel(x, y)) {
          if (r == null) r = new Rect(x, y, x + 1, y + 1);
          else r.union(x, y);
        }
    return r;
  }

  /** Mean absolute difference per colour channel over r. */
  static double meanDiff(Bitmap a, Bitmap b, Rect r) {
    long sum = 0;
    for (int y = r.top; y < r.bottom; y++)
      for (int x = r.left; x < r.right; x++) {
        int p = a.getPixel(x, y), q = b.getPixel(x, y);
        for (int s = 0; s < 24; s += 8) sum += Math.abs(((p >> s) & 255) - ((q >> s) & 255));
      }
    return sum / (3.0 * r.width() * r.height());
  }
}
