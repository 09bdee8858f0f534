/*
 * Runs the story screen. The constructor loads the script text, inflates the game layout, builds
 * the toggle buttons and restores their states from preferences. init places a 640×480-based
 * backdrop and a CTextAdVP named "AdVP" into GameV, then replays the button events so the loaded
 * states reach it, then starts the script at mLoadMsIdx. Button clicks, Back and Enter/centre keys
 * all look up "AdVP" by name and act on it. dealloc saves the button states and the text part
 * before the base teardown.
 */
package com.torbevia.lifecave;

import android.content.SharedPreferences;
import android.view.KeyEvent;

public class Game extends CUnit {
	// ---------------------------------------------------------------- 定数
	static final String FILE_CONFIG = "config";

	// ---------------------------------------------------------------- プロパティ
	GameV mGameV;

	CButton btAuto;
	CButton btSio;
	CButton btSiop;
	CButton btSound;
	CButton btSpeed;

	/**
	 * Milestone index handed to setupScript; the no-arg constructor uses 0.
	 */
	int mLoadMsIdx;

	String mScriptText;

	// ---------------------------------------------------------------- 構築・解放
	public Game() {
		initGame(0);
	}

	public Game(int ms) {
		initGame(ms);
	}

	private void initGame(int ms) {
		mLoadMsIdx = ms;

		// Read as GB2312 and kept only until init passes it to setupScript.
		mScriptText = U.loadText("script", "GB2312");

		app.setContentView(R.layout.game);

		btSio = new CButton(R.id.bt_sio);
		btSiop = new CButton(R.id.bt_siop);
		btSound = new CButton(R.id.bt_sound).setImages(new int[] { R.drawable.bt_soundon, R.drawable.bt_soundoff });
		btAuto = new CButton(R.id.bt_auto).setImages(new int[] { R.drawable.bt_manual, R.drawable.bt_auto });
		btSpeed = new CButton(R.id.bt_speed).setImages(new int[] { R.drawable.bt_tx0, R.drawable.bt_tx1, R.drawable.bt_tx2 });

		loadConfig();
		// Looked up after setContentView, because the view exists only in the inflated layout.
		mGameV = (GameV) view(R.id.GameV);
	}

	@Override
	public void dealloc() {
		saveConfig();

		// Relies on init having added the part named "AdVP".
		CTextAdVP ctxt = (CTextAdVP) mGameV.findParts("AdVP");
		ctxt.save();

		super.dealloc();
	}

	// ---------------------------------------------------------------- 管理事件。
	@Override
	public void event(int tag, Object sender) {
		switch (tag) {
		case EV_CBUTTON: // クリック
			CTextAdVP ctxt = (CTextAdVP) mGameV.findParts("AdVP");

			if (sender == btSio) {
				// The text part saves before the switch to Bookmarks.
				ctxt.save();
				app.changeUnit(Bookmarks.class);
				break;
			}

			if (sender == btSiop) {
				// Bookmarking is ignored while a slide shows.
				if ((ctxt.mState.waitState & CTextVP.WAIT_SLIDE) != 0) {
					return;
				}

				// Adds the marker at (20,0) and tags the milestone only when no "Bookmark" part
				// exists, so taps while one is showing do nothing.
				if (mGameV.findParts("Bookmark") == null) {
					CImageVP mk = new CImageVP(mGameV, 20, 0, U.loadImage("sio"));
					mk.setName("Bookmark");
					mk.setColor(0, CImageVP.WIPE_BLEND, 2500, 255);
					mk.setLifeTime(1);
					mGameV.addParts(mk, CViewParts.LV_FRONT);
					ctxt.tagMilestone(new String[] { "Bookmark" });
				}

				break;
			}

			if (sender == btSpeed) {
				// Three states: 0 turns fast mode on with an update count of 1; 1 and 2 are used
				// directly as the count with fast mode off.
				int sta = btSpeed.state();

				// 0は特殊。
				if (sta == 0) {
					ctxt.CTXT_UPDATE_COUNT = 1;
					ctxt.mState.attr |= CTextVP.A_FAST;
				} else {
					ctxt.CTXT_UPDATE_COUNT = sta;
					ctxt.mState.attr &= ~CTextVP.A_FAST;
				}

				break;
			}

			if (sender == btAuto) {
				ctxt.tagTouchSetAutoMode(btAuto.stateBool());
				break;
			}

			if (sender == btSound) {
				// State true matches the sound-off image at index 1, so the volume becomes 0.
				float v = btSound.stateBool() ? 0.0f : 1.0f;
				CSoundBGM.setDefaultVolume(app, v);
				break;
			}
			break;
		}
	}

