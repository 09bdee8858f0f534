/*
 * Shows one screen unit at a time and passes lifecycle, key and Back events on to it. changeUnit
 * deallocs the shown unit, builds the next one by reflection on the UI thread, gives it the old
 * unit's class as mParent, and runs its init only once the new layout has been measured. The
 * static fields (the activity, the fitted drawing area, the debug overlay) are shared by units and
 * views. The play, stop and suspend lists and the volume timer hold the music state that CSoundBGM
 * and the fade task work on. onCreate sets sApp and DRAWAREA before it asks for the first unit,
 * Title.
 */
package com.torbevia.lifecave;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Timer;

/**
 * The one Activity: shows one unit (CUnit) at a time and holds what the units, views and sounds
 * share.
 */
public class CApp extends Activity {
	static final String TAG = "lifecave";

	/**
	 * Set in onCreate; TaskVolumeControlBGM reads it when the task is made.
	 */
	static CApp sApp;
	/** The 640x480 area fitted to the screen; U.mag* scale by its mag. */
	static U.ResultCrop DRAWAREA;
	/** Debug overlay, made once and moved from one game view to the next. */
	static CDbgVP sDbgVP;

	CUnit mUnit;
	/**
	 * Read by changeUnit as the next unit's mParent, which PlayMovie goes back to.
	 */
	Class<?> mUnitClass;
	/**
	 * True from onPause until onResume.
	 */
	boolean mSuspendFlg;

	/**
	 * Plays now sounding; Back from the game moves its Play from here to mStopList to fade.
	 */
	UArrayList<CSoundBGM.Play> mPlayList = new UArrayList<CSoundBGM.Play>();
	/**
	 * Plays fading out, which TaskVolumeControlBGM counts down and releases.
	 */
	UArrayList<CSoundBGM.Play> mStopList = new UArrayList<CSoundBGM.Play>();
	/**
	 * Filled on pause with the music to restart on resume.
	 */
	UArrayList<CSoundBGM.Play> mSuspendList;
	/**
	 * Null again once no fade is running, as the music test checks.
	 */
	Timer mVolumeTimerTask;

	// ---------------------------------------------------------------- log
	static void dp(String str) {
		Log.d(TAG, str);
		// dp ends each entry with a newline on the overlay, while dpool adds the string as it is.
		if (sDbgVP != null) sDbgVP.add(str + "\n");
	}
	static void dp(String format, String[] args) {
		// The cast spreads args over the format's placeholders instead of passing the array as one
		// argument.
		dp(String.format(format, (Object[]) args));
	}
	static void dpool(String str) {
		Log.d(TAG, str);
		if (sDbgVP != null) sDbgVP.add(str);
	}
	static void err(String str) {
		Log.e(TAG, str);
	}
	static void ev(String str) {
		Log.v(TAG, str);
	}
	static void info(String str) {
		Log.i(TAG, str);
	}
	static void log(String str) {
		Log.v(TAG, str);
	}
	static void warn(String str) {
		Log.w(TAG, str);
	}

	static void addDbgVP(CView v) {
		if (sDbgVP == null) {
			// Only the first call sizes the overlay; later calls just move it to v, so it keeps
			// that first size and what it has printed.
			sDbgVP = new CDbgVP(v, 0, 0, v.width(), v.height());
		} else {
			sDbgVP.mV = v;
		}
		v.addParts(sDbgVP, 1000); // above every other part
	}

	// ---------------------------------------------------------------- unit
	void changeUnit(Class<?> unit) {
		changeUnit(unit, null, null);
	}
	void changeUnit(Class<?> unit, int ms) {
		// ms is boxed, and the (int) constructor unboxes it; for example, Bookmarks starts Game
		// through Game(int).
		changeUnit(unit, int.class, ms);
	}
	void changeUnit(Class<?> unit, String name) {
		changeUnit(unit, String.class, name);
	}

	private void changeUnit(final Class<?> unit, final Class<?> argType, final Object arg) {
		// dealloc joins the drawing thread, so a change asked for there runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Taken before dealloc and handed to the new unit as its parent.
				Class<?> parent = mUnitClass;
				if (mUnit != null) mUnit.dealloc();

				final CUnit next;
				try {
					// The unit needs a public constructor with exactly argType, or none for
					// argType null; anything else is rethrown unchecked.
					next = (CUnit) (argType == null ? unit.getConstructor().newInstance()
							: unit.getConstructor(argType).newInstance(arg));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				next.mParent = parent;

				// init once the new layout is measured.
				final View root = getWindow().getDecorView();
				root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed at once so that init runs a single time.
						root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						// A unit replaced before its layout was measured is never initialised.
						if (mUnit != next) return;
						// Every CView learns its fixed size before the unit's init uses it.
						for (int i = 0; i < next.mArryCViews.size(); i++)
							next.mArryCViews.get(i).eventSizeFixed();
						next.init();
					}
				});
			}
		});
	}

	// ---------------------------------------------------------------- lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sApp = this;
		U.hideTitleBar();
		U.hideStatusBar();
		DRAWAREA = U.crop(U.screenWidth(), U.screenHeight(), 640.0f, 480.0f);

		changeUnit(Title.class);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSuspendFlg = true;
		CSoundBGM.suspend(this);
		mUnit.eventSuspend();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSuspendFlg = false;
		CSoundBGM.resume(this);
		mUnit.eventResume();
	}

	@Override
	protected void onDestroy() {
		mUnit.dealloc();
		CSoundBGM.destroyAllBGM(this);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only ACTION_DOWN acts, but both actions are consumed; when the unit does not take
			// Back, the activity finishes, as on Title.
			if (event.getAction() == KeyEvent.ACTION_DOWN && !mUnit.eventBack()) finish();
			return true;
		}
		// Any other key goes to the unit first, then to the default handling.
		if (mUnit.eventKey(event.getAction(), event.getKeyCode())) return true;
		return super.dispatchKeyEvent(event);
	}
}
