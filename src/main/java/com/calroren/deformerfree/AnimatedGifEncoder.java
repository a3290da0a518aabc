package com.calroren.deformerfree;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a: logical screen, a looping extension, and per frame a graphic control
 * extension with the delay, the image descriptor and LZW-compressed indices. Frames get their own
 * palette (local colour table) unless setPalette gave one for the whole file (global table).
 */
public class AnimatedGifEncoder {
	/** Colour cells of the histograms: 4 bits per channel. */
	public static final int CELLS = 4096;

	private OutputStream out;
	private int delay = 0;
	private int repeat = -1;
	private boolean first = true;
	private int[] palette;
	private boolean dither;
	private final int[] dict = new int[1 << 20];
	private int generation = 0;
	private int bitBuf, bitCnt, blockLen;
	private final byte[] block = new byte[255];

	public boolean start(String file) {
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/** Delay between frames, in hundredths of a second. */
	public void setFrameRate(int fps) {
		delay = Math.round(100f / fps);
	}

	/** Loop count written to the NETSCAPE2.0 extension: 0 loops for ever, -1 (default) writes none. */
	public void setRepeat(int iter) {
		repeat = iter;
	}

	/** One palette (0xRRGGBB, up to 256) for every frame, with Floyd-Steinberg dithering if asked. */
	public void setPalette(int[] pal, boolean dither) {
		palette = pal;
		this.dither = dither;
	}

	public void addFrame(int[] argb, int width, int height) throws IOException {
		boolean local = palette == null;
		int[] pal = palette;
		if (local) {
			long[] hist = new long[CELLS * 4];
			addColors(hist, argb, width * height);
			pal = makePalette(hist);
		}
		byte[] idx = map(argb, width, height, pal, dither);
		if (first) {
			out.write("GIF89a".getBytes("US-ASCII"));
			writeShort(width);
			writeShort(height);
			out.write(local ? 0x70 : 0xf7);
			out.write(0);
			out.write(0);
			if (!local) writeTable(pal);
			if (repeat >= 0) {
				out.write(new byte[] { 0x21, (byte) 0xff, 11 });
				out.write("NETSCAPE2.0".getBytes("US-ASCII"));
				out.write(new byte[] { 3, 1 });
				writeShort(repeat);
				out.write(0);
			}
			first = false;
		}
		out.write(new byte[] { 0x21, (byte) 0xf9, 4, 0 });
		writeShort(delay);
		out.write(0);
		out.write(0);
		out.write(0x2c);
		writeShort(0);
		writeShort(0);
		writeShort(width);
		writeShort(height);
		out.write(local ? 0x87 : 0);
		if (local) writeTable(pal);
		writeLzw(idx);
	}

	public void finish() throws IOException {
		out.write(0x3b);
		out.close();
	}

	/** Adds n pixels to a histogram of CELLS cells: count and the red, green and blue sums of each. */
	public static void addColors(long[] hist, int[] argb, int n) {
		for (int i = 0; i < n; i++) {
			int c = argb[i], k = (((c >> 12) & 0xf00) | ((c >> 8) & 0xf0) | ((c >> 4) & 0xf)) * 4;
			hist[k]++;
			hist[k + 1] += (c >> 16) & 255;
			hist[k + 2] += (c >> 8) & 255;
			hist[k + 3] += c & 255;
		}
	}

	/** The mean colours of the (up to) 256 most used cells, the most used first. */
	public static int[] makePalette(long[] hist) {
		long[] keys = new long[CELLS];
		int n = 0;
		for (int i = 0; i < CELLS; i++) if (hist[i * 4] > 0) keys[n++] = (hist[i * 4] << 12) | i;
		Arrays.sort(keys, 0, n);
		int[] pal = new int[Math.max(1, Math.min(256, n))];
		for (int k = 0; k < pal.length && k < n; k++) {
			int i = (int) (keys[n - 1 - k] & 0xfff) * 4;
			long c = hist[i];
			pal[k] = (int) (hist[i + 1] / c) << 16 | (int) (hist[i + 2] / c) << 8 | (int) (hist[i + 3] / c);
		}
		return pal;
	}

	/** Palette indices of the pixels, the error spread Floyd-Steinberg-wise when dithering. */
	private static byte[] map(int[] argb, int w, int h, int[] pal, boolean dither) {
		byte[] res = new byte[w * h];
		int[] cache = new int[32768];
		Arrays.fill(cache, -1);
		int[][] err = new int[2][(w + 2) * 3];
		for (int y = 0; y < h; y++) {
			int[] cur = err[y & 1], nxt = err[(y + 1) & 1];
			Arrays.fill(nxt, 0);
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x], e = (x + 1) * 3;
				int[] v = { ((c >> 16) & 255) + cur[e] / 16, ((c >> 8) & 255) + cur[e + 1] / 16, (c & 255) + cur[e + 2] / 16 };
				for (int j = 0; j < 3; j++) v[j] = Math.max(0, Math.min(255, v[j]));
				int key = (v[0] >> 3) << 10 | (v[1] >> 3) << 5 | v[2] >> 3, k = cache[key];
				if (k < 0) k = cache[key] = nearest(pal, v);
				res[y * w + x] = (byte) k;
				if (!dither) continue;
				for (int j = 0; j < 3; j++) {
					int d = v[j] - ((pal[k] >> (16 - 8 * j)) & 255);
					cur[e + 3 + j] += d * 7;
					nxt[e - 3 + j] += d * 3;
					nxt[e + j] += d * 5;
					nxt[e + 3 + j] += d;
				}
			}
		}
		return res;
	}

	private static int nearest(int[] pal, int[] v) {
		int best = 0, bestD = Integer.MAX_VALUE;
		for (int i = 0; i < pal.length; i++) {
			int dr = ((pal[i] >> 16) & 255) - v[0], dg = ((pal[i] >> 8) & 255) - v[1], db = (pal[i] & 255) - v[2];
			int d = dr * dr + dg * dg + db * db;
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		return best;
	}

	private void writeShort(int v) throws IOException {
		out.write(v & 255);
		out.write((v >> 8) & 255);
	}

	private void writeTable(int[] pal) throws IOException {
		for (int i = 0; i < 256; i++) {
			int c = i < pal.length ? pal[i] : 0;
			out.write((c >> 16) & 255);
			out.write((c >> 8) & 255);
			out.write(c & 255);
		}
	}

	/**
	 * LZW of 8-bit indices: clear code 256, end 257, codes widen from 9 to 12 bits as the table
	 * grows, and a full table is cleared. Table entries of an older generation count as empty.
	 */
	private void writeLzw(byte[] px) throws IOException {
		out.write(8);
		bitBuf = bitCnt = blockLen = 0;
		int bits = 9, next = 258, gen = ++generation;
		writeCode(256, bits);
		int prefix = px[0] & 255;
		for (int i = 1; i < px.length; i++) {
			int k = px[i] & 255, key = prefix << 8 | k, v = dict[key];
			if ((v >>> 12) == gen) {
				prefix = v & 0xfff;
				continue;
			}
			writeCode(prefix, bits);
			if ((next > (1 << bits) - 1) && (bits < 12)) bits++;
			if (next < 4096) {
				dict[key] = gen << 12 | next++;
			} else {
				writeCode(256, bits);
				bits = 9;
				next = 258;
				gen = ++generation;
			}
			prefix = k;
		}
		writeCode(prefix, bits);
		if ((next > (1 << bits) - 1) && (bits < 12)) bits++;
		writeCode(257, bits);
		if (bitCnt > 0) writeByte(bitBuf);
		if (blockLen > 0) flushBlock();
		out.write(0);
	}

	private void writeCode(int code, int bits) throws IOException {
		bitBuf |= code << bitCnt;
		bitCnt += bits;
		while (bitCnt >= 8) {
			writeByte(bitBuf & 255);
			bitBuf >>>= 8;
			bitCnt -= 8;
		}
	}

	private void writeByte(int b) throws IOException {
		block[blockLen++] = (byte) b;
		if (blockLen == 255) flushBlock();
	}

	private void flushBlock() throws IOException {
		out.write(blockLen);
		out.write(block, 0, blockLen);
		blockLen = 0;
	}
}
