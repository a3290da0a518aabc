/*
 * Runs DeformScreen's save and share flows end to end under Robolectric. Each test opens a
 * deformed photo in effects mode and picks an entry from the save or send list dialog. It fills
 * the GIF or MP4 parameter dialog where asked, then inspects the started chooser intent and the
 * file at DeformScreen.tmpSavedFileName. A shadow AVC encoder that copies frames through lets the
 * MP4 tests count frames and read raw frame bytes. The last test recreates the screen and saves
 * the work as a project on back, first into a projects path that can't be written.
 */
package com.calroren.deformerfree;

import static com.calroren.deformerfree.DeformFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/** DeformScreen's save and share dialogs with the GIF and MP4 encoders, and the project file. */
@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {
  /**
   * Bytes in one 480x720 frame at 1.5 bytes per pixel, as in 4:2:0 YUV: 518400.
   */
  private static final int VIDEO_FRAME = 480 * 720 * 3 / 2;
  private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
  private DeformScreen ds;
  /**
   * Counts input buffers that held data, one per frame fed to the encoder.
   */
  private int encoded;

  @Before
  public void mountStorage() {
    DeformFixture.freshStorage();
  }

  /** Effects mode is kept in a static for DeformScreen's next start. */
  @After
  public void leaveEffectsMode() {
    // Every test sets ds before this runs.
    if (ds.findViewById(R.id.bar_effects).getVisibility() == View.VISIBLE) ds.onBackPressed();
  }

  /** The host gets an AVC encoder, as a device has one; it passes each frame through. */
  private void addEncoder() {
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
        new ShadowMediaCodec.CodecConfig(VIDEO_FRAME, VIDEO_FRAME, (in, out) -> {
          if (in.hasRemaining()) encoded++;
          out.put(in);
        }));
  }

  /** A photo deformed around (150, 200) of its 300x400 working picture, in effects mode. */
  private File openDeformed(int width, int height) throws Exception {
    // The working picture stays 300x400 whatever the file's size, so the drag point is the same
    // for every size.
    File photo = picture(host, "photo.jpg", width, height, false);
    ds = openPhoto(photo).get();
    drag(150, 200, 30, 0, 300);
    ds.findViewById(R.id.next).performClick();
    return photo;
  }

  private void pick(int button, int item) {
    ds.findViewById(button).performClick();
    // The item index picks the format: for both save and send here, 0 is the image, 1 is MP4 and 2
    // is GIF.
    shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(item);
  }

  /** Picks a rate and the shortest duration in the GIF or MP4 dialog. */
  private void pickParams(int fpsButton) {
    AlertDialog params = ShadowAlertDialog.getLatestAlertDialog();
    // Progress 0 below is the shortest duration, one second, as the MP4 frame count shows.
    params.findViewById(fpsButton).performClick();
    ((SeekBar) params.findViewById(R.id.seekDuration)).setProgress(0);
    params.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  private Intent chooser() {
    // The chooser is started some time after the click, so this waits until a start is queued.
    waitFor(() -> shadowOf(ds).peekNextStartedActivity() != null);
    return shadowOf(ds).getNextStartedActivity();
  }

  private byte[] documentAsked(String type) throws Exception {
    Intent create = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    assertEquals(type, create.getType());
    // The written file is read from DeformScreen.tmpSavedFileName.
    return Files.readAllBytes(new File(DeformScreen.tmpSavedFileName).toPath());
  }

  @Test
  public void saveAsImageWritesTheFullSizeJpegAndCopiesItToTheChosenDocument() throws Exception {
    File photo = openDeformed(600, 800);
    pick(R.id.save, 0);
    Intent chooser = chooser();
    assertEquals("image/jpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    File saved = new File(DeformScreen.tmpSavedFileName);
    Bitmap full = BitmapFactory.decodeFile(saved.getPath()), orig = BitmapFactory.decodeFile(photo.getPath());
    assertEquals(600, full.getWidth());
    assertEquals(800, full.getHeight());
    // The drag at (150, 200) on the 300x400 working picture maps to (300, 400) in the 600x800
    // file, inside the first box, so the change must carry over at full size while the corner
    // stays as in the photo.
    assertTrue(meanDiff(full, orig, new Rect(240, 340, 420, 460)) > 20);
    assertTrue(meanDiff(full, orig, new Rect(0, 0, 100, 100)) < 10);

    File copy = new File(host.getCacheDir(), "copy.jpg");
    // Returning a file Uri as the chosen document makes the screen copy the saved bytes into it.
    shadowOf(ds).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
    assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(copy.toPath()));
  }

  @Test
  public void withoutTheOriginalFileSaveAsImageFallsBackToTheWorkingPicture() throws Exception {
    assertTrue(openDeformed(600, 800).delete());
    pick(R.id.save, 0);
    byte[] jpeg = documentAsked("image/jpeg");
    // With the original deleted, the saved image is only 300 px wide, the working picture's width.
    assertEquals(300, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    // Only the chosen document gets the picture: no copy is left in the album.
    String[] album = new File(Utils.getStorageDir(ds), "DeformerPlus/" + ds.getString(R.string.albumname)).list();
    assertTrue(album == null || album.length == 0);
  }

  @Test
  public void saveAsGifAtTheLowestRateWritesALoopingAnimationForthAndBack() throws Exception {
    openDeformed(300, 400);
    pick(R.id.save, 2);
    pickParams(R.id.fps5);
    byte[] gif = documentAsked("image/gif");
    String text = new String(gif, "ISO-8859-1");
    // Per the GIF format: the GIF89a header, a NETSCAPE2.0 block with loop count 0 so the
    // animation repeats, and a graphic control block with a delay of 20 hundredths of a second,
    // one frame at 5 fps.
    assertTrue(text.startsWith("GIF89a"));
    assertTrue(text.contains("NETSCAPE2.0\3\1\0\0"));
    assertTrue(text.contains("\u0021\u00f9\4\0\u0014\0"));
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    reader.setInput(ImageIO.createImageInputStream(new File(DeformScreen.tmpSavedFileName)));
    // Three frames, of which the first two must differ, so the animation moves.
    assertEquals(3, reader.getNumImages(true));
    int[][] rgb = new int[3][];
    for (int i = 0; i < 3; i++) rgb[i] = reader.read(i).getRGB(0, 0, 300, 400, null, 0, 300);
    assertFalse(Arrays.equals(rgb[0], rgb[1]));
  }

  @Test
  public void saveAsMp4FeedsTheEncoderFpsTimesSecondsFittedFrames() throws Exception {
    addEncoder();
    openDeformed(300, 400);
    Bitmap deformed = shown();
    pick(R.id.save, 1);
    pickParams(R.id.fps10);
    byte[] mp4 = documentAsked("video/mp4");
    // 10 fps for one second gives 10 frames, so the file is exactly 10 raw frames.
    assertEquals(10, encoded);
    assertEquals(10 * VIDEO_FRAME, mp4.length);
    // In rows 480 bytes wide, offset 480*10 is row 10 at the left edge and 480*360+240 is near the
    // centre. The edge byte is 16 and the centre byte is not, so the picture is fitted inside the
    // frame.
    assertEquals(16, mp4[480 * 10]);
    assertNotEquals(16, mp4[480 * 360 + 240]);
    // The looped video ends at power 0; the editor goes on showing the deformation.
    ds.onBackPressed();
    waitForDrawing();
    assertNull(diffBox(shown(), deformed));
  }

  @Test
  public void shareImageGifAndMp4EachOpenOneChooserWithAProviderUri() throws Exception {
    addEncoder();
    openDeformed(600, 800);
    String[] types = {"image/jpeg", "video/mp4", "image/gif"};
    for (int item = 0; item < 3; item++) {
      pick(R.id.send, item);
      Intent chooser = chooser();
      // Each share wraps an ACTION_SEND in a chooser and passes the file as a content Uri under
      // the package's provider authority.
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals(types[item], send.getType());
      Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
      assertEquals("content", uri.getScheme());
      assertEquals(ds.getPackageName() + ".provider", uri.getAuthority());
      pause(500);
      // After half a second no further activity is queued, so each share starts exactly one
      // chooser.
      assertNull(shadowOf(ds).getNextStartedActivity());
      if (item == 0) assertEquals(600, BitmapFactory.decodeFile(DeformScreen.tmpSavedFileName).getWidth());
    }
    // The three shares together fed the encoder 60 frames.
    assertEquals(60, encoded);
  }

  @Test
  public void aRecreatedScreenKeepsItsPictureAndBackAsksToSaveItAsAProject() throws Exception {
    ActivityController<DeformScreen> c = openPhoto(picture(host, "photo.jpg", 300, 400, false));
    Bitmap photo = shown();
    drag(150, 200, 30, 0, 300);
    int[] repers = doc().repers.clone();
    Bitmap deformed = shown();
    // recreate rebuilds the activity, and the document's repers survive it.
    ds = c.recreate().get();
    waitForDrawing();
    assertArrayEquals(repers, doc().repers);
    Rect touched = new Rect(110, 160, 220, 240);
    // The touched region must be closer to the deformation than to the photo after recreation;
    // exact equality is not required.
    assertTrue(meanDiff(shown(), deformed, touched) < meanDiff(shown(), photo, touched));

    drag(150, 300, 30, 0, 300);
    repers = doc().repers.clone();
    // A projects folder that can't be written: the screen stays with the work and says so.
    File projects = new File(doc().getDeformationsPath(ds));
    // A plain file in place of the projects folder makes the save fail: the first pass expects the
    // screen to stay with a cantsdcard toast, and the second deletes the file and expects the save
    // to finish the screen.
    assertTrue(projects.delete() && projects.createNewFile());
    for (boolean writable : new boolean[] {false, true}) {
      if (writable) assertTrue(projects.delete());
      ds.findViewById(R.id.back).performClick();
      AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(ds.getString(R.string.asksave), shadowOf(ask).getMessage().toString());
      ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      pause(100);
      assertEquals(writable, ds.isFinishing());
      if (!writable) assertEquals(ds.getString(R.string.cantsdcard), ShadowToast.getTextOfLatestToast());
    }
    DeformerDoc saved = new DeformerDoc(true);
    // The project is saved as Deformation plus FTYPE in the projects folder and holds the repers
    // from the second drag.
    assertTrue(saved.readFromFile(doc().getDeformationsPath(ds) + "/Deformation" + DeformerDoc.FTYPE));
    assertArrayEquals(repers, saved.repers);
  }
}
