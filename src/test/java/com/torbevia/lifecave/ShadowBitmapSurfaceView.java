package com.torbevia.lifecave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.VideoView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The part of the Android host that Robolectric lacks: a SurfaceView surface. Its holder draws
 * into a Bitmap of the view's size, made when the attached view is first about to draw (after
 * layout, as the system does) and dropped when the view leaves the window. Its subclass Video
 * stands in for a VideoView's player.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
	private Holder holder;

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		// Made on the first getHolder call, so holder() stays null until the view's own code has
		// asked for its holder.
		if (holder == null) holder = new Holder((SurfaceView) realView);
		return holder;
	}

	public Holder holder() {
		return holder;
	}

	/** A VideoView whose clip shows no frames here, but ends after its length, on the UI thread. */
	@Implements(VideoView.class)
	public static class Video extends ShadowBitmapSurfaceView {
		static final int CLIP_MS = 2000; // the length of res/raw/clip.mp4
		MediaPlayer.OnCompletionListener listener;
		Uri uri;
		boolean playing;

		@Implementation
		protected void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
			listener = l;
		}

		@Implementation
		protected void setVideoURI(Uri u) {
			uri = u;
		}

		@Implementation
		protected void start() {
			playing = true;
			// Completion comes on the main looper CLIP_MS after start, and only if still playing;
			// stopPlayback before then cancels it, and of two starts only the first due post
			// fires.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					if (!playing || listener == null) return;
					playing = false;
					// The player argument is always null here, so a listener must not use it.
					listener.onCompletion(null);
				}
			}, CLIP_MS);
		}

		@Implementation
		protected void stopPlayback() {
			playing = false;
		}
	}

	public static class Holder implements SurfaceHolder, View.OnAttachStateChangeListener,
			ViewTreeObserver.OnPreDrawListener {
		final SurfaceView view;
		final Set<Callback> callbacks = new CopyOnWriteArraySet<Callback>();
		final ReentrantLock lock = new ReentrantLock();
		Bitmap bitmap;

		Holder(SurfaceView view) {
			this.view = view;
			view.addOnAttachStateChangeListener(this);
		}

		public void onViewAttachedToWindow(View v) {
			v.getViewTreeObserver().addOnPreDrawListener(this);
		}

		/**
		 * Callbacks run before the lock is taken: a surfaceDestroyed that waits for the drawing
		 * thread would deadlock if that thread were blocked in lockCanvas.
		 */
		public void onViewDetachedFromWindow(View v) {
			v.getViewTreeObserver().removeOnPreDrawListener(this);
			// No bitmap means surfaceCreated never ran, so nothing is destroyed.
			if (bitmap == null) return;
			for (Callback c : callbacks) c.surfaceDestroyed(this);
			lock.lock();
			bitmap = null;
			lock.unlock();
		}

		public boolean onPreDraw() {
			// Sizes are known only after layout; a zero size waits for a later pass. The bitmap is
			// made once per attach and never resized, so surfaceChanged comes only once.
			if (bitmap == null && view.getWidth() > 0 && view.getHeight() > 0) {
				// Set before the callbacks so a lockCanvas inside surfaceCreated gets a canvas.
				bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				for (Callback c : callbacks) c.surfaceCreated(this);
				for (Callback c : callbacks) c.surfaceChanged(this, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
			return true;
		}

		/** Draws the last posted frame at (x, y) of the canvas. */
		public void drawTo(Canvas canvas, int x, int y) {
			lock.lock();
			try {
				if (bitmap != null) canvas.drawBitmap(bitmap, x, y, null);
			} finally {
				lock.unlock();
			}
		}

		/**
		 * A non-null canvas keeps the lock until unlockCanvasAndPost on the same thread; a null
		 * return leaves it unlocked, so the caller must not post then.
		 */
		public Canvas lockCanvas() {
			lock.lock();
			if (bitmap == null) {
				lock.unlock();
				return null;
			}
			return new Canvas(bitmap);
		}

		/**
		 * The dirty rectangle is ignored; the whole bitmap is drawn into.
		 */
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			lock.unlock();
		}

		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	}
}
