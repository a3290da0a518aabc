/*
 * Robolectric tests of StartActivity, the start screen. They cover the demo project listed at
 * launch, a photo from the gallery picker or the camera, a shared image, a tap on a project, the
 * list reloading after a save, an unreadable pick, the menu and back, and a flag set elsewhere
 * that is handled on resume. The tests share the static flags on StartActivity and the one
 * document from DeformerDocFactory. Helpers build JPEG bytes, wait for the project list to fill,
 * and check that DeformScreen was started on a red picture of a given size.
 */
package com.calroren.deformerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
  /**
   * A content uri with no provider behind it; each test that uses it registers a byte stream for
   * it on the shadow content resolver before the activity reads it.
   */
  private static final Uri PICKED = Uri.parse("content://gallery/images/1");

  @Before
  public void reset() throws Exception {
    // Storage, the needLoadProjects flag and the shared document are reset so that each test
    // starts from the same state.
    DeformFixture.freshStorage();
    StartActivity.needLoadProjects = false;
    DeformerDocFactory.getDoc().freeAll();
  }

  /**
   * Returns the bytes of a solid-colour JPEG at quality 95; because JPEG is lossy, assertOpened
   * checks the colour against a range rather than an exact value.
   */
  private static byte[] jpeg(int w, int h, int color) {
    Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bm.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
    return out.toByteArray();
  }

  /**
   * Runs the main looper up to 800 times, sleeping 25 ms each time, so the wait lasts at most
   * about 20 s, until the list has at least rows children; the list fills after other work ends,
   * not during setup. On a timeout it still returns the list, so the caller's count assertion is
   * what fails.
   */
  private static LinearLayout projects(Activity a, int rows) throws Exception {
    LinearLayout list = a.findViewById(R.id.projects);
    for (int i = 0; i < 800 && list.getChildCount() < rows; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    return list;
  }

  private static ActivityController<StartActivity> launch(Intent intent) throws Exception {
    // setup() takes the activity through create, start, resume and visible; the wait that follows
    // ensures the demo project row exists before any test touches the list.
    ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, intent).setup();
    projects(c.get(), 1);
    return c;
  }

  /** The picker or camera the activity started for a result. */
  private static ShadowActivity.IntentForResult forResult(Activity a) {
    // Robolectric records startActivityForResult in the plain started-activities queue as well, so
    // that entry is taken off first; a later getNextStartedActivity then returns DeformScreen
    // instead of the picker.
    shadowOf(a).getNextStartedActivity();
    return shadowOf(a).getNextStartedActivityForResult();
  }

  private static StartActivity launch() throws Exception {
    return launch(new Intent(Intent.ACTION_MAIN)).get();
  }

  /** DeformScreen was started on the document holding a w x h red picture. */
  private static void assertOpened(Activity a, int w, int h) {
    // Example: for 120 x 80 the centre pixel read is (60, 40), and it must have red above 200 with
    // green and blue below 50.
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(DeformScreen.class.getName(), next.getComponent().getClassName());
    Bitmap bm = DeformerDocFactory.getDoc().initialImage;
    assertEquals(w, bm.getWidth());
    assertEquals(h, bm.getHeight());
    int px = bm.getPixel(w / 2, h / 2);
    assertTrue(Color.red(px) > 200 && Color.green(px) < 50 && Color.blue(px) < 50);
  }

  @Test
  public void launchListsDemoProject() throws Exception {
    StartActivity a = launch();
    LinearLayout list = a.findViewById(R.id.projects);
    assertEquals(1, list.getChildCount());
    assertTrue(((ProjectView) list.getChildAt(0)).hasBitmaps());
    String dir = DeformerDocFactory.getDoc().getDeformationsPath(a);
    assertTrue(new File(dir, "sample2" + DeformerDoc.FTYPE).exists());
  }

  @Test
  public void openPhotoFromPick() throws Exception {
    // A phone with a large heap.
    shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(512);
    StartActivity a = launch();
    a.findViewById(R.id.photo).performClick();
    ShadowActivity.IntentForResult pick = forResult(a);
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    assertEquals("image/*", pick.intent.getType());
    // The stream is registered after the pick intent is captured but before the result is
    // delivered, because the activity opens the uri only when it handles the result.
    shadowOf(a.getContentResolver()).registerInputStream(PICKED, new ByteArrayInputStream(jpeg(120, 80, Color.RED)));
    // receiveResult delivers onActivityResult for the request matching this intent, with the
    // picked uri as its data.
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
    assertOpened(a, 120, 80);
  }

  @Test
  public void cameraPhotoOpens() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    StartActivity a = launch();
    a.findViewById(R.id.camera).performClick();
    ShadowActivity.IntentForResult shot = forResult(a);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
    Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals(a.getPackageName() + ".provider", out.getAuthority());
    // The camera app writes through the FileProvider uri it was given.
    try (OutputStream os = a.getContentResolver().openOutputStream(out)) {
      os.write(jpeg(60, 90, Color.RED));
    }
    // The result carries no data intent; the activity has to read the picture from the
    // EXTRA_OUTPUT uri it handed to the camera.
    shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
    assertOpened(a, 60, 90);
  }

  @Test
  public void tapOnProjectOpensIt() throws Exception {
    StartActivity a = launch();
    projects(a, 1).getChildAt(0).performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(DeformScreen.class.getName(), next.getComponent().getClassName());
    Bitmap[] saved = new Bitmap[2];
    // readBitmaps fills both slots of saved; slot 1 must match the size of the bitmap now shown in
    // the document.
    assertTrue(DeformerDoc.readBitmaps(DeformerDocFactory.getDoc().getDeformationsPath(a) + "/sample2" + DeformerDoc.FTYPE, saved));
    Bitmap shown = DeformerDocFactory.getDoc().getCurBitmap();
    assertEquals(saved[1].getWidth(), shown.getWidth());
    assertEquals(saved[1].getHeight(), shown.getHeight());
    // Starting DeformScreen with the captured intent checks that it accepts the opened document
    // rather than finishing at once.
    DeformScreen screen = Robolectric.buildActivity(DeformScreen.class, next).setup().get();
    assertFalse(screen.isFinishing());
  }

  @Test
  public void sharedImageOpens() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(PICKED, new ByteArrayInputStream(jpeg(100, 100, Color.RED)));
    Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, PICKED);
    // launch also waits for one project row, so the shared image is opened with the list already
    // loaded.
    ActivityController<StartActivity> c = launch(send);
    assertOpened(c.get(), 100, 100);
    // Back from DeformScreen: a recreated start screen must not open the shared image again.
    StartActivity.notLoadFromShareMenu = true;
    // recreate runs the lifecycle again with the same ACTION_SEND intent; the null below shows
    // that no second DeformScreen was started.
    c.recreate();
    assertNull(shadowOf(c.get()).getNextStartedActivity());
  }

  @Test
  public void reloadAfterSaveShowsNewProject() throws Exception {
    ActivityController<StartActivity> c = launch(new Intent(Intent.ACTION_MAIN));
    StartActivity a = c.get();
    // The activity is paused before the save so that the resume below runs the check of
    // needLoadProjects.
    c.pause();
    // What DeformScreen does on a save: write the document as a new project and flag the list.
    // This one has a drawn overlay.
    DeformerDoc doc = DeformerDocFactory.getDoc();
    assertTrue(doc.readFromFile(doc.getDeformationsPath(a) + "/sample2" + DeformerDoc.FTYPE));
    doc.drawBitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    doc.drawBitmapPos = new PointF(5, 5);
    doc.saveDeformation(a);
    StartActivity.needLoadProjects = true;
    c.resume();
    // Waits for a second row, then expects the flag to have been cleared by the reload it
    // triggered.
    assertEquals(2, projects(a, 2).getChildCount());
    assertFalse(StartActivity.needLoadProjects);
  }

  @Test
  public void unreadablePickShowsCantload() throws Exception {
    StartActivity a = launch();
    a.findViewById(R.id.photo).performClick();
    ShadowActivity.IntentForResult pick = forResult(a);
    // These bytes cannot be decoded as an image, so opening the pick must fail.
    shadowOf(a.getContentResolver()).registerInputStream(PICKED, new ByteArrayInputStream("not a picture".getBytes()));
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
    // The failure is reported by the cantload toast; no DeformScreen is started and the start
    // screen stays open.
    assertEquals(a.getString(R.string.cantload), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(a).getNextStartedActivity());
    assertFalse(a.isFinishing());
  }

  @Test
  public void menuAndBack() throws Exception {
    StartActivity a = launch();
    // Settings starts Prefs and About shows a dialog; back then finishes the activity.
    shadowOf(a).clickMenuItem(R.id.settings);
    assertEquals(Prefs.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    shadowOf(a).clickMenuItem(R.id.about);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void purchaseAskedElsewhereRunsOnResume() throws Exception {
    ActivityController<StartActivity> c = launch(new Intent(Intent.ACTION_MAIN));
    c.pause();
    // The flag is set while the activity is paused, as another screen would set it; the resume
    // must consume it and reset it to false.
    StartActivity.callInAppOnStart = true;
    c.resume();
    assertFalse(StartActivity.callInAppOnStart);
  }
}
