package com.torbevia.lifecave;

/**
 * The first screen: start (or go on with) the game, or clear all saved progress.
 */
public class Title extends CUnit {
	CButton btStart;
	CButton btReset;

	public Title() {
		app.setContentView(R.layout.title);

		btStart = new CButton(R.id.bt_start);
		btReset = new CButton(R.id.bt_reset);
	}

	@Override
	public void event(int tag, Object sender) {
		switch (tag) {
		case EV_CBUTTON:
			if (sender == btStart) {
				// Game goes on from the last save point, from the beginning the first time.
				app.changeUnit(Game.class);
			} else if (sender == btReset) {
				// Clears the saved progress, bookmarks and endings included, and stays on Title.
				CTextAdVP.prefsAllClear();
			}
			break;
		}
	}
}
