package com.torbevia.lifecave;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

/**
 * Gallery of milestones; entry 0 plays from the beginning. Choosing one and pressing play starts
 * the game there.
 */
public class Bookmarks extends CUnit {
	Gallery mGallery;
	TextView mTitle;

	CButton btEndings;
	CButton btPlay;

	/**
	 * -1 until a gallery item is clicked. Play stays disabled until then, so mSrcIdx is never read
	 * at -1.
	 */
	int mSel = -1;

	ImageAdapter mAdpt;

	public Bookmarks() {
		mSel = -1;

		app.setContentView(R.layout.bookmarks);

		mGallery = (Gallery) view(R.id.Gallery01);
		mGallery.setUnselectedAlpha(1.0f);
		mTitle = (TextView) view(R.id.TextView01);

		btEndings = new CButton(R.id.Button01);
		btPlay = new CButton(R.id.Button02);
		button(btPlay).setEnabled(false);
	}

	@Override
	public void event(int tag, Object sender) {
		switch (tag) {
		case EV_CBUTTON:
			if (sender == btPlay) {
				// The gallery position maps through mSrcIdx to the int handed to Game's int
				// constructor.
				app.changeUnit(Game.class, mAdpt.mSrcIdx[mSel]);
			} else if (sender == btEndings) {
				app.changeUnit(Endings.class);
			}
			break;
		}
	}

	// Bookmarks is opened from the game only; Endings comes back here, so Back goes to the game.
	@Override
	public boolean eventBack() {
		app.changeUnit(Game.class);
		return true;
	}

	@Override
	public void init() {
		// Made in init, after the layout has been measured, not in the constructor.
		mAdpt = new ImageAdapter(this);
		mGallery.setAdapter(mAdpt);

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
				mSel = pos;
				mTitle.setText(mAdpt.mTitles[mSel]);
				button(btPlay).setEnabled(true);

				// Redraw so the red frame follows the selection.
				mAdpt.notifyDataSetChanged();
			}
		});
	}
}
