/*
 * Supplies Gallery thumbnails of saved milestones to Bookmarks. The constructor loads all
 * milestones, leaves out entry 0 and every kind-4 ending, and fills parallel arrays. In those
 * arrays mSrcIdx maps each row back to its index in the loaded list. getView composes each
 * thumbnail offscreen: a red or white background by selection, the milestone image fitted,
 * character images cropped over it, and a marker image for kinds 2 and 3.
 */
package com.torbevia.lifecave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter {
	Bookmarks mContext;

	String[] mFiles;
	String[] mTitles;
	Object[][] mChars;
	int[] mKinds;
	int[] mSrcIdx;

	// 开与可得ms数据。
	public ImageAdapter(Bookmarks c) {
		mContext = c;

		// 进行ms读取。
		UArrayList<Milestone> list = Milestone.loadAll();
		int size = list.size();

		// Endings (kind 4) are not listed here.
		int retlen = 0;

		// Starts at 1, so list entry 0 is never listed; the second loop must skip the same entries
		// to keep the count right.
		for (int a = 1; a < size; a++) {
			Milestone ms = list.get(a);

			if (ms.kind == 4) {
				continue;
			}
			retlen++;
		}

		// 配列生成。
		mFiles = new String[retlen];
		mTitles = new String[retlen];
		mChars = new Object[retlen][];
		mKinds = new int[retlen];
		mSrcIdx = new int[retlen];

		// 读取全ms。
		for (int a = 1, r = 0; a < size; a++) {
			Milestone ms = list.get(a);

			if (ms.kind == 4) {
				continue;
			}

			mFiles[r] = ms.appearImage;
			mTitles[r] = ms.pageName();
			mChars[r] = U.hashMap2Array(ms.charDic);
			mKinds[r] = ms.kind;
			// If entries 1 and 3 are listed and entry 2 is an ending, rows 0 and 1 hold source
			// indices 1 and 3.
			mSrcIdx[r] = a;
			r++;
		}

		// Row 0 always shows the title image and label, whatever milestone it came from.
		mFiles[0] = "title";
		mTitles[0] = "はじめから";
	}

	public void select(int i) {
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

		// Thumbnails are built only for a new view; a recycled convertView is returned without
		// recomposing.
		if (convertView == null) {
			Bitmap bmp;

			if (U.notEmpty(mFiles[position])) {
				bmp = U.loadImage(mFiles[position]);
			} else {
				bmp = U.loadImage("title");
			}

			// Height is the Gallery's height less SP2(90), and width follows 640:480; a height of
			// 300 gives a width of 400.
			int sh = mContext.mGallery.getHeight() - U.SP2(90);
			int sw = (int) (sh * (640.0f / 480.0f));

			// 负责重叠图像ms图的离屏画布。
			UOffscreen ofs = new UOffscreen(sw, sh);

			// ms图打上花
			Canvas canvas = ofs.cv;

			canvas.drawColor(mContext.mSel == position ? 0xffff0000 : 0xffffffff);
			ofs.setImageFit(bmp, 90);

			for (int a = 0; a < mChars[position].length; a++) {
				ofs.setImageCrop(U.loadImage(((TagCSetInfo) mChars[position][a]).file), 100);
			}

			if (mKinds[position] == 2) {
				ofs.setImage(U.loadImage("sio"), 0, 0);
			} else if (mKinds[position] == 3) {
				ofs.setImage(U.loadImage("sel"));
			}

			imageView = new ImageView(CApp.sApp);
			imageView.setImageBitmap(ofs.image());
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			// The item is SP2(24) wider than the image, which leaves spacing between thumbnails.
			imageView.setLayoutParams(new Gallery.LayoutParams(U.SP2(24) + sw, sh));
		} else {
			imageView = (ImageView) convertView;
		}
		return imageView;

	}
}
// **************************************************************************** END OF
