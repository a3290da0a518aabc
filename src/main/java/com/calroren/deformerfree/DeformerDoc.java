/*
 * Holds one image-deformation session: the source bitmap (scaledBitmap), the rendered bitmap
 * (curBitmap) and a displacement array (repers, two ints per pixel) that tools edit and an
 * external static routine renders into curBitmap at a strength of 0–64 (power). Touches enter
 * through ProcessMouseEvent. Moves of non-timed tools are queued for a worker thread that applies
 * the tool and posts a redraw. Timed tools run on a 100 ms timer at toolPoint, and pinches can
 * change power. Undo rotates three arrays or, in the old style, steps power. prepare must run
 * before decoding, and scaleBitmap or readFromFile must size the document before editing;
 * projects, JPEG, GIF and MP4 exports are written from this same state.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;

import com.stoik.deformer.GifAnimator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DeformerDoc {

	public static final String FTYPE = ".dfm2";
	public static final String FTYPEOLD = ".dfm";
	/**
	 * Divisor in processPlayTimer; with playDur 1 each play tick moves the rendered strength by
	 * power/10, so one sweep from 0 to power takes about ten 100 ms ticks.
	 */
	private static final int FPS = 10;
	/**
	 * Memory class in megabytes from ActivityManager, set by prepare; decodeFile returns null
	 * while it is still 0, so prepare must run before any image is decoded from a file.
	 */
	private static int heapSize;
	/**
	 * Large memory class in megabytes, or 0 when getLargeMemoryClass is missing; 0 selects the
	 * small preview size and, together with a heap under 32 MB, smallHeap.
	 */
	private static int heapSizeLarge;
	private static final int playDur = 1;
	public static boolean smallHeap = false;
    /**
     * Longest side of the project thumbnails that readThumbsBitmaps returns; prepare sets 160
     * without a large memory class and 320 with one.
     */
    static public int projectPreviewSize = 160;
	public FaceProcess faceProcess;

	/**
	 * A touch captured in image coordinates. Tool.NO_WHERE marks a pointer outside the image.
	 * twoPointers means a second pointer was present.
	 */
	private class MouseEvent {
		private int pt0x;
		private int pt0y;
		private boolean twoPointers;
		private int pt1x;
		private int pt1y;

		/**
		 * Copies both pointer positions into image coordinates at once, so the queued entry no
		 * longer depends on the MotionEvent object; a second pointer is read only when the event
		 * has more than one.
		 */
		public MouseEvent(MotionEvent event) {
			Point pt0 = getImagePoint(new PointF(event.getX(), event.getY()));
			if (pt0 != null) {
				pt0x = pt0.x;
				pt0y = pt0.y;
			} else {
				pt0x = pt0y = Tool.NO_WHERE;
			}
			twoPointers = false;
			if (event.getPointerCount() > 1) {
				Point pt1 = getImagePoint(new PointF(event.getX(1), event.getY(1)));
				if (pt1 != null) {
					pt1x = pt1.x;
					pt1y = pt1.y;
				} else {
					pt1x = pt1y = Tool.NO_WHERE;
				}
				twoPointers = true;
			}
		}
	}

	public static final String MAIN_FOLDER_NAME = "DeformerPlus";
	public static final String PROJECTS_FOLDER_NAME = "/Deformations";

	/* state variable */
	public int[] repers;
	/**
	 * Index drawn last by getRandomFaceTool; the next draw repeats until it gets a different
	 * index, so the same preset is never picked twice in a row.
	 */
	int prevRandPresets = -1;
	/**
	 * When true, undo and redo step the displayed power by 8 instead of swapping arrays, and
	 * allocRepers allocates no backup arrays.
	 */
	public boolean oldStyleUndo = false;
	/**
	 * When true, a second finger pinches to change power; when false, it starts a two-finger
	 * stroke.
	 */
	public boolean zoomPower = false;
	PointF mid = new PointF();
	float oldDist = 1f;
	/**
	 * Becomes ZOOM only after ACTION_POINTER_DOWN with fingers more than 10 px apart and zoomPower
	 * on; ACTION_UP always resets it, and ACTION_POINTER_UP resets it only with zoomPower on.
	 */
	int mode = NONE;
	String initialFileName = "";
	private boolean effectsMode = false;
	private int effectType = -1;

	private boolean onPlay = false;
	Timer timer;
	private int playDir;
	private int frame;
	private int oldPower;
	private boolean mOnAnimation = false;
	private int power = 64; /* from 0 to 64 */
	/**
	 * Guards the tool timer so that startToolTimer and stopToolTimer each act once per stroke,
	 * even when called repeatedly.
	 */
	private boolean onWork = false;
	private boolean modified = false;
	boolean stopThreadsSignaled = false;
	/**
	 * Set by readFromFile; scaleBitmap then returns at once, since the loaded bitmaps already
	 * match the loaded displacement array.
	 */
	private boolean fromFile = false;

    /* reference to parent view */
	private ViewHolder viewHolder;
	/**
	 * RGB_565 copy of curBitmap that effects are drawn into while effectsMode is on; getCurBitmap
	 * returns it instead of curBitmap then.
	 */
	private Bitmap effectBitmap;

	static final int NONE = 0;
	static final int ZOOM = 1;

	/* initial linear size of bitmap before any deformation */
	int imageWidthInitial, imageHeightInitial;

	int imageWidth, imageHeight;

	public Bitmap scaledBitmap; /*size is determined in scaleBitmap*/
	private Bitmap curBitmap;	/*size = scaledBitmap.size*/

	/* bitmap that stores original as it was */
	public Bitmap initialImage;

    /**
     * Tool number last passed to setSelectedTool (0 to 6).
     */
    int toolIndex;
	/**
	 * Image point where processToolTimer applies a timed tool; set on touch down and moved by
	 * processTimedMove, to the midpoint when two fingers are down.
	 */
	Point toolPoint = new Point(0,0);
	/**
	 * Three same-sized displacement arrays. After updateBU, slot 0 is the live array and slot 1
	 * holds the state before the stroke; slot 2 is zeroed by a second undo and then becomes the
	 * live, undeformed state.
	 */
	private int[][] repersBU = new int[3][];
	/**
	 * Number of backups taken since the arrays were allocated; undo clears canUndo when it falls
	 * to 0, redo raises it again.
	 */
	private int numUpdateBU = 0;
	/**
	 * tool[0] follows the first pointer; only the move tool (setSelectedTool case 0) sets tool[1],
	 * which follows the second pointer.
	 */
	public Tool[] tool = new Tool[2];
	/**
	 * Work grid from tool[0].allocWorkRep, zeroed and refilled by applyTool on each step;
	 * applyTool does nothing while it is null.
	 */
	public int[] tool_rep;

	/* Undo/Redo request */
	boolean canUndo = false;
	boolean canRedo = false;
	ToolTimerTask toolTimerTask = null;

    /* store mouse event coordinates */
    ArrayList<MouseEvent> mouseEvents = new ArrayList<>();
    ProcessMouseThread mouseThread = null;

    /* image overlay */
    Bitmap drawBitmap;
    /**
     * Top-left of the overlay in image coordinates; writeToFile stores it as truncated ints.
     */
    PointF drawBitmapPos;

    /**
     * Names offered to getRandomFaceTool: entries 0–3 are the built-in tools, the rest are asset
     * template names without the ".msk" suffix.
     */
    public String[] presets;
	/**
	 * Consumer of mouseEvents: it blocks in getMouseEvent, applies the tool at each queued point,
	 * renders the touched rect at full strength and posts a redraw. run ends once stopMouseThread
	 * is set and the inner loop has exited.
	 */
	private class ProcessMouseThread extends Thread {
		boolean stopMouseThread = false;
		/**
		 * A Handler built without a Looper binds to the thread that constructs it, so this one
		 * belongs to whichever thread creates the ProcessMouseThread object; redrawImage therefore
		 * runs there, not on the worker.
		 */
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				redrawImage();
			}
		};
		public void run() {
			while(!stopMouseThread) {
				MouseEvent me;
				// getMouseEvent returns null when woken with an empty queue, which ends the inner
				// loop and lets the outer loop see stopMouseThread after pause.
				while( !stopMouseThread && ((me = getMouseEvent()) != null)) {
					if (me.pt0x != Tool.NO_WHERE) {
						applyTool(me.pt0x, me.pt0y, 0);
						Rect rc = tool[0].getToolRect(me.pt0x, me.pt0y);
						// Strength 64 renders the touched rect with the full stored displacement;
						// a pending lower power was already folded in by applyPower on touch down.
						calcImageRect(rc, 64, true);
					}
					// The second finger is applied only when the move tool set up tool[1] and that
					// finger was inside the image when captured.
					if (me.twoPointers && (tool[1] != null) && (me.pt1x != Tool.NO_WHERE)) {
						applyTool(me.pt1x, me.pt1y, 1);
						Rect rc = tool[1].getToolRect(me.pt1x, me.pt1y);
						calcImageRect(rc, 64, true);
					}
					mHandler.sendEmptyMessage(0);
					modified = true;
				}
			}
		}
	}

	/**
	 * Producer side of the queue. It is synchronized on the document, the same monitor that
	 * getMouseEvent waits on, so notify wakes a waiting worker.
	 */
	synchronized void AddMouseEvent(MotionEvent event) {
		mouseEvents.add(new MouseEvent(event));
		notify();
	}

	/**
	 * Waits at most once: a wake-up with an empty list, from pause's notify or an interrupt,
	 * returns null instead of waiting again, so the caller must treat null as "check the stop
	 * flag".
	 */
	synchronized MouseEvent getMouseEvent() {
		if (mouseEvents.size() == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		if (mouseEvents.size() == 0) return null;
		return mouseEvents.remove(0);
	}


	
	/**
	 * Drops all three arrays and runs the collector before allocating, so old arrays can be
	 * reclaimed first. Each array holds two ints per pixel: 400x300 needs 240000 ints, or 960000
	 * bytes. If the live array fails, repers becomes null and most editing methods return early.
	 * Backups exist only without oldStyleUndo and noBU; a failed backup stays null, and undo and
	 * redo then do nothing.
	 */
	private void allocRepers(boolean noBU) {
		repersBU[0] = repersBU[1] = repersBU[2] = null;
		System.gc();
		System.runFinalization();
        System.gc();
		try {
	        repersBU[0] = new int[imageWidth * 2 * imageHeight];
	        repers = repersBU[0];
		} catch (OutOfMemoryError e) {
	        repersBU[0] = repers = null;
	        return;
		}
		if (oldStyleUndo || noBU) return;
		try {
	        repersBU[1] = new int[imageWidth * 2 * imageHeight];
		} catch (OutOfMemoryError e1) {
	        repersBU[1] = null;
	        return;
		}
		try {
	        repersBU[2] = new int[imageWidth * 2 * imageHeight];
		} catch (OutOfMemoryError e1) {
	        repersBU[2] = null;
	        return;
		}
	}
	
    
    
	/**
	 * Builds a document without a worker thread, used for off-screen work such as demo projects
	 * and template icons, which are driven directly rather than by touches.
	 */
	public DeformerDoc(boolean nothing) {
	}
	
	public DeformerDoc() {
		// The worker is created here but not started; resume starts it.
		mouseThread = new ProcessMouseThread();
	}
	
	
	public boolean isModified() {
		return modified;
	}

	public boolean canUndo() {
		return canUndo;
	}

	public boolean canRedo() {
		return canRedo;
	}
	

	/**
	 * Reads the heap limits that decodeFile and the preview size depend on, then loads the undo
	 * preference and starts icon generation in the background. For example, a 24 MB memory class
	 * with no large class sets smallHeap. The value from Prefs replaces whatever the heap test put
	 * into oldStyleUndo.
	 */
	void prepare(Activity context, boolean forceRecreateIcons) {
		ActivityManager am;
		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		heapSize = am.getMemoryClass();
		// getLargeMemoryClass can be missing on older platform levels; the NoSuchMethodError is
		// mapped to 0, which the tests below treat as "no large heap".
		try { heapSizeLarge = am.getLargeMemoryClass(); }
		catch(NoSuchMethodError e) {
			heapSizeLarge = 0;
		}
		if ((heapSizeLarge == 0) && (heapSize < 32)) {
			smallHeap = true;
			oldStyleUndo = true;
		} else {
			smallHeap = false;
		}
		if (heapSizeLarge == 0) projectPreviewSize = 160;
		else projectPreviewSize = 320;
        oldStyleUndo = Prefs.oldStyleUndo(context);
        createTemplateIcons(context, forceRecreateIcons);
	}
	
	/**
	 * Copies the asset into the Samples folder and decodes the copy with decodeFile, so EXIF
	 * rotation and heap-based downsampling apply and initialFileName is a real path, the one
	 * patchBaba compares against. Returns false if the copy throws.
	 */
	public boolean loadImageFromAssets(Activity context, String strFileName) {
        String fpName = Utils.getStorageDir(context) + "/" + MAIN_FOLDER_NAME;
        String fSamplesDirName = fpName + "/Samples/";
        File filerFiles = new File(fSamplesDirName);
        filerFiles.mkdirs();
        String toFileName = fSamplesDirName + strFileName;
        try {
			InputStream in = context.getAssets().open("samples/" + strFileName);
			OutputStream out = new FileOutputStream(toFileName);
			byte[] buffer = new byte[4096];
			int read;
			while((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
		}catch(Exception e) {
			return false;
		}
		
		// Clearing both bitmaps makes the next scaleBitmap build them from the new initialImage
		// instead of keeping the old size.
		fromFile = false;
		initialFileName = toFileName;
		initialImage = decodeFile(toFileName);
		if (initialImage != null) {
			imageWidthInitial = initialImage.getWidth();
			imageHeightInitial = initialImage.getHeight();
		}
		scaledBitmap = null;
		curBitmap = null;
		return initialImage != null;
	}

	public boolean loadImage(String strFileName) {
		fromFile = false;
		// Unlike the asset and resource loaders, this one also drops the previous image's face
		// data and overlay.
		faceProcess = null;
		initialFileName = strFileName;
		initialImage = decodeFile(strFileName);
		if (initialImage != null) {
			imageWidthInitial = initialImage.getWidth();
			imageHeightInitial = initialImage.getHeight();
		}
		scaledBitmap = null;
		curBitmap = null;
		drawBitmap = null;
        return initialImage != null;
	}

	/**
	 * A resource image skips EXIF rotation and the heap budget, and leaves initialFileName empty.
	 */
	public boolean loadImage(Activity context, int resourceId) {
		fromFile = false;
		initialFileName = "";
		initialImage = BitmapFactory.decodeResource(context.getResources(), resourceId);
		if (initialImage != null) {
			imageWidthInitial = initialImage.getWidth();
			imageHeightInitial = initialImage.getHeight();
		}
		scaledBitmap = null;
		curBitmap = null;
		return initialImage != null;
	}
	

	/**
	 * Works in three stages: read the EXIF rotation, decode fully or subsampled into RGB_565, then
	 * rotate. Returns null when prepare has not set heapSize, when decoding fails, or when memory
	 * runs out during decoding. EXIF errors are ignored and leave the angle at 0.
	 */
	Bitmap decodeFile(String strFileName) {
		float photo_angle = 0;
		if (heapSize == 0) return null; 
		try {
			ExifInterface exif = new ExifInterface(strFileName);
			int photo_orientation_code = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (photo_orientation_code == ExifInterface.ORIENTATION_ROTATE_90) {
				photo_angle = 90;
			} else if (photo_orientation_code == ExifInterface.ORIENTATION_ROTATE_180) {
				photo_angle = 180;
			} else if (photo_orientation_code == ExifInterface.ORIENTATION_ROTATE_270) {
				photo_angle = 270;
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		Matrix matrix;
		Bitmap bm;
		Bitmap bitmap = null;
		// The pixel budget grows with the heap: each 64 MB of memory class allows 2560x1920
		// pixels, so a 64 MB class allows 4,915,200 pixels and a 32 MB class half that.
		int maxCanvasSize = heapSize * (2560 * 1920 / 64);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: the decoder fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strFileName, options);
		int photo_width = options.outWidth;
		int photo_height = options.outHeight ;
		options.inJustDecodeBounds = false;
		// Within budget, the image is decoded at full size and converted to RGB_565 (2 bytes per
		// pixel) when the decoder produced another configuration.
		if ((photo_width * photo_height) <= maxCanvasSize) {
			try {
				bitmap = BitmapFactory.decodeFile(strFileName);
				if ((bitmap != null) && (bitmap.getConfig() != Bitmap.Config.RGB_565)) {
					bm = bitmap.copy(Bitmap.Config.RGB_565, true);
					bitmap.recycle();
					bitmap = bm;
				}
			} catch (OutOfMemoryError e) {
				return null;
			} catch (Exception e) {
				return null;
			}
			if (bitmap == null) return null;
		} else {
			// ratio is the linear factor that would bring the image down to the budget. The loop
			// keeps the largest power of two, up to 16, whose reciprocal is still at least ratio:
			// for 0.2 it passes 2 and 4, fails at 8 and keeps 4; for 0.64 it keeps 1.
			double ratio = Math.sqrt(((double) maxCanvasSize) / (((double) photo_width) * ((double) photo_height)));
			int scale = 1;
			for(int i = 0;i < 4;i++) {
				scale *= 2;
				if ((1f / (float)scale) < ratio) {
					scale /= 2;
					break;
				}
			}
			boolean success = false;
			// Each out-of-memory failure raises the sample size by 1 and retries; past 16 the
			// decode gives up and returns null.
			while (!success) {
				try {
					if (scale == 1) {
						bitmap = BitmapFactory.decodeFile(strFileName);
					} else {
						options.inSampleSize = scale;
						bitmap = BitmapFactory.decodeFile(strFileName, options);
					}
					success = true;
				} catch (OutOfMemoryError e) {
					scale++;
				}
				if (scale > 16) return null;
			}
			if (bitmap == null) return null;

			photo_width = bitmap.getWidth();
			photo_height = bitmap.getHeight();

			// Copies the decoded bitmap through createBitmap, starting at factor 1 and shrinking
			// by 0.8 after each out-of-memory failure (1, 0.8, 0.64, …), for at most six attempts.
			matrix = new Matrix();
			success = false;
			bm = null;
			ratio = 1;
			for(int i = 0;(i < 6) && !success; i++) {
				matrix.reset();
				matrix.postScale((float)ratio, (float)ratio);
				try {
					bm = Bitmap.createBitmap(bitmap, 0, 0, photo_width, photo_height, matrix, true);
					success = true;
				} catch (java.lang.OutOfMemoryError e1) {
					System.gc();
					System.runFinalization();
					System.gc();
					ratio *= 0.8;
					bm = null;
				}
			}
			// createBitmap can return its source unchanged, so the source is recycled only when a
			// different bitmap came back.
			if (bm != bitmap) bitmap.recycle();
			if (bm.getConfig() != Bitmap.Config.RGB_565) {
				try {
					bitmap = bm;
					bm = bm.copy(Bitmap.Config.RGB_565, true);
					bitmap.recycle();
				} catch (OutOfMemoryError e) {
					return null;
				}
			}
			bitmap = bm;
		}
		// Rotating by 90 or 270 swaps width and height; if rotation fails, the unrotated bitmap is
		// returned.
		if (photo_angle != 0) {
			try {
				matrix = new Matrix();
				matrix.postRotate(photo_angle, 0, 0);
				bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				bitmap = bm;
			} catch (java.lang.Exception e) {
			} catch (OutOfMemoryError e) {
			}
		}

		system_gc();		
		return bitmap;
	}

    /* precompute and store scaledBitmap (source Bitmap) */
    public void scaleBitmap(Activity activity, int screenWidth, int screenHeight, boolean noBU, boolean createFaceProc) {
		// Builds scaledBitmap from initialImage: an optional centre crop to 4:3 or 3:4, a fit to
		// the screen with an even width, new displacement arrays and reset undo. Afterwards
		// initialImage is recycled and nulled, so another rescale needs a fresh load. Screen sides
		// below 400 are raised to 400, and a document read from a file is left as it is.
		modified = false;
		if (initialImage == null) return;
		if (initialImage.isRecycled()) return;
		if (screenHeight < 400) screenHeight = 400;
		if (screenWidth < 400) screenWidth = 400;
		if (fromFile) return;

		int bitmapWidth = initialImage.getWidth();
		int bitmapHeight = initialImage.getHeight();
		int width, height;
		// The crop keeps the image's orientation: a 4000x2000 landscape gives 4000*3 > 2000*4, so
		// the width becomes 2000*4/3 = 2666; a 2000x4000 portrait gives height 2000*4/3 = 2666 at
		// width 2000.
		if (Prefs.getScaleTo3_4(activity)) {
			int settingWidth = 4;
			int settingHeight = 3;
			if (bitmapWidth >= bitmapHeight) {
				settingWidth = 3;
				settingHeight = 4;
			}
			if (bitmapWidth * settingWidth > bitmapHeight * settingHeight) {
				width = bitmapHeight * settingHeight / settingWidth;
				height = bitmapHeight;
			} else {
				height = bitmapWidth * settingWidth / settingHeight;
				width = bitmapWidth;
			}
		} else {
			width = bitmapWidth;
			height = bitmapHeight;
		}
		
		/* check if need to reallocate scaledBitmap */
		if (scaledBitmap != null) {
			// If the existing scaledBitmap is as large as the crop window, the current bitmaps and
			// arrays are kept and nothing is rebuilt.
			if (!scaledBitmap.isRecycled()) {
				int w = scaledBitmap.getWidth();
				int h = scaledBitmap.getHeight();
				if ((width == w) && (height == h)) return;
			}
		}

		/* scale to screen */
		float ratio;
		int screenWidthP = screenWidth;
		int screenHeightP = screenHeight;
		// Whichever side reaches the screen first sets the ratio: for a 2000x1500 crop on a
		// 1080x1920 screen, 2000*1920 > 1500*1080, so ratio = 1080/2000 and the result is 1080
		// wide.
		if (width * screenHeightP > height * screenWidthP) {
			ratio = ((float)screenWidthP) / (float)width;
		} else {
			ratio = ((float)screenHeightP) / (float)height; 
		}
		int bitmap_width = (int) (ratio * width);
		/*remove odd number*/
		if ((bitmap_width % 2) != 0) --bitmap_width;
		// The ratio is recomputed from the rounded width so that the scaled width comes out even;
		// an odd 1081 becomes 1080.
		ratio = ((float)bitmap_width) / width;
	
		/* allocate all memory */
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		try {
			// The offsets centre the crop window; without the 3:4 option they are 0 and the whole
			// image is used.
			scaledBitmap = Bitmap.createBitmap(initialImage, (bitmapWidth-width)/2, (bitmapHeight-height)/2,
						width, height, matrix, true);
			imageWidth = scaledBitmap.getWidth();
			imageHeight = scaledBitmap.getHeight();
	
			// New arrays no longer match any old backup, so the undo counters and flags are reset
			// and the view refreshes its buttons.
			allocRepers(noBU);
			numUpdateBU = 0;
			canUndo = false;
			canRedo = false;
			if (viewHolder != null) viewHolder.updateUndoRedo();
		} catch (java.lang.Exception e) {
			return;
		} catch (OutOfMemoryError e) {
			return;
		}
		if (initialImage != scaledBitmap) initialImage.recycle();
		initialImage = null;
		// scaledBitmap stays an immutable RGB_565 source, and curBitmap is a separate copy that
		// the rendering routine writes into.
		if (scaledBitmap.getConfig() != Bitmap.Config.RGB_565) {
	        Bitmap bmTemp = scaledBitmap;
			scaledBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
			bmTemp.recycle();
		}
		curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);

        if (curBitmap != null) {
            // Face detection runs on the scaled source and only when the caller asks for it; the
            // face presets need it.
            if (createFaceProc) faceProcess = new FaceProcess(activity, scaledBitmap);
        }
	}
	
	void setViewHolder(ViewHolder parent) {
    	viewHolder = parent;
    	stopThreadsSignaled = false;
	}


    /**
     * Starts a two-finger stroke: it drops queued moves from the previous stroke, initialises both
     * tools at their points, allocates the work grid and backs up the current state. When pt1 is
     * null, tool[1] keeps its earlier setup.
     */
    private synchronized void initNotTimedTool(Point pt, Point pt1) {
        mouseEvents.clear();
        tool[0].initTool(pt.x, pt.y, imageWidth, imageHeight);
        tool_rep = tool[0].allocWorkRep();
        if (tool[1] != null) {
            if (pt1 != null) tool[1].initTool(pt1.x, pt1.y, imageWidth, imageHeight);
        }
        updateBU();
    }

    /**
     * Only moves toolPoint; the 100 ms timer applies the tool there. If either pointer lies
     * outside the image, the point stays where it was.
     */
    private synchronized void processTimedMove(MotionEvent event) {
        Point pt0 = getImagePoint(new PointF(event.getX(0), event.getY(0)));
        if (pt0 == null) return;
        if (event.getPointerCount() > 1) {
            Point pt1 = getImagePoint(new PointF(event.getX(1), event.getY(1)));
            if (pt1 == null) return;
            toolPoint.x = (pt0.x + pt1.x) / 2;
            toolPoint.y = (pt0.y + pt1.y) / 2;
        } else {
            toolPoint.x = pt0.x;
            toolPoint.y = pt0.y;
        }
    }

    /**
     * Single-finger start of a queued tool: same steps as the two-finger version, without tool[1].
     */
    private synchronized void initNotTimedTool(Point pt) {
        mouseEvents.clear();
        tool[0].initTool(pt.x, pt.y, imageWidth, imageHeight);
        tool_rep = tool[0].allocWorkRep();
        updateBU();
    }

    /**
     * Timed start: the timer fires at once and then every 100 ms, so the tool acts even while the
     * finger rests; the document is marked modified before any tick.
     */
    private synchronized void initTimedTool(Point pt) {
        mouseEvents.clear();
        tool[0].initTool(pt.x, pt.y, imageWidth, imageHeight);
        tool_rep = tool[0].allocWorkRep();
        startToolTimer();
        modified = true;
        updateBU();
    }


    /**
     * Distance between the first two pointers in view pixels; the pinch code compares it with 10.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }


    /**
     * Midpoint of the first two pointers in view coordinates, stored into point.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /* return true if event consumed */
	public boolean ProcessMouseEvent(MotionEvent event) {
        // No touch handling while the preview plays; returning false leaves the event to the view.
        if (onPlay) return false;

		// pt0 is null outside the image and also before a view holder or scaledBitmap exists.
		Point pt0 = getImagePoint(new PointF(event.getX(), (int)event.getY()));
		if (pt0 == null) {
            // Outside the image only ACTION_UP continues, so a stroke can still end;
            // every other action needs pt0.
            if (MotionEvent.ACTION_UP != (event.getAction() & MotionEvent.ACTION_MASK)) return false;
        }
		

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A new stroke stops any running timed tool and folds a pending power into repers, so
			// the stroke edits exactly what is on screen.
			stopToolTimer();
	        if (power != 64) applyPower();
            if (tool[0].timed()) {
            	toolPoint = pt0;
            	initTimedTool(pt0);
            } else initNotTimedTool(pt0);
			break;

       case MotionEvent.ACTION_POINTER_DOWN:
			stopToolTimer();
			// With zoomPower, a pinch that starts more than 10 px apart switches to power zoom
			// from the current power; otherwise the stroke restarts using both fingers.
			if (zoomPower) {
				oldPower = power;
		        if ((oldDist = spacing(event)) > 10f) {
		            midPoint(mid, event);
		            mode = ZOOM;
		        }
			} else {
		        if (power != 64) applyPower();
	            Point pt1 = getImagePoint(new PointF(event.getX(1), event.getY(1)));
			    if (tool[0].timed()) {
			    	// A timed tool needs the first finger inside the image; it acts at the
			    	// midpoint when the second finger is also inside, otherwise at the first
			    	// finger.
			    	if (pt0 != null) {
						if (pt1 != null) {
	            			toolPoint.x = (pt0.x + pt1.x) / 2;
	            			toolPoint.y = (pt0.y + pt1.y) / 2;
						} else {
	            			toolPoint.x = pt0.x;
	            			toolPoint.y = pt0.y;
						}
            			initTimedTool(toolPoint);
			    	}
				} else {
					initNotTimedTool(pt0, pt1);
				}
			}
			break;

      case MotionEvent.ACTION_UP:
			mode = NONE;
			// Lifting the last finger stops the timer of a timed tool and lets the tool finish its
			// stroke.
			if (tool[0].timed()) stopToolTimer();
			tool[0].terminateTool();
			break;

        case MotionEvent.ACTION_POINTER_UP:
			if (zoomPower) {
				mode = NONE;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// The spread ratio is mapped to power. Pinching in scales it down: oldPower 64 with
			// distance 200 → 100 gives 32. Spreading moves it toward 64: oldPower 32 at scale 1.5
			// gives 32 + 0.5*32 = 48.
			if (mode == ZOOM) {
	            float newDist = spacing(event);
	            if (newDist > 10f) {
	                float scale = newDist / oldDist;
	                if (scale < 1) {
	                	power = (int) (oldPower * scale + 0.5f);
	                } else {
	                	power = (int) (oldPower + ((scale-1) * (64 - oldPower)));
	                }
	                if (power > 64) power = 64;
					Rect rc = new Rect(0,0,imageWidth,imageHeight);
					calcImageRect(rc, power, true);
					if (viewHolder != null) viewHolder.updateImage();
	            }
            } else if (!tool[0].timed()) {
				AddMouseEvent(event);
			} else {
				processTimedMove(event);
			}
			break;

		default:
			return false;
		}
		return true;
	}


	
	/**
	 * Maps a view point to integer image coordinates by truncation; returns null when there is no
	 * view holder or usable bitmap, or when the point falls outside [0,w) x [0,h).
	 */
	private Point getImagePoint(PointF viewPoint) {
		if (viewHolder == null) return null;
		if (scaledBitmap == null) return null;
		if (scaledBitmap.isRecycled()) return null;
		
		int w = scaledBitmap.getWidth();
		int h = scaledBitmap.getHeight();
		
		PointF imgPoint = viewHolder.viewToImage(viewPoint);
		Point pt = new Point((int)imgPoint.x, (int)imgPoint.y);
		if ((pt.x < 0) || (pt.x >= w)) return null;
		if ((pt.y < 0) || (pt.y >= h)) return null;
		
		return pt;
	}
	

    /**
     * Ticks every 100 ms starting at once. The timer field is shared with play mode, which
     * ProcessMouseEvent keeps separate by ignoring touches during play.
     */
    protected void startToolTimer() {
        if (onWork) return;
        onWork = true;
        toolTimerTask = new ToolTimerTask(this);
		timer = new Timer();
		timer.schedule(toolTimerTask, 0, 100);
    }


    protected void stopToolTimer() {
        if (!onWork) return;
        onWork = false;
		if (timer != null) timer.cancel();
    }

	/**
	 * Synchronized on the document, so a tick cannot interleave with stroke setup or a queued tool
	 * step.
	 */
	public synchronized void processToolTimer() {
		applyTool(toolPoint.x, toolPoint.y, 0);
		Rect rc = tool[0].getToolRect(toolPoint.x, toolPoint.y);
		calcImageRect(rc, 64, true);
		redrawImage();
	}

	/**
	 * Folds power into the array: each entry becomes entry*power/64 with integer division, so 10
	 * at power 32 becomes 5 and -3 becomes -1. power is then 64 again and the view's power control
	 * is reset to match.
	 */
	private void applyPower() {
		if (repers == null) return;
		int s = repers.length;
		for(int i = 0;i <s;i++) {
			repers[i] *= power;
			repers[i] /= 64;
		}
		power = 64;
		if (viewHolder != null) viewHolder.updatePower(64);
	}

	private void redrawImage() {
		if (viewHolder != null) viewHolder.updateImage();
	}

	/**
	 * Called before each change. It folds in power, makes the live array slot 0 again, copies it
	 * into slot 1 as the undo point and enables undo while clearing redo.
	 */
	private void updateBU() {
		if (repers == null) return;
		applyPower();
		canUndo = true;
		canRedo = false;
		numUpdateBU++;
		
		int s = repers.length;
		// After one undo the live array is slot 1; the old slot 0 moves to slot 1 and is
		// overwritten below, which discards the redo state. After two undos the live array is slot
		// 2, and the old slot 0 moves to slot 2.
		if (repersBU[0] != repers) {
			if (repers == repersBU[1]) repersBU[1] = repersBU[0];
			else repersBU[2] = repersBU[0];
			repersBU[0] = repers;
		}
		
		// Slot 1 receives a copy of the state before the coming change, which undo switches back
		// to.
		if ((repersBU[1] != null) && (repers != null)) System.arraycopy(repers, 0, repersBU[1], 0, s);
		if (viewHolder != null) viewHolder.updateUndoRedo();
	}

	/**
	 * Writes one tool step into repers around (posx, posy): the tool fills tool_rep, two passes
	 * fill the odd grid positions from their neighbours, and the grid rows are copied into repers
	 * clipped to the image. Nothing changes if tool_rep or repers is null or the tool throws.
	 */
	protected synchronized void applyTool(int posx, int posy, int tn) {
		if (tool_rep == null) return;
		if (repers == null) return;
		tool[tn].initTool(posx, posy, imageWidth, imageHeight);
		Rect rc = tool[tn].getToolRect(posx, posy);
		int toolWidth = (rc.width() / 2);
		int lastw = imageWidth - 1;
		int lasth = imageHeight - 1;

		int n = tool_rep.length;
		// Zeroing the grid first keeps values from the previous step out of positions the tool
		// leaves untouched.
		for (int i = 0;i < n; i++) tool_rep[i] = 0;
		
		try {
			tool[tn].apply(repers, tool_rep, posx, posy);
		} catch (Exception e) {
			return;
		}
		// wsize is the grid side in pixels: a 24-pixel-wide tool rect gives toolWidth 12 and a
		// 25x25 grid, stored as pairs, so one grid row is wsize*2 ints.
		int wsize = toolWidth * 2 + 1;

		// calculate s[i]=(s[i-1]+s[i+1])/2 on even rows
		int rowStart = 2;
		// rowStart 2 is the pair for column 1; i moves 4 ints (two pixels) per step, and rowStart
		// moves wsize*4 ints (two rows), visiting rows 0, 2, 4 and so on.
		for(int y = 0;y < wsize;y+=2) {
			int i = rowStart;
			for(int x = 1;x < wsize;x += 2) {
				tool_rep[i] = (tool_rep[i-2] + tool_rep[i+2])/2;
				tool_rep[i+1] = (tool_rep[i+1-2] + tool_rep[i+1+2])/2;
				i += 4;
			}
			rowStart += wsize * 4;
		}
		// odd rows: average of the rows above and below
		rowStart = wsize * 2;
		// rowStart wsize*2 is row 1; ±wsize*2 ints reach the rows above and below, and every pixel
		// of the odd rows is filled, using even rows that are already complete.
		for(int y = 1;y < wsize;y += 2) {
			int i = rowStart;
			for(int x = 0;x < wsize;x++) {
				tool_rep[i] = (tool_rep[i-wsize*2] + tool_rep[i+wsize*2])/2;
				tool_rep[i+1] = (tool_rep[i+1-wsize*2] + tool_rep[i+1+wsize*2])/2;
				i += 2;
			}
			rowStart += wsize * 4;
		}
		
	    int si = rc.top * imageWidth + rc.left; /* position in rep */
	    int ti = 0; /* position in tool_rep */
	    int workWidth = toolWidth * 2 + 1;
	    n = workWidth - 2;
	    // Horizontal clip: n starts at workWidth-2 pixels per row. A left overhang starts at
	    // column 0 and skips -rc.left grid pixels, so rc.left -5 with n 23 gives ti 5 and n 18. A
	    // right overhang drops the columns past lastw, and rc.right ≤ 0 leaves nothing to copy.
	    if (rc.right > 0) {
		    if (rc.left < 0) {
		    	si = rc.top * imageWidth;
		        ti = -rc.left; n -= ti;
		    } else if (rc.right >= lastw) {
		    	n -= (rc.right - lastw);
		    }
	    }
	    else n = 0;
	    if (n <= 0) return;
	    // Offsets and counts so far are in pixels; doubling turns them into int offsets, two ints
	    // per pixel.
	    si *= 2;
	    ti *= 2;
	    n *= 2;
	    // Rows outside [0, lasth) are skipped, but both offsets still advance, so the grid rows
	    // stay aligned with the image rows.
	    for(int y = rc.top;y < rc.bottom-2;y++) {
	    	if ((y >= 0) && (y < lasth)) System.arraycopy(tool_rep, ti, repers, si, n);
	    	si += imageWidth * 2;
	    	ti += workWidth * 2;
	    }
    }	
	
	private void system_gc() {
		System.gc();
		System.runFinalization();
        System.gc();
	}
	
	/**
	 * percent is the 0–64 strength. Settled frames (last true) use the interpolating routine;
	 * animation, play and slider frames use the other one. Synchronized with tool steps on the
	 * same monitor, so a render never reads repers halfway through a copy.
	 */
	protected synchronized void calcImageRect(Rect rc, int percent, boolean last) {
		if (repers == null) return;
		if (last) calcImageRectInterpolate(rc, percent);
		else calcImageRectNoInterpolate(rc, percent);
	}

	protected void calcImageRectNoInterpolate(Rect rc, int percent) {
		try {
			com.stoik.deformer.DeformerDoc.calcImgRectNoInterpolate(scaledBitmap, curBitmap, rc.left, rc.top, rc.right, rc.bottom, repers, percent);
		} catch(ExceptionInInitializerError e) {
			Log.d("ERROR", "calcImageRectNoInterpolate: " + e.getLocalizedMessage());
		}
	}

	protected void calcImageRectInterpolate(Rect rc, int percent) {
		try {
			com.stoik.deformer.DeformerDoc.calcImgRectInterpolate(scaledBitmap, curBitmap, rc.left, rc.top, rc.right, rc.bottom, repers, percent);
		} catch(ExceptionInInitializerError e) {
			Log.d("ERROR", "calcImageRectNoInterpolate: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Maps toolN 0–6 to tool objects; any other value leaves tool[0] unchanged with tool[1]
	 * cleared. The size index passes through realToolSize, and the two rotate entries differ only
	 * in the sign of the second argument.
	 */
	public void setSelectedTool(int toolN, int toolSize, int repStrength) {
        this.toolIndex = toolN;
        tool[1] = null;
		int sz = realToolSize(toolSize);
		switch(toolN) {
		case 0:
			tool[0] = new ToolMove(sz, 1, repStrength);
			tool[1] = new ToolMove(sz, 1, repStrength);
			break;
		case 1:
			tool[0] = new ToolZoomIn(sz, 1, repStrength);
			break;
		case 2:
			tool[0] = new ToolZoomOut(sz, 1, repStrength);
			break;
		case 3:
			tool[0] = new ToolRotate(sz, -1, repStrength);
			break;
		case 4:
			tool[0] = new ToolRotate(sz, 1, repStrength);
			break;
		case 5:
			tool[0] = new ToolExplosion(sz, 1, repStrength);
			break;
		case 6:
			tool[0] = new ToolUndo(sz, 1, repStrength);
			break;
		}
	}

	/**
	 * Starts the worker if it was never started, or creates a new one if it has ended; a worker
	 * that is still alive only has its stop flag cleared.
	 */
	public synchronized void resume() {
		stopThreadsSignaled = false;
		if (mouseThread != null) mouseThread.stopMouseThread = false;
        Thread.State s = mouseThread.getState();
        switch (s) {
        case NEW:
        	mouseThread.start();
        	break;
        case TERMINATED:
        	if (mouseThread != null) mouseThread.stopMouseThread = false;
    		mouseThread = new ProcessMouseThread();
    		mouseThread.start();
    		break;
        }
	}

    /**
     * Sets both stop flags and wakes the worker if it is waiting, so getMouseEvent returns null
     * and run can end. notify is legal here because the method holds the document's monitor, the
     * same one getMouseEvent waits on. Play mode is stopped as well.
     */
    public synchronized void pause() {
        stopThreadsSignaled = true;
        if (mouseThread != null) {
            mouseThread.stopMouseThread = true;
            if (mouseThread.getState() == Thread.State.WAITING) notify();
        }
    	stopPlay();
    }

    /**
     * Builds the projects folder under the storage directory, creating it if needed, and returns
     * its path.
     */
    public String getDeformationsPath(Context context) {
		String fpName = Utils.getStorageDir(context).toString();
		fpName += "/" + MAIN_FOLDER_NAME;
		File dir = new File(fpName + PROJECTS_FOLDER_NAME);
		dir.mkdirs();
		return dir.toString();
	}

    /**
     * Returns the first free name: "Deformation.dfm2", then "Deformation 1.dfm2", "Deformation
     * 2.dfm2" and so on.
     */
    private String getDeformationPath(Context context) {
		String path = getDeformationsPath(context);
		String fName = "Deformation" + FTYPE;
        String fpPath = getDeformationsPath(context) + "/" + fName;
        fName = "Deformation";
        File filer = new File(fpPath);
        if (filer.exists()) {
	        int n = 1;
	        while(true) {
	        	fName = "Deformation " + Integer.toString(n);
	        	fpPath = path + "/" + fName + FTYPE;
	        	filer = new File(fpPath);
		        if (!filer.exists()) {
		        	break;
		        }
		        ++n;
	        }
        }
        return path + "/" + fName + FTYPE;
    }

    /**
     * Saves under a new free name each time and clears modified only when the write succeeds.
     */
    public boolean saveDeformation(Context context) {
		String fName = getDeformationPath(context);
		if (!writeToFile(fName)) return false;
        modified = false;
        return true;
    }
	


    /**
     * Old-style undo only lowers the displayed strength by 8 and leaves repers untouched: eight
     * steps take 64 down to 0, which disables undo.
     */
    private void undoOld() {
        if(power > 0) {
        	power -= 8;
        	if (power < 0) power = 0;
        	if (power == 0) canUndo = false;
        	canRedo = true;

			Rect rc = new Rect(0,0,imageWidth,imageHeight);
			calcImageRect(rc, power, true);
			if (viewHolder == null) return;
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
        }
    }

    /**
     * Old-style redo raises the strength by 8 up to 64, where redo is disabled.
     */
    private void redoOld() {
        if(power < 64) {
        	power += 8;
        	if (power > 64) power = 64;
        	if (power == 64) canRedo = false;
        	canUndo = true;

			Rect rc = new Rect(0,0,imageWidth,imageHeight);
			calcImageRect(rc, power, true);
			if (viewHolder == null) return;
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
        }
    }

    /**
     * Two undo levels. From slot 0 it switches to slot 1, the state before the last change. From
     * slot 1 it zeroes slot 2 and switches to it, the undeformed state, after which undo is off.
     * From any other state it does nothing and the display is not refreshed.
     */
    public void undo() {
		if (oldStyleUndo) {undoOld(); return;}
		if (repers == null) return;
		if (repersBU[1] == null) return;
        if (repers == repersBU[0] && (repersBU[1] != null)) {
			repers = repersBU[1];
    		canRedo = true;
        } else if (repers == repersBU[1] && (repersBU[2] != null)) {
			repers = repersBU[2];
			int s = repersBU[2].length;
			for(int i = 0;i < s; i++) repersBU[2][i] = 0;
    		canUndo = false;
    		canRedo = true;
        } else return;
        
        // Undo also stops once the backup count is used up, e.g. after one change followed by one
        // undo.
        if (--numUpdateBU <= 0) canUndo = false;

		Rect rc = new Rect(0,0,imageWidth,imageHeight);
		calcImageRect(rc, power, true);
		if (viewHolder == null) return;
		viewHolder.updateImage();
		viewHolder.updateUndoRedo();
    }
	
    /**
     * Reverses undo: slot 2 goes to slot 1, and slot 1 to slot 0. If slot 0 is already live, only
     * the redo flag is cleared.
     */
    public void redo() {
		if (oldStyleUndo) {redoOld(); return;}
		if (repers == null) return;
		if (repersBU[1] == null) return;
        if (repers == repersBU[0]) {
    		canRedo = false;

    		if (viewHolder == null) return;
    		viewHolder.updateImage();
    		viewHolder.updateUndoRedo();
    		return;
        }
        else if (repers == repersBU[1] && (repersBU[0] != null)) {
			repers = repersBU[0];
    		canRedo = false;
        } else if (repers == repersBU[2] && (repersBU[1] != null)) {
			repers = repersBU[1];
        }

        numUpdateBU++;

		Rect rc = new Rect(0,0,imageWidth,imageHeight);
		calcImageRect(rc, power, true);
		canUndo = true;
		if (viewHolder == null) return;
		viewHolder.updateImage();
		viewHolder.updateUndoRedo();
    }


    /* load preset from file */
    public void presetFile(Activity context, String frName, boolean saveUndo, boolean anim) {
		// Read before updateBU, so the animation choice reflects the image as it was. faceProcess,
		// set by scaleBitmap with face detection or by readFromFile, writes the template's
		// displacement for the detected faces into repers and returns the affected rect. With
		// anim, an undeformed image fades in over five steps; otherwise it is drawn at once.
		boolean wasDeformed = isDeformed();
		if (saveUndo) updateBU();
    	FileFaceTool fft = new FileFaceTool(context, frName);
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, fft);
		modified = true;
        if (anim) animateTool(rc, wasDeformed);
        else {
			calcImageRect(rc, 64, true);
			if (viewHolder != null) {
				viewHolder.updateUndoRedo();
				viewHolder.updateImage();
			}
		}
    }

    /**
     * Same flow as presetFile, using the built-in nose tool.
     */
    public void presetNose(boolean saveUndo, boolean anim) {
		boolean wasDeformed = isDeformed();
        if (saveUndo) updateBU();
		BigNoseTool  bnt = new BigNoseTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, bnt);
		modified = true;
        if (anim) animateTool(rc, wasDeformed);
        else {
			calcImageRect(rc, 64, true);
			if (viewHolder != null) {
				viewHolder.updateUndoRedo();
				viewHolder.updateImage();
			}
		}
    }

    /**
     * Same flow as presetFile, using the built-in eyes tool.
     */
    public void presetEyes(boolean saveUndo, boolean anim) {
		boolean wasDeformed = isDeformed();
        if (saveUndo) updateBU();
		BigEyesTool  bet = new BigEyesTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, bet);
		modified = true;
        if (anim) animateTool(rc, wasDeformed);
        else {
			calcImageRect(rc, 64, true);
			if (viewHolder != null) {
				viewHolder.updateUndoRedo();
				viewHolder.updateImage();
			}
		}
    }

    /**
     * Same flow as presetFile, using the built-in smile tool.
     */
    public void presetSmile(boolean saveUndo, boolean anim) {
		boolean wasDeformed = isDeformed();
        if (saveUndo) updateBU();
        SmileTool smt = new SmileTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, smt);
		modified = true;
        if (anim) animateTool(rc, wasDeformed);
        else {
			calcImageRect(rc, 64, true);
			if (viewHolder != null) {
				viewHolder.updateUndoRedo();
				viewHolder.updateImage();
			}
		}
    }

    /**
     * Same flow as presetFile, using the built-in chin tool.
     */
    public void presetChin(boolean saveUndo, boolean anim) {
		boolean wasDeformed = isDeformed();
        if (saveUndo) updateBU();
        ChinTool ct = new ChinTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, ct);
		modified = true;
        if (anim) animateTool(rc, wasDeformed);
        else {
			calcImageRect(rc, 64, true);
			if (viewHolder != null) {
				viewHolder.updateUndoRedo();
				viewHolder.updateImage();
			}
		}
    }

    /**
     * Faces found by the face detection, or 0 when none was run.
     */
    int getNumFaces() {
        if (faceProcess != null) return faceProcess.numFaces();
        return 0;
    }

    /*
     * save project to file
     */    
	public boolean writeToFile(String fName) {
		FileOutputStream fos = null;
		try {
			File filer = new File(fName);
			fos = new FileOutputStream(filer);
			FileChannel fc = fos.getChannel();
			ByteBuffer bb;
			
			int pos1, pos2;
			
			// Leaves 4 bytes for the block length; compress writes through the stream, which
			// shares its position with the channel.
			fc.position(4);
	        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
	        pos1 = (int) fc.position();

	        bb = ByteBuffer.allocateDirect(4);
	        // Back-patches the length, counted from offset 0 with the header included: a
	        // 50,000-byte JPEG gives 50,004.
	        bb.putInt(pos1);
	        fc.position(0);
	        bb.position(0);
			fc.write(bb);
	        
	        fc.position(pos1 + 4);
	        curBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
	        pos2 = (int) fc.position();
	        bb.position(0);
	        // The second length is counted from this block's own start, pos1, again including its
	        // 4-byte header.
	        bb.putInt(pos2-pos1);
	        fc.position(pos1);
	        bb.position(0);
			fc.write(bb);
			fc.position(pos2);
			
	        // 16 header bytes followed by the array. asIntBuffer starts at the current position 16
	        // and does not move bb, so resetting to 0 writes both header and array.
	        bb = ByteBuffer.allocateDirect(4*repers.length + 4 + 12);
			bb.putInt(imageWidth);
			bb.putInt(imageHeight);
			bb.putInt(power);
			bb.putInt(repers.length);
			bb.asIntBuffer().put(repers);
	        bb.position(0);
			fc.write(bb);
	        
			int n = initialFileName.length();
	        // Each char takes 2 bytes; an empty name writes only the zero count.
	        bb = ByteBuffer.allocateDirect(4 + n*2);
	        bb.putInt(n);
	        if (n > 0) {
		        char[] cbuf = new char[n];
		        initialFileName.getChars(0, n, cbuf, 0);
		        for(int i = 0; i < n;i++) bb.putChar(cbuf[i]);
	        }
	        bb.position(0);
			fc.write(bb);
	        
	        bb = ByteBuffer.allocateDirect(4);
	        if (drawBitmap != null) {
		        bb.putInt(1);
	        } else {
	        	bb.putInt(0);
	        }
		    bb.position(0);
			fc.write(bb);

			if (drawBitmap != null) {
				bb = ByteBuffer.allocateDirect(8);
				bb.putInt((int) drawBitmapPos.x);
				bb.putInt((int) drawBitmapPos.y);
				bb.position(0);
				fc.write(bb);

				// Raw pixel bytes in the bitmap's own layout. The config flag is 1 for ARGB_8888
				// and 0 for anything else, and readers treat 0 as RGB_565.
				int size = drawBitmap.getByteCount();
				bb = ByteBuffer.allocateDirect(4 * 3 + size + 4);
				bb.putInt(drawBitmap.getWidth());
				bb.putInt(drawBitmap.getHeight());
				bb.putInt((drawBitmap.getConfig() == Bitmap.Config.ARGB_8888) ? 1 : 0);
				bb.putInt(size);
				drawBitmap.copyPixelsToBuffer(bb);
				bb.position(0);
				fc.write(bb);
			}

	        if (faceProcess != null) {
	        	// Face data goes last; readFromFile reads it after the overlay, and readers that
	        	// stop earlier ignore it.
	        	faceProcess.write(fc, imageWidth, imageHeight);
	        }
		    
			fc.force(false);
		    fc.close();
			fos.flush();
			fos.close();
			
	        
			return true;
		} catch (java.lang.Exception e) {
		} catch (OutOfMemoryError e) {
		}
		try { if (fos != null) fos.close(); } catch (Exception e) {}
		return false;
	}

	/**
	 * Recycles the bitmaps and drops every displacement array, then runs the collector; face data,
	 * flags and the file name are left as they are.
	 */
	void freeAll() {
		if (initialImage != null) if (!initialImage.isRecycled()) initialImage.recycle();
		initialImage = null;
		if (scaledBitmap != null) if (!scaledBitmap.isRecycled()) scaledBitmap.recycle();
		scaledBitmap = null;
		if (curBitmap != null) if (!curBitmap.isRecycled()) curBitmap.recycle();
		curBitmap = null;
		repersBU[0] = repersBU[1] = repersBU[2] = null;
    	if (drawBitmap != null) drawBitmap.recycle();
        drawBitmap = null;
		repers = null;
		system_gc();
	}

    /**
     * Reads one length-prefixed block. Data starting with FF D8, the JPEG start-of-image marker,
     * is decoded through fIn, which shares its position with fc, and the channel then jumps to
     * blockStart+size. Otherwise the channel rewinds to the block start and null is returned. I/O
     * errors also return null.
     */
    static Bitmap readBm(FileInputStream fIn, FileChannel fc) {
    	Bitmap bm = null;
        int size;

		try {
			long blockStart = fc.position();
			ByteBuffer bb = ByteBuffer.allocate(4);
			while (bb.remaining() > 0) {
				int s = fc.read(bb);
				if (s <= 0) throw new IOException();
			}
			bb.position(0);
			size = bb.getInt();
			// The size counts from the block start including the header, so the image data begins
			// at blockStart + 4.
			fc.position(blockStart + 4);
			
			bb.position(0);
			while (bb.remaining() > 0) {
				int s = fc.read(bb);
				if (s <= 0) throw new IOException();
			}
			byte []buf = new byte[4];
			bb.position(0);
			for(int i = 0;i < 4;i++) buf[i] = bb.get();

			if ((buf[0] == (byte)0xff) && (buf[1] == (byte)0xd8)) {
    			fc.position(blockStart + 4);
				bm = BitmapFactory.decodeStream(fIn);
				fc.position(blockStart + size);
			} else {
    			fc.position(blockStart);
			}
		} catch (Exception e) {
		}		
		return bm;
	}

    /**
     * Called with the channel just after the two image blocks. It skips the size ints, the array
     * and the name, then returns the overlay and fills pointF with its position. Errors while
     * skipping the name are ignored; any other error returns null.
     */
    static Bitmap readDrawBm (FileInputStream fIn, FileChannel fc, long flLen, PointF pointF) {
        int size;
        Bitmap bm = null;

        try {
            ByteBuffer bb = ByteBuffer.allocate(4 * 4);
            while (bb.remaining() > 0) {
                int s = fc.read(bb);
                if (s <= 0) throw new IOException();
            }
            int repLen = bb.getInt(12);

            // repLen counts ints, 4 bytes each.
            fc.position(fc.position() + repLen * 4);

            /* skip name */
            if (fc.position() < flLen) {
                try {
                    bb = ByteBuffer.allocate(4);
                    while (bb.remaining() > 0) {
                        int s = fc.read(bb);
                        if (s <= 0) throw new IOException();
                    }
                    bb.position(0);
                    int nameLen = bb.getInt();
                    if (nameLen > 0) {
                        // The name length is checked against the bytes left in the file before the
                        // buffer is allocated.
                        if ((long) nameLen * 2 > flLen - fc.position()) throw new IOException();
                        bb = ByteBuffer.allocate(nameLen*2);
                        while (bb.remaining() > 0) {
                            int s = fc.read(bb);
                            if (s <= 0) throw new IOException();
                        }
                    }
                } catch(Exception e) {
                }
            }

            /* draw Bitmap */
            if (fc.position() < flLen) {
                bb = ByteBuffer.allocate(4);
                while (bb.remaining() > 0) {
                    int s = fc.read(bb);
                    if (s <= 0) throw new IOException();
                }
                bb.position(0);
                if (bb.getInt() != 0) {
                    bb = ByteBuffer.allocate(24);
                    while (bb.remaining() > 0) {
                        int s = fc.read(bb);
                        if (s <= 0) throw new IOException();
                    }
                    bb.position(0);
                    pointF.x = bb.getInt();
                    pointF.y = bb.getInt();
                    int width = bb.getInt();
                    int height = bb.getInt();
                    int config_int = bb.getInt();
                    size = bb.getInt();
                    Bitmap.Config config = (config_int == 1)?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565;
                    // The header is checked before allocating size bytes, so a damaged count
                    // cannot force a large allocation.
                    if (!drawBitmapFits(width, height, size, config, flLen - fc.position())) throw new IOException();
                    bb = ByteBuffer.allocate(size);
                    while (bb.remaining() > 0) {
                        int s = fc.read(bb);
                        if (s <= 0) throw new IOException();
                    }
                    bb.position(0);
                    bm = Bitmap.createBitmap(width, height, config);
                    bm.copyPixelsFromBuffer(bb);
                }
            }
        } catch (Exception e) {
        }
        return bm;
    }

    /**
     * Accepts a header only when the sides are positive and size lies between 0 and the bytes left
     * and holds at least width*height*bytes-per-pixel, computed in long so it cannot overflow:
     * 100x50 in ARGB_8888 needs at least 20,000.
     */
    private static boolean drawBitmapFits(int width, int height, int size, Bitmap.Config config, long available) {
        if ((width <= 0) || (height <= 0) || (size < 0) || (size > available)) return false;
        long bpp = (config == Bitmap.Config.ARGB_8888) ? 4 : 2;
        return (long) width * height * bpp <= size;
    }
        
    /**
     * Reads the two stored images of a project without touching any document. If an overlay is
     * present, bitmaps[1] is replaced by a mutable copy with the overlay drawn on it. Returns
     * false on error.
     */
    public static boolean readBitmaps (String strFileName, Bitmap[] bitmaps) {
    	FileInputStream fIn = null;
    	try {
            File file = new File(strFileName);
            long flLen = file.length();

    		fIn = new FileInputStream(file);
			FileChannel fc = fIn.getChannel();
            bitmaps[0] = readBm(fIn, fc);
            bitmaps[1] = readBm(fIn, fc);

            PointF pointF = new PointF();
            Bitmap drawBitmap = readDrawBm(fIn, fc, flLen, pointF);
            if (drawBitmap != null) {
                bitmaps[1] = bitmaps[1].copy(bitmaps[1].getConfig(), true);
                Canvas c = new Canvas(bitmaps[1]);
                c.drawBitmap(drawBitmap, pointF.x, pointF.y, null);
            }

			fc.close();
			fIn.close();
    	} catch (Exception e) {	
            return false;
    	} finally {
    		try { if (fIn != null) fIn.close(); } catch (Exception e) {}
    	}

    	return true;
    }

    
    /**
     * Calls freeAll on this document first, so any open image is discarded. Previews whose longer
     * side exceeds projectPreviewSize are scaled down: 640x480 with a limit of 160 uses 0.25 and
     * gives 160x120. The same matrix and source rectangle are applied to both bitmaps.
     */
    public boolean readThumbsBitmaps (String strFileName, Bitmap [] bitmaps) {
    	FileInputStream fIn = null;
    	FileChannel fc;
    	try {
    		freeAll();
    		File file = new File(strFileName);
			fIn = new FileInputStream(file);
			fc = fIn.getChannel();
            Bitmap initialImagePreview = readBm(fIn, fc);
            Bitmap scaledBitmapPreview = readBm(fIn, fc);

            PointF pointF = new PointF();
            Bitmap drawBitmap = readDrawBm(fIn, fc, new File(strFileName).length(), pointF);
            if (drawBitmap != null) {
                scaledBitmapPreview = scaledBitmapPreview.copy(scaledBitmapPreview.getConfig(), true);
                Canvas c = new Canvas(scaledBitmapPreview);
                c.drawBitmap(drawBitmap, pointF.x, pointF.y, null);
            }

			fc.close();
			fIn.close();
			int w = initialImagePreview.getWidth();
			int h = initialImagePreview.getHeight();
			if ((w > projectPreviewSize) || (h > projectPreviewSize)) {
				int wh = Math.max(w, h);
				float ratio = ((float)projectPreviewSize) / wh;
		    	Matrix matrix = new Matrix();
		    	matrix.postScale(ratio, ratio);
		    	bitmaps[0] = Bitmap.createBitmap(initialImagePreview, 0, 0, w, h, matrix, true);
		    	bitmaps[1] = Bitmap.createBitmap(scaledBitmapPreview, 0, 0, w, h, matrix, true);
			} else {
				bitmaps[0] = initialImagePreview;
				bitmaps[1] = scaledBitmapPreview;
			}
    	} catch (java.lang.Exception e) {	
            return false;
    	} catch (OutOfMemoryError e1) {
            return false;
    	} finally {
    		try { if (fIn != null) fIn.close(); } catch (Exception e) {}
    	}
    	return true;
    }

    /**
     * Restores a whole document in the order writeToFile uses. The first image must exist and
     * match the stored width and height; the array length must be width*2*height (400x300 gives
     * 240000), and a present second image must have the same size. Any failure returns false and
     * leaves the document freed. Errors in the name or overlay only drop that part.
     */
    public boolean readFromFile(String strFileName) {
    	FileInputStream fIn = null;
    	FileChannel fc;
    	ByteBuffer dst, bb;
    	try {
    		freeAll();
            File file = new File(strFileName);
            long flLen = file.length();

    		fIn = new FileInputStream(file);
			fc = fIn.getChannel();
            initialImage = readBm(fIn, fc);
            curBitmap = readBm(fIn, fc);

			dst = ByteBuffer.allocate(4 * 4);
            while (dst.remaining() > 0) {
               int s = fc.read(dst);
               if (s <= 0) throw new IOException();
            }
            imageWidth = dst.getInt(0);
            imageHeight = dst.getInt(4);
            power = dst.getInt(8);
            int repLen = dst.getInt(12);
            if ((initialImage == null) || (imageWidth != initialImage.getWidth()) || (imageHeight != initialImage.getHeight())
                    || ((long) repLen != (long) imageWidth * 2 * imageHeight)) throw new IOException();
            if ((curBitmap != null) && ((curBitmap.getWidth() != imageWidth) || (curBitmap.getHeight() != imageHeight))) throw new IOException();
			dst = ByteBuffer.allocate(4 * repLen);
            while (dst.remaining() > 0) {
               int s = fc.read(dst);
               if (s <= 0) throw new IOException();
            }
            dst.flip();
            // Arrays are sized from the width and height just read; if the allocation fails,
            // repers is null, the get below throws, and false is returned.
            allocRepers(false);
        	dst.asIntBuffer().get(repers);

            /* read name */
            if (fc.position() < flLen) {
                try {
                    bb = ByteBuffer.allocate(4);
                    while (bb.remaining() > 0) {
                        int s = fc.read(bb);
                        if (s <= 0) throw new IOException();
                    }
                    bb.position(0);
                    int nameLen = bb.getInt();
                    initialFileName = "";
                    if (nameLen > 0) {
                        if ((long) nameLen * 2 > flLen - fc.position()) throw new IOException();
                        bb = ByteBuffer.allocate(nameLen*2);
                        while (bb.remaining() > 0) {
                            int s = fc.read(bb);
                            if (s <= 0) throw new IOException();
                        }
                        bb.position(0);
                        char[] ch = new char[nameLen];
                        for(int i = 0; i < nameLen; i++) ch[i] = bb.getChar();
                        initialFileName = new String(ch);
                    }
                } catch(Exception e) {
                	initialFileName = "";
                }
            } else initialFileName = "";

            /* draw Bitmap */
            if (fc.position() < flLen) {
                try {
                    bb = ByteBuffer.allocate(4);
                    while (bb.remaining() > 0) {
                        int s = fc.read(bb);
                        if (s <= 0) throw new IOException();
                    }
                    bb.position(0);
                    if (bb.getInt() != 0) {
                        bb = ByteBuffer.allocate(24);
                        while (bb.remaining() > 0) {
                            int s = fc.read(bb);
                            if (s <= 0) throw new IOException();
                        }
                        bb.position(0);
                        drawBitmapPos = new PointF();
                        drawBitmapPos.x = bb.getInt();
                        drawBitmapPos.y = bb.getInt();
                        int width = bb.getInt();
                        int height = bb.getInt();
                        int config_int = bb.getInt();
                        int size = bb.getInt();
                        Bitmap.Config config = (config_int == 1)?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565;
                        if (!drawBitmapFits(width, height, size, config, flLen - fc.position())) throw new IOException();
                        bb = ByteBuffer.allocate(size);
                        while (bb.remaining() > 0) {
                            int s = fc.read(bb);
                            if (s <= 0) throw new IOException();
                        }
                        bb.position(0);
                        drawBitmap = Bitmap.createBitmap(width, height, config);
                        drawBitmap.copyPixelsFromBuffer(bb);
                    } else {
                        drawBitmap = null;
                    }
                } catch (Exception e1) {
                    drawBitmap = null;
                }
            } else drawBitmap = null;

			// Face data is read from whatever follows the overlay.
			faceProcess = FaceProcess.read(fc);
			
			fc.close();
			fIn.close();
		
			if (initialImage.getConfig() != Bitmap.Config.RGB_565) {
				Bitmap bm = initialImage.copy(Bitmap.Config.RGB_565, false);
				initialImage.recycle();
				initialImage = bm;
			}
			if (curBitmap != null) if (curBitmap.getConfig() != Bitmap.Config.RGB_565) {
				Bitmap bm = curBitmap.copy(Bitmap.Config.RGB_565, false);
				curBitmap.recycle();
				curBitmap = bm;
			}
			
			imageWidthInitial = initialImage.getWidth();
			imageHeightInitial = initialImage.getHeight();
			
			// scaledBitmap is built from the first stored image; if the second block was not a
			// JPEG, curBitmap starts as an undeformed copy.
			scaledBitmap = Bitmap.createBitmap(initialImage);
			if (curBitmap == null) curBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, imageWidth, imageHeight);
			initialImage = null;
    	} catch (java.lang.Exception e) {	
            return false;
    	} catch (OutOfMemoryError e1) {
            return false;
    	} finally {
    		try { if (fIn != null) fIn.close(); } catch (Exception e) {}
    	}
    	
    	// fromFile stops scaleBitmap from resizing these bitmaps; undo is offered only when some
    	// displacement is nonzero.
    	fromFile = true;
		numUpdateBU = 1;
		canUndo = !zeroRepers();
		canRedo = false;
        return true;
    }
    
	/**
	 * Picks screen sides to match the image's orientation, so a landscape image is fitted to the
	 * wider side. A separate document is scaled without backups but with face detection, gets the
	 * four presets without undo or animation, and is written and freed; the write's result is not
	 * checked.
	 */
	private boolean createDemoProject(Activity context, String iFileName, String pFileName) {
		Display d = context.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		d.getRealMetrics(metrics);

		int hD = metrics.heightPixels;
		int wD = metrics.widthPixels;
		DeformerDoc doc1 = new DeformerDoc(true);

		if (!doc1.loadImageFromAssets(context, iFileName)) return false;

		if (doc1.initialImage == null) return false;
		if (doc1.initialImage.getWidth() > doc1.initialImage.getHeight()) {
			if (wD < hD) {
				int t;
				t = hD;
				hD = wD;
				wD = t;
			}
		} else {
			if (wD > hD) {
				int t;
				t = hD;
				hD = wD;
				wD = t;
			}
		}

        doc1.scaleBitmap(context, wD, hD, true, true);

        doc1.presetNose(false, false);
        doc1.presetEyes(false, false);
        doc1.presetSmile(false, false);
        doc1.presetChin(false, false);

		String fName = getDeformationsPath(context) + "/" + pFileName + FTYPE;
		doc1.writeToFile(fName);
        doc1.freeAll();
        
        
        return true;
	}

    /**
     * Creates the demo only when the projects folder is missing or empty, and returns false when
     * projects already exist.
     */
    boolean createDemoProjects(Activity context) {
        String fpName = Utils.getStorageDir(context).toString();
        fpName += "/" + MAIN_FOLDER_NAME;
        
        File dir = new File(fpName + PROJECTS_FOLDER_NAME);
        if (dir.exists()) {
        	File f[] = dir.listFiles();
        	if (f.length != 0) return false;
        }

        return createDemoProject(context, "sample2.jpg", "sample2");
	}
    
	/**
	 * Opens "sample.dfm2" from the projects folder as the current document.
	 */
	public boolean loadSample(Context context) {
		String fName = getDeformationsPath(context) + "/" + "sample.dfm2";
		return readFromFile(fName);
	}

	/**
	 * Cancels the shared timer and renders the current power with interpolation, so the view
	 * leaves play at the stored strength.
	 */
	void stopPlay() {
		if (!onPlay) return;
		if (timer != null) timer.cancel();
		onPlay = false;
		Rect rc = new Rect(0,0,imageWidth,imageHeight);
		calcImageRect(rc, power, true);
		if (viewHolder != null) {
			viewHolder.updatePlayState();
			viewHolder.updateImage();
			viewHolder.updatePower(power);
		}
	}
	
	
	/**
	 * Play starts at frame 0 going up, with ticks at once and then every 100 ms.
	 */
	void startPlay() {
		onPlay = true;
		playDir = 1;
		frame = 0;
		PlayTimerTask ptt = new PlayTimerTask(this);
		timer = new Timer();
		timer.schedule(ptt, 0, 100);
		if (viewHolder != null) viewHolder.updatePlayState();
	}
	
    public boolean isOnPlay() {
    	return onPlay;
    }

	/**
	 * Bounces the strength between 0 and power. With power 64, frame 10 gives 64; frame 11 gives
	 * 70, which is clamped to 64 and reverses the direction; a frame of -1 gives -6, which becomes
	 * 0 and reverses again. The direction flips before the null checks, but frame advances only
	 * after them.
	 */
	public void processPlayTimer() {
		int fr = frame * power / playDur / FPS;
		int forperc = fr;
		if (fr < 0) {
			forperc = fr = 0;
			playDir = -playDir;
		}
    	if (fr > power) {
    		forperc = power;
    		fr = forperc;
    		playDir = -playDir;
    	}
		if (repers == null) return;
		if (scaledBitmap == null) return;
		Rect rc = new Rect(0,0,imageWidth,imageHeight);
		calcImageRect(rc, fr, false);
		
		frame+=playDir;
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updatePower(forperc);
		}
	}

	/**
	 * Slider drag: stores the new strength and renders it without interpolation; stopPowerPercent
	 * renders the final value with interpolation.
	 */
	public void setPowerPercent(int percent) {
		Rect rc = new Rect(0,0,imageWidth,imageHeight);
		power = percent;
		calcImageRect(rc, percent, false);
		if (viewHolder != null) viewHolder.updateImage();
	}
	
    public void stopPowerPercent() {
		Rect rc = new Rect(0,0,imageWidth,imageHeight);
		calcImageRect(rc, power, true);
		if (viewHolder != null) viewHolder.updateImage();
	}
	
    public int getPower() {
    	return power;
    }

	/**
	 * Copies the displayed bitmap (the effect bitmap when effects are on) into a mutable RGB_565
	 * bitmap and draws the overlay with alpha 0–255. The overlay drawn is the drawBitmap of
	 * DeformerDocFactory.getDoc(), placed at this document's drawBitmapPos. Returns null if the
	 * copy fails.
	 */
	Bitmap render(int alphaInt) {
        Bitmap bm = getCurBitmap().copy(Bitmap.Config.RGB_565, true);
		if (bm == null) return null;
        if (drawBitmap != null) {
            Canvas c = new Canvas(bm);
            PointF pt = drawBitmapPos;

            Paint p = new Paint();
            p.setAlpha(alphaInt);

            c.drawBitmap(DeformerDocFactory.getDoc().drawBitmap, pt.x, pt.y, p);
        }
        return bm;
	}

	/**
	 * Saves the rendered image as JPEG at quality 85, falling back to the displayed bitmap without
	 * overlay when render returns null.
	 */
	public boolean savePhoto(String strFileName) {
		try {
	        File file = new File(strFileName);
			OutputStream fOut = new FileOutputStream(file);
			Bitmap saveBm;
			saveBm = render(255);
			if (saveBm != null) {
				saveBm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				saveBm.recycle();
			} else {
				getCurBitmap().compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			}
			fOut.flush();
			fOut.close();
			return true;
        } catch (Exception e) {
        	e.printStackTrace();
            return false;
        }
    }


    /**
     * Re-renders all of curBitmap at percent, then either draws the current effect into
     * effectBitmap or replaces effectBitmap with a plain copy when no effect is chosen.
     */
    private void recalcAllImage(int percent) {
		Rect rc = new Rect(0,0,imageWidth,imageHeight);
		calcImageRect(rc, percent, true);
		if (effectType != -1) {
			com.stoik.deformer.DeformerDoc.HandDrawNDK(curBitmap,  effectBitmap, effectType);
		} else {
			effectBitmap = curBitmap.copy(Bitmap.Config.RGB_565, true);
		}
    }

    /**
     * Landscape images are encoded at 1280x720, all others at 480x720, at 6,000,000 bits per
     * second. The full-strength image is restored afterwards, and a failure sends an empty message
     * to the progress handler.
     */
    public boolean saveMP4(String fName, int fps, int vidLen, boolean bouncing, Handler progressHandler) {
		GetFrame gf = new GetFrame(this, fps, vidLen, bouncing, progressHandler);
		VideoEncoder ve = new VideoEncoder(gf, fps);
		int width, height;
		if (imageWidth > imageHeight) {
			width = 1280;
			height = 720;
		} else {
			width = 480;
			height = 720;
		}
		boolean ok = ve.encode(fName, width, height, 6000000);
		recalcAllImage(power);
		if (!ok) progressHandler.sendEmptyMessage(0);
		return ok;
	}

    /**
     * Supplies frame n to the encoder. With loop, the first half ramps strength and overlay alpha
     * up and the second half down: 10 fps for 4 s gives 40 frames and half 20, so frames 0 and 39
     * are undeformed and frames 19 and 20 reach full power. Without loop, strength rises over all
     * frames. Each frame reports progress as a percentage.
     */
    class GetFrame implements VideoEncoder.GetFrame {
		DeformerDoc document;
		Handler progressHandler;
		int mFps;
		int mDuration;
		boolean mLoop;
		
		GetFrame(DeformerDoc document, int fps, int durationSec, boolean loop, Handler progressHandler) {
			this.document = document;
			this.progressHandler = progressHandler;
			mFps = fps;
			mDuration = durationSec;
			mLoop = loop;
		}
		
		@Override
		public Bitmap getFrame(int n) {
			int numberOfFrames = mFps * mDuration;
			Bitmap bm;
			if (n >= numberOfFrames) return null;
			Message msg;
			if (mLoop) {
				int half = numberOfFrames / 2;
				if (n < half) {
					int percent = (power * n) / (half - 1);
					recalcAllImage(percent);
		        	int alpha = n * 255 / (half - 1);
					bm = render(alpha);
					if (bm == null) bm = getCurBitmap();
				} else {
					int percent = power * (numberOfFrames - n - 1) / (half - 1);
					recalcAllImage(percent);
		        	int alpha = (numberOfFrames - n - 1) * 255 / (half - 1);
					bm = render(alpha);
					if (bm == null) bm = getCurBitmap();
				}
				msg = progressHandler.obtainMessage();
				msg.arg1 = 100 * n / numberOfFrames;
				progressHandler.sendMessage(msg);
			} else {
				int percent = (power * n) / (numberOfFrames - 1);
				recalcAllImage(percent);
	        	int alpha = n * 255 / (numberOfFrames - 1);
				bm = render(alpha);
				if (bm == null) bm = getCurBitmap();
				msg = progressHandler.obtainMessage();
				msg.arg1 = 100 * n / numberOfFrames;
				progressHandler.sendMessage(msg);
			}
			return bm;
		}
    }

	/**
	 * Three passes over duration*fps/2 frames (2 s at 10 fps gives 10). The first computes
	 * palettes, the second starts the file at frame 0 and adds rising frames, and the third adds
	 * falling frames from frames-1 down to 1. Progress runs 0–33, 33–66 and 66–100.
	 * stopThreadsSignaled ends the loops and makes the result false.
	 */
	public boolean saveAnimatedGif(String fName, int fps, int duration, boolean dither, Handler progressHandler) {
		int frames = duration * fps / 2;
		Message msg;
		Bitmap bm;
		
		try {
			for(int n = 0; n < frames; n++) {
				int percent = (power * n) / frames;
				if (stopThreadsSignaled) break;
				recalcAllImage(percent);
	        	int alpha = n * 255 / (frames - 1);
				bm = render(alpha);
				bm = reduceGifSize(bm);
				
				GifAnimator.calcPaletteNDK(bm);

				msg = progressHandler.obtainMessage();
				msg.arg1 = n * 33 / frames;
				if (stopThreadsSignaled) break;
				progressHandler.sendMessage(msg);
			}
			for(int n = 0; n < frames; n++) {
				int percent = (power * n) / frames;
				if (stopThreadsSignaled) break;
				recalcAllImage(percent);

	        	int alpha = n * 255 / (frames - 1);
				bm = render(alpha);
				bm = reduceGifSize(bm);
				
				if (n==0) GifAnimator.startNDK(bm.getWidth(), bm.getHeight(), fName, fps, dither);

				GifAnimator.addFrameNDK(bm);
				
    			msg = progressHandler.obtainMessage();
				msg.arg1 = n * 33 / frames + 33;
				if (stopThreadsSignaled) break;
				progressHandler.sendMessage(msg);
			}
			for(int n = frames-1; n > 0; n--) {
				int percent = (power * n) / frames;
				if (!stopThreadsSignaled) recalcAllImage(percent);
				else break;

	        	int alpha = ((n-1) * 255) / Math.max(1, frames - 2);
				bm = render(alpha);

				GifAnimator.addFrame(reduceGifSize(bm));
				
    			msg = progressHandler.obtainMessage();
				msg.arg1 = 100 - n * 33 / frames;
				if (!stopThreadsSignaled) progressHandler.sendMessage(msg);
				else break;
			}
			GifAnimator.endNDK();
			recalcAllImage(power);
			if (stopThreadsSignaled) return false;
        } catch (java.lang.Exception e) {
        	return false;
    	} catch (OutOfMemoryError e1) {
        	return false;
    	}
    	return true;
	}

	/**
	 * Fits within 640x480 while keeping the aspect: 1280x720 gives 1280*480 > 720*640, so the
	 * ratio is 0.5 and the result is 640x360. A scaled input is recycled.
	 */
	private Bitmap reduceGifSize(Bitmap bm) {
		float ratio;
    	int maxGifWidth = 640;
    	int maxGifHeight = 480;

    	int width = bm.getWidth();
    	int height = bm.getHeight();
		if (width <= maxGifWidth && height <= maxGifHeight) return bm;
		if (width * maxGifHeight > height * maxGifWidth) ratio = ((float)maxGifWidth) / width;
		else ratio = ((float)maxGifHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio, 0, 0);
		Bitmap nbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		bm.recycle();
		return nbm;
	}
    

    /**
     * Ten rising frames, then nine falling ones, at frame rate 10; progress runs 0–50 and then
     * 50–100. One pixel array of imageWidth*imageHeight is reused for every frame.
     */
    public boolean saveAnimatedGifOld(String fName, Handler progressHandler) {
		Bitmap bm;
		Message msg;
		int frames = 10;
		try {
	        AnimatedGifEncoder e = new AnimatedGifEncoder();
	        if (!e.start(fName)) {
    			progressHandler.sendEmptyMessage(0);
	        	return false;
	        }
			e.setFrameRate(10);
			e.setRepeat(0);

			int[] pixels = new int[imageWidth * imageHeight];
			for(int n = 0; n < frames; n++) {
				int percent = (power * n) / frames;
				if (stopThreadsSignaled) break;
				recalcAllImage(percent);

	        	int alpha = n * 255 / (frames - 1);
				bm = render(alpha);
				if (bm != null) {
					bm.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
					bm.recycle();
				} else {
					getCurBitmap().getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
				}
				e.addFrame(pixels, imageWidth, imageHeight);
    			msg = progressHandler.obtainMessage();
    			msg.arg1 = 50 * n / frames;
				if (stopThreadsSignaled) break;
				progressHandler.sendMessage(msg);
			}
			for(int n = frames-1; n > 0; n--) {
				int percent = (power * n) / frames;
				if (stopThreadsSignaled) break;
				recalcAllImage(percent);

	        	int alpha = ((n-1) * 255) / (frames - 2);
				bm = render(alpha);
				if (bm != null) {
					bm.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
					bm.recycle();
				} else {
					getCurBitmap().getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
				}
				e.addFrame(pixels, imageWidth, imageHeight);
    			msg = progressHandler.obtainMessage();
    			msg.arg1 = (100 - 50 * n / frames);
				if (stopThreadsSignaled) break;
				progressHandler.sendMessage(msg);
			}
			e.finish();
			recalcAllImage(power);
			if (stopThreadsSignaled) return false;
        } catch (java.lang.Exception e) {
        	return false;
    	} catch (OutOfMemoryError e1) {
        	return false;
    	}
    	return true;
	}
	
	/**
	 * Draws the overlay onto a full-size output. scale maps image coordinates to bm using the side
	 * that fits, and x1 or y1 is the leftover length on the other axis; both are added to the
	 * overlay position before scaling, through preTranslate. Does nothing without an overlay.
	 */
	void renderFullScreen(Bitmap bm) {
        float scale;
        if (drawBitmap == null) return;
        int width = bm.getWidth();
        int height = bm.getHeight();
		int x1 = 0;
		int y1 = 0;
		if (imageHeight * width > imageWidth * height) {
			x1 = width - (imageWidth * height / imageHeight);
			scale = ((float)height) / imageHeight;
		} else {
			y1 = height - (imageHeight * width / imageWidth);
			scale = ((float)width) / imageWidth;
		}

		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.preTranslate(x1 + drawBitmapPos.x, y1 + drawBitmapPos.y);

		Canvas c = new Canvas(bm);
	    Paint p = new Paint();
	    p.setAntiAlias(true);
	    p.setDither(true);
	    c.drawBitmap(drawBitmap, matrix, p);
	}

	/**
	 * Renders the deformation at bmOrig's own resolution through calcImgFullSize, where any
	 * nonzero result means failure, passing power and percentNew along. The effect is drawn into a
	 * copy with the original configuration, and if that fails the unfiltered image is kept. The
	 * overlay is then added and the result saved as JPEG at quality 85.
	 */
	public boolean saveFullSize(String fileName, Bitmap bmOrig, int[] percentNew) {
		try {
			Bitmap.Config config = bmOrig.getConfig();
			if (config == null) config = Bitmap.Config.RGB_565;

			Bitmap bm0 = bmOrig.copy(Bitmap.Config.RGB_565, true);
			if (com.stoik.deformer.DeformerDoc.calcImgFullSize(bmOrig, bm0, repers, imageWidth, imageHeight, power, percentNew) != 0) return false;

			if (effectType != -1) {
				try {
					Bitmap tmp = bm0.copy(config, false);
					com.stoik.deformer.DeformerDoc.HandDrawNDK(bm0, tmp, effectType);
					bm0 = tmp;
				} catch(OutOfMemoryError e) {
				} catch (Exception e) {
				}
			}

			renderFullScreen(bm0);

			File filer = new File(fileName);
			FileOutputStream fos = new FileOutputStream(filer);
	        bm0.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			fos.flush();
			fos.close();


		} catch (OutOfMemoryError e) {
			return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

    /**
     * A null array counts as all zero; readFromFile uses this to decide whether undo is available.
     */
    public boolean zeroRepers () {
		if (repers == null) return true;
		int s = repers.length;
		for(int i = 0;i < s;i++) if (repers[i] != 0) return false;
		return true;
    }
    
    /**
     * Rebuilds memory after the undo style changes. Old style frees every array except the live
     * one and moves it to slot 0. New style allocates two backups, leaving a failed one null, and
     * resets the undo counters.
     */
    public void realocateRepers() {
		if (oldStyleUndo) {
			int lastOk = 0;
			for(int i = 0;i < repersBU.length;i++) {
				if ((repers != repersBU[i]) && (repersBU[i] != null)) repersBU[i] = null;
				if (repers == repersBU[i]) lastOk = i;
			}
			if (lastOk != 0) {
				repersBU[0] = repersBU[lastOk];
				repersBU[lastOk] = null;
			}
	    	canRedo = false;
	    	
			if (viewHolder != null) viewHolder.updateUndoRedo();
			
	        System.gc();
	        System.runFinalization();
	        System.gc();
		} else {
			try {
		        repersBU[1] = new int[imageWidth * 2 * imageHeight];
			} catch (OutOfMemoryError e1) {
		        repersBU[1] = null;
		        return;
			}
			try {
		        repersBU[2] = new int[imageWidth * 2 * imageHeight];
			} catch (OutOfMemoryError e1) {
		        repersBU[2] = null;
		        return;
			}
			numUpdateBU = 0;
			canUndo = false;
			canRedo = false;
	    	
			if (viewHolder == null) return;
			viewHolder.updateUndoRedo();
		}

	}

    /* Check if the loaded image is the woman sample */
	public boolean patchBaba(Context context) {
        String fpName = Utils.getStorageDir(context).toString();
        fpName += "/" + MAIN_FOLDER_NAME;
        String fSamplesDirName = fpName + "/Samples/";
        String woman = fSamplesDirName + "sample_woman.jpg";
        if (woman.equals(initialFileName)) return true;
        return false;
    }

	/**
	 * The export loops poll this flag between frames, and pause sets it too.
	 */
	public void stopThreads() {
		stopThreadsSignaled = true;
	}

	public Bitmap getInitialBitmap() {
		return scaledBitmap;
	}

	public Bitmap getCurBitmap() {
		if (effectsMode) return effectBitmap;
		return curBitmap;
	}

    public Bitmap getRealCurBitmap() {
        return curBitmap;
    }

	boolean getEffectMode() {
		return effectsMode;
	}
	/**
	 * Entering effects mode makes effectBitmap a copy of curBitmap; leaving clears the effect and
	 * refreshes the view. Both branches need curBitmap.
	 */
	public void setEffectsMode(boolean newEffectsMode) {
		effectsMode = newEffectsMode;
		if (curBitmap == null) return;
		if (effectsMode) {
			try {
				effectBitmap = curBitmap.copy(Bitmap.Config.RGB_565, true);
			} catch(Exception e) {
			}
		} else {
			effectType = -1;
			effectBitmap = null;
			viewHolder.updateImage();
		}
	}

	/**
	 * Needs effectBitmap from setEffectsMode(true). -1 restores the plain image by drawing
	 * curBitmap over effectBitmap; any other id draws that effect.
	 */
	public void applyEffect(int handId) {
		effectType = handId;
		if (effectType == -1) {
			Canvas c = new Canvas(effectBitmap);
			Rect src = new Rect(0, 0, curBitmap.getWidth(), curBitmap.getHeight());
			c.drawBitmap(curBitmap, src, src, null);
		} else {
			com.stoik.deformer.DeformerDoc.HandDrawNDK(curBitmap,  effectBitmap, effectType);
		}
		if (viewHolder != null) viewHolder.updateImage();
	}

    /**
     * Builds the preset names at once, then a background thread renders "<name>_ico.jpg" into the
     * external cache for each preset whose icon is missing, using a separate document. The
     * template drawable is decoded only at the first missing icon. If listing the templates fails,
     * presets stays unchanged and no icons are made.
     */
    public void createTemplateIcons(final Activity context, boolean force) {
        final File dir = context.getExternalCacheDir();

        final String templates[];
		try {
			templates = context.getAssets().list("templates");
		} catch (IOException e1) {
            return;
		}

        presets = new String[templates.length+4];
		presets[0] = "nose";
		presets[1] = "eyes";
		presets[2] = "smile";
		presets[3] = "chin";
        for(int i = 0; i < templates.length; i++) presets[i+4] = templates[i].replace(".msk", "");

        Thread t = new Thread() {
            public void run() {
				try {
					DeformerDoc doc = new DeformerDoc(true);

					String fname;
					Bitmap bm = null;
					fname = dir.toString() + "/nose" + "_ico.jpg";
					File f = new File(fname);
					if (!f.exists()) {
						bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.template_icon);
						if (bm.getConfig() != Bitmap.Config.RGB_565) {
							Bitmap t = bm.copy(Bitmap.Config.RGB_565, false);
							bm.recycle();
							bm = t;
						}
						doc.setScaledBitmap(bm);
                        if (doc.curBitmap == null) return;
						doc.createTemplateIcon(context, new BigNoseTool(), "nose");
					}
					fname = dir.toString() + "/eyes" + "_ico.jpg";
					f = new File(fname);
					if (!f.exists()) {
						if (bm == null) {
							bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.template_icon);
							if (bm.getConfig() != Bitmap.Config.RGB_565) {
								Bitmap t = bm.copy(Bitmap.Config.RGB_565, false);
								bm.recycle();
								bm = t;
							}
							doc.setScaledBitmap(bm);
                            if (doc.curBitmap == null) return;
						}
                        doc.createTemplateIcon(context, new BigEyesTool(), "eyes");
					}
					fname = dir.toString() + "/smile" + "_ico.jpg";
					f = new File(fname);
					if (!f.exists()) {
						if (bm == null) {
							bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.template_icon);
							if (bm.getConfig() != Bitmap.Config.RGB_565) {
								Bitmap t = bm.copy(Bitmap.Config.RGB_565, false);
								bm.recycle();
								bm = t;
							}
							doc.setScaledBitmap(bm);
                            if (doc.curBitmap == null) return;
						}
						doc.createTemplateIcon(context, new SmileTool(), "smile");
					}
					fname = dir.toString() + "/chin" + "_ico.jpg";
					f = new File(fname);
					if (!f.exists()) {
						if (bm == null) {
							bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.template_icon);
							if (bm.getConfig() != Bitmap.Config.RGB_565) {
								Bitmap t = bm.copy(Bitmap.Config.RGB_565, false);
								bm.recycle();
								bm = t;
							}
							doc.setScaledBitmap(bm);
                            if (doc.curBitmap == null) return;
						}
                        doc.createTemplateIcon(context, new ChinTool(), "chin");
					}

					for(int i = 0;i < templates.length; i++) {
						fname = dir.toString() + "/" + templates[i].replace(".msk", "_ico.jpg");
						f = new File(fname);
						if (f.exists()) continue;
						if (bm == null) {
							bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.template_icon);
							if (bm.getConfig() != Bitmap.Config.RGB_565) {
								Bitmap t = bm.copy(Bitmap.Config.RGB_565, false);
								bm.recycle();
								bm = t;
							}
							doc.setScaledBitmap(bm);
                            if (doc.curBitmap == null) return;
						}

						FileFaceTool fft = new FileFaceTool(context, templates[i]);
                        doc.createTemplateIcon(context, fft, templates[i].replace(".msk", ""));
					}

				} catch (Exception e) {
                    e.getLocalizedMessage();
                } catch (OutOfMemoryError e) {
                }
			}
        };
        t.start();
    }

    /**
     * Applies the tool to a fixed face placed at (0.5w, 0.46h) with radius 0.28w; 200x200 gives
     * centre (100, 92) and radius 56. repers and curBitmap are reset each time, so icons do not
     * add up, and the icon is saved at quality 85.
     */
    public void createTemplateIcon(Activity context, FaceTool tool, String name) {
		if (repers == null) return;
		if (scaledBitmap == null) return;
        PointF center = new PointF(imageWidth * .5f, imageHeight * .46f);
        float radius = imageWidth * .28f;

        int n = repers.length;
        for(int i = 0;i < n;i++) repers[i] = 0;

        curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
        if (curBitmap == null) return;
        Rect rc = tool.process(radius, center, repers, imageWidth, imageHeight);
        calcImageRect(rc, 64, true);
        String fName = context.getExternalCacheDir().toString() + "/" + name + "_ico.jpg";
        savePhoto(fName);
    }

    /**
     * Makes bm both source and render target, and allocates an array without backups.
     */
    private void setScaledBitmap(Bitmap bm) {
		scaledBitmap = bm;
		curBitmap = bm.copy(Bitmap.Config.RGB_565, false);
		imageWidth = scaledBitmap.getWidth();
		imageHeight = scaledBitmap.getHeight();
		allocRepers(true);
	}

    /**
     * True if any displacement is nonzero; a null array counts as not deformed.
     */
    private boolean isDeformed() {
		if (repers == null) return false;
		for(int i:repers) if (i != 0) return true;
		return false;
	}

    /**
     * An image that was already deformed is drawn at once. Otherwise four 100 ms ticks render
     * strengths (n+1)*64/5, that is 25, 38, 51 and 64, and a fifth renders with interpolation and
     * ends the animation. mOnAnimation makes magic ignore calls until then.
     */
    private void animateTool(final Rect rc, boolean deformImage) {
		if (deformImage) {
			calcImageRect(rc, 64, true);
			viewHolder.updateImage();
		} else {
			final Timer t = new Timer();
			mOnAnimation = true;
			if (viewHolder != null) viewHolder.animationStarted();
			TimerTask tt = new TimerTask() {
				int n = 1;
				
				public void run() {
					if (n == 5) {
						t.cancel();
						calcImageRect(rc, 64, true);
						mOnAnimation = false;
						if (viewHolder != null) {
							viewHolder.updateUndoRedo();
							viewHolder.updateImage();
							viewHolder.animationStopted();
						}
						return;
					}
					calcImageRect(rc, (n+1)*64/5, false);
					++n;
					if (viewHolder != null) viewHolder.updateImage();
				}
			};
			t.schedule(tt, 0, 100);
		}
    }

	/**
	 * Draws until the index differs from the previous one; 0–3 give built-in tools and higher
	 * indexes load the template file of that name.
	 */
	public FaceTool getRandomFaceTool (Activity context) {
		int n;
		do {
			n = (int) (Math.random() * presets.length);
		} while (prevRandPresets == n);
		if (n == presets.length) --n;
		prevRandPresets = n;
		FaceTool ft = null;
		if (n < 4) {
			switch (n) {
				case 0:
					ft = new BigNoseTool();
					break;
				case 1:
					ft = new BigEyesTool();
					break;
				case 2:
					ft = new SmileTool();
					break;
				case 3:
					ft = new ChinTool();
					break;
			}
		} else {
			ft = new FileFaceTool(context, presets[n]+".msk");
		}
		return ft;
	}

	/**
	 * Applies a random tool to the detected faces and fades it in from zero; without face data it
	 * only ends the animation.
	 */
	private void magicInternal(final Activity context) {
		if (faceProcess == null) {
			// Ends the fade that animateToZero may have started.
			mOnAnimation = false;
			if (viewHolder != null) viewHolder.animationStopted();
			return;
		}

		Rect rc = faceProcess.processRandomTool(context, repers, imageWidth, imageHeight);
		animateTool(rc, false);
	}

	/**
	 * Ignored while an animation runs. The backup comes first so that one undo restores the
	 * previous look. A deformed image fades out before the new random tool is applied.
	 */
	public void magic(final Activity context) {
		if (repers == null) return;
        if (mOnAnimation) return;
		updateBU();
		modified = true;
		if (isDeformed()) {
			animateToZero(context);
		} else {
			magicInternal(context);
		}
    }

    /**
     * Fades the current strength to zero over three 100 ms ticks: power 64 gives 43, 22 and 0. A
     * fourth tick clears repers and calls magicInternal from the timer thread.
     */
    public void animateToZero(final Activity context) {
		final Timer t = new Timer();
		final Rect rc0 = new Rect(0,0,imageWidth,imageHeight);
		mOnAnimation = true;
		if (viewHolder != null) viewHolder.animationStarted();
		TimerTask tt = new TimerTask() {
			int n = 0;
			
			public void run() {
				if (n == 3) {
					t.cancel();
					if (repers != null) {
						int s = repers.length;
						for(int i = 0;i < s; i++) repers[i] = 0;
						magicInternal(context);
					}
					return;
				}
				++n;
				calcImageRect(rc0, power - power * n /3, false);
				if (viewHolder != null) viewHolder.updateImage();
			}
		};
		t.schedule(tt, 0, 100);
    }

	/**
	 * Maps the size choice to a tool size: 0 gives 6, 2 gives 25, and any other value 12.
	 */
	int realToolSize(int ts) {
		switch(ts) {
		case 0:
			return 6;
		case 2:
			return 25;
		}
		return 12;
	}

}