	// 后退处理。
	@Override
	public boolean eventBack() {
		CTextAdVP ctxt = (CTextAdVP) mGameV.findParts("AdVP");

		// Back first leaves the backlog view and only otherwise returns to Title.
		if ((ctxt.mState.waitState & CTextVP.WAIT_BACKLOG) != 0) {
			ctxt.setBackLogMode(false);
		} else {
			app.changeUnit(Title.class);
		}
		return true;
	}

	// ---------------------------------------------------------------- Key受信。
	@Override
	public boolean eventKey(int action, int keyCode) {
		// 返回是否消耗掉处理了。
		boolean res = false;

		// Only a key-down of centre or Enter is consumed; other keys return false and keep their
		// default handling.
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				res = true;
				CTextAdVP ctxt = (CTextAdVP) mGameV.findParts("AdVP");

				if (ctxt != null) {
					ctxt.doTouch();
				}
				break;
			}
		}
		return res;
	}

	// ---------------------------------------------------------------- 初始化。
	@Override
	public void init() {
		// U.crop gives the rectangle for a 640×480 area within GameV's size, and the backdrop and
		// text window are laid out from it.
		U.ResultCrop crc = U.crop(mGameV.width(), mGameV.height(), 640.0f, 480.0f);

		// 左右に黒幕
		CImageVP wp = new CImageVP(mGameV, crc.x, crc.y, crc.w, crc.h);
		mGameV.addParts(wp, CViewParts.LV_BACK); // Z軸描画を加味
		// The backdrop is filled with colour 0 at the part's own size.
		wp.setImage(U.colorImage(wp.width(), wp.height(), 0));

		// テキスト窗口
		CTextAdVP ctxt = new CTextAdVP(mGameV, wp.mX + U.SP2(10), wp.mY + U.SP2(15), wp.mW - U.SP2(20), wp.mH - U.SP2(30));

		// The name lets event, eventBack, eventKey and dealloc find this part later.
		ctxt.setName("AdVP");
		ctxt.setTagImageVP(wp);
		mGameV.addParts(ctxt, CViewParts.LV_NORMAL); // Z軸描画を加味

		// Apply the loaded button states.
		{
			// These run only after "AdVP" is added, because event looks it up; they push the
			// loaded speed, auto and sound states into it.
			event(EV_CBUTTON, btSpeed);
			event(EV_CBUTTON, btAuto);
			event(EV_CBUTTON, btSound);
		}

		// データセット。
		ctxt.mState.tagClrKind = 1;
		ctxt.mState.attr |= CTextVP.A_FDIN;
		// The fade step is 255 divided by the value U.INTms2FPS gives for 400 ms at GameV's FPS.
		ctxt.mState.tagFd = 255 / U.INTms2FPS(mGameV.FPS, 400); // 標準ではモワッと400ms。
		ctxt.mState.wa = 0;

		// 開始。
		ctxt.setupScript(mScriptText, mLoadMsIdx);

		// 解放。
		mScriptText = null;

		CApp.addDbgVP(mGameV);
	}

	// ---------------------------------------------------------------- 設定Save。
	public void loadConfig() {
		SharedPreferences prefs = U.getPrefs(FILE_CONFIG);

		// Defaults when unsaved: speed state 1, auto off, sound on.
		btSpeed.read(prefs, 1);
		btAuto.read(prefs, false);
		btSound.read(prefs, false);
	}

	public void saveConfig() {
		SharedPreferences prefs = U.getPrefs(FILE_CONFIG);
		SharedPreferences.Editor editor = prefs.edit();

		// Clearing first means the file holds only the three button entries written below.
		editor.clear();

		btSpeed.write(editor);
		btAuto.write(editor);
		btSound.write(editor);

		// commit writes synchronously and returns only after the preferences are stored.
		editor.commit();
	}
}
// **************************************************************************** EOF
