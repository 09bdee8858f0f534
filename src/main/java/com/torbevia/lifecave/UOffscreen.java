/*
 * Wraps a fixed-size ARGB_8888 bitmap with a Canvas and one antialiased Paint. Every drawing
 * method uses that Paint, so text size, colour and alpha set by one call carry into later draws.
 * image() hands back the backing bitmap itself, so drawing afterwards changes a bitmap the caller
 * already holds. The crop and fit draws use the shared U.sRect and U.sRect0.
 */
package com.torbevia.lifecave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class UOffscreen {
	Canvas cv;
	Paint pa;
	
	int w, h;
	Bitmap offscrn;
	
	UOffscreen(int sizeW, int sizeH){
		w = sizeW;
		h = sizeH;
		offscrn = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		cv = new Canvas(offscrn);
		
		pa = new Paint();
		pa.setAntiAlias(true);
	}

	int cx(String str, int fontSize){
		pa.setTextSize(fontSize);
		int textW = (int)pa.measureText(str);
		return U.cx(w, textW);
	}
	
	int cy(int fontSize){
		pa.setTextSize(fontSize);
		Paint.FontMetrics metrix = pa.getFontMetrics();
		// Ascent is negative above the baseline, so it is negated to get the full text height.
		int textH = (int)(-metrix.ascent + metrix.descent);
		return (h - textH) /2;
	}
	
	Bitmap image(){ return offscrn; }
	void setImage(Bitmap src){
		
		cv.drawBitmap(src,
						U.cx(w, src.getWidth()),
						U.cy(h, src.getHeight()),
						pa
		);
	}
	void setImage(Bitmap src, int posX, int posY){
		
		cv.drawBitmap(src, posX, posY, pa);
	}
	
	/**
	 * Scales src to fit inside the offscreen via U.crop, keeping aspect ratio, then scales by mag
	 * percent and centres it. E.g. offscreen 200x100, src 100x100, mag 50: rc is 100x100, w1 = h1
	 * = 50, x1 = 75, y1 = 25.
	 */
	void setImageCrop(Bitmap src, int mag){
		// mag ... (0..100)
		U.sRect.left = U.sRect.top = 0;
		float pw = w;
		float ph = h;
		float sw = U.sRect.right = src.getWidth();
		float sh = U.sRect.bottom = src.getHeight();
		
		U.ResultCrop rc = U.crop(pw, ph, sw, sh);
		
		if(mag == 100){
			U.sRect0.left = rc.x;
			U.sRect0.top = rc.y;
			U.sRect0.right = rc.x +rc.w;
			U.sRect0.bottom = rc.y +rc.h;
		}
		
		int w1 = rc.w * mag/100;
		int h1 = rc.h * mag/100;
		int x1 = U.cx(w, w1);
		int y1 = U.cy(h, h1);
		U.sRect0.left = x1;
		U.sRect0.top = y1;
		U.sRect0.right = x1 +w1;
		U.sRect0.bottom = y1 +h1;
		
		cv.drawBitmap(src, U.sRect, U.sRect0, pa);
	}
	
	/**
	 * Stretches src to the full offscreen, ignoring aspect ratio, shrunk by mag percent and
	 * centred.
	 */
	void setImageFit(Bitmap src, int mag){
		// mag ... (0..100)
		U.sRect.left = U.sRect.top = 0;
		
		U.sRect.right = src.getWidth();
		U.sRect.bottom = src.getHeight();
		
		if(mag == 100){
			U.sRect0.left = 0;
			U.sRect0.top = 0;
			U.sRect0.right = w;
			U.sRect0.bottom = h;
		}
		else{
			int w1 = w * mag/100;
			int h1 = h * mag/100;
			int x1 = U.cx(w, w1);
			int y1 = U.cy(h, h1);
			U.sRect0.left = x1;
			U.sRect0.top = y1;
			U.sRect0.right = x1 +w1;
			U.sRect0.bottom = y1 +h1;
		}
		
		cv.drawBitmap(src, U.sRect, U.sRect0, pa);
	}
	
	void setText(String str, int pixelX, int pixelY, int color, int fontSize){
		
		pa.setTextSize(fontSize);
		pa.setColor(color);
		pa.setStyle(Paint.Style.FILL);
		Paint.FontMetrics metrix = pa.getFontMetrics();
		// pixelY is treated as the top of the text, and subtracting the negative ascent moves the
		// baseline down by the ascent.
		cv.drawText(str, pixelX, pixelY - metrix.ascent, pa);
	}
}
