package com.torbevia.lifecave;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts CApp on a landscape screen whose game view draws (ShadowBitmapSurfaceView), and acts as
 * a player would: keys, clicks, taps and swipes, while the drawing thread runs in real time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = { ShadowBitmapSurfaceView.class, ShadowBitmapSurfaceView.Video.class })
public abstract class GameRobot {
	ActivityController<CApp> ctl;

	@Before
	public void startApp() {
		// setup runs create, start and resume. idle then runs the posted layout listener that
		// calls init.
		ctl = Robolectric.buildActivity(CApp.class).setup();
		idle();
	}

	@After
	public void stopApp() {
		// Only an activity not yet destroyed is taken down, so a second call does nothing.
		if (!ctl.get().isDestroyed()) ctl.pause().stop().destroy();
	}

	CApp app() {
		return ctl.get();
	}

	/** Restarts the app as after being closed. */
	void relaunch() {
		stopApp();
		startApp();
	}

	CUnit unit() {
		return app().mUnit;
	}

	Game game() {
		return (Game) unit();
	}

	private CTextAdVP mText;

	/** The game's text part; null before Game.init. */
	CTextAdVP text() {
		if (!(unit() instanceof Game)) return null;
		// Found again whenever a new game view has replaced the one it was found in.
		if (mText == null || mText.mV != game().mGameV) mText = (CTextAdVP) game().mGameV.findParts("AdVP");
		return mText;
	}

	boolean waits(int bits) {
		return (text().mState.waitState & bits) != 0;
	}

	/** The text shown on the game screen (or in the backlog, with log true). */
	String screen(boolean log) {
		StringBuilder s = new StringBuilder();
		UArrayList<CTextVP.AStr> runs = log ? text().mArryLog : text().mArry;
		try {
			for (int i = 0; i < runs.size(); i++) s.append(runs.get(i).s);
		} catch (RuntimeException changing) {
			return "";
		}
		return s.toString();
	}

	String state() {
		if (text() == null) return unit().getClass().getSimpleName();
		tPage p = text().mPage;
		return "page " + (p == null || p.tagArry == null ? null : p.name()) + ", wait 0x"
				+ Integer.toHexString(text().mState.waitState) + ", text: " + screen(false);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the drawing thread run while the main looper keeps up, until cond holds. */
	void until(String what, BooleanSupplier cond) {
		// Gives up after 60 s of real time.
		long end = System.currentTimeMillis() + 60000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " in " + state());
			try {
				Thread.sleep(10); // real time: SystemClock.sleep only moves Robolectric's clock
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Also moves the looper's clock on by 10 ms, so posted and delayed work runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	void click(int id) {
		app().findViewById(id).performClick();
		idle();
	}

	void key(int code) {
		// Sends both down and up, as a press does; CApp acts on Back at down.
		app().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		app().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	/** A touch on the window from (x, y) to (x2, y2). */
	void touch(int x, int y, int x2, int y2) {
		// All three events share one time, with the move at the midpoint.
		long t = SystemClock.uptimeMillis();
		send(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		send(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x + x2) / 2, (y + y2) / 2, 0));
		send(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y2, 0));
		idle();
	}

	private void send(MotionEvent e) {
		app().dispatchTouchEvent(e);
		// Returned to the MotionEvent pool once dispatched.
		e.recycle();
	}

	/** A tap in the middle of a game part. */
	void tap(CViewParts p) {
		int x = p.mClipRect.centerX(), y = p.mClipRect.centerY();
		touch(x, y, x, y);
	}

	/** Title's start, then the speed button to its fast state (1, 2, 0). */
	void startGame() {
		click(R.id.bt_start);
		// Then steps speed until it reads 0, whatever state was saved.
		until("the game", () -> unit() instanceof Game && text() != null);
		while (game().btSpeed.state() != 0) click(R.id.bt_speed);
	}

	/**
	 * Plays on as a player would until cond holds: Enter at each touch wait, the slide's right
	 * button; the speed button again where the script ended fast mode.
	 */
	void playUntil(String what, BooleanSupplier cond) {
		until(what, () -> {
			// Only the robot ends these waits, so cond has seen the state read before it.
			boolean playing = unit() instanceof Game && text() != null;
			int waiting = playing ? text().mState.waitState : 0;
			if (cond.getAsBoolean()) return true;
			if (playing) {
				if ((waiting & CTextVP.WAIT_TOUCH) != 0) key(KeyEvent.KEYCODE_ENTER);
				else if ((waiting & CTextVP.WAIT_SLIDE) != 0 && text().mSlideR != null && text().mSlideR.done())
					tap(text().mSlideR);
				// Sends the event straight to the game, so the button's own state does not step.
				if (game().btSpeed.state() == 0 && (text().mState.attr & CTextVP.A_FAST) == 0)
					game().event(CUnit.EV_CBUTTON, game().btSpeed);
			}
			return false;
		});
	}
}
