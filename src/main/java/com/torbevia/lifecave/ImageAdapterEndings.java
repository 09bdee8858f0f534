/*
 * Supplies Gallery thumbnails of endings to the Endings screen. Rows come from the "pageEndings"
 * string array in the "Endings" preferences, one per entry. Each kind-4 milestone whose page name
 * equals an entry fills that row's image, title, characters and source index. Rows with no match
 * keep an empty title and draw as a black tile with a "?", which Endings treats as locked.
 */
package com.torbevia.lifecave;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class ImageAdapterEndings extends BaseAdapter {
	Endings mContext;
	String[] mEndings;

	String[] mFiles;
	String[] mTitles;
	Object[][] mChars;
	int[] mSrcIdx;

	// 开与可得ms数据。
	public ImageAdapterEndings(Endings c) {
		mContext = c;

		// 读取ms一览。
		SharedPreferences prefs = U.getPrefs("Endings");
		mEndings = U.getStringArray(prefs, "pageEndings");
		int len = mEndings.length;

		// 配列生成。
		mFiles = new String[len];
		mTitles = new String[len];
		mChars = new Object[len][];
		mSrcIdx = new int[len];

		// 读取全ms。
		UArrayList<Milestone> list = Milestone.loadAll();
		int size = list.size();

		// 搜索对应ms。
		for (int a = 0; a < len; a++) {
			// Titles start empty so unmatched rows show as locked; their mFiles and mChars entries
			// stay null.
			mTitles[a] = "";
		}

		for (int a = 1; a < size; a++) {
			Milestone ms = list.get(a);

			if (ms.kind == 4) {
				// 搜ms与ek一致。
				for (int b = 0; b < len; b++) {
					// Empty entries are skipped, so they never match a milestone.
					if (U.notEmpty(mEndings[b])) {
						// If several milestones share an entry's page name, the last one in list
						// order fills the row.
						if (ms.pageName().equals(mEndings[b])) {
							mFiles[b] = ms.appearImage;
							mTitles[b] = mEndings[b];
							mChars[b] = U.hashMap2Array(ms.charDic);
							mSrcIdx[b] = a;
						}
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mFiles.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;

		String title;

		if (convertView == null) {
			int sw, sh;

			sh = mContext.mGallery.getHeight() - U.SP2(90);
			sw = (int) (sh * (640.0f / 480.0f));

			// 负责重叠图像ms图的离屏画布。
			UOffscreen ofs = new UOffscreen(sw, sh);

			// Only matched rows read mFiles and mChars; locked rows never touch those null
			// entries.
			if (U.notEmpty(mTitles[position])) {
				Bitmap bmp;

				if (U.notEmpty(mFiles[position])) {
					bmp = U.loadImage(mFiles[position]);
				} else {
					bmp = U.loadImage("title");
				}

				// ms图打上花
				Canvas canvas = ofs.cv;

				// Red marks the row equal to Endings.mSel, white the others.
				canvas.drawColor(mContext.mSel == position ? 0xffff0000 : 0xffffffff);
				ofs.setImageFit(bmp, 90);

				for (int a = 0; a < mChars[position].length; a++) {
					ofs.setImageCrop(U.loadImage(((TagCSetInfo) mChars[position][a]).file), 100);
				}
			} else {
				int size;
				Canvas canvas = ofs.cv;

				canvas.drawColor(0xff000000);

				size = 30;
				title = "?";
				// A white "?" at size 30, centred with the offscreen's cx and cy helpers.
				ofs.setText(title, ofs.cx(title, size), ofs.cy(size), 0xffffffff, size);
			}

			imageView = new ImageView(CApp.sApp);
			imageView.setImageBitmap(ofs.image());
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setLayoutParams(new Gallery.LayoutParams(U.SP2(24) + sw, sh));
		} else {
			// A recycled view is returned as is, without recomposing its image.
			imageView = (ImageView) convertView;
		}
		return imageView;

	}
}
// **************************************************************************** THE END
