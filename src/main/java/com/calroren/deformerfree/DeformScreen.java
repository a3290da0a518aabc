/*
 * Hosts the interactive deformation screen. It inflates the layout, wires its buttons to one click
 * dispatcher, and forwards touches, tool choices, presets, playback and effects to the shared
 * document from DeformerDocFactory.getDoc(). A set of boolean flags records which bar is open, so
 * touches, Back and the toggle buttons close bars in a fixed priority. Saving and sharing render
 * on worker threads that report to a Handler on the UI thread: arg1 up to 100 is progress, 101 is
 * done and, in the save paths, 1000 is failure. From KitKat on, a render goes to a temp file that
 * onActivityResult copies into a document the user picks.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.squareup.seismic.ShakeDetector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides being an Activity, it is registered with the document as its ViewHolder in onCreate,
 * renders temp files as a TmpSaver, and listens to the power SeekBar.
 */
public class DeformScreen extends Activity implements View.OnClickListener, ViewHolder, TmpSaver,
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Public and static, so it outlives this instance. loadInterface replaces it on every inflate,
	 * including after configuration changes, and viewToImage returns points unchanged while it is
	 * null.
	 */
	public static DeformScreenView imageView;

	/**
	 * Path of the latest rendered temp or timestamped file. It is set to null before each render
	 * and again by a worker on failure, then read by the share handler through GetTmpSavedFileName
	 * and by onActivityResult when copying into a picked document.
	 */
	static String tmpSavedFileName;
	/**
	 * True from KitKat on. Saves then render into a TempManager file and ask for a destination
	 * through ACTION_CREATE_DOCUMENT, instead of writing straight into the DeformerPlus album
	 * folder.
	 */
	private boolean newSave = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	/**
	 * Static, so the effects mode survives recreation of the activity; loadInterface reapplies it
	 * through setSendMode.
	 */
	private static boolean sendMode;
	/**
	 * Request codes for the create-document pickers. onActivityResult copies the temp file only
	 * for these three, and only with RESULT_OK.
	 */
	private int SAVE_PICTURE = 1309;
	private int SAVE_MP4 = 1310;
	private int SAVE_GIF = 1311;
	private boolean showToolTips = false;
	private View bannerView = null;
	/**
	 * Which overlay bar is open. ProcessMouseEvent and onBackPressed test these in the order
	 * tools, presets, share. buttonsOnScreen is flipped by hideShowButtons and gates
	 * updateUndoRedo.
	 */
	private boolean barToolsOnScreen = false;
	private boolean barPresetsOnScreen = false;
	private boolean barShareOnScreen = false;
	private boolean buttonsOnScreen = true;
	private boolean seekBarOnScreen = false;
	private ImageButton btnTools;
	private ImageButton btnUndo;
	private ImageButton btnRedo;
	private ImageButton btnPresets;
	private ImageButton btnMagic;
	private ImageButton btnHide;
	private ImageButton btnSave;
	private ImageButton btnSend;
	private ImageButton btnPlay;
	private ImageButton btnLevel;
	private ImageButton btnBack;
	private ImageButton btnNext;
	private View barEffects;
	private ImageButton btnEffectNo;
	private ImageButton btnEffect1;
	private ImageButton btnEffect2;
	private ImageButton btnEffect3;
	private RelativeLayout barSizes;
	private View barTools;
	private RelativeLayout barShare;
	private RelativeLayout barStrength;
	private RelativeLayout barPresets;
	private RelativeLayout barPower;
	private HorizontalScrollView presetGallery;
	/**
	 * The index in toolBtns, sizeBtns and strengthBtns equals the value kept in curToolID,
	 * curToolSize and curToolStrength. setBtnStatus and the select methods depend on that order.
	 */
	private ImageButton[] toolBtns;
	private ImageButton[] strengthBtns;
	private ImageButton[] sizeBtns;
	private ImageButton[] presetBtns;
	private SeekBar seekBar;

	/**
	 * The counts must match the button arrays filled in initBtns. NUM_PRESETS is how many preset
	 * indices preset() maps to built-in code instead of a .msk file.
	 */
	private static int NUM_TOOLS = 7;
	private static int NUM_SIZES = 3;
	private static int NUM_STRENGTH = 3;
	private static int NUM_PRESETS = 4;
	/**
	 * Request code whose result only redraws the image and sets drawModified, so Back offers to
	 * save.
	 */
	private static final int DRAW = 3;
	
	public static boolean useBlackBckg = false;
	/**
	 * Set in onCreate from API 18 on. When false, the save and share menus drop the MP4 row and
	 * GIF moves to position 1.
	 */
	private boolean canSaveMP4;

	private View adsView;

	/**
	 * Current tool, size and strength indices, sent together to the document by setTools. onCreate
	 * sets the defaults before the layout is built.
	 */
	int curToolID;
	int curToolSize;
	int curToolStrength;
	/**
	 * Set after a DRAW result, so onBackPressed asks to save even when the document reports no
	 * change. A successful save clears it.
	 */
	private boolean drawModified = false;
	

	/**
	 * Builds the button arrays, preparing the document's preset list first because the preset
	 * array is sized from it. Preset buttons are created in code, one per preset. Their icons are
	 * decoded from '<preset>_ico.jpg' in the external cache directory, and the buttons are placed
	 * in a horizontal strip inside the gallery scroll view.
	 */
	private void initBtns() {
		toolBtns = new ImageButton[NUM_TOOLS];
		sizeBtns = new ImageButton[NUM_SIZES];

		// prepare fills presets; the lengths read below depend on it.
		if (DeformerDocFactory.getDoc().presets == null) {
			DeformerDocFactory.getDoc().prepare(this, true);
		}

		presetBtns = new ImageButton[DeformerDocFactory.getDoc().presets.length];
		strengthBtns = new ImageButton[NUM_STRENGTH];

		toolBtns[0] = (ImageButton) findViewById(R.id.tool_move);
		toolBtns[1] = (ImageButton) findViewById(R.id.tool_zoomin);
		toolBtns[2] = (ImageButton) findViewById(R.id.tool_zoomout);
		toolBtns[3] = (ImageButton) findViewById(R.id.tool_rotleft);
		toolBtns[4] = (ImageButton) findViewById(R.id.tool_rotright);
		toolBtns[5] = (ImageButton) findViewById(R.id.tool_bomb);
		toolBtns[6] = (ImageButton) findViewById(R.id.tool_undo);

		for (int i = 0; i < NUM_TOOLS; ++i) {
			toolBtns[i].setOnClickListener(this);
		}

		sizeBtns[0] = (ImageButton) findViewById(R.id.tool_small);
		sizeBtns[1] = (ImageButton) findViewById(R.id.tool_mid);
		sizeBtns[2] = (ImageButton) findViewById(R.id.tool_large);

		for (int i = 0; i < NUM_SIZES; ++i)
			sizeBtns[i].setOnClickListener(this);

		presetGallery = (HorizontalScrollView) findViewById(R.id.gallery_presets);

		final int nPresets = DeformerDocFactory.getDoc().presets.length;

		LinearLayout presetsLl = new LinearLayout(this);
		presetsLl.setOrientation(LinearLayout.HORIZONTAL);

		File cacheDir = this.getExternalCacheDir();

		Bitmap bm;
		for (int i = 0; i < nPresets; ++i) {
			presetBtns[i] = new ImageButton(this);
			presetBtns[i].setOnClickListener(this);
			// If decoding throws, including running out of memory, the button keeps its slot and
			// listener in presetBtns but is never added to the strip, so it is not shown.
			try {
				bm = BitmapFactory.decodeFile(cacheDir.toString() + "/"
						+ DeformerDocFactory.getDoc().presets[i] + "_ico" + ".jpg");
				presetBtns[i].setImageBitmap(bm);
				presetsLl.addView(presetBtns[i]);
			} catch (OutOfMemoryError e) {
				continue;
			} catch (Exception e) {
				continue;
			}
		}

		presetGallery.addView(presetsLl);

		strengthBtns[0] = (ImageButton) findViewById(R.id.strength_h);
		strengthBtns[1] = (ImageButton) findViewById(R.id.strength_m);
		strengthBtns[2] = (ImageButton) findViewById(R.id.strength_l);
		for (int i = 0; i < NUM_STRENGTH; ++i)
			strengthBtns[i].setOnClickListener(this);
		// Highlights the defaults chosen in onCreate.
		setBtnStatus();
	}

	/**
	 * In each of the three groups, the button whose index equals the current value gets the
	 * selected background and every other button the plain one. Needs initBtns to have filled the
	 * arrays.
	 */
	private void setBtnStatus() {
		for (int i = 0; i < NUM_TOOLS; ++i) {
			if (i == curToolID) {
				toolBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			} else {
				toolBtns[i].setBackgroundResource(R.drawable.btn_bkg);
			}
		}
		for (int i = 0; i < NUM_SIZES; ++i) {
			if (i == curToolSize) {
				sizeBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			} else {
				sizeBtns[i].setBackgroundResource(R.drawable.btn_bkg);
			}
		}
		for (int i = 0; i < NUM_STRENGTH; ++i) {
			if (i == curToolStrength) {
				strengthBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			} else {
				strengthBtns[i].setBackgroundResource(R.drawable.btn_bkg);
			}
		}
	}

	/**
	 * Edge in pixels of the four square effect preview thumbnails.
	 */
	private final int EFFECT_BTN_SIZE = 72;
	private Bitmap[] effectsBMs = new Bitmap[4];

	/**
	 * Renders the effect previews. The current image is centre-cropped to a square and scaled into
	 * effectsBMs[0], then the native HandDrawNDK draws variants 0, 1 and 2 of that thumbnail into
	 * the other three. For an 800 by 600 image, dx > dy, so src is (100, 0, 700, 600), the middle
	 * 600-pixel square.
	 */
	private void createEffectsBMs() {
		Bitmap.Config cfg = Bitmap.Config.RGB_565;
		effectsBMs[0] = Bitmap.createBitmap(EFFECT_BTN_SIZE, EFFECT_BTN_SIZE, cfg);
		effectsBMs[1] = Bitmap.createBitmap(EFFECT_BTN_SIZE, EFFECT_BTN_SIZE, cfg);
		effectsBMs[2] = Bitmap.createBitmap(EFFECT_BTN_SIZE, EFFECT_BTN_SIZE, cfg);
		effectsBMs[3] = Bitmap.createBitmap(EFFECT_BTN_SIZE, EFFECT_BTN_SIZE, cfg);
		
		Canvas cnv = new Canvas(effectsBMs[0]);
		
		Rect src;
		int dx = DeformerDocFactory.getDoc().getCurBitmap().getWidth();
		int dy = DeformerDocFactory.getDoc().getCurBitmap().getHeight();
		if (dx > dy) {
			src = new Rect((dx-dy)/2, 0, ((dx-dy)/2)+dy, dy);
		}
		else {
			src = new Rect(0, (dy-dx)/2, dx, ((dy-dx)/2)+dx);
		}
		RectF dst = new RectF(0, 0, EFFECT_BTN_SIZE, EFFECT_BTN_SIZE);
		
		Paint pnt = new Paint();
		pnt.setAntiAlias(true);
		pnt.setFilterBitmap(true);
		cnv.drawBitmap(DeformerDocFactory.getDoc().getRealCurBitmap(), src, dst, pnt);

		// Variant indices 0 to 2 are the same numbers the effect1 to effect3 buttons pass to
		// applyEffect. effectNo shows the plain crop and passes -1.
		com.stoik.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0], effectsBMs[1], 0);
		com.stoik.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0], effectsBMs[2], 1);
		com.stoik.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0], effectsBMs[3], 2);		
	}

	/**
	 * Switches between editing and the effects/send stage. On entering, it closes open bars,
	 * builds previews, hides the editing buttons, and shows only save, send and the effects bar.
	 * On leaving, it drops the preview bitmaps and restores the editing buttons, showing presets
	 * and magic only when faces were found. Either way the document is told the mode, playback
	 * stops and the view redraws.
	 */
	private void setSendMode(boolean on) {
		sendMode = on;
		if (on) {
			hideBarPresets();
			hideBarTools();
			hideBarPower();
			
			// If building previews fails, the buttons are left without thumbnails but the mode
			// still switches.
			try {
				createEffectsBMs();
				btnEffectNo.setImageBitmap(effectsBMs[0]);
				btnEffect1.setImageBitmap(effectsBMs[1]);
				btnEffect2.setImageBitmap(effectsBMs[2]);
				btnEffect3.setImageBitmap(effectsBMs[3]);
			} catch (Exception e) {}
			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);
			btnMagic.setVisibility(View.INVISIBLE);
			btnNext.setVisibility(View.INVISIBLE);
			btnPlay.setVisibility(View.INVISIBLE);
			btnLevel.setVisibility(View.INVISIBLE);
			btnHide.setVisibility(View.INVISIBLE);
			btnSave.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.VISIBLE);
			barEffects.setVisibility(View.VISIBLE);
		} else {
			for (int i = 0; i < 4; ++i) {
				effectsBMs[i] = null;
			}
			
			btnTools.setVisibility(View.VISIBLE);
			updateUndoRedo();
			if (DeformerDocFactory.getDoc().getNumFaces() == 0) {
				btnPresets.setVisibility(View.INVISIBLE);
				btnMagic.setVisibility(View.INVISIBLE);
			} else {
				btnPresets.setVisibility(View.VISIBLE);
				btnMagic.setVisibility(View.VISIBLE);
			}
			btnNext.setVisibility(View.VISIBLE);
			btnPlay.setVisibility(View.VISIBLE);
			btnLevel.setVisibility(View.VISIBLE);
			btnSave.setVisibility(View.INVISIBLE);
			btnSend.setVisibility(View.INVISIBLE);
			barEffects.setVisibility(View.INVISIBLE);	
		}
		DeformerDocFactory.getDoc().setEffectsMode(on);
		stopPlay();
		imageView.invalidate();
	}

	/**
	 * loadInterface inflates a new layout and replaces every view field. stopPlay runs first,
	 * while the views it touches still belong to the current layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		stopPlay();
        loadInterface();
	}
	
	/**
	 * Inflates the layout, looks up each view and attaches listeners, then rebuilds the screen
	 * from the document: tool bars hidden, current tool icon, undo/redo visibility and the static
	 * send mode. onCreate and onConfigurationChanged both use it, so it must be repeatable and
	 * must not reset the tool indices. If inflating throws, a toast is shown and none of the
	 * lookups run.
	 */
	private void loadInterface() {		
		try {
	        setContentView(R.layout.deformscreen);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
			return;
		}

        imageView = (DeformScreenView) findViewById(R.id.image_view);

        barTools = findViewById(R.id.bar_tools);
        barSizes = (RelativeLayout) findViewById(R.id.bar_sizes);
        barStrength = (RelativeLayout) findViewById(R.id.bar_strength);
        barPresets = (RelativeLayout) findViewById(R.id.bar_presets);
        barPower = (RelativeLayout) findViewById(R.id.bar_power);
        barPower.setFocusableInTouchMode(true);
        barEffects = findViewById(R.id.bar_effects);

        btnEffectNo = (ImageButton) findViewById(R.id.effectNo);
        btnEffectNo.setOnClickListener(this);
        btnEffect1 = (ImageButton) findViewById(R.id.effect1);
        btnEffect1.setOnClickListener(this);
        btnEffect2 = (ImageButton) findViewById(R.id.effect2);
        btnEffect2.setOnClickListener(this);
        btnEffect3 = (ImageButton) findViewById(R.id.effect3);
        btnEffect3.setOnClickListener(this);

        btnNext = (ImageButton) findViewById(R.id.next);
        btnNext.setOnClickListener(this);
        btnSend = (ImageButton) findViewById(R.id.send);
        btnSend.setOnClickListener(this);
        btnTools = (ImageButton) findViewById(R.id.tools);
        btnTools.setOnClickListener(this);
        btnUndo = (ImageButton) findViewById(R.id.undo);
        btnUndo.setOnClickListener(this);
        btnRedo = (ImageButton) findViewById(R.id.redo);
        btnRedo.setOnClickListener(this);
        btnPresets = (ImageButton) findViewById(R.id.presets);
        btnPresets.setOnClickListener(this);
        
        // A long press on presets runs the same magic action as the magic button.
        btnPresets.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DeformerDocFactory.getDoc().magic(DeformScreen.this);
		        return true;
			}
		});

        btnMagic = (ImageButton) findViewById(R.id.magic);
        btnMagic.setOnClickListener(this);
        btnHide = (ImageButton) findViewById(R.id.hide);
        btnHide.setOnClickListener(this);
        // Hidden here and in play(); only hideShowButtons changes its icon.
        btnHide.setVisibility(View.INVISIBLE);
        
        btnBack = (ImageButton) findViewById(R.id.back);
        btnBack.setOnClickListener(this);
        btnLevel = (ImageButton) findViewById(R.id.level);
        btnLevel.setOnClickListener(this);
        btnSave = (ImageButton) findViewById(R.id.save);
        btnSave.setOnClickListener(this);
        btnPlay = (ImageButton) findViewById(R.id.play);
        btnPlay.setOnClickListener(this);

        seekBar = (SeekBar) findViewById(R.id.power);
        seekBar.setOnSeekBarChangeListener(this);

	    // The layout may lack an ads slot, hence the null check. When ads are off, the slot is
	    // removed from layout with GONE.
	    adsView = findViewById(R.id.adsplace);
	    if (adsView != null) {
	    	if (! StartActivity.showAds) {
	    		adsView.setVisibility(View.GONE);
	    	}		
	    }
	
	    initBtns();
	    // The order matters. The views must be looked up before hideBarTools and setTools touch
	    // them, and setSendMode runs last so its visibility choices override those made by
	    // updateUndoRedo.
	    hideBarTools();
	    setTools();
	    updateUndoRedo();
	    updatePower(DeformerDocFactory.getDoc().getPower());
	    setSendMode(sendMode);

		mPrefs = getSharedPreferences("com.stoik.fb", MODE_PRIVATE);
		if (! StartActivity.noAdsOnDeformScreen && StartActivity.showAds) {
			bannerView = AdsManager.startAdsInView(this);
		} else {
			View bnv = findViewById(R.id.adsplace);
			bnv.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores a saved document before checking it, so a recreated activity keeps its image. With
	 * no usable initial or scaled bitmap, the screen closes at once. The tool defaults are move,
	 * middle size and the first strength button. The document gets this activity as its view
	 * holder before the layout is built.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreInstanceState(savedInstanceState);
        
		if ((DeformerDocFactory.getDoc().initialImage == null || DeformerDocFactory
				.getDoc().initialImage.isRecycled())
				&& (DeformerDocFactory.getDoc().scaledBitmap == null || DeformerDocFactory
						.getDoc().scaledBitmap.isRecycled())) {
			finish();
			return;
		}
		
		// savedInstanceState is null only on a first start, so the purchase flow is not repeated
		// after rotation or a restore.
		if (savedInstanceState == null) {
			Huawei.init(this);
			if (! Huawei.isPurchased(this) && DeformerDocFactory.getDoc().initialImage != null) {
				Huawei.purchase(this);
			}
		}

        correctOrientation();

        curToolID = 0;
        curToolSize = 1;
        curToolStrength = 0;

        DeformerDocFactory.getDoc().setViewHolder(this);
        // The undo style is read from preferences on every creation.
        DeformerDocFactory.getDoc().oldStyleUndo = Prefs.oldStyleUndo(this);

        StartActivity.showTooltips = Prefs.showToolTips(this);
        showToolTips = StartActivity.showTooltips;

        loadInterface();

        // MP4 output is offered only from API 18 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	canSaveMP4 = true;
        } else {
        	canSaveMP4 = false;
        }
        
	    // The shake detector itself is created later in postScale, and only if this sensor exists.
	    mSensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
	    if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
	    	hasAccelerometer = true;
	    } else {
	    	hasAccelerometer = false;
	    }
	    
	    AdsManager.initInter(this);
	}
	
	/**
	 * Runs on the UI thread once face detection is done. Any earlier shake detector is stopped and
	 * dropped. A new one starts only when faces were found and an accelerometer exists; a shake
	 * runs magic with the detector stopped for its duration and restarted after. The tooltip shows
	 * at most once per activity instance and only outside send mode. It is the shake tip when a
	 * detector started, otherwise the move tip.
	 */
	private void postScale() {
	    if (shakeDetector != null) {
	    	shakeDetector.stop();
	    }
	    shakeDetector = null;
	    int tipId = R.string.movetip;
	    if (DeformerDocFactory.getDoc().getNumFaces() == 0) {
			btnPresets.setVisibility(View.INVISIBLE);
			btnMagic.setVisibility(View.INVISIBLE);
		} else {
			if (hasAccelerometer) {
		        shakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
		    		  @Override public void hearShake() {
		  		        	shakeDetector.stop();
		  		            DeformerDocFactory.getDoc().magic(DeformScreen.this);
		  		        	shakeDetector.start(mSensorManager);
		    		  }
		    		});
		        shakeDetector.start(mSensorManager);
		        tipId = R.string.shaketip;
			}
			
		    if (! sendMode) {
				btnPresets.setVisibility(View.VISIBLE);
				btnMagic.setVisibility(View.VISIBLE);
		    }
		}
	    if (showToolTips && ! sendMode) {
    		SharedPreferences mPrefs = getSharedPreferences("tooltip",
    				MODE_PRIVATE);
    		SharedPreferences.Editor mEditor = mPrefs.edit();
    		// Counter kept in the 'tooltip' preferences file, starting from 0 when absent,
    		// incremented each time a tip is shown.
    		long ttCount = mPrefs.getLong("tooltip_count", 0);
    		++ttCount;
    		mEditor.putLong("tooltip_count", ttCount);
    		mEditor.commit();
    		ToolTip.show(DeformScreen.this, tipId);
    		showToolTips = false;
	    }
	}

	/**
	 * Scales the document to the given size and shows the result. Face detection runs on a new
	 * thread unless a FaceProcess built from the camera already exists. Either way postScale
	 * finishes on the UI thread, which is where the face-dependent buttons are updated.
	 */
	public void InitialScaleBitmap(int width, int height) {
		DeformerDocFactory.getDoc().scaleBitmap(this, width, height, false, false);
		imageView.setImageBitmap(DeformerDocFactory.getDoc().getCurBitmap());

		if (DeformerDocFactory.getDoc().faceProcess == null ||
			! DeformerDocFactory.getDoc().faceProcess.useFromCamera) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					// faceProcess is left as it was if the scaled bitmap is missing; postScale is
					// still posted.
					if (DeformerDocFactory.getDoc().scaledBitmap != null)
						DeformerDocFactory.getDoc().faceProcess = new FaceProcess(DeformScreen.this, DeformerDocFactory.getDoc().scaledBitmap);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							postScale();
						}
					});
				}
			}){
			}.start();
		} else {
			postScale();
		}
		return;
	}

	/**
	 * Returns true when the event is consumed. In send mode every event is swallowed. With the
	 * tools bar open, the touch closes it and is still passed to the document. With the presets or
	 * share bar open, touches are swallowed and the bar closes on ACTION_UP, so none of that
	 * gesture reaches the image.
	 */
	public boolean ProcessMouseEvent(MotionEvent event) {
		if (sendMode)
			return true;
		if (barToolsOnScreen) {
			hideBarTools();
			return DeformerDocFactory.getDoc().ProcessMouseEvent(event);
			
		} else if (barPresetsOnScreen) {
			// Masking removes the pointer index bits, so multi-touch up events compare equal to
			// ACTION_UP.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_UP) {
				hideBarPresets();
			}
			return true;
		}
		 else if (barShareOnScreen) {
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_UP) {
					hideBarShare();
				}
				return true;
		}
		if (DeformerDocFactory.getDoc().ProcessMouseEvent(event))
			return true;
		return false;
	}

	/**
	 * Maps view coordinates to image coordinates. Before any view exists, the point comes back
	 * unchanged.
	 */
	public PointF viewToImage(PointF pt) {
		if (imageView == null)
			return pt;
		return imageView.viewToImage(pt);
	}

	/**
	 * Posted to the UI thread, so callers on other threads can use it. The view is emptied, given
	 * the document's current bitmap and redrawn.
	 */
	public void updateImage() {
		runOnUiThread(new Runnable() {
			public void run() {
				imageView.setImageBitmap(null);
				Bitmap bm = DeformerDocFactory.getDoc().getCurBitmap();
				imageView.setImageBitmap(bm);
				imageView.invalidate();
			}
		});
	}

	/**
	 * Skipped while hideShowButtons has the buttons hidden, and before loadInterface has looked
	 * them up. canUndo and canRedo are read when the runnable runs, not when it is posted.
	 */
	public void updateUndoRedo() {
		if (!buttonsOnScreen)
			return;
		if (btnUndo == null)
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				if (DeformerDocFactory.getDoc().canUndo())
					btnUndo.setVisibility(View.VISIBLE);
				else
					btnUndo.setVisibility(View.INVISIBLE);

				if (DeformerDocFactory.getDoc().canRedo())
					btnRedo.setVisibility(View.VISIBLE);
				else
					btnRedo.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Has no effect; showBarPower reads the power straight from the document instead.
	 */
	public void updatePower(int power) {
	}
	
	/**
	 * Chooses the play or pause icon. Dark variants are used with the black background; for play,
	 * only while the buttons are hidden.
	 */
	public void updatePlayState() {
		if (DeformerDocFactory.getDoc().isOnPlay()) {
			if (useBlackBckg)
				btnPlay.setImageResource(R.drawable.pause_dark);
			else
				btnPlay.setImageResource(R.drawable.pause);
		} else {
			if (useBlackBckg)
				btnPlay.setImageResource(buttonsOnScreen ? R.drawable.play : R.drawable.play_dark);
			else
				btnPlay.setImageResource(R.drawable.play);
		}
	}

	/**
	 * While the document animates, every control under the root view is disabled and shake
	 * detection is paused; animationStopted reverses both.
	 */
	@Override
	public void animationStarted() {
		setChildrenEnabled(false);
	    if (shakeDetector != null) {
	    	shakeDetector.stop();
	    }
	}

	@Override
	public void animationStopted() {
		setChildrenEnabled(true);
	    if (shakeDetector != null) {
	    	shakeDetector.start(mSensorManager);
	    }
	}

	/**
	 * The document and the shake detector are resumed here and paused in onPause, so shakes are
	 * only heard while the activity is in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		DeformerDocFactory.getDoc().resume();
	    if (shakeDetector != null) shakeDetector.start(mSensorManager);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DeformerDocFactory.getDoc().pause();
	    if (shakeDetector != null) shakeDetector.stop();
	}

	/**
	 * Finds the tapped view's index by identity in toolBtns; a view that is not a tool button
	 * changes nothing. The index becomes the current tool, setTools informs the document and the
	 * highlights refresh. selectToolSize and selectToolStrength below follow the same pattern.
	 */
	private void selectTool(View view) {
		int id = -1;
		for (int i = 0; i < NUM_TOOLS; ++i) {
			if (toolBtns[i] == view) {
				id = i;
				break;
			}
		}
		if (id == -1)
			return;
		curToolID = id;
		setTools();
		setBtnStatus();
	}

	private void selectToolSize(View view) {
		int id = -1;
		for (int i = 0; i < NUM_SIZES; ++i) {
			if (sizeBtns[i] == view) {
				id = i;
				break;
			}
		}
		if (id == -1)
			return;
		curToolSize = id;
		setTools();
		setBtnStatus();
	}

	private void selectToolStrength(View view) {
		int id = -1;
		for (int i = 0; i < NUM_STRENGTH; ++i) {
			if (strengthBtns[i] == view) {
				id = i;
				break;
			}
		}
		if (id == -1)
			return;
		curToolStrength = id;
		setTools();
		setBtnStatus();
	}

	/**
	 * Index of the view among the preset buttons, compared by identity, or -1.
	 */
	private int getPreset(View view) {
		final int nPresets = presetBtns.length;
		for (int i = 0; i < nPresets; ++i) {
			if (view == presetBtns[i])
				return i;
		}
		return -1;
	}

	/**
	 * Single dispatcher for all buttons. Preset buttons are created in code without ids, so they
	 * are matched by identity before the switch on view ids.
	 */
	public void onClick(View view) {
		int preset = getPreset(view);
		if (preset != -1) {
			preset(preset);
			return;
		}

		switch (view.getId()) {
		case R.id.tool_move:
		case R.id.tool_zoomin:
		case R.id.tool_zoomout:
		case R.id.tool_rotleft:
		case R.id.tool_rotright:
		case R.id.tool_bomb:
		case R.id.tool_undo:
			selectTool(view);
			break;

		case R.id.tool_small:
		case R.id.tool_mid:
		case R.id.tool_large:
			selectToolSize(view);
			break;

		case R.id.strength_h:
		case R.id.strength_m:
		case R.id.strength_l:
			selectToolStrength(view);
			break;

		// Undo and redo close every bar before changing the image.
		case R.id.undo:
			hideBarPresets();
			hideBarTools();
			hideBarShare();
			hideBarPower();
			DeformerDocFactory.getDoc().undo();
			break;

		case R.id.redo:
			hideBarPresets();
			hideBarTools();
			hideBarShare();
			hideBarPower();
			DeformerDocFactory.getDoc().redo();
			break;

		// Shows a wall ad when ads are on. Then it enters send mode only if the purchase check
		// passes; otherwise it starts the purchase flow and stays in editing.
		case R.id.next:
			if(StartActivity.showAds) {
				AdsManager.showWallAdd(this, false, false);
			}
			if (Huawei.isPurchased(this)) {
				setSendMode(true);
			} else {
				Huawei.purchase(this);
			}
			break;

		// The tools, presets and power bars exclude one another: opening one first hides the
		// others and the share bar.
		case R.id.tools:
			hideBarPresets();
			hideBarShare();
			hideBarPower();
			if (barToolsOnScreen)
				hideBarTools();
			else
				showBarTools();
			break;

		case R.id.presets:
			hideBarTools();
			hideBarShare();
			hideBarPower();
			if (barPresetsOnScreen)
				hideBarPresets();
			else
				showBarPresets();

			break;

		case R.id.magic:
			DeformerDocFactory.getDoc().magic(this);
			break;

		case R.id.back:
			onBackPressed();
			break;

		case R.id.save:
			hideBarShare();
			save();
			break;

		case R.id.play:
			play();
			break;

		case R.id.level:
			hideBarPresets();
			hideBarTools();
			hideBarShare();
			if (seekBarOnScreen)
				hideBarPower();
			else
				showBarPower();
			break;

		case R.id.send:
			hideBarShare();
			share();
			break;

		// Passes -1 for no effect and 0 to 2 for the three variants previewed in createEffectsBMs.
		case R.id.effectNo:
			DeformerDocFactory.getDoc().applyEffect(-1);
			break;
		case R.id.effect1:
			DeformerDocFactory.getDoc().applyEffect(0);
			break;
		case R.id.effect2:
			DeformerDocFactory.getDoc().applyEffect(1);
			break;
		case R.id.effect3:
			DeformerDocFactory.getDoc().applyEffect(2);
			break;
		}

	}

	boolean mLandscape = false;

	/**
	 * Toggles the immersive view. Hiding removes the editing buttons and ads; with the dark
	 * background preference, it also makes the root background transparent and the play icon dark.
	 * Showing restores buttons according to undo, redo and face state, plus the standard
	 * background. A hide button wider than tall is treated as a horizontal screen for the arrow
	 * icon. buttonsOnScreen flips only at the end, so the branch tests the state before the
	 * toggle.
	 */
	void hideShowButtons() {
		useBlackBckg = Prefs.darkBckg(this);
		ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
		View view = vg.getChildAt(0);
		if (!buttonsOnScreen) {
			btnTools.setVisibility(View.VISIBLE);
			if (DeformerDocFactory.getDoc().canUndo())
				btnUndo.setVisibility(View.VISIBLE);
			if (DeformerDocFactory.getDoc().canRedo())
				btnRedo.setVisibility(View.VISIBLE);
			if (DeformerDocFactory.getDoc().getNumFaces() != 0) {
				btnPresets.setVisibility(View.VISIBLE);
				btnMagic.setVisibility(View.VISIBLE);
			}
			btnLevel.setVisibility(View.VISIBLE);
			btnPlay.setImageResource(R.drawable.play);

			view.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bakgdeform));

			if (btnHide.getWidth() > btnHide.getHeight()) // horizontal screen
				btnHide.setImageResource(R.drawable.hide_up);
			else
				btnHide.setImageResource(R.drawable.hide_right);
			showAds();
		} else {
			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);
			btnMagic.setVisibility(View.INVISIBLE);
			if (useBlackBckg) {
				btnPlay.setImageResource(R.drawable.play_dark);
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			if (btnHide.getWidth() > btnHide.getHeight()) // horizontal screen
				btnHide.setImageResource(R.drawable.unhide_up);
			else
				btnHide.setImageResource(R.drawable.unhide_right);
			btnLevel.setVisibility(View.INVISIBLE);
			hideAds();
		}

		buttonsOnScreen = !buttonsOnScreen;
	}

	/**
	 * Offers image, MP4 and GIF, or only image and GIF when MP4 is unavailable. Position 0 saves
	 * the full-size photo. Position 1 is MP4 in the full list and GIF in the short one. Position 2
	 * is GIF in the full list.
	 */
	private void save() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.saveselector);
		ListView lst = (ListView) dialog.findViewById(R.id.listview);
		String gifName = getString(R.string.saveasgif) + " (GIF)";
		String mp4Name = getString(R.string.saveasgif) + " (MP4)";
		String[] items = { getString(R.string.saveasimage), mp4Name, gifName };
		String[] itemsOld = { getString(R.string.saveasimage), gifName };
		lst.setAdapter(new ArrayAdapter<String>(this, R.layout.saveselectoritem,
				canSaveMP4 ? items : itemsOld));
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				switch (position) {
				case 0:
					saveFullPhoto();
					break;
				case 1:
					if (canSaveMP4) {
						saveAnimation(true);
					} else {
						saveAnimation(false);
					}
					break;
				case 2:
					if (canSaveMP4) {
						saveAnimation(false);							
					} else {
						StartActivity.needLoadProjects = true;
						DeformerDocFactory.getDoc().saveDeformation(DeformScreen.this);
						drawModified = false;
					}
					break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Uses the same chooser as save(), retitled. Each choice renders to a temp file and then hands
	 * it to another app.
	 */
	private void share() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.saveselector);
		TextView label = (TextView)dialog.findViewById(R.id.saveas);
		label.setText(R.string.select_what_send);
		ListView lst = (ListView) dialog.findViewById(R.id.listview);
		String gifName = getString(R.string.saveasgif) + " (GIF)";
		String mp4Name = getString(R.string.saveasgif) + " (MP4)";
		String[] items = { getString(R.string.saveasimage), mp4Name, gifName };
		String[] itemsOld = { getString(R.string.saveasimage), gifName };
		lst.setAdapter(new ArrayAdapter<String>(this, R.layout.saveselectoritem,
				canSaveMP4 ? items : itemsOld));
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				switch (position) {
				case 0:
					shareFullPhoto();
					break;
				case 1:
					if (canSaveMP4) {
						shareAnimation(true);
					} else {
						shareAnimation(false);
					}
					break;
				case 2:
					if (canSaveMP4) {
						shareAnimation(false);							
					} else {
						StartActivity.needLoadProjects = true;
						DeformerDocFactory.getDoc().saveDeformation(DeformScreen.this);
						drawModified = false;
					}
					break;
				}
			}
		});
		dialog.show();
	}

	private void shareFullPhoto() {
		share(true, false);
	}

	private void shareAnimation(boolean fMp4) {
		share(false, fMp4);
	}
	
	/**
	 * Progress dialog of the share flow, replaced on each share call and read by its handler.
	 */
	ProgressDialog progress;

	/**
	 * Renders to a temp file on a worker and shares it once the handler receives a value above
	 * 100. The photo path shows an indeterminate spinner. The animation paths show a horizontal
	 * bar that the handler updates for arg1 up to 100, and Back on that dialog asks the document
	 * to stop its threads. After a signaled stop, the handler only clears the flag. A null temp
	 * name means the render failed, and a toast is shown instead of sending.
	 */
	private void share(final boolean photo, final boolean  mp4) {
		final DeformScreen activity = this;
		
		final Handler h = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 <= 100) {
					progress.setProgress(msg.arg1);
				} else {
					try {
						if (progress.isShowing()) {
							progress.dismiss();
						}
					} catch (Exception e) { }
					if (! DeformerDocFactory.getDoc().stopThreadsSignaled) {
						String fname = GetTmpSavedFileName();
						if (fname == null) {
							Toast.makeText(activity, getString(R.string.cantsend), Toast.LENGTH_LONG).show();
							return;
						}

						send(photo, mp4);
					} else {
						DeformerDocFactory.getDoc().stopThreadsSignaled = false;
					}
				}
			}
		};
		if (photo) {
            String msg = getString(R.string.render);
    		progress = ProgressDialog.show(this, "", msg, true);
			SaveTmpPhotoFull(h);
		} else if (! mp4) {
			progress = new ProgressDialog(this) {
				@Override
				public void onBackPressed() {
					super.onBackPressed();
					DeformerDocFactory.getDoc().stopThreads();
				}
			};
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage(getString(R.string.render));
			progress.show();
			SaveTmpAnimationGIF(h);
		} else {
			progress = new ProgressDialog(this) {
				@Override
				public void onBackPressed() {
					super.onBackPressed();
					DeformerDocFactory.getDoc().stopThreads();
				}
			};
			
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage(getString(R.string.render));
			progress.show();
			SaveTmpAnimationMP4(h);
		}
	}
	
	/**
	 * Wraps the temp file in a FileProvider URI under the '<package>.provider' authority and
	 * grants read access, so the receiving app can open it. The MIME type follows the chosen
	 * format.
	 */
	private void send(boolean photo, boolean mp4) {
		File file = new File(GetTmpSavedFileName());
		Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
		String format;
		if (photo) {
			format = "image/jpeg";
		} else {
			if (! mp4) {
				format = "image/gif";
			} else {
				format = "video/mp4";				
			}
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType(format);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(intent, getString(R.string.select_where_send)));
	}

	private SharedPreferences mPrefs;

	/**
	 * Does nothing unless playing. With buttons visible, it restores what play() hid plus the ads
	 * and the standard background. With buttons hidden, only the icon changes, so the hidden state
	 * is kept. The document is stopped last.
	 */
	private void stopPlay() {
		if (DeformerDocFactory.getDoc().isOnPlay()) {
			ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
			View view = vg.getChildAt(0);
			if (! buttonsOnScreen) {
				btnPlay.setImageResource(useBlackBckg ? R.drawable.play_dark : R.drawable.play);
			} else {
				btnTools.setVisibility(View.VISIBLE);
				if (DeformerDocFactory.getDoc().canUndo())
					btnUndo.setVisibility(View.VISIBLE);
				if (DeformerDocFactory.getDoc().canRedo())
					btnRedo.setVisibility(View.VISIBLE);
				if (DeformerDocFactory.getDoc().getNumFaces() != 0) {
					btnPresets.setVisibility(View.VISIBLE);
					btnMagic.setVisibility(View.VISIBLE);
				}
				btnLevel.setVisibility(View.VISIBLE);
				btnPlay.setImageResource(R.drawable.play);
				showAds();
				view.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bakgdeform));
			}
			DeformerDocFactory.getDoc().stopPlay();
		}
	}

	/**
	 * Toggles playback. Before starting, if the document has no deformation (zeroRepers) and faces
	 * were found, the four built-in presets are applied with their second argument false, where
	 * preset() passes true. Editing buttons and ads are hidden while playing.
	 */
	private void play() {
		useBlackBckg = false;
		ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
		View view = vg.getChildAt(0);

		if (DeformerDocFactory.getDoc().isOnPlay()) {
			stopPlay();
		} else {
			if (DeformerDocFactory.getDoc().zeroRepers() &&
					DeformerDocFactory.getDoc().getNumFaces() != 0) {
				DeformerDocFactory.getDoc().presetNose(true, false);
				DeformerDocFactory.getDoc().presetEyes(true, false);
				DeformerDocFactory.getDoc().presetSmile(true, false);
				DeformerDocFactory.getDoc().presetChin(true, false);
			}

			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);
			btnMagic.setVisibility(View.INVISIBLE);
			btnHide.setVisibility(View.INVISIBLE);
			btnLevel.setVisibility(View.VISIBLE);
			hideAds();
			if (useBlackBckg) {
				view.setBackgroundColor(Color.TRANSPARENT);
				btnPlay.setImageResource(R.drawable.pause_dark);
			}
			DeformerDocFactory.getDoc().startPlay();
		}
	}

	/**
	 * Indices below NUM_PRESETS map to the built-in nose, eyes, smile and chin presets. Higher
	 * indices load '<name>.msk' for presets[number], since preset buttons follow the order of the
	 * presets array. Errors and out-of-memory during a preset are swallowed, leaving the image as
	 * the document left it.
	 */
	private void preset(int number) {
		hideBarPresets();

		if (number < NUM_PRESETS) {
			switch (number) {
			case 0:
				try {
					DeformerDocFactory.getDoc().presetNose(true, true);
				} catch (OutOfMemoryError e) {
					return;
				} catch (Exception e) {
					return;
				}

				break;
			case 1:
				try {
					DeformerDocFactory.getDoc().presetEyes(true, true);
				} catch (OutOfMemoryError e) {
					return;
				} catch (Exception e) {
					return;
				}

				break;
			case 2:
				try {
					DeformerDocFactory.getDoc().presetSmile(true, true);
				} catch (OutOfMemoryError e) {
					return;
				} catch (Exception e) {
					return;
				}
				break;
			case 3:
				try {
					DeformerDocFactory.getDoc().presetChin(true, true);
				} catch (OutOfMemoryError e) {
					return;
				} catch (Exception e) {
					return;
				}
				break;
			}
		} else
			try {
				DeformerDocFactory.getDoc().presetFile(this,
						DeformerDocFactory.getDoc().presets[number] + ".msk", true,
						true);
			} catch (OutOfMemoryError e) {
				return;
			} catch (Exception e) {
				return;
			}

	}

	/**
	 * Opening a bar also marks its toggle button with the selected background; hiding resets it.
	 */
	private void showBarPresets() {
		barPresets.setVisibility(View.VISIBLE);
		barPresetsOnScreen = true;
		btnPresets.setBackgroundResource(R.drawable.btn_bkg_sel);
	}

	private void hideBarPresets() {
		barPresets.setVisibility(View.INVISIBLE);
		barPresetsOnScreen = false;

		btnPresets.setBackgroundResource(R.drawable.btn_bkg);
	}
	
	private void showBarShare() {
		barShare.setVisibility(View.VISIBLE);
		barShareOnScreen = true;
	}

	/**
	 * Does nothing when barShare is null.
	 */
	private void hideBarShare() {
		if (barShare == null) return;
		barShare.setVisibility(View.INVISIBLE);
		barShareOnScreen = false;
	}

	/**
	 * Picks the tool button's icon from tool and size. Size index 0 (small) uses icons ending in 3
	 * and index 2 (large) those ending in 1; for example, tool 3 with size 1 gives rot_l2. An
	 * index outside these cases leaves id at 0. It then refreshes the size icons and passes tool,
	 * size and strength to the document.
	 */
	private void setTools() {

		int id = 0;
		switch (this.curToolID) {
		case 0:
			switch (this.curToolSize) {
			case 0:
				id = R.drawable.move3;
				break;
			case 1:
				id = R.drawable.move2;
				break;
			case 2:
				id = R.drawable.move1;
				break;
			}
			break;

		case 1:
			switch (this.curToolSize) {
			case 0:
				id = R.drawable.zoom_in3;
				break;
			case 1:
				id = R.drawable.zoom_in2;
				break;
			case 2:
				id = R.drawable.zoom_in1;
				break;
			}
			break;

		case 2:
			switch (this.curToolSize) {
			case 0:
				id = R.drawable.zoom_out3;
				break;
			case 1:
				id = R.drawable.zoom_out2;
				break;
			case 2:
				id = R.drawable.zoom_out1;
				break;
			}
			break;

		case 3:
			switch (this.curToolSize) {
			case 0:
				id = R.drawable.rot_l3;
				break;
			case 1:
				id = R.drawable.rot_l2;
				break;
			case 2:
				id = R.drawable.rot_l1;
				break;
			}
			break;

		case 4:
			switch (this.curToolSize) {
			case 0:
				id = R.drawable.rot_r3;
				break;
			case 1:
				id = R.drawable.rot_r2;
				break;
			case 2:
				id = R.drawable.rot_r1;
				break;
			}
			break;

		case 5:
			switch (this.curToolSize) {
			case 0:
				id = R.drawable.bomb3;
				break;
			case 1:
				id = R.drawable.bomb2;
				break;
			case 2:
				id = R.drawable.bomb1;
				break;
			}
			break;

		case 6:
			switch (this.curToolSize) {
			case 0:
				id = R.drawable.undo3;
				break;
			case 1:
				id = R.drawable.undo2;
				break;
			case 2:
				id = R.drawable.undo1;
				break;
			}
			break;

		}

		btnTools.setImageResource(id);
		setSizesIcones();

		DeformerDocFactory.getDoc().setSelectedTool(this.curToolID, this.curToolSize,
				this.curToolStrength);
	}

	/**
	 * Fades the strength bar in over 500 ms with a decelerating curve.
	 */
	private void showBarStrength() {
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		barStrength.setVisibility(View.VISIBLE);
		barStrength.setAnimation(anim);
	}

	private void hideBarStrength() {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		barStrength.setVisibility(View.INVISIBLE);
		barStrength.setAnimation(anim);
	}

	/**
	 * Shows the current tool's icons on the three size buttons, from large with variant 1 down to
	 * small with variant 3, matching setTools.
	 */
	private void setSizesIcones() {
		ImageButton btnLarge = (ImageButton) findViewById(R.id.tool_large);
		ImageButton btnMid = (ImageButton) findViewById(R.id.tool_mid);
		ImageButton btnSmall = (ImageButton) findViewById(R.id.tool_small);

		switch (curToolID) {
		case 0:
			btnLarge.setImageResource(R.drawable.move1);
			btnMid.setImageResource(R.drawable.move2);
			btnSmall.setImageResource(R.drawable.move3);
			break;
		case 1:
			btnLarge.setImageResource(R.drawable.zoom_in1);
			btnMid.setImageResource(R.drawable.zoom_in2);
			btnSmall.setImageResource(R.drawable.zoom_in3);
			break;
		case 2:
			btnLarge.setImageResource(R.drawable.zoom_out1);
			btnMid.setImageResource(R.drawable.zoom_out2);
			btnSmall.setImageResource(R.drawable.zoom_out3);
			break;
		case 3:
			btnLarge.setImageResource(R.drawable.rot_l1);
			btnMid.setImageResource(R.drawable.rot_l2);
			btnSmall.setImageResource(R.drawable.rot_l3);
			break;
		case 4:
			btnLarge.setImageResource(R.drawable.rot_r1);
			btnMid.setImageResource(R.drawable.rot_r2);
			btnSmall.setImageResource(R.drawable.rot_r3);
			break;
		case 5:
			btnLarge.setImageResource(R.drawable.bomb1);
			btnMid.setImageResource(R.drawable.bomb2);
			btnSmall.setImageResource(R.drawable.bomb3);
			break;
		case 6:
			btnLarge.setImageResource(R.drawable.undo1);
			btnMid.setImageResource(R.drawable.undo2);
			btnSmall.setImageResource(R.drawable.undo3);
			break;
		}
	}

	private void showBarSizes() {
		setSizesIcones();
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		barSizes.setVisibility(View.VISIBLE);
		barSizes.setAnimation(anim);
		barSizes.startAnimation(anim);
	}

	/**
	 * Opens the tools bar with its size and strength sub-bars. Undo, redo, presets, magic and the
	 * power button stay hidden while it is open; hideBarTools puts them back based on the
	 * document's state.
	 */
	private void showBarTools() {
		btnUndo.setVisibility(View.INVISIBLE);
		btnRedo.setVisibility(View.INVISIBLE);
		btnPresets.setVisibility(View.INVISIBLE);
		btnMagic.setVisibility(View.INVISIBLE);
		btnLevel.setVisibility(View.INVISIBLE);
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		barTools.setVisibility(View.VISIBLE);
		barTools.startAnimation(anim);

		showBarSizes();
		showBarStrength();
		barToolsOnScreen = true;

		btnTools.setBackgroundResource(R.drawable.btn_bkg_sel);
	}

	/**
	 * Returns early when already closed, so callers need not check. It restores undo and redo only
	 * when possible, and presets and magic only when faces exist. It then hides the three bars
	 * with a 500 ms fade.
	 */
	private void hideBarTools() {
		if (!barToolsOnScreen)
			return;

		btnTools.setVisibility(View.VISIBLE);
		if (DeformerDocFactory.getDoc().canUndo())
			btnUndo.setVisibility(View.VISIBLE);
		if (DeformerDocFactory.getDoc().canRedo())
			btnRedo.setVisibility(View.VISIBLE);
		if (DeformerDocFactory.getDoc().getNumFaces() != 0) {
			btnPresets.setVisibility(View.VISIBLE);
			btnMagic.setVisibility(View.VISIBLE);
		}
		btnLevel.setVisibility(View.VISIBLE);

		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		barSizes.setVisibility(View.INVISIBLE);
		barStrength.setVisibility(View.INVISIBLE);
		barTools.setVisibility(View.INVISIBLE);

		barSizes.setAnimation(anim);
		barStrength.setAnimation(anim);
		barTools.setAnimation(anim);
		barToolsOnScreen = false;

		btnTools.setBackgroundResource(R.drawable.btn_bkg);
	}

	/**
	 * The power slider runs from 0 to 64 and starts at the document's power. The document's
	 * zoomPower flag is on while the bar is shown. Ads are hidden here and shown again by
	 * hideBarPower.
	 */
	private void showBarPower() {
		hideAds();
    	seekBar.setMax(64);
    	seekBar.setProgress(DeformerDocFactory.getDoc().getPower());
    	
    	seekBar.getThumbOffset();

		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		barPower.setVisibility(View.VISIBLE);
		barPower.startAnimation(anim);
		barPower.requestFocus();
		seekBarOnScreen = true;
		DeformerDocFactory.getDoc().zoomPower = true;

		btnLevel.setBackgroundResource(R.drawable.btn_bkg_sel);
	}

	private void hideBarPower() {
		if (!seekBarOnScreen)
			return;

		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		barPower.setVisibility(View.INVISIBLE);
		barPower.setAnimation(anim);
		seekBarOnScreen = false;
		DeformerDocFactory.getDoc().zoomPower = false;
		showAds();

		btnLevel.setBackgroundResource(R.drawable.btn_bkg);
	}

	/**
	 * Back closes the innermost state first: send mode, then the tools, presets and share bars.
	 * Only then does it leave the screen. When nothing changed, it leaves directly or through the
	 * wall ad; otherwise it first asks whether to save. The direct exit paths also free the
	 * document.
	 */
	@Override
	public void onBackPressed() {
		if (sendMode) {
			setSendMode(false);
			return;
		}
		if (barToolsOnScreen) {
			hideBarTools();
			return;
		}
		if (barPresetsOnScreen) {
			hideBarPresets();
			return;
		}
		if (barShareOnScreen) {
			hideBarShare();
			return;
		}
		if (bannerView != null) {
			if (! StartActivity.noAdsOnDeformScreen) {
				bannerView.setVisibility(View.INVISIBLE);
			}
		}
		StartActivity.notLoadFromShareMenu = true;
		
		// isModified covers deformation changes; drawModified covers edits returned from the DRAW
		// activity.
		if (! DeformerDocFactory.getDoc().isModified() && ! drawModified) {
			if (StartActivity.showAds) {
				AdsManager.showWallAdd(this, false, true);
			} else {
				super.onBackPressed();
				DeformerDocFactory.getDoc().freeAll();
			}
			return;
		}
		
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		String askText = getString(R.string.asksave);
		String saveBtnText = getString(R.string.yes);
		String cancelBtnText = getString(R.string.no);

		build.setMessage(askText).setCancelable(false)
				.setPositiveButton(saveBtnText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						StartActivity.needLoadProjects = true;
						// Saving here also flags the project list for reloading before the screen
						// closes. A failed save keeps the screen open.
						if (!DeformerDocFactory.getDoc().saveDeformation(DeformScreen.this)) {
							Toast.makeText(DeformScreen.this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
							return;
						}
						drawModified = false;
						DeformScreen.super.onBackPressed();
						DeformerDocFactory.getDoc().freeAll();
					}
				})
				.setNegativeButton(cancelBtnText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (StartActivity.showAds) {
							AdsManager.showWallAdd(DeformScreen.this, false, true);
						} else {
							DeformScreen.super.onBackPressed();
							DeformerDocFactory.getDoc().freeAll();
						}
					}
				});
		AlertDialog alert = build.create();
		alert.show();
	}

	/**
	 * Called when the activity has become visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Renders the document's current image to a new temp JPEG on a worker thread. Returns false
	 * only when no temp name could be made. Otherwise it returns at once and reports through the
	 * handler with arg1 101, leaving tmpSavedFileName null if the save failed or threw.
	 */
	@Override
	public boolean SaveTmpPhoto(Handler h) {
		tmpSavedFileName = null;
		String prefix = getString(R.string.sendprefix);
		tmpSavedFileName = TempManager.getTempManager(this).getFileName(this, prefix, "", ".jpg");
		if (tmpSavedFileName == null) {
			return false;
		}
		final Handler hfinal = h;
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					boolean b = DeformerDocFactory.getDoc().savePhoto(tmpSavedFileName);
					if (!b)
						tmpSavedFileName = null;
				} catch (Exception e) {
					tmpSavedFileName = null;
				}
				Message msg = hfinal.obtainMessage();
				msg.arg1 = 101;
				hfinal.sendMessage(msg);
			}
		};

		thread.start();
		return true;
	}

	/**
	 * Like SaveTmpPhoto, but at full size from the original file. It falls back to SaveTmpPhoto,
	 * which picks a fresh temp name, when there is no original name, the file is gone, or it
	 * cannot be decoded. The one-element array is a counter shared with saveFullSize.
	 */
	@Override
	public boolean SaveTmpPhotoFull(Handler h) {
		tmpSavedFileName = null;

		String prefix = getString(R.string.sendprefix);
		tmpSavedFileName = TempManager.getTempManager(this).getFileName(this, prefix, "", ".jpg");
		if (tmpSavedFileName == null) {
			return false;
		}

		// An empty name means there is no original file to read.
		final String src = DeformerDocFactory.getDoc().initialFileName;
		if (src.length() == 0) {
			return SaveTmpPhoto(h);
		}
		File file = new File(src);
		if (! file.exists()) {
			return SaveTmpPhoto(h);
		}
		
		final Bitmap bm = DeformerDocFactory.getDoc().decodeFile(src);
		if (bm == null) {
			return SaveTmpPhoto(h);
		}

		final Handler hfinal = h;
		final int[] cnt = new int[1];
		cnt[0] = 0;
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					boolean b = DeformerDocFactory.getDoc().saveFullSize(tmpSavedFileName, bm, cnt);
					if (!b)
						tmpSavedFileName = null;
				} catch (Exception e) {
					tmpSavedFileName = null;
				}
				Message msg = hfinal.obtainMessage();
				msg.arg1 = 101;
				hfinal.sendMessage(msg);
			}
		};

		thread.start();
	    return true;
	}
	
	/**
	 * Fixed settings for sharing: 10 fps for 2 seconds with dithering. The same handler is passed
	 * to saveAnimatedGif and later receives the 101 message.
	 */
	@Override
	public boolean SaveTmpAnimationGIF(Handler h) {
		tmpSavedFileName = null;
		
		String prefix = getString(R.string.sendprefix);
		tmpSavedFileName = TempManager.getTempManager(this).getFileName(this, prefix, "", ".gif");
		if (tmpSavedFileName == null) {
			return false;
		}
		final Handler hFinal = h;
		final int fps = 10;
		final int duration = 2;
		final boolean dither = true;

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					boolean b = DeformerDocFactory.getDoc().saveAnimatedGif(
							tmpSavedFileName, fps, duration, dither, hFinal);
					if (!b)
						tmpSavedFileName = null;
				} catch (Exception e) {
					tmpSavedFileName = null;
				}
				Message msg = hFinal.obtainMessage();
				msg.arg1 = 101;
				hFinal.sendMessage(msg);
			}
		};

		thread.start();
		return true;
	}

	/**
	 * Shares MP4 at 15 fps for 4 seconds, looped, from API 18. Below that it writes a GIF with the
	 * settings of SaveTmpAnimationGIF and a .gif extension.
	 */
	@Override
	public boolean SaveTmpAnimationMP4(Handler h) {
		tmpSavedFileName = null;
		
		String prefix = getString(R.string.sendprefix);
		tmpSavedFileName = TempManager.getTempManager(this).getFileName(this, 
				prefix, "", canSaveMP4 ? ".mp4" : ".gif");
		if (tmpSavedFileName == null) {
			return false;
		}
	
		final Handler hFinal = h;
		final int fps = 15;
		final int duration = 4;
		final boolean loop = true;

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					boolean b;
					if (canSaveMP4) {
						b = DeformerDocFactory.getDoc().saveMP4(
								tmpSavedFileName, fps, duration, loop, hFinal);
					} else {
						b = DeformerDocFactory.getDoc().saveAnimatedGif(
								tmpSavedFileName, 10, 2, true, hFinal);
					}
					if (!b)
						tmpSavedFileName = null;
				} catch (Exception e) {
					tmpSavedFileName = null;
				}
				Message msg = hFinal.obtainMessage();
				msg.arg1 = 101;
				hFinal.sendMessage(msg);
			}
		};

		thread.start();
		return true;
	}

	@Override
	public String GetTmpSavedFileName() {
		return tmpSavedFileName;
	}

	/**
	 * Saves the current image. With newSave, the image goes to a timestamped temp file and the
	 * user picks a destination, after which onActivityResult copies it. Otherwise it is written
	 * into DeformerPlus/<album> under the storage dir, registered with the media scanner and
	 * announced by a toast. The name is a 12-digit stamp from 'yyMMddHHmmss'.
	 */
	private void savePhoto() {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.cantsdcard),
					Toast.LENGTH_LONG).show();
			return;
		}
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
		String formatted = dateFormat.format(date);
		
		String fileName;
		if (newSave) {
			fileName = TempManager.getTempManager(this).getFileName(this, formatted, "", ".jpg");
			tmpSavedFileName = fileName;
		} else {
			String path = Utils.getStorageDir(this).toString();
			new File(path + "/DeformerPlus/" + getString(R.string.albumname)).mkdirs();
			fileName = path + "/DeformerPlus/" + getString(R.string.albumname) + "/" + formatted + ".jpg";
		}
		boolean b = DeformerDocFactory.getDoc().savePhoto(fileName);
		if (! b) {
			Toast.makeText(this, getString(R.string.cantsdcard),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (newSave) {
			Intent saveIntent = new Intent();
			saveIntent.setType("image/jpeg");
			saveIntent.setAction(Intent.ACTION_CREATE_DOCUMENT);
			saveIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.photo));
			startActivityForResult(Intent.createChooser(saveIntent, "Save Picture"), SAVE_PICTURE);
		} else {
			File file = new File(fileName);
			new SingleMediaScanner(this, file);

			String msgText = getString(R.string.savedas) + " DeformerPlus/"
					+ getString(R.string.albumname) + " "
					+ getString(R.string.savedas1) + " " + formatted + ".jpg";
			Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks for MP4 or GIF settings first. The render starts only when the dialog confirms, and it
	 * reads the values stored in Prefs.
	 */
	private void saveAnimation(final boolean fMP4) {
		if (fMP4) {
			new Mp4ParamsDialog().show(this,  new Mp4ParamsDialog.OnOk() {
				@Override
				public void onOk(Activity activity) {
					saveAnimationInternal(true);
				}
			});
		} else {
			new GifParamsDialog().show(this,  new GifParamsDialog.OnOk() {
				@Override
				public void onOk(Activity activity) {
					saveAnimationInternal(false);
				}
			});
		}
	}

	/**
	 * Renders the animation on a worker while a non-cancellable progress bar keeps the screen on.
	 * The worker sends 101 on success and 1000 on failure or exception; the handler treats values
	 * up to 100 as progress. A failure after a user stop shows no toast, and the stop flag is
	 * cleared either way. On success, newSave opens the document picker; otherwise the file is
	 * scanned and a toast names it.
	 */
	private void saveAnimationInternal(final boolean fMP4) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.cantsdcard),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
		
		final String formatted = dateFormat.format(date);
		// The album folder is created even with newSave, when the file itself goes to a temp
		// location.
		String path = Utils.getStorageDir(this).toString();
		new File(path + "/" + "DeformerPlus" + "/" + getString(R.string.albumname)).mkdirs();
		
		String fileName;
		if (newSave) {
			fileName = TempManager.getTempManager(this).getFileName(this, formatted, "",
					fMP4 ? ".mp4" : ".gif");
			tmpSavedFileName = fileName;
		} else {
			fileName = path + "/" + "DeformerPlus" + "/" + getString(R.string.albumname) + "/" +
				formatted + (fMP4 ? ".mp4" : ".gif");
		}

		// Because the dialog is not cancelable, Back does not dismiss it but still signals the
		// document to stop. The dialog closes when the worker's final message arrives.
		final ProgressDialog progress = new ProgressDialog(this) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				DeformerDocFactory.getDoc().stopThreads();
			}
		};

		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(getString(R.string.render));
		progress.setCanceledOnTouchOutside(false);
		progress.setCancelable(false);
		progress.show();
		progress.getWindow().getDecorView().setKeepScreenOn (true);

		final String fn = fileName;
		Handler h = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 <= 100) {
					try {
						progress.setProgress(msg.arg1);
					} catch (Exception e) {}
				} else {
					try {
						if (progress.isShowing()) {
							progress.dismiss();
						}
					} catch (Exception e) {}
					if (msg.arg1 == 1000) {
						if (! DeformerDocFactory.getDoc().stopThreadsSignaled) {
							String msgText = getString(R.string.cantsdcard);
							Toast.makeText(DeformScreen.this, msgText, Toast.LENGTH_LONG).show();
						}
						DeformerDocFactory.getDoc().stopThreadsSignaled = false;
						return;
					}
					
					if (newSave) {
						Intent saveIntent = new Intent();
				    	if (fMP4) {
							saveIntent.setType("video/mp4");
				    	} else {
							saveIntent.setType("image/gif");
				    	}
						saveIntent.setAction(Intent.ACTION_CREATE_DOCUMENT);
						saveIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.anim_gif));
						startActivityForResult(Intent.createChooser(saveIntent, "Save Picture"),
								fMP4 ? SAVE_MP4 : SAVE_GIF);
					} else {
						File file = new File(fn);
						new SingleMediaScanner(DeformScreen.this, file);

						String text = getString(R.string.gifsavedas) + " " + "DeformerPlus" + "/"
								+ getString(R.string.albumname) + " "
								+ getString(R.string.savedas1) + " " + formatted;

						text += (fMP4 ? ".mp4" : ".gif");
						
						Toast.makeText(DeformScreen.this, text,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		};
		final Handler fh = h;
		Thread thr = new Thread() {

			@Override
			public void run() {
				try {
					boolean b;
					// canSaveMP4 is tested again, so an MP4 request on an older system still
					// produces a GIF with the GIF settings.
					if (canSaveMP4 && fMP4) {
						int fps = Prefs.getMp4Fps(DeformScreen.this);
						int duration = Prefs.getMp4Duration(DeformScreen.this);
						boolean loop = Prefs.getMp4Loop(DeformScreen.this);
						b = DeformerDocFactory.getDoc().saveMP4(fn, fps, duration, loop, fh);
					} else {
						int fps = Prefs.getGifFps(DeformScreen.this);
						int duration = Prefs.getGifDuration(DeformScreen.this);
						boolean dither = Prefs.getGifDither(DeformScreen.this);
						b = DeformerDocFactory.getDoc().saveAnimatedGif(fn, fps, duration, dither, fh);
					}
					if (!b) {
						Message msg = fh.obtainMessage();
						msg.arg1 = 1000;
						fh.sendMessage(msg);
						return;
					}
				} catch (Exception e) {
					Message msg = fh.obtainMessage();
					msg.arg1 = 1000;
					fh.sendMessage(msg);
					return;
				}
				Message msg = fh.obtainMessage();
				msg.arg1 = 101;
				fh.sendMessage(msg);
			}
		};

		thr.start();
	}

	/**
	 * Saves at full resolution by passing the decoded original file to saveFullSize; without a
	 * readable original it falls back to savePhoto. The name gets a '_big' suffix. Progress comes
	 * from the shared counter, which a Timer reads every 500 ms and copies to the bar on the UI
	 * thread. The handler cancels the timer on the worker's only message, 101 or 1000.
	 */
	private void saveFullPhoto() {
		String src = DeformerDocFactory.getDoc().initialFileName;
		if (src.length() == 0) {
			savePhoto();
			return;
		}
		File file = new File(src);
		if (! file.exists()) {
			savePhoto();
			return;
		}
		final Bitmap bmSrc = DeformerDocFactory.getDoc().decodeFile(src);
		if (bmSrc == null) {
			savePhoto();
			return;
		}

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.cantsdcard),
					Toast.LENGTH_LONG).show();
			return;
		}
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
		final String formatted = dateFormat.format(date) + "_big";
		String path = Utils.getStorageDir(this).toString();
		new File(path + "/DeformerPlus/" + getString(R.string.albumname)).mkdirs();
		String fname;
		if (newSave) {
			fname = TempManager.getTempManager(this).getFileName(this, formatted, "", ".jpg");
			tmpSavedFileName = fname;
		} else {
			fname = path + "/DeformerPlus/" + getString(R.string.albumname) + "/" + formatted + ".jpg";
		}
		final String fileName = fname;
			
		final int[] cnt = new int[1];
		cnt[0] = 0;

		final ProgressDialog progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(getString(R.string.render));
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		progress.getWindow().getDecorView().setKeepScreenOn (true);
		
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {	
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setProgress(cnt[0]);
					}}
				);
			}
		}, 0, 500);

		Handler h = new Handler() {
			public void handleMessage(Message msg) {
				progress.dismiss();
				timer.cancel();
				if (msg.arg1 == 1000) {
					String msgText = getString(R.string.cantsdcard);
					Toast.makeText(DeformScreen.this, msgText, Toast.LENGTH_LONG).show();
					return;
				}
				
				if (newSave) {
					Intent saveIntent = new Intent();
					saveIntent.setType("image/jpeg");
					saveIntent.setAction(Intent.ACTION_CREATE_DOCUMENT);
					saveIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.photo));
					startActivityForResult(Intent.createChooser(saveIntent, "Save Picture"), SAVE_PICTURE);
					
				} else {
					File file = new File(fileName);
					new SingleMediaScanner(DeformScreen.this, file);
					String msgText = getString(R.string.savedas) + " DeformerPlus/"
							+ getString(R.string.albumname) + " "
							+ getString(R.string.savedas1) + " " + formatted + ".jpg";
					Toast.makeText(DeformScreen.this, msgText, Toast.LENGTH_LONG).show();
				}
			}
		};
		final Handler fh = h;
		
		Thread thr = new Thread() {
			@Override
			public void run() {
				try {
					boolean b = DeformerDocFactory.getDoc().saveFullSize(fileName, bmSrc, cnt);
					if (! b) {
						Message msg = fh.obtainMessage();
						msg.arg1 = 1000;
						fh.sendMessage(msg);
						return;
					}
				} catch (Exception e) {
					Message msg = fh.obtainMessage();
					msg.arg1 = 1000;
					fh.sendMessage(msg);
					return;
				}
				Message msg = fh.obtainMessage();
				msg.arg1 = 101;
				fh.sendMessage(msg);
			}
		};

		thr.start();
	}
	
	/**
	 * Request codes are checked in order: DRAW, then the purchase handler, which returns true when
	 * it consumed the result, then the three save pickers. For a picked document, the temp file is
	 * copied into the returned URI; a cancelled picker copies nothing.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DRAW) {
    		imageView.invalidate();
    		drawModified = true;
    		return;
        }		
        
		if (Huawei.onActivityResult(requestCode, resultCode, data))
			return;
		
		if (resultCode == RESULT_OK && (requestCode == SAVE_PICTURE || requestCode == SAVE_MP4 || requestCode == SAVE_GIF)) {
	        OutputStream outStream;
			try {
				outStream = this.getContentResolver().openOutputStream(data.getData());
				Utils.copyFile(tmpSavedFileName, outStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes the current image to a new temp JPEG and returns its path. It returns null when no
	 * name was available, savePhoto reported failure, or anything threw.
	 */
	private String saveImageToTmp() {
		String fname = null;
		try {
			String prefix = getString(R.string.sendprefix);
			fname = TempManager.getTempManager(this).getFileName(this, prefix, "", ".jpg");
			if (fname == null)
				return null;
			File file = new File(fname);
			OutputStream outStream;

			file.getAbsolutePath();

			outStream = new FileOutputStream(file);

			boolean b = DeformerDocFactory.getDoc().savePhoto(fname);
			if (!b) {
				fname = null;
			}

			outStream.flush();
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return fname;
	}
	
	/**
	 * Opening the menu stops playback in the document directly, without the button restoration
	 * done by stopPlay.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		DeformerDocFactory.getDoc().stopPlay();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		return true;
	}
	
	/**
	 * The activation code entry is removed every time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		  
		  menu.removeItem(R.id.activation_code);

		  return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	  switch (item.getItemId()) {
	  case R.id.about:
		  Utils.about(this);
		  break;
		  
	  case R.id.settings:
		  {
  			// Opens settings with request code 1, which onActivityResult only passes to the
  			// purchase handler and to super.
  			Intent intent = new Intent(this, Prefs.class);
  			startActivityForResult(intent, 1);
		  }
		  break;
	  }
	  return true;
	}	
	
	/**
	 * Stops the banner unless ads are disabled on this screen, then frees the document's data.
	 */
	@Override
	public void onDestroy() {
		if (! StartActivity.noAdsOnDeformScreen) {
			AdsManager.stopAdsInView(this, bannerView);
		}
		DeformerDocFactory.getDoc().freeAll();
		super.onDestroy();
	}

	private SensorManager mSensorManager;
	
    /**
     * Created in postScale only when faces exist and an accelerometer is present; null otherwise,
     * which every start and stop call checks.
     */
    ShakeDetector shakeDetector = null;
    private boolean hasAccelerometer = false;

	ProgressDialog progressFb = null;

	/**
	 * Tells the caller to ignore a touch while the power slider is open and the touch lies below a
	 * line half the slider's height above its top. Example: with the slider's top at 800 px on
	 * screen and a height of 40, a touch at 790 gives y = -10 > -20, so true; at 770, y = -30, so
	 * false.
	 */
	public boolean DontProcessMouseEvent(MotionEvent event) {
		if (! seekBarOnScreen) {
			return false;
		}
		int y = (int) event.getRawY();
		int h = seekBar.getHeight();
		int pos[] = new int[2];
		seekBar.getLocationOnScreen(pos);
		y -= pos[1];
		if (y > -(h / 2)) {
			return true;
		}
		return false;
	}

	/**
	 * Shows the slot only if the layout has one and ads are enabled. hideAds hides it regardless
	 * of the setting.
	 */
	private void showAds() {
		if (adsView != null && StartActivity.showAds) {
			adsView.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideAds() {
		if (adsView != null) {
			adsView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Only user drags change the power, so setting the progress in showBarPower does not feed back
	 * into the document. onStopTrackingTouch ends the adjustment when the finger lifts.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			DeformerDocFactory.getDoc().setPowerPercent(progress);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
        DeformerDocFactory.getDoc().stopPowerPercent();
	}

	/**
	 * Builds a red circle cursor. Its diameter is realToolSize(percent) times twice the shorter
	 * image side, divided by 100 in integer math. For a value of 10 and a 500 by 800 image, 10 *
	 * 1000 / 100 gives 100 px. A diameter of 0 would make createBitmap throw.
	 */
	Drawable createCursorDrawable(int percent) {
		int diameter =  DeformerDocFactory.getDoc().realToolSize(percent);
		diameter *= 2 * Math.min(DeformerDocFactory.getDoc().imageWidth, DeformerDocFactory.getDoc().imageHeight);
		diameter /= 100;
		Bitmap bm = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas cnv = new Canvas(bm);
		Paint pnt = new Paint();
		pnt.setAntiAlias(true);
		pnt.setStrokeWidth(2);
		pnt.setColor(Color.RED);
		
		cnv.drawColor(Color.TRANSPARENT); 
		cnv.drawCircle(diameter / 2, diameter / 2, diameter / 2, pnt);
		
		return new BitmapDrawable(getResources(), bm);
	}
	
	/**
	 * Recursively sets enabled on every descendant but not on the root itself; views that are not
	 * groups end the recursion.
	 */
	private void setChildrenEnabled(View view, boolean enabled) {
		if (!(view instanceof ViewGroup))
			return;

		ViewGroup vg = (ViewGroup) view;
		int childCount = vg.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View v = vg.getChildAt(i);

			v.setEnabled(enabled);

			setChildrenEnabled(v, enabled);
		}
	}
	
	/**
	 * Posted to the UI thread, so it can be called from any thread. Does nothing when the layout
	 * has no root view.
	 */
	private void setChildrenEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View root = DeformScreen.this.findViewById(R.id.root);
				if (root != null)
					setChildrenEnabled(root, enabled);				
			}});
	}

	/**
	 * Writes the whole document into a new temp file in the app cache and stores only its path
	 * under DOCFILE. If the file cannot be created, no path is stored and restore skips it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		File outDir = getCacheDir();
		File outFile;
		try {
			outFile = File.createTempFile("istantstate", null, outDir);
			outState.putString("DOCFILE", outFile.getPath());
			DeformerDocFactory.getDoc().writeToFile(outFile.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Called from onCreate before the bitmap check. The document is cleared and reloaded from the
	 * DOCFILE path. Any error is only logged, leaving whatever the document holds for onCreate to
	 * test.
	 */
	protected void restoreInstanceState(Bundle saved) {
		if (saved == null)
			return;
		try {
			String fname = saved.getString("DOCFILE", null);
			if (fname != null) {
				DeformerDocFactory.getDoc().freeAll();
				DeformerDocFactory.getDoc().readFromFile(fname);
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}

	/**
	 * Has no effect; onCreate calls it once.
	 */
	private void correctOrientation() {
	}
}
