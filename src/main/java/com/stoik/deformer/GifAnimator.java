package com.stoik.deformer;

import android.graphics.Bitmap;

import com.calroren.deformerfree.AnimatedGifEncoder;

import java.io.IOException;

/**
 * Animated GIF with one palette for the whole file, called by the app as if native: a first pass
 * gathers every frame's colours (calcPaletteNDK), startNDK makes the palette and opens the file,
 * frames are then mapped to it and written through AnimatedGifEncoder, and endNDK closes it.
 */
public class GifAnimator {
	private static long[] hist = new long[AnimatedGifEncoder.CELLS * 4];
	private static AnimatedGifEncoder encoder;

	public static void calcPaletteNDK(Bitmap bm) {
		AnimatedGifEncoder.addColors(hist, DeformerDoc.pixels(bm), bm.getWidth() * bm.getHeight());
	}

	public static void startNDK(int width, int height, String file, int fps, boolean dither) throws IOException {
		int[] palette = AnimatedGifEncoder.makePalette(hist);
		hist = new long[hist.length];
		encoder = new AnimatedGifEncoder();
		if (!encoder.start(file)) throw new IOException("cannot open " + file);
		encoder.setFrameRate(fps);
		encoder.setRepeat(0);
		encoder.setPalette(palette, dither);
	}

	public static void addFrameNDK(Bitmap bm) throws IOException {
		encoder.addFrame(DeformerDoc.pixels(bm), bm.getWidth(), bm.getHeight());
	}

	public static void addFrame(Bitmap bm) throws IOException {
		addFrameNDK(bm);
	}

	/** Closes the file if one is open; the colours gathered so far are dropped either way. */
	public static void endNDK() throws IOException {
		hist = new long[hist.length];
		if (encoder != null) encoder.finish();
		encoder = null;
	}
}
