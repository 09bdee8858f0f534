/*
 * Draws single-line text on a view part through the Paint `pa` and canvas `cv` it inherits from
 * CViewParts. setFontSize stores the size, sets the paint's text size scaled by U.SP2, and caches
 * the font height and ascent. Every draw method adds the cached ascent to y, so callers pass the
 * top of the line rather than the baseline. The alignment helpers compute the left or top
 * coordinate from stringWidth, mFontHeight, width() and height(). Size-specific queries change the
 * paint's size for a moment and then restore it.
 */
package com.torbevia.lifecave;

import android.graphics.Paint;

public class CViewPartsText extends CViewParts {
	// ---- static
	static final int DFLT_FONT_SIZE = 22;

	/**
	 * Skips initCViewPartsText, so the font fields stay 0 until setFontSize is called.
	 */
	public CViewPartsText() {
	}

	public CViewPartsText(CView v) {
		super(v);
		initCViewPartsText(DFLT_FONT_SIZE);
	}

	public CViewPartsText(CView v, int x, int y, int w, int h) {
		super(v, x, y, w, h);
		initCViewPartsText(DFLT_FONT_SIZE);
	}

	/**
	 * Positive distance from the line top to the baseline, set by setFontSize and added to y in
	 * every draw.
	 */
	protected int mFontAscent;
	protected int mFontHeight;
	protected int mFontSize;
	int mFontColor = 0xffffffe0; // ARGB

	/**
	 * Measures one character at the paint's current size; the fraction is dropped.
	 */
	int charWidth(char ch) {
		float[] s = new float[1];
		pa.getTextWidths(String.valueOf(ch), s);

		return (int) s[0];
	}

	// Left x that centers the string on x.
	public int cxText(String s, int x) {
		return x - stringWidth(s) / 2;
	}

	/**
	 * Top y that centres a line of the current font on y; with a height of 30 and y of 100 it
	 * gives 85.
	 */
	public int cyText(int y) {
		return y - mFontHeight / 2;
	}

	public int cyText(int y, int h) {
		return y - fontHeight(h) / 2;
	}

	// Height of the current font.
	int fontHeight() {
		return mFontHeight;
	}

	// Height of the font at the given size, without changing the current size.
	int fontHeight(int h) {
		// Saving and restoring the size keeps mFontHeight and mFontAscent valid for the current
		// size.
		float oldSize = pa.getTextSize();
		pa.setTextSize(U.SP2(h));

		Paint.FontMetrics mtx = pa.getFontMetrics();
		pa.setTextSize(oldSize);

		// FontMetrics ascent is negative, so negating it and adding descent gives the full line
		// height.
		return (int) (-mtx.ascent + mtx.descent);
	}

	int fontSize() {
		return mFontSize;
	}

	public void initCViewPartsText(int size) {
		setFontSize(size);
	}

	void setFontSize(int size) {
		mFontSize = size;
		pa.setTextSize(U.SP2(size));

		Paint.FontMetrics mtx = pa.getFontMetrics();

		// With ascent -20.5 and descent 5.2, the int casts give a height of 25 and an ascent of
		// 20.
		mFontHeight = (int) (-mtx.ascent + mtx.descent);
		mFontAscent = (int) -mtx.ascent;
	}

	void setTextColor(int c) {
		mFontColor = c; // ARGB
	}

	void setTextColor(int r, int g, int b) {
		// Channels are packed by shifting, so each one must be 0–255 or it spills into the next.
		mFontColor = 255 << 24 | r << 16 | g << 8 | b; // opaque
	}

	void setTextColor(int r, int g, int b, int a) {
		mFontColor = a << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * Uses the same value for red, green and blue, fully opaque.
	 */
	void setTextGrayColor(int c) {
		mFontColor = 255 << 24 | c << 16 | c << 8 | c;
	}

	int stringWidth(String s) {
		return (int) pa.measureText(s); // CAST; float to int
	}

	int stringWidth(String s, int size) {
		float oldSize = pa.getTextSize();
		pa.setTextSize(U.SP2(size));

		float w = pa.measureText(s);
		pa.setTextSize(oldSize);

		return (int) w;
	}

	// y is the top of the text line, not the baseline.
	public void text(String s, int x, int y) {
		pa.setColor(mFontColor);
		pa.setStyle(Paint.Style.FILL);
		// The baseline is the top plus the ascent.
		cv.drawText(s, x, y + mFontAscent, pa);
	}

	public void text(String s, int x, int y, int c) {
		// This colour stays set on the paint after the call, but mFontColor is unchanged.
		pa.setColor(c);
		pa.setStyle(Paint.Style.FILL);
		cv.drawText(s, x, y + mFontAscent, pa);
	}

	public void textBottom(String s, int x) {
		// Places the top so the line's bottom touches the part's bottom edge.
		text(s, x, height() - fontHeight());
	}

	public void textBottom(String s, int x, int c) {
		text(s, x, height() - fontHeight(), c);
	}

	public void textCX(String s, int x, int y) {
		text(s, x - stringWidth(s) / 2, y);
	}

	public void textCX(String s, int x, int y, int c) {
		text(s, x - stringWidth(s) / 2, y, c);
	}

	public void textCXY(String s, int x, int y) {
		// Centres the line on x horizontally and on y vertically.
		text(s, x - stringWidth(s) / 2, y - mFontHeight / 2);
	}

	public void textCXY(String s, int x, int y, int c) {
		text(s, x - stringWidth(s) / 2, y - mFontHeight / 2, c);
	}

	public void textCY(String s, int x, int y) {
		text(s, x, y - mFontHeight / 2);
	}

	public void textCY(String s, int x, int y, int c) {
		text(s, x, y - mFontHeight / 2, c);
	}

	public void textRight(String s, int y) {
		// The text ends exactly at the part's right edge.
		text(s, width() - stringWidth(s), y);
	}

	public void textRight(String s, int y, int c) {
		text(s, width() - stringWidth(s), y, c);
	}

	public void textRightBottom(String s) {
		text(s, width() - stringWidth(s), height() - fontHeight());
	}

	public void textRightBottom(String s, int c) {
		text(s, width() - stringWidth(s), height() - fontHeight(), c);
	}

	// Text with a black shadow offset by one pixel.
	public void textShadow(String s, int x, int y) {
		pa.setStyle(Paint.Style.FILL);

		// The mask keeps only the alpha byte, so the shadow is black with the text's alpha.
		pa.setColor(0xff000000 & mFontColor); // black, same alpha
		cv.drawText(s, x + 1, y + 1 + mFontAscent, pa);

		pa.setColor(mFontColor);
		cv.drawText(s, x, y + mFontAscent, pa);
	}

	// Text with a black outline.
	public void textShadow2(String s, int x, int y) {
		pa.setColor(0xff000000 & mFontColor); // black, same alpha
		pa.setStyle(Paint.Style.STROKE);
		// The stroked pass is drawn first, then the fill goes over it, so only a rim of the
		// outline shows around each glyph.
		pa.setStrokeWidth(3);
		cv.drawText(s, x, y + mFontAscent, pa);

		pa.setColor(mFontColor);
		pa.setStyle(Paint.Style.FILL);
		cv.drawText(s, x, y + mFontAscent, pa);
	}
}
// **************************************************************************** END OF FILE
