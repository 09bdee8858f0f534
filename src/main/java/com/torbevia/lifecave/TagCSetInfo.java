package com.torbevia.lifecave;

/**
 * A character shown by <cset>: its image file, its image part and its place (L/C/R, T/C/B).
 */
final class TagCSetInfo {
	String file;
	CImageVP vp;
	/**
	 * These hold place letters as chars; Milestone saves each one as a single char.
	 */
	int xpos, ypos;

	TagCSetInfo(String file, CImageVP vp, int xpos, int ypos) {
		this.file = file;
		this.vp = vp;
		this.xpos = xpos;
		this.ypos = ypos;
	}
}
