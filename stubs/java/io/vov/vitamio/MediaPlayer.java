// Stand-in for the Vitamio player (a renderer is not rebuilt here). It opens YUV4MPEG2 (Y4M) streams
// over HTTP: prepareAsync reads the stream's header and first frame off the main thread, reports the
// buffering of that frame as its bytes arrive, then the video size and onPrepared on the main looper.
// The picture is that frame's luma plane, in grey. A source that can't be opened, answers with an
// error or is not a Y4M stream gives onError(MEDIA_ERROR_UNKNOWN, ...).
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
	private Uri FUri = null;
	private boolean FScreenOnWhilePlaying = false;
	private int FWidth = 0;
	private int FHeight = 0;
	private byte[] FFrame = null;
	private int FBufferProgress = 0;
	private boolean FPrepared = false;
	private boolean FPlaying = false;
	/** Bumped by stop, reset and release, so that what an earlier prepare posts is dropped. */
	private int FGeneration = 0;

	public MediaPlayer(Context context) {
		this(context, false);
	}

	public MediaPlayer(Context context, boolean preferHWDecoder) {
		FHWDecode = preferHWDecoder;
	}

	public void setBufferSize(long bufSize) {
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

	/** The stand-in reports no info events. */
	public void setOnInfoListener(OnInfoListener listener) {
	}

	public void setDataSource(Context context, Uri uri) {
		FUri = uri;
	}

	public void setDisplay(SurfaceHolder holder) {
		if (holder != null)
			holder.setKeepScreenOn(FScreenOnWhilePlaying);
	}

	public void releaseDisplay() {
	}

	public void prepareAsync() {
		final int generation = FGeneration;
		final String url = String.valueOf(FUri);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new IOException("HTTP " + conn.getResponseCode());
					InputStream in = new BufferedInputStream(conn.getInputStream());
					String header = ReadLine(in);
					if (!header.startsWith("YUV4MPEG2 "))
						throw new IOException("not a Y4M stream");
					int width = 0, height = 0;
					for (String token : header.split(" ")) {
						if (token.startsWith("W"))
							width = Integer.parseInt(token.substring(1));
						else if (token.startsWith("H"))
							height = Integer.parseInt(token.substring(1));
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
					conn.disconnect();
					final int w = width, h = height;
					Post(generation, new Runnable() {
						@Override
						public void run() {
							FWidth = w;
							FHeight = h;
							FFrame = frame;
							FPrepared = true;
							if (FOnVideoSizeChanged != null)
								FOnVideoSizeChanged.onVideoSizeChanged(MediaPlayer.this, w, h);
							if (FOnPrepared != null)
								FOnPrepared.onPrepared(MediaPlayer.this);
						}
					});
				} catch (Exception e) {
					Post(generation, new Runnable() {
						@Override
						public void run() {
							if (FOnError != null)
								FOnError.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
						}
					});
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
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
	}

	public void reset() {
		stop();
		FUri = null;
		FWidth = 0;
		FHeight = 0;
		FFrame = null;
		FBufferProgress = 0;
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

	public int getBufferProgress() {
		return FBufferProgress;
	}

	/** The frame on show: the first frame's luma plane as a grey bitmap of the video size. */
	public Bitmap getCurrentFrame() {
		if (!FPlaying)
			return null;
		int[] pixels = new int[FWidth * FHeight];
		for (int i = 0; i < pixels.length; i++) {
			int y = FFrame[i] & 0xFF;
			pixels[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
		}
		return Bitmap.createBitmap(pixels, FWidth, FHeight, Bitmap.Config.ARGB_8888);
	}
}
