/*
 * Runs the start screen. onCreate wires the two buttons, sets up ads and asks for storage
 * permission. RequestPermissions answers through onCreateInternal, which prepares the shared
 * document, fills the project list and opens an image shared into the app. Picked or captured
 * photos come back through onActivityResult to openPhoto and openImage, which load them into the
 * document from DeformerDocFactory and start DeformScreen. The public static flags live for the
 * whole process and are read and set by other screens.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Start screen: open a photo or take one, or open a saved project (*.dfm2) from the list.
 */
public class StartActivity extends Activity implements View.OnClickListener
{
	public static boolean showAds = true;
	public static boolean noAdsOnDeformScreen = false;
	/** Set by DeformScreen after a save, so the list reloads on resume. */
	public static boolean needLoadProjects = false;
	/** Set by DeformScreen on back, so a shared image is not opened again. */
	public static boolean notLoadFromShareMenu = false;
	public static boolean showTooltips = true;
	public static boolean canInapp = true;
	public static int inAppMethod = 1;
	/** Set by AdsManager.askInApp on another screen: the purchase runs on the next resume. */
	public static boolean callInAppOnStart = false;

	/**
	 * Request codes that onActivityResult uses to tell a picked photo from a captured one.
	 */
	private static final int PICK_PHOTO = 101;
	private static final int TAKE_PHOTO = 102;
	/**
	 * Static so the path outlives a recreation of this activity while the camera app is in front,
	 * as long as the process lives.
	 */
	private static String cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		// A fresh start may bring a new share; a recreated screen keeps DeformScreen's flag.
		if (savedInstanceState == null) notLoadFromShareMenu = false;
		findViewById(R.id.photo).setOnClickListener(this);
		findViewById(R.id.camera).setOnClickListener(this);
		Huawei.init(this);
		if (showAds)
		{
			AdsManager.initOnStart(this);
			AdsManager.startAdsInView(this);
		}
		// The project list and the share handling wait for onCreateInternal, which gets this
		// request's answer.
		RequestPermissions.requestStoragePermission(this, findViewById(R.id.projects));
	}

	/**
	 * Storage answer from RequestPermissions. prepare must run before any image is decoded.
	 */
	void onCreateInternal(boolean granted)
	{
		DeformerDocFactory.getDoc().prepare(this, false);
		// The list is read only when storage was granted, and only this first load creates the
		// demo projects.
		if (granted) loadProjects(true);
		Intent intent = getIntent();
		// A share carries its image as the EXTRA_STREAM Uri.
		if (Intent.ACTION_SEND.equals(intent.getAction()) && ! notLoadFromShareMenu)
			openPhoto((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (needLoadProjects) loadProjects(false);
		if (callInAppOnStart)
		{
			// Cleared before the purchase starts, so the next resume does not start it again.
			callInAppOnStart = false;
			inapp();
		}
	}

	/**
	 * Off the UI thread: the demo project's face detection can't wait on the main thread.
	 */
	void loadProjects(final boolean createDemo)
	{
		// Cleared first, so a later save in DeformScreen can set it again and trigger another
		// reload.
		needLoadProjects = false;
		final String path = DeformerDocFactory.getDoc().getDeformationsPath(this);
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<Bitmap[]> thumbs = new ArrayList<Bitmap[]>();
		new TaskWithProgress(this)
		{
			@Override
			public void process()
			{
				if (createDemo) DeformerDocFactory.getDoc().createDemoProjects(StartActivity.this);
				DeformerDoc doc = new DeformerDoc(true);
				File[] files = new File(path).listFiles();
				// File sorts by pathname, so the rows come in file-name order.
				Arrays.sort(files);
				for (File f : files)
				{
					Bitmap[] bm = new Bitmap[2];
					// Files without the project suffix, or whose thumbnails can't be read, are
					// skipped; names and thumbs are added together, so index i of one always
					// matches index i of the other.
					if (f.getName().endsWith(DeformerDoc.FTYPE) && doc.readThumbsBitmaps(f.getPath(), bm))
					{
						names.add(f.getPath());
						thumbs.add(bm);
					}
				}
			}

			@Override
			public void postprocess()
			{
				LinearLayout list = (LinearLayout) findViewById(R.id.projects);
				// Emptied first, so a reload replaces the rows instead of adding them twice.
				list.removeAllViews();
				for (int i = 0; i < names.size(); i++)
				{
					ProjectView v = new ProjectView(StartActivity.this);
					v.setBitmaps(thumbs.get(i)[0], thumbs.get(i)[1]);
					// The tag holds the project path, which onClick reads back.
					v.setTag(names.get(i));
					v.setOnClickListener(StartActivity.this);
					list.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeformerDoc.projectPreviewSize));
				}
			}
		};
	}

	@Override
	public void onClick(View v)
	{
		// Any clicked view that is neither button is a project row, and its tag is the path to
		// load.
		if (v.getId() == R.id.photo)
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_PHOTO);
		}
		else if (v.getId() == R.id.camera)
			RequestPermissions.requestCameraPermission(this, v);
		else if (DeformerDocFactory.getDoc().readFromFile((String) v.getTag()))
			startActivity(new Intent(this, DeformScreen.class));
		else
			Toast.makeText(this, R.string.cantload, Toast.LENGTH_LONG).show();
	}

	/**
	 * Camera answer from RequestPermissions: the photo is written to a temp file shared through
	 * the FileProvider.
	 */
	void camera()
	{
		// The authority must match the FileProvider declared for the app, or getUriForFile throws.
		cameraFile = TempManager.getTempManager(this).getFileName(this, "camera", "_", ".jpg");
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(cameraFile));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// The write grant lets the camera app write the photo to the Uri.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, TAKE_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The purchase helper looks at every result first and consumes its own.
		if (Huawei.onActivityResult(requestCode, resultCode, data)) return;
		// A cancelled pick or capture is ignored without a message.
		if (resultCode != RESULT_OK) return;
		if (requestCode == PICK_PHOTO) openPhoto(data.getData());
		else if (requestCode == TAKE_PHOTO) openImage(cameraFile);
	}

	/**
	 * Copies the picked content to a temp file and opens it.
	 */
	void openPhoto(Uri uri)
	{
		// The picked content is copied to a temp file, since loadImage takes a file path.
		String path = TempManager.getTempManager(this).getFileName(this, "photo", "_", ".jpg");
		try
		{
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(path);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			out.close();
		}
		catch (Exception e)
		{
			// Any failure while copying leaves path null, so openImage shows the cantload message.
			path = null;
		}
		openImage(path);
	}

	void openImage(String path)
	{
		if (path != null && DeformerDocFactory.getDoc().loadImage(path))
			startActivity(new Intent(this, DeformScreen.class));
		else
			Toast.makeText(this, R.string.cantload, Toast.LENGTH_LONG).show();
	}

	void inapp()
	{
		inapp(this);
	}

	/**
	 * Static so other screens can start the purchase too; nothing happens if it was already
	 * bought.
	 */
	static void inapp(Activity activity)
	{
		if (! Huawei.isPurchased(activity)) Huawei.purchase(activity);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		RequestPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs every time the menu is shown, so the activation item never appears on this screen.
		menu.removeItem(R.id.activation_code);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.about) Utils.about(this);
		else if (item.getItemId() == R.id.settings) startActivity(new Intent(this, Prefs.class));
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so leaving this screen is left to AdsManager.showWallAdd.
		AdsManager.showWallAdd(this, true, true);
	}
}
