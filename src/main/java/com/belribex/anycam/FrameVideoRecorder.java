/*
 * Records a rectangle of a View as an H.264 MP4 at 12 frames per second by drawing the view into a
 * bitmap on the main looper and copying each frame, plus an optional watermark, onto the encoder's
 * input surface. record sizes and crops the source, prepares the encoder and muxer, then schedules
 * a timer task. On each tick the task drains pending encoder output and renders the next frame.
 * After the last frame it signals end of stream, drains fully, releases everything and notifies
 * the listener. The encoder, muxer, surface and timestamp counters are instance state shared by
 * that task and the helpers, and the running flag allows one recording at a time. Static helpers
 * also mux an audio track into a video file and save or load raw pixel buffers.
 */
package com.belribex.anycam;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) public class FrameVideoRecorder {
	private static final String TAG = "asw";
	
	public RecordListener listener;
	
	/**
	 * Repeats one task on the main looper every 83 ms, which is 1000 / 12 in integer division;
	 * once stopped, an instance cannot be scheduled again.
	 */
	final static class HandlerTimer {
		long delayMillis;
		
		Runnable task;
		
		boolean running = false, quit = false;
		
		/**
		 * The next tick is posted before the task runs, so a task that calls stop() on itself
		 * still removes that queued tick through cancelPending, and quit keeps any later tick from
		 * reposting.
		 */
		Runnable tick = new Runnable() {
			@Override public final void run() {
				if (running && !quit) {
					handler.postDelayed(tick, delayMillis);
				}
				task.run();
			}
		};
		
		Handler handler;
		
		public HandlerTimer() {
			handler = new Handler(Looper.getMainLooper());
		}
		
		private void checkTask(Runnable runnable) {
			if (quit) {
				throw new IllegalStateException("Timer has been quit.");
			}
			if (runnable == null) {
				throw new IllegalArgumentException("Timer task can not be null.");
			}
		}
		
		/**
		 * Preconditions are a non-null task, a timer that was never stopped, and no tick already
		 * running. The first tick is posted at once and later ones 83 ms apart.
		 */
		public synchronized final void schedule(Runnable runnable)
			throws IllegalStateException,IllegalArgumentException{
			checkTask(runnable);
			if (running) {
				throw new IllegalStateException("Timer is running. You should"
					+" stop it before schedule a new one.");
			}
			task = runnable;
			delayMillis = (1000 / 12);
			running = true;
			handler.post(tick);
		}
		
		/**
		 * This handler is private to the timer, so clearing all its messages only drops this
		 * timer's own posts.
		 */
		private void cancelPending() {
			handler.removeCallbacks(tick);
			running = false;
			handler.removeCallbacksAndMessages(null);
		}
		
		public void stop() {
			cancelPending();
			quit = true;
		}
	}
	
	/**
	 * Both callbacks run on the main looper from timer ticks. onFrame gets the same bitmap
	 * instance on every tick after the first, so a listener that keeps a frame must copy it.
	 */
	public interface RecordListener {
		void onFrame(int index, Bitmap bitmap);
		void onFinished();
	}
	
	/**
	 * Sets the spacing of output timestamps in drainEncoder: 1,000,000 / 12 gives 83,333 µs per
	 * sample.
	 */
	private int frameRate;
	private long bytesWritten;
	private MediaCodec.BufferInfo bufferInfo;
	
	private MediaMuxer muxer;
	private MediaCodec encoder;
	private Surface inputSurface;
	
	private int trackIndex;
	/**
	 * encoding holds from encoder start until release. muxerStarted becomes true only when the
	 * encoder reports its output format. release uses both flags to decide whether stop() may be
	 * called.
	 */
	private boolean encoding, muxerStarted;

	private long presentationTimeUs;
	
	/**
	 * Guards setWatermark and record against use while a recording is active; release clears it.
	 */
	private volatile boolean running;

	private Bitmap watermark;
	private Rect watermarkRect;
	
	/**
	 * The coordinates are in the same space as the rect passed to record, which converts
	 * watermarkRect in place to encoded-frame coordinates. release clears the watermark, so it has
	 * to be set again before each recording; passing null clears it now.
	 */
	public FrameVideoRecorder setWatermark(Bitmap bitmap, int topleftX, int topleftY) {
		if (running) {
			throw new IllegalStateException("Can not opt when it is running.");
		}
		if (bitmap == null) {
			watermark = null;
			watermarkRect = null;
			return this;
		}
		watermark = bitmap;
		watermarkRect = new Rect(topleftX, topleftY,
			topleftX + bitmap.getWidth(), topleftY + bitmap.getHeight());
		return this;
	}
	
	/**
	 * rect is the source region in view coordinates. If prepareEncoder fails, state is released
	 * and the error is rethrown as a RuntimeException before any tick is scheduled.
	 */
	public void record(final View view, final Rect rect, final int durationMillis,
		File outputFile) {
		if (running) {
			throw new IllegalStateException("Can not make when it is running.");
		}
		final float[] encodeInfo = computeEncodeRect(rect.left, rect.top,
			rect.right, rect.bottom, 720);
		
		final int left = (int) encodeInfo[0], top = (int) encodeInfo[1];
		final int right = (int) encodeInfo[2], bottom = (int) encodeInfo[3];
		final int encodeWidth = (int) encodeInfo[4];
		final int encodeHeight = (int) encodeInfo[5];
		final float scale = encodeInfo[6];
		
		if (watermark != null && watermarkRect != null) {
			Rect origin = new Rect(watermarkRect);
			int encodeRealWidth = right - left;
			int encodeRealHeight = bottom - top;
			// The trim is split between the sides, the left and top taking the smaller half, and
			// only that half moves the frame's origin.
			int totalAlignWidth = (rect.width() - encodeRealWidth) / 2;
			int totalAlignHeight = (rect.height() - encodeRealHeight) / 2;
			
			// Example: with rect (0,0,1000,600) the crop is (4,4,996,596) at scale 1, giving an
			// alignment of (1000 - 992) / 2 = 4. A watermark at (10,20) then lands at (6,16) in
			// the frame.
			watermarkRect.left = (int) ((watermarkRect.left - rect.left - totalAlignWidth) * scale);
			watermarkRect.top = (int) ((watermarkRect.top - rect.top - totalAlignHeight) * scale);
			watermarkRect.right = (int) ((watermarkRect.right - rect.left - totalAlignWidth) * scale);
			watermarkRect.bottom = (int) ((watermarkRect.bottom - rect.top - totalAlignHeight) * scale);
			new StringBuilder("fixWatermark: ").append(origin).append(" => ").append(watermarkRect);
		}
		// Uses integer division: 2500 ms gives 30 frames, and anything under 84 ms gives 0, so the
		// first tick goes straight to finishing.
		final int frameCount = durationMillis * 12 / 1000;
		
		final HandlerTimer timer = new HandlerTimer();
		// The frame bitmap is created on the first tick and reused afterward. Output is drained
		// before each new frame is drawn, so the encoder's output queue is emptied once per tick.
		Runnable task = new Runnable() {
			private int frameIndex;
			private Bitmap frame;
			public void run() {
				if (frameIndex < frameCount) {
					final int index = frameIndex++;
					drainEncoder(false);
					frame = drawViewToBitmap(frame, view, left, top, encodeWidth, encodeHeight, scale);
					drawFrameWithWatermark(frame);
					if (listener != null) {
						listener.onFrame(index, frame);
					}
				} else {
					// The timer is stopped first so no tick runs on released state. The finally
					// block makes release and onFinished happen even when the final drain throws.
					timer.stop();
					try {
						drainEncoder(true);
					} finally {
						release();
						if (listener != null) {
							listener.onFinished();
						}
					}
				}
			}
		};
		try {
			// running is set before preparing so that the guard applies during setup; release
			// resets it when setup fails.
			running = true;
			frameRate = 12;
			prepareEncoder(encodeWidth, encodeHeight, outputFile);
		} catch (Exception e) {
			release();
			throw new RuntimeException(e);
		}
		timer.schedule(task);
	}
	
	/**
	 * Returns nine floats: the trimmed crop's left, top, right and bottom, the encode width and
	 * height, the scale, the capped short side, and 16. Example: for 1920x1080, the height trims
	 * to 1072 (top +4). The short side is capped at 720, giving scale 720/1072 ≈ 0.6716. The width
	 * becomes 1920 * 720 / 1072 = 1289, floored to 1280, so the encode size is 1280x720.
	 */
	private static float[] computeEncodeRect(int left, int top, int right, int bottom,
		int target) {
		int w = right - left, h = bottom - top;
		float[] info = new float[] {
			left, top, right, bottom, 
			w, h, 1, 720, 16
		};
		// Each side is cut to a multiple of 16. The odd pixel of the remainder comes off the right
		// or bottom, as in 1080 % 16 = 8 giving top +4 and bottom -4.
		int rw = w % 16, rh = h % 16;
		int aleft = left + rw / 2, aright = right - (rw - rw / 2);
		int awidth = w - rw;
		int atop = top + rh / 2, abottom = bottom - (rh - rh / 2);
		int aheight = h - rh;
		boolean wh = awidth >= aheight;
		int u = wh ? aheight : awidth;
		// The shorter side is capped at target and then rounded down to a multiple of 16.
		int t = u < target ? u : target;
		if ((t % 16) != 0) {
			t -= (t % 16);
		}
		float scale = 1f * t / u;
		// The longer side is scaled by the same ratio and floored to a multiple of 16. Source
		// content past that width or height falls outside the bitmap and is clipped.
		if (wh) {
			w = awidth * t / aheight;
			h = t;
			if ((w % 16) != 0) {
				w = ((w / 16) << 4);
			}
		} else {
			w = t;
			h = aheight * t / awidth;
			if ((h % 16) != 0) {
				h = ((h / 16) << 4);
			}
		}
		float[] rect = new float[] {
			aleft, atop, aright, abottom, 
			w, h, scale, t, 16
		};
		StringBuilder builder1 = new StringBuilder();
		builder1.append('[');
		for (int i = 0; i < 9; ++i) {
			builder1.append(i == 6 ? info[i] : ((int)info[i])+"")
				.append(i == 8 ? ']' : ", ");
		}
		StringBuilder builder2 = new StringBuilder();
		builder2.append('[');
		for (int i = 0; i < 9; ++i) {
			builder2.append(i == 6 ? rect[i] : ((int) rect[i]) + "")
				.append(i == 8 ? ']' : ", ");
		}
		new StringBuilder("fixRect: ").append(builder1.toString())
			.append(" => ").append(builder2.toString());
		return rect;
	}
	
	/**
	 * A width or height of zero or less falls back to the view's own size. A new ARGB_8888 bitmap
	 * is made only when none is passed in, and null is returned if allocation runs out of memory.
	 */
	private static Bitmap drawViewToBitmap(Bitmap bitmap,
										   View view, int x, int y,
										   int width, int height,
										   float scale) {
		width = width > 0 ? width : view.getWidth();
		height = height > 0 ? height : view.getHeight();
		
		if (bitmap == null) {
			try {
				Bitmap.Config config = Bitmap.Config.ARGB_8888;
				// Above API 17 the DisplayMetrics overload is used, so the bitmap takes the
				// display's density.
				if (Build.VERSION.SDK_INT > 17) {
					DisplayMetrics metrics = view.getResources().getDisplayMetrics();
					bitmap = Bitmap.createBitmap(metrics, width, height, config);
				} else {
					bitmap = Bitmap.createBitmap(width, height, config);
				}
			} catch (java.lang.OutOfMemoryError e) {
				return null;
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			}
		}
		
		// Existing pixels are not cleared before the view draws over them.
		Canvas c = new Canvas(bitmap);
		// Scaling comes before translating, so the offset is in source units: source point (x,y)
		// maps to (0,0), and any source distance d becomes d * scale.
		c.scale(scale, scale);
		c.translate(-x, -y);
		view.draw(c);
		return bitmap;
	}
	
	/**
	 * Returns false when the output could not be written.
	 */
	public static boolean muxAudioAndVideo(Context context,
										String audioPath,
										String videoPath,
										String outPath) {
		MediaExtractor audioExtractor = new MediaExtractor();
		MediaExtractor videoExtractor = new MediaExtractor();
		MediaMuxer muxer = null;
		try {
			String audioFile = audioPath;
			String videoFile = videoPath;
			if (audioFile.startsWith("file://") || audioFile.startsWith("/")) {
				audioExtractor.setDataSource(audioFile);
			} else {
				try (AssetFileDescriptor descriptor = context.getAssets().openFd(audioFile)) {
					audioExtractor.setDataSource(descriptor.getFileDescriptor(),
						descriptor.getStartOffset(), descriptor.getLength());
				}
			}
			if (videoFile.startsWith("file://") || videoFile.startsWith("/")) {
				videoExtractor.setDataSource(videoFile);
			} else {
				try (AssetFileDescriptor descriptor = context.getAssets().openFd(videoFile)) {
					videoExtractor.setDataSource(descriptor.getFileDescriptor(),
						descriptor.getStartOffset(), descriptor.getLength());
				}
			}
			new StringBuilder("Audio Extractor Track Count ")
				.append(audioExtractor.getTrackCount());
			new StringBuilder("Video Extractor Track Count ")
				.append(videoExtractor.getTrackCount());
			
			String outputPath = new File(outPath).getAbsolutePath();
			muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			audioExtractor.selectTrack(0);
			MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
			int audioTrack = muxer.addTrack(audioFormat);
			videoExtractor.selectTrack(0);
			MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
			int videoTrack = muxer.addTrack(videoFormat);
			new StringBuilder("Audio Format ").append(audioFormat.toString());
			new StringBuilder("Video Format ").append(videoFormat.toString());
			
			boolean sawEOS = false;
			// Each sample is read 100 bytes into its 256 KiB buffer, and the info offset matches
			// so the muxer reads from that position.
			int videoOffset = 100;
			int audioOffset = 100;
			int bufferSize = 0x40000;
			ByteBuffer audioBuffer = ByteBuffer.allocate(bufferSize);
			ByteBuffer videoBuffer = ByteBuffer.allocate(bufferSize);
			MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
			MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
			videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			muxer.start();
			
			// Copies every video sample until readSampleData returns a negative value. At that
			// point size is set to 0 while presentationTimeUs keeps the last video sample's time,
			// which the audio loop uses as its limit.
			while (!sawEOS) {
				videoBufferInfo.offset = videoOffset;
				videoBufferInfo.size = videoExtractor.readSampleData(videoBuffer, videoOffset);
				if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
					sawEOS = true;
					videoBufferInfo.size = 0;
				} else {
					videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
					videoBufferInfo.flags = videoExtractor.getSampleFlags();
					muxer.writeSampleData(videoTrack, videoBuffer, videoBufferInfo);
					videoExtractor.advance();
				}
			}
			sawEOS = false;
			// The comparison uses the previous audio sample's time. Audio therefore ends with the
			// first sample at or after the last video timestamp: for 5 s of video and 10 s of
			// audio, about 5 s of audio is written.
			while (!sawEOS) {
				audioBufferInfo.offset = audioOffset;
				audioBufferInfo.size = audioExtractor.readSampleData(audioBuffer, audioOffset);
				
				if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
					sawEOS = true;
					audioBufferInfo.size = 0;
				} else if (audioBufferInfo.presentationTimeUs < videoBufferInfo.presentationTimeUs) {
					audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
					audioBufferInfo.flags = audioExtractor.getSampleFlags();
					muxer.writeSampleData(audioTrack, audioBuffer, audioBufferInfo);
					audioExtractor.advance();
				} else {
					sawEOS = true;
					audioBufferInfo.size = 0;
				}
			}
			muxer.stop();
			return true;
		} catch (java.io.IOException e) {
			Log.e("mux", "Mixer Error 1 " + e);
		} catch (Exception e) {
			Log.e("mux", "Mixer Error 2 " + e);
		} finally {
			audioExtractor.release();
			videoExtractor.release();
			if (muxer != null) {
				muxer.release();
			}
		}
		return false;
	}
	
	/**
	 * Tells whether the codec name lacks the "OMX.google." prefix.
	 */
	private static boolean isNotGoogleCodec(String codecName) {
		return !codecName.startsWith("OMX.google.");
	}
	
	/**
	 * Prefers the first surface-capable AVC encoder without that prefix, falls back to the first
	 * one found, and returns null when the list is empty.
	 */
	private static MediaCodecInfo selectEncoderInfo() {
		List<MediaCodecInfo> infos = findEncoders("video/avc");
		String s = "";
		for (MediaCodecInfo info : infos) {
			s += info.getName() + " ";
		}
		for (MediaCodecInfo info : infos) {
			String codecName = info.getName();
			if (isNotGoogleCodec(codecName)) {
				return info;
			}
		}
		if (infos.size() > 0) {
			return infos.get(0);
		}
		return null;
	}
	
	/**
	 * Collects encoders that list the given MIME type and accept COLOR_FormatSurface input. Each
	 * codec is added at most once, in MediaCodecList order.
	 */
	private static List<MediaCodecInfo> findEncoders(String mime) {
		List<MediaCodecInfo> encoderInfos = new ArrayList<MediaCodecInfo>();
		final int codecCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < codecCount; ++i) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}
			for (String type : codecInfo.getSupportedTypes()) {
				if (!type.equalsIgnoreCase(mime)) {
					continue;
				}
				MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
				if (capabilities == null || capabilities.colorFormats == null) {
					continue;
				}
				boolean support = false;
				for (int color : capabilities.colorFormats) {
					if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
						String info = "";
						info += codecInfo.getName() + "[" + type + "] supports: "
							+ MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
						support = true;
						break;
					}
				}
				if (support) {
					encoderInfos.add(codecInfo);
					break;
				} else {
					String info = "";
					info += codecInfo.getName() + "[" + type + "] not supports: "
						+ MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
				}
			}
		}
		return encoderInfos;
	}
	
	/**
	 * The bit rate is 0.25 bits per pixel per frame at 12 fps, so 1280x720 gives 2,764,800 bps,
	 * with a keyframe every second. If the default encoder's name has the prefix, it is swapped
	 * for selectEncoderInfo's choice.
	 */
	private void prepareEncoder(int encodeWidth, int encodeHeight, File muxerFile) 
		throws IOException {
		bufferInfo = new MediaCodec.BufferInfo();
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", encodeWidth, encodeHeight);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (0.25f * encodeWidth * encodeHeight * 12));
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 12);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		encoder = MediaCodec.createEncoderByType("video/avc");
		String encoderName = encoder.getName();
		if (!isNotGoogleCodec(encoderName)) {
			MediaCodecInfo info = selectEncoderInfo();
			if (info != null) {
				encoder.release();
				encoder = MediaCodec.createByCodecName(info.getName());
			}
		} else {
			MediaCodecInfo info = selectEncoderInfo();
		}
		// MediaCodec requires configure, then createInputSurface, then start. The muxer is created
		// here but not started until drainEncoder learns the output format.
		encoder.configure(format, null, null,
			MediaCodec.CONFIGURE_FLAG_ENCODE);
		inputSurface = encoder.createInputSurface();
		encoder.start();
		
		encoding = true;
		muxer = new MediaMuxer(muxerFile.toString(),
			MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		trackIndex = -1;
		muxerStarted = false;
	}
	
	/**
	 * Each resource is checked for null, so release can run after a partial setup. Stopping is
	 * skipped for an encoder that never started and a muxer that was never started. All fields are
	 * reset, including the watermark and running, so record can be called again.
	 */
	private void release() {
		new StringBuilder("release, gen: ").append(presentationTimeUs / 1000).append("ms, ").append(bytesWritten).append("bytes");
		if (encoder != null) {
			if (encoding) {
				encoder.stop();
			}
			encoder.release();
			encoder = null;
		}
		
		if (inputSurface != null) {
			inputSurface.release();
			inputSurface = null;
		}

		if (muxer != null) {
			if (muxerStarted) {
				muxer.stop();
			}
			muxer.release();
			muxer = null;
		}
		bufferInfo = null;
		trackIndex = -1;
		muxerStarted = false;
		encoding = false;
		running = false;
		presentationTimeUs = 0;
		bytesWritten = 0;
		watermark = null;
		watermarkRect = null;
	}

	/**
	 * Without end of stream, the method returns as soon as 10 ms pass with no output. With end of
	 * stream, it signals end of input on the surface and keeps polling until a buffer carries
	 * BUFFER_FLAG_END_OF_STREAM.
	 */
	private void drainEncoder(boolean endOfStream) {
		if (endOfStream) encoder.signalEndOfInputStream();
		
		ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
		while (true) {
			final int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream) {
					break;
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				encoderOutputBuffers = encoder.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				if (muxerStarted) {
					throw new RuntimeException("format changed twice");
				}
				MediaFormat newFormat = encoder.getOutputFormat();
				new StringBuilder("encoder output format changed: ").append(newFormat);
				trackIndex = muxer.addTrack(newFormat);
				muxer.start();
				muxerStarted = true;
			} else if (encoderStatus < 0) {
			} else {
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer "+encoderStatus+" was null");
				}

				// Codec config buffers are dropped by zeroing their size, because the muxer takes
				// that data from the format added as its track.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					bufferInfo.size = 0;
				}

				if (bufferInfo.size != 0) {
					if (!muxerStarted) {
						throw new RuntimeException("muxer hasn't started");
					}

					encodedData.position(bufferInfo.offset);
					encodedData.limit(bufferInfo.offset + bufferInfo.size);
					

					// The encoder's timestamp is replaced by a counter that rises 83,333 µs per
					// written sample, so playback runs at exactly 12 fps whatever the real tick
					// timing.
					bufferInfo.presentationTimeUs = presentationTimeUs;
					presentationTimeUs += ((long) 1000000) / frameRate;
					
					muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
					bytesWritten += bufferInfo.size;
				}

				encoder.releaseOutputBuffer(encoderStatus, false);

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break; // out of while
				}
			}
		}
	}
	
	/**
	 * The frame is stretched to the full surface, which is already the encode size. The watermark
	 * is drawn in encode coordinates. Posting in finally hands the canvas back to the encoder even
	 * when drawing throws.
	 */
	private void drawFrameWithWatermark(Bitmap frame) {
		Canvas canvas = inputSurface.lockCanvas(null);
		try {
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
			if (watermark != null) {
				canvas.drawBitmap(watermark, null, watermarkRect, paint);
			}
		} finally {
			inputSurface.unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * Writes the bitmap's raw pixel bytes with no header or dimensions, and silently drops any
	 * error.
	 */
	public static void saveBitmap(String save, Bitmap bitmap) {
		ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(buf);
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(save));
			bos.write(buf.array());
		} catch (Exception e) {
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Reads a file written by saveBitmap into a new ARGB_8888 bitmap of w by h, which the caller
	 * must supply to match. It returns null when the file is missing or any step throws, including
	 * a buffer too small for copyPixelsFromBuffer.
	 */
	public static Bitmap loadBitmap(String path, int w, int h) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		FileInputStream in = null;
		ByteArrayOutputStream os = null;
		try {
			in = new FileInputStream(file);
			os = new ByteArrayOutputStream();
			byte[]buffer = new byte[0x8000];
			while (true) {
				int n = in.read(buffer);
				if (n == -1) {
					break;
				}
				os.write(buffer, 0, n);
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(os.toByteArray()));
			return bitmap;
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception ex) {}
		}
		return null;
	}
}
