/*
 * Shows unlocked endings in a Gallery fed by ImageAdapterEndings, reusing the bookmarks layout
 * with Button01 hidden. Tapping an item with a non-empty title selects it, shows that title and
 * enables Play. Play switches to Game at the selected row's source milestone index; Back returns
 * to mParent.
 */
package com.torbevia.lifecave;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

public class Endings extends CUnit{
	Gallery mGallery;
	TextView mTitle;

	CButton btPlay;

	int mSel = -1;

	ImageAdapterEndings mAdpt;

	// 处理构造、破坏。
	public Endings() {
		// The adapters compare mSel with each position to pick the red frame, so -1 highlights
		// nothing.
		mSel = -1; // 0番号初期化防止。

		app.setContentView(R.layout.bookmarks);

		mGallery = (Gallery) view(R.id.Gallery01);
		mGallery.setUnselectedAlpha(1.0f);
		mTitle = (TextView) view(R.id.TextView01);

		btPlay = new CButton(R.id.Button02);
		// Only the click listener enables Play, after a valid selection.
		button(btPlay).setEnabled(false);

		Button bt = (Button) view(R.id.Button01);
		bt.setVisibility(View.INVISIBLE);
	}

	// 彻底消灭。
	@Override
	public void dealloc() {
		super.dealloc();
	}

	// 管理事件。
	@Override
	public void event(int tag, Object sender) {
		switch (tag) {
		case EV_CBUTTON:
			if (sender == btPlay) {
				// mSel is non-negative here because Play is enabled only after a titled item was
				// chosen.
				app.changeUnit(Game.class, mAdpt.mSrcIdx[mSel]); // 選択指定
			}
			break;

		case 2:
			break;
		}
	}

	// 后退处理。
	@Override
	public boolean eventBack() {
		app.changeUnit(mParent);
		return true;
	}

	// 初始化。
	@Override
	public void init() {
		mAdpt = new ImageAdapterEndings(this);
		mGallery.setAdapter(mAdpt);

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> p, View v, int pos, long id) {
				if (U.notEmpty(mAdpt.mTitles[pos])) {
					mSel = pos;
					mTitle.setText(mAdpt.mTitles[mSel]);
					button(btPlay).setEnabled(true);
				} else {
					// Items with an empty title count as locked, so they clear the selection.
					mSel = -1;
					mTitle.setText("???");
					button(btPlay).setEnabled(false);
				}

				// Asks the Gallery to refresh its items after mSel changed.
				mAdpt.notifyDataSetChanged();
			}
		});
	}
}
// **************************************************************************** END OF FILE
