package com.torbevia.lifecave;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the program with Robolectric as its host and takes the steps given in -Dsteps, separated
 * by spaces:
 *   click:ID        click the button of that id name      tap:X,Y       tap the window at X,Y
 *   swipe:X,Y,X2,Y2 drag from X,Y to X2,Y2                enter / back  press that key
 *   pick:N          pick gallery item N                   wait:MS       let MS ms of frames run
 *   pause / resume / restart  the activity                shot:FILE     save the window as a PNG
 * After each step it prints which unit shows and the sounds that play.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = { ShadowBitmapSurfaceView.class, ShadowBitmapSurfaceView.Video.class })
public class StartApp {
	ActivityController<CApp> ctl;

	@Test
	public void run() throws Exception {
		// Every sound plays for a minute: Robolectric's looping player doubles its queued events at
		// each completion, so looped music must not come round often in a session.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ctl = Robolectric.buildActivity(CApp.class).setup();
		idle(300);
		report("start");
		// An empty property still splits into one empty string, skipped below.
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.isEmpty()) continue;
			// A limit of 2 keeps any later colons, as in a shot path, in a[1].
			String[] a = step.split(":", 2);
			// Only tap and swipe read n; a missing number throws.
			String[] n = a.length > 1 ? a[1].split(",") : new String[0];
			CApp app = ctl.get();
			switch (a[0]) {
			case "click": app.findViewById(U.id(a[1], "id")).performClick(); break;
			case "tap": touch(i(n[0]), i(n[1]), i(n[0]), i(n[1])); break;
			case "swipe": touch(i(n[0]), i(n[1]), i(n[2]), i(n[3])); break;
			case "enter": key(KeyEvent.KEYCODE_ENTER); break;
			case "back": key(KeyEvent.KEYCODE_BACK); break;
			case "pick": {
				Gallery g = (Gallery) app.findViewById(R.id.Gallery01);
				// The idle lets the gallery lay out the selected item before getSelectedView,
				// whose position also serves as its id.
				g.setSelection(i(a[1]));
				idle(50);
				g.performItemClick(g.getSelectedView(), i(a[1]), i(a[1]));
				break;
			}
			case "wait": idle(i(a[1])); break;
			case "pause": ctl.pause(); break;
			case "resume": ctl.resume(); break;
			case "restart": ctl.pause().stop().restart().start().resume(); break;
			case "shot": shot(a[1]); break;
			default: throw new IllegalArgumentException("unknown step " + step);
			}
			// Lets work posted by the step run before the report.
			idle(100);
			report(step);
		}
	}

	static int i(String s) {
		return Integer.parseInt(s.trim());
	}

	/** Lets ms of real time pass for the drawing thread while the main looper keeps up. */
	static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Runs at least once, even for 0 ms. Real sleep feeds the drawing thread; the paused main
		// looper's clock is moved on by the same 10 ms.
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		} while (System.currentTimeMillis() < end);
	}

	void report(String step) {
		CApp app = ctl.get();
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < app.mPlayList.size(); k++) s.append(' ').append(app.mPlayList.get(k).mFile);
		System.out.println("[" + step + "] " + (app.isFinishing() ? "finished"
				: app.mUnit.getClass().getSimpleName()) + "  sounds:" + (s.length() == 0 ? " -" : s));
	}

	void key(int code) {
		ctl.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		ctl.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	void touch(int x, int y, int x2, int y2) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		send(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A tap sends no moves. A swipe sends four, each a quarter further, with integer division:
		// 0,0 to 100,40 moves through 25,10, 50,20, 75,30, 100,40.
		for (int k = 1; k <= 4 && (x != x2 || y != y2); k++) {
			idle(20);
			send(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + (x2 - x) * k / 4, y + (y2 - y) * k / 4, 0));
		}
		send(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	void send(MotionEvent e) {
		ctl.get().dispatchTouchEvent(e);
		// Recycled at once, so nothing may keep the event after dispatch.
		e.recycle();
	}

	/** The window as a PNG, with each SurfaceView's last frame in its place below the views. */
	void shot(String file) throws Exception {
		View decor = ctl.get().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		// Surfaces are drawn first and the views over them, as a SurfaceView sits below its
		// window.
		c.drawColor(Color.BLACK);
		drawSurfaces(decor, c);
		Drawable bg = decor.getBackground();
		// Without its background the decor would paint over the surface frames; it is put back
		// after.
		decor.setBackground(null);
		decor.draw(c);
		decor.setBackground(bg);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	void drawSurfaces(View v, Canvas c) {
		if (v instanceof SurfaceView && Shadow.extract(v) instanceof ShadowBitmapSurfaceView) {
			ShadowBitmapSurfaceView.Holder h = ((ShadowBitmapSurfaceView) Shadow.extract(v)).holder();
			int[] at = new int[2];
			// Window coordinates match the decor canvas, whose origin is the window's.
			v.getLocationInWindow(at);
			// Null when the app never called getHolder.
			if (h != null) h.drawTo(c, at[0], at[1]);
		} else if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) drawSurfaces(((ViewGroup) v).getChildAt(k), c);
		}
	}
}
