package com.stoik.deformer;

import android.graphics.Bitmap;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * The rendering engine, called by the app as if native. A displacement map (repers) holds two
 * ints per pixel, row-major, in 1/64 pixel: the shown pixel (x, y) takes the source at
 * (x + dx*percent/64/64, y + dy*percent/64/64), percent being the power 0..64. Points outside the
 * picture take the nearest edge pixel. Bitmaps are written whole through copyPixelsFromBuffer, as
 * native code writes them, so immutable bitmaps can be targets.
 */
public class DeformerDoc {

	public static void calcImgRectInterpolate(Bitmap src, Bitmap dst, int left, int top, int right, int bottom, int[] repers, int percent) {
		calcRect(src, dst, left, top, right, bottom, repers, percent, true);
	}

	public static void calcImgRectNoInterpolate(Bitmap src, Bitmap dst, int left, int top, int right, int bottom, int[] repers, int percent) {
		calcRect(src, dst, left, top, right, bottom, repers, percent, false);
	}

	private static void calcRect(Bitmap src, Bitmap dst, int left, int top, int right, int bottom, int[] repers, int percent, boolean interpolate) {
		int w = dst.getWidth(), h = dst.getHeight(), sw = src.getWidth(), sh = src.getHeight();
		left = Math.max(left, 0);
		top = Math.max(top, 0);
		right = Math.min(right, w);
		bottom = Math.min(bottom, h);
		if ((left >= right) || (top >= bottom)) return;
		int[] s = pixels(src), d = pixels(dst);
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int i = y * w + x;
				int fx = x * 64 + repers[2 * i] * percent / 64;
				int fy = y * 64 + repers[2 * i + 1] * percent / 64;
				d[i] = interpolate ? sample(s, sw, sh, fx, fy) : s[clamp((fy + 32) >> 6, sh) * sw + clamp((fx + 32) >> 6, sw)];
			}
		}
		setPixels(dst, d);
	}

	/**
	 * Deforms orig at its full size into dst (a copy of orig). The w x h map covers the centred
	 * region of orig that has the working picture's aspect; its displacements are scaled with it.
	 * percent[0] counts 0..100 as rows are done. Returns 0 on success, 1 on failure.
	 */
	public static int calcImgFullSize(Bitmap orig, Bitmap dst, int[] repers, int w, int h, int power, int[] percent) {
		try {
			int ow = orig.getWidth(), oh = orig.getHeight(), rw = ow, rh = oh;
			if ((long) ow * h > (long) oh * w) rw = oh * w / h;
			else rh = ow * h / w;
			int x0 = (ow - rw) / 2, y0 = (oh - rh) / 2;
			int[] s = pixels(orig), d = pixels(dst), disp = new int[2];
			for (int y = 0; y < rh; y++) {
				int v = (int) ((long) y * 64 * h / rh);
				for (int x = 0; x < rw; x++) {
					int u = (int) ((long) x * 64 * w / rw);
					mapAt(repers, w, h, u, v, disp);
					int fx = (x0 + x) * 64 + (int) ((long) disp[0] * rw / w * power / 64);
					int fy = (y0 + y) * 64 + (int) ((long) disp[1] * rh / h * power / 64);
					d[(y0 + y) * ow + x0 + x] = sample(s, ow, oh, fx, fy);
				}
				percent[0] = (y + 1) * 100 / rh;
			}
			setPixels(dst, d);
		} catch (RuntimeException e) {
			return 1;
		} catch (OutOfMemoryError e) {
			return 1;
		}
		return 0;
	}

	/** The displacement at (u, v) in 1/64 pixel, bilinear between the map's cells. */
	private static void mapAt(int[] r, int w, int h, int u, int v, int[] out) {
		int x = u >> 6, y = v >> 6, ax = u & 63, ay = v & 63;
		int i00 = (y * w + x) * 2, i01 = (y * w + Math.min(x + 1, w - 1)) * 2;
		int i10 = (Math.min(y + 1, h - 1) * w + x) * 2, i11 = (Math.min(y + 1, h - 1) * w + Math.min(x + 1, w - 1)) * 2;
		for (int k = 0; k < 2; k++) {
			out[k] = ((r[i00 + k] * (64 - ax) + r[i01 + k] * ax) * (64 - ay) + (r[i10 + k] * (64 - ax) + r[i11 + k] * ax) * ay) >> 12;
		}
	}

	/**
	 * Hand-drawn looks: 0 grey pencil sketch, 1 colour pencil sketch, 2 cartoon (flat colour
	 * levels with dark outlines).
	 */
	public static void HandDrawNDK(Bitmap src, Bitmap dst, int type) {
		int w = src.getWidth(), h = src.getHeight(), n = w * h;
		int[] p = pixels(src), g = new int[n], out = new int[n];
		for (int i = 0; i < n; i++) g[i] = (((p[i] >> 16) & 255) * 77 + ((p[i] >> 8) & 255) * 150 + (p[i] & 255) * 29) >> 8;
		int[] b = blur(blur(g, w, h, 1, w), h, w, w, 1);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x, c = p[i], r = (c >> 16) & 255, gr = (c >> 8) & 255, bl = c & 255;
				if (type == 2) {
					int gx = b[y * w + Math.min(x + 1, w - 1)] - b[y * w + Math.max(x - 1, 0)];
					int gy = b[Math.min(y + 1, h - 1) * w + x] - b[Math.max(y - 1, 0) * w + x];
					if (Math.abs(gx) + Math.abs(gy) > 24) out[i] = 0xff000000;
					else out[i] = 0xff000000 | ((r >> 6) * 85) << 16 | ((gr >> 6) * 85) << 8 | ((bl >> 6) * 85);
				} else {
					// Colour dodge of the grey by its blur: white on flat areas, pencil lines at edges.
					int s = Math.max(0, 255 - 3 * (255 - Math.min(255, g[i] * 256 / (b[i] + 1))));
					if (type == 0) out[i] = 0xff000000 | s * 0x10101;
					else out[i] = 0xff000000 | ((r + 255) / 2 * s / 255) << 16 | ((gr + 255) / 2 * s / 255) << 8 | ((bl + 255) / 2 * s / 255);
				}
			}
		}
		setPixels(dst, out);
	}

	/** A box blur of radius 2 along one direction: len values per line, step apart, lines stride apart. */
	private static int[] blur(int[] a, int len, int lines, int step, int stride) {
		int[] o = new int[a.length];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < len; i++) {
				int s = 0, from = Math.max(0, i - 2), to = Math.min(len - 1, i + 2);
				for (int k = from; k <= to; k++) s += a[l * stride + k * step];
				o[l * stride + i * step] = s / (to - from + 1);
			}
		}
		return o;
	}

	/** Bilinear sample at (fx, fy) in 1/64 pixel, clamped to the picture. */
	private static int sample(int[] p, int w, int h, int fx, int fy) {
		int x = fx >> 6, y = fy >> 6, ax = fx & 63, ay = fy & 63;
		int x0 = clamp(x, w), x1 = clamp(x + 1, w), y0 = clamp(y, h) * w, y1 = clamp(y + 1, h) * w;
		int a = p[y0 + x0], b = p[y0 + x1], c = p[y1 + x0], d = p[y1 + x1], r = 0xff000000;
		for (int sh = 0; sh < 24; sh += 8) {
			int t = ((a >> sh) & 255) * (64 - ax) + ((b >> sh) & 255) * ax;
			int u = ((c >> sh) & 255) * (64 - ax) + ((d >> sh) & 255) * ax;
			r |= ((t * (64 - ay) + u * ay) >> 12) << sh;
		}
		return r;
	}

	private static int clamp(int v, int size) {
		return v < 0 ? 0 : (v >= size ? size - 1 : v);
	}

	static int[] pixels(Bitmap bm) {
		int w = bm.getWidth(), h = bm.getHeight();
		int[] p = new int[w * h];
		bm.getPixels(p, 0, w, 0, 0, w, h);
		return p;
	}

	/** Writes ARGB pixels over the whole bitmap, RGB_565 or ARGB_8888 (memory order R, G, B, A). */
	static void setPixels(Bitmap bm, int[] p) {
		int n = p.length;
		if (bm.getConfig() == Bitmap.Config.RGB_565) {
			short[] s = new short[n];
			for (int i = 0; i < n; i++) s[i] = (short) (((p[i] >> 8) & 0xf800) | ((p[i] >> 5) & 0x7e0) | ((p[i] >> 3) & 0x1f));
			bm.copyPixelsFromBuffer(ShortBuffer.wrap(s));
		} else {
			int[] q = new int[n];
			for (int i = 0; i < n; i++) q[i] = (p[i] & 0xff00ff00) | ((p[i] >> 16) & 0xff) | ((p[i] & 0xff) << 16);
			bm.copyPixelsFromBuffer(IntBuffer.wrap(q));
		}
	}
}
