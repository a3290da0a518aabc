/*
 * Encodes the frames of a GetFrame source into an MP4 file. encode feeds frames until the source
 * returns null, then queues an end-of-stream buffer, while draining the encoder in the same loop.
 * The muxer gets its track and starts only when the encoder reports its output format. The result
 * is true only if that happened and the loop reached the end-of-stream buffer. toYuv letterboxes
 * each frame and converts it to NV12.
 */
package com.calroren.deformerfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * Encodes the frames of a GetFrame source to an H.264 MP4: each frame is fitted into the video
 * size, converted to YUV 4:2:0 (NV12) and fed to the platform's "video/avc" encoder, whose output
 * goes through MediaMuxer.
 */
public class VideoEncoder {
	private static final String MIME = "video/avc";

	public interface GetFrame {
		/** Frame n, or null after the last one. */
		Bitmap getFrame(int n);
	}

	private final GetFrame source;
	private final int fps;

	public VideoEncoder(GetFrame source, int fps) {
		this.source = source;
		this.fps = fps;
	}

	/**
	 * Chroma is taken at even x and y, so width and height are expected to be even.
	 */
	public boolean encode(String file, int width, int height, int bitRate) {
		MediaCodec codec = null;
		MediaMuxer muxer = null;
		boolean muxing = false;
		try {
			MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
			// Semi-planar 4:2:0 matches the layout toYuv writes: the full Y plane, then
			// interleaved U,V pairs.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
			// One key frame per second.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			codec = MediaCodec.createEncoderByType(MIME);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			muxer = new MediaMuxer(file, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			int[] argb = new int[width * height];
			byte[] yuv = new byte[width * height * 3 / 2];
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int track = -1, n = 0;
			boolean inputDone = false;
			while (true) {
				if (!inputDone) {
					// Waits up to 10 ms; a negative index means no buffer is free, and the loop
					// simply tries again on its next turn.
					int in = codec.dequeueInputBuffer(10000);
					if (in >= 0) {
						Bitmap bm = source.getFrame(n);
						// Timestamps are in microseconds: at 25 fps, frame 50 gets 50 * 1000000 /
						// 25 = 2000000, two seconds.
						long pts = n * 1000000L / fps;
						if (bm == null) {
							codec.queueInputBuffer(in, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							toYuv(bm, frame, argb, yuv);
							ByteBuffer buf = codec.getInputBuffer(in);
							buf.clear();
							buf.put(yuv);
							codec.queueInputBuffer(in, 0, yuv.length, pts, 0);
							n++;
						}
					}
				}
				int out = codec.dequeueOutputBuffer(info, 10000);
				if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// The track can only be added once the output format is known, and no sample
					// is written before the muxer has started.
					track = muxer.addTrack(codec.getOutputFormat());
					muxer.start();
					muxing = true;
				} else if (out >= 0) {
					// Codec config data already travels in the output format, so it is not written
					// as a sample.
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
					if ((info.size > 0) && muxing) {
						ByteBuffer buf = codec.getOutputBuffer(out);
						buf.position(info.offset);
						buf.limit(info.offset + info.size);
						muxer.writeSampleData(track, buf, info);
					}
					// Each dequeued buffer is handed back to the codec whether or not it was
					// written.
					codec.releaseOutputBuffer(out, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
				}
			}
			frame.recycle();
			return muxing;
		} catch (Exception e) {
			return false;
		} finally {
			if (codec != null) {
				try { codec.stop(); } catch (Exception e) { }
				codec.release();
			}
			if (muxer != null) {
				// MediaMuxer.stop throws if the muxer was never started, hence the muxing check.
				try { if (muxing) muxer.stop(); } catch (Exception e) { }
				muxer.release();
			}
		}
	}

	/** Fits bm into frame (centred, black borders) and converts it to NV12 with BT.601 coefficients. */
	private static void toYuv(Bitmap bm, Bitmap frame, int[] argb, byte[] yuv) {
		int w = frame.getWidth(), h = frame.getHeight();
		Matrix m = new Matrix();
		// CENTER keeps the aspect ratio: 1000x500 into 640x480 scales by 0.64 to 640x320, leaving
		// 80 black rows above and below.
		m.setRectToRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		frame.eraseColor(Color.BLACK);
		new Canvas(frame).drawBitmap(bm, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		frame.getPixels(argb, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
				// BT.601 limited range: white (255, 255, 255) gives (220 * 255 + 128) >> 8 = 219,
				// plus 16, so Y = 235.
				yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if (((y | x) & 1) == 0) {
					// Chroma row y/2 holds w bytes, one U,V pair for each even x, so U lands at
					// even offsets and V right after it.
					int i = w * h + (y / 2) * w + x;
					yuv[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					yuv[i + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
	}
}
