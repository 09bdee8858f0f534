/*
 * Image part that can switch bitmaps with a timed blend. Starting a wipe keeps the old picture in
 * mImage0 and the new one in mImage. Each draw() raises the blend alpha by one step and draws
 * their composite. When the target alpha is reached, finishWipe bakes the composite into mImage
 * and notifies the optional CImageVPListener. done() is true only when no wipe is pending, and an
 * optional lifetime removes the part from its view after a number of drawn frames.
 */
package com.torbevia.lifecave;

import android.graphics.Bitmap;

public class CImageVP extends CViewPartsText {
	Bitmap mImage0;
	Bitmap mImage;
	CImageVPEvent mImageEvent;
	int mWipe;
	/**
	 * Target alpha of the blend; mWipeSynthANow is the current alpha and mWipeSynthAdd the
	 * increase per frame.
	 */
	int mWipeSynthA;
	int mWipeSynthANow;
	int mWipeSynthAdd;
	int mLifeTimeCount = 0;
	//定数
	static final int WIPE_END = 0x0;
	static final int WIPE_NONE = 0x1;
	static final int WIPE_BLEND = 0x2;

	
	public CImageVP(CView v){
		super(v);
	}
	public CImageVP(CView v,int x,int y,int w,int h){
		super(v,x,y,w,h);
	}
	public CImageVP(CView v,int x,int y,Bitmap img){
		super(v,x,y,img.getWidth(),img.getHeight());
		mImage = img;
	}

	//method
	private void finishWipe(){
		mImage = U.synthImage(mImage0, mImage, mWipeSynthA);
		mImage0 = null;
		mWipe = WIPE_END;
		if(mImageEvent!=null) mImageEvent.sendWipeEnd(this);
	}
	void addCImageVPEvent(CImageVPListener list){
		if(mImageEvent==null) mImageEvent = new CImageVPEvent();
		mImageEvent.addListener(list);
	}
	void delCImageVPEvent(){
		if(mImageEvent!=null) mImageEvent.delListener();
	}
	public boolean done(){
		return (mWipe==WIPE_END ? true : false);
	}
	public void draw(){
		if(mWipe!=WIPE_END){
			switch(mWipe){
			case WIPE_NONE:
				finishWipe();
				break;
			case WIPE_BLEND:
				mWipeSynthANow += mWipeSynthAdd;
				if(mWipeSynthANow >= mWipeSynthA){
					finishWipe();
					break;
				}
				image( U.synthImage(mImage0, mImage, mWipeSynthANow) );
				return;
			}
		}
		image(mImage);
		// Only frames that draw mImage count down, not frames that are still blending. A count of
		// 0 means the part has no lifetime.
		if( mLifeTimeCount > 0 && --mLifeTimeCount <= 0 ){
			mV.delParts(this);
		}
	}
	public void setColor(int color){
		setImage( U.colorImage( width(), height(), color ) );
	}
	public void setColor(int color,int wipe, int durationMs, int wipeSynthA){
		setImage( U.colorImage( width(), height(), color ), wipe, durationMs, wipeSynthA );
	}
	public void setImage(int resId){
		setImage(U.loadImage(resId));
	}
	public void setImage(int resId, int wipe, int durationMs, int wipeSynthA){
		setImage(U.loadImage(resId),wipe,durationMs,wipeSynthA);
	}
	/**
	 * Replaces the image at once and cancels any running wipe, without sending a wipe-end event.
	 */
	public void setImage(Bitmap bitmap){
		mImage = bitmap;
		mImage0 = null;
		mWipe = WIPE_END;
	}
	public void setImage(Bitmap bitmap, int wipe, int durationMs, int wipeSynthA){
		// If a wipe is still running, its end state becomes the starting picture, so an
		// interrupted wipe jumps to completion instead of restarting from the older image.
		mImage0 = (mWipe==WIPE_END ? mImage : U.synthImage(mImage0,mImage,mWipeSynthA) );
		// A zero duration, or a wipe type of WIPE_NONE or lower, finishes immediately. It still
		// blends at wipeSynthA and still sends the wipe-end event.
		if( durationMs <= 0 || wipe <= WIPE_NONE ){
			mImage = U.synthImage(mImage0,bitmap,wipeSynthA);
			mImage0 = null;
			mWipe = WIPE_END;
			if(mImageEvent!=null) mImageEvent.sendWipeEnd(this);
			return;
		}
		mImage = bitmap;
		mWipe = wipe;
		mWipeSynthA = wipeSynthA;
		mWipeSynthANow = 0;
		// Example: alpha 255 over 500 ms at 30 FPS is 15 frames, so each step is 17; the step is at
		// least 1, so a target alpha below the frame count still ends.
		mWipeSynthAdd = Math.max(1, wipeSynthA / U.INTms2FPS(mV.FPS,durationMs));
	}
	public void setImage(String path){
		setImage(U.loadImage(path));
	}
	public void setImage(String path, int wipe, int durationMs, int wipeSynthA){
		setImage(U.loadImage(path),wipe,durationMs,wipeSynthA);
	}
	public void setImageCrop(Bitmap bitmap){
		UOffscreen o = new UOffscreen(width(),height());
		o.setImageCrop(bitmap,100);
		setImage(o.image());
	}
	public void setImageCrop(Bitmap bitmap, int wipe, int durationMs, int wipeSynthA){
		UOffscreen o = new UOffscreen(width(),height());
		o.setImageCrop(bitmap,100);
		setImage(o.image(),wipe,durationMs,wipeSynthA);
	}
	public void setImageCrop(String path){
		setImageCrop(U.loadImage(path));
	}
	public void setImageCrop(String path, int wipe, int durationMs, int wipeSynthA){
		setImageCrop(U.loadImage(path),wipe,durationMs,wipeSynthA);
	}
	public void setImageFit(Bitmap bitmap){
		UOffscreen o = new UOffscreen(width(),height());
		o.setImageFit(bitmap,100);
		setImage(o.image());
	}
	public void setImageFit(Bitmap bitmap, int wipe, int durationMs, int wipeSynthA){
		UOffscreen o = new UOffscreen(width(),height());
		o.setImageFit(bitmap,100);
		setImage(o.image(),wipe,durationMs,wipeSynthA);
	}
	public void setImageFit(String path){
		setImageFit(U.loadImage(path));
	}
	public void setImageFit(String path, int wipe, int durationMs, int wipeSynthA){
		setImageFit(U.loadImage(path),wipe,durationMs,wipeSynthA);
	}
	public void setLifeTime( int ms ){
		mLifeTimeCount = U.INTms2FPS(mV.FPS,ms);
	}
}
