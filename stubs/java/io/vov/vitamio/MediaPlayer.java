// Stand-in for the Vitamio player (a renderer is not rebuilt here). It plays YUV4MPEG2 (Y4M) streams
// over HTTP as live channels: prepareAsync reads the stream's header and first frame off the main thread,
// reports the buffering of that frame as its bytes arrive, then the video size and onPrepared on the main
// looper, and goes on reading the stream frame by frame into its buffer (setBufferSize) until stop, reset
// or release closes the connection. Once prepared, a clock at the stream's frame rate plays a frame of the
// buffer each tick while playing and reports on the main looper what it sees: the download rate about once
// a second; buffering start when the next frame is overdue by a tick, and its end once it has come; video
// track lagging when fewer than half the frames of that rate came in that second.
// The picture is the latest frame's luma plane, in grey. A source that can't be opened, answers with an
// error, is not a Y4M stream or breaks off gives onError(MEDIA_ERROR_UNKNOWN, ...).
package io.vov.vitamio;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
	public static final int MEDIA_ERROR_UNKNOWN = 1;
	public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	private final Handler FHandler = new Handler(Looper.getMainLooper());
	private final boolean FHWDecode;
	private OnPreparedListener FOnPrepared = null;
	private OnBufferingUpdateListener FOnBufferingUpdate = null;
	private OnErrorListener FOnError = null;
	private OnVideoSizeChangedListener FOnVideoSizeChanged = null;
	private OnInfoListener FOnInfo = null;
	private volatile HttpURLConnection FConnection = null;
	private long FBufferSize = 0;
	private Uri FUri = null;
	private boolean FScreenOnWhilePlaying = false;
	private int FWidth = 0;
	private int FHeight = 0;
	private volatile byte[] FFrame = null;
	private int FBufferProgress = 0;
	/** Frames and bytes read of the stream, and frames played: those read and not played are in the buffer. Guarded by this. */
	private int FFramesRead = 0;
	private int FFramesPlayed = 0;
	private long FBytesRead = 0;
	private boolean FPrepared = false;
	private volatile boolean FPlaying = false;
	/** Bumped by stop, reset and release, so that what an earlier prepare posts is dropped and its reading ends. */
	private volatile int FGeneration = 0;

	public MediaPlayer(Context context) {
		this(context, false);
	}

	public MediaPlayer(Context context, boolean preferHWDecoder) {
		// The flag is kept but never read, so playback is the same either way, unlike Vitamio,
		// where true makes the player try a hardware decoder.
		FHWDecode = preferHWDecoder;
	}

	public void setBufferSize(long bufSize) {
		FBufferSize = bufSize;
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		FScreenOnWhilePlaying = screenOn;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		FOnPrepared = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		FOnBufferingUpdate = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		FOnError = listener;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		FOnVideoSizeChanged = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		FOnInfo = listener;
	}

	public void setDataSource(Context context, Uri uri) {
		FUri = uri;
	}

	/**
	 * Nothing is ever drawn on the holder's surface, unlike Vitamio, which renders video into it.
	 * Keep-screen-on is set once, from the flag as it stands now, whether or not the player is
	 * playing, so a later setScreenOnWhilePlaying has no effect on this holder.
	 */
	public void setDisplay(SurfaceHolder holder) {
		if (holder != null)
			holder.setKeepScreenOn(FScreenOnWhilePlaying);
	}

	/**
	 * An empty body, as no surface is ever held here, unlike Vitamio, which lets go of its display
	 * surface.
	 */
	public void releaseDisplay() {
	}

	public void prepareAsync() {
		final int generation = FGeneration;
		final String url = String.valueOf(FUri);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					FConnection = conn;
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new IOException("HTTP " + conn.getResponseCode());
					InputStream in = new BufferedInputStream(conn.getInputStream());
					String header = ReadLine(in);
					if (!header.startsWith("YUV4MPEG2 "))
						throw new IOException("not a Y4M stream");
					int width = 0, height = 0;
					long interval = 40;
					for (String token : header.split(" ")) {
						if (token.startsWith("W"))
							width = Integer.parseInt(token.substring(1));
						else if (token.startsWith("H"))
							height = Integer.parseInt(token.substring(1));
						else if (token.startsWith("F")) {
							String[] rate = token.substring(1).split(":");
							interval = 1000L * Integer.parseInt(rate[1]) / Integer.parseInt(rate[0]);
						}
					}
					if (!ReadLine(in).startsWith("FRAME"))
						throw new IOException("no frame");
					final byte[] frame = new byte[width * height * 3 / 2];
					int got = 0;
					while (got < frame.length) {
						int n = in.read(frame, got, Math.min(16384, frame.length - got));
						if (n < 0)
							throw new EOFException();
						got += n;
						final int percent = (int) (got * 100L / frame.length);
						Post(generation, new Runnable() {
							@Override
							public void run() {
								FBufferProgress = percent;
								if (FOnBufferingUpdate != null)
									FOnBufferingUpdate.onBufferingUpdate(MediaPlayer.this, percent);
							}
						});
					}
					synchronized (MediaPlayer.this) {
						FFrame = frame;
						FFramesRead = 1;
						FBytesRead = frame.length;
					}
					final int w = width, h = height;
					Post(generation, new Runnable() {
						@Override
						public void run() {
							FWidth = w;
							FHeight = h;
							FPrepared = true;
							if (FOnVideoSizeChanged != null)
								FOnVideoSizeChanged.onVideoSizeChanged(MediaPlayer.this, w, h);
							if (FOnPrepared != null)
								FOnPrepared.onPrepared(MediaPlayer.this);
						}
					});
					StartClock(generation, interval);
					while (generation == FGeneration) {
						if (!ReadLine(in).startsWith("FRAME"))
							throw new IOException("no frame");
						byte[] next = in.readNBytes(frame.length);
						if (next.length < frame.length)
							throw new EOFException();
						synchronized (MediaPlayer.this) {
							if (generation != FGeneration)
								break;
							FFrame = next;
							FFramesRead++;
							FBytesRead += next.length;
							// a full buffer drops its oldest frame
							if ((long) (FFramesRead - FFramesPlayed) * next.length > Math.max(FBufferSize, next.length))
								FFramesPlayed++;
						}
					}
				} catch (Exception e) {
					Post(generation, new Runnable() {
						@Override
						public void run() {
							if (FOnError != null)
								FOnError.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
						}
					});
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The clock of a prepared stream: every frame interval, while playing, it plays a frame of the buffer, or reports
	 * buffering when the next is overdue by a tick; about once a second it reports the download rate, and the track
	 * lagging when fewer than half the frames of the stream's rate came.
	 */
	private void StartClock(final int generation, final long interval) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				long start = System.currentTimeMillis(), second = start, bytes;
				int frames, missed = 0;
				boolean buffering = false;
				synchronized (MediaPlayer.this) {
					bytes = FBytesRead;
					frames = FFramesRead;
				}
				try {
					for (long tick = 1; generation == FGeneration; tick++) {
						Thread.sleep(Math.max(0, start + tick * interval - System.currentTimeMillis()));
						long now = System.currentTimeMillis();
						synchronized (MediaPlayer.this) {
							if (FPlaying && FFramesPlayed < FFramesRead) {
								FFramesPlayed++;
								missed = 0;
								if (buffering)
									Info(generation, MEDIA_INFO_BUFFERING_END, 0);
								buffering = false;
							} else if (FPlaying && ++missed > 1 && !buffering) {
								buffering = true;
								Info(generation, MEDIA_INFO_BUFFERING_START, 0);
							}
							if (now - second >= 1000) {
								Info(generation, MEDIA_INFO_DOWNLOAD_RATE_CHANGED, (int) ((FBytesRead - bytes) * 1000 / (now - second) / 1024));
								if (FPlaying && (FFramesRead - frames) * 2 * interval < now - second)
									Info(generation, MEDIA_INFO_VIDEO_TRACK_LAGGING, 0);
								second = now;
								bytes = FBytesRead;
								frames = FFramesRead;
							}
						}
					}
				} catch (InterruptedException e) {
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void Info(int generation, final int what, final int extra) {
		Post(generation, new Runnable() {
			@Override
			public void run() {
				if (FOnInfo != null)
					FOnInfo.onInfo(MediaPlayer.this, what, extra);
			}
		});
	}

	private static String ReadLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int ch;
		while ((ch = in.read()) != '\n') {
			if (ch < 0 || sb.length() > 256)
				throw new EOFException();
			sb.append((char) ch);
		}
		return sb.toString();
	}

	private void Post(final int generation, final Runnable action) {
		FHandler.post(new Runnable() {
			@Override
			public void run() {
				if (generation == FGeneration)
					action.run();
			}
		});
	}

	public void start() {
		FPlaying = FPrepared;
	}

	public void pause() {
		FPlaying = false;
	}

	public void stop() {
		FGeneration++;
		FPlaying = false;
		FPrepared = false;
		HttpURLConnection conn = FConnection;
		if (conn != null)
			conn.disconnect();
	}

	public synchronized void reset() {
		stop();
		FUri = null;
		FWidth = 0;
		FHeight = 0;
		FFrame = null;
		FBufferProgress = 0;
		FFramesRead = 0;
		FFramesPlayed = 0;
		FBytesRead = 0;
	}

	public void release() {
		reset();
	}

	public boolean isPlaying() {
		return FPlaying;
	}

	public int getVideoWidth() {
		return FWidth;
	}

	public int getVideoHeight() {
		return FHeight;
	}

	/** Before prepared, how much of the first frame has come; then how full the buffer is. */
	public synchronized int getBufferProgress() {
		if (!FPrepared)
			return FBufferProgress;
		return (int) Math.min(100, (long) (FFramesRead - FFramesPlayed) * FFrame.length * 100 / Math.max(1, FBufferSize));
	}

	/** The latest frame's luma plane as a grey bitmap of the video size. */
	public Bitmap getCurrentFrame() {
		byte[] frame = FFrame;
		if (!FPlaying || frame == null)
			return null;
		int[] pixels = new int[FWidth * FHeight];
		for (int i = 0; i < pixels.length; i++) {
			int y = frame[i] & 0xFF;
			pixels[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
		}
		return Bitmap.createBitmap(pixels, FWidth, FHeight, Bitmap.Config.ARGB_8888);
	}
}
