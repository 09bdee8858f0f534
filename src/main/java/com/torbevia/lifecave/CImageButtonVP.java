/*
 * Image button that shows its pressed bitmap while a touch stays near it and fires eventClick
 * through its CImageButtonVPEvent on release. It can also slide to a new position over several
 * frames, firing eventMoved when it arrives. Touches are handled only while done() is true,
 * meaning no wipe or slide is running.
 */
package com.torbevia.lifecave;

import android.graphics.Bitmap;

public class CImageButtonVP extends CImageVP {
	Bitmap mNormalImage;
	Bitmap mPushImage;
	
	CImageButtonVPEvent mButtonEvent;

	int mBtTextMargin;
	int mBtTextEffect = 1;
	String mBtText;

	//mv
	int mMvCount;
	int mMvDelay;
	int mMvX;
	int mMvY;
	float mMvXnow;
	float mMvYnow;
	float mMvDX;
	float mMvDY;

	//constructor
	public CImageButtonVP(CView v,CImageButtonVPListener list,int x,int y,Bitmap NImg, Bitmap PImg, String text){
		super(v,x,y,NImg);
		mBtText = text;
		mNormalImage =mImage; mPushImage = PImg;
		setFontSize(15);
		mButtonEvent = new CImageButtonVPEvent();
		mButtonEvent.addListener(list);
	}
	//method
	public boolean done(){
		return (mMvCount>0 ? false : super.done());
	}
	public void draw(){
		super.draw();
		if(mBtText!=null && mBtTextEffect!=0){
			if(mBtTextEffect==1)
				setTextColor(0xffffffe0);
			else if(mBtTextEffect==2)
				setTextColor(mWipeSynthANow<<24 & 0xff000000 | 0xffffe0 );
			else if(mBtTextEffect==3){
				// Effect 3 draws only while a blend wipe runs. After that the effect becomes 0,
				// and the label stays hidden until setTextFadeSyncImage sets it again.
				if(mWipe!=WIPE_BLEND) {
					mBtTextEffect = 0; return;
				}
				setTextColor( (255-(mWipeSynthANow<<24)) & 0xff000000 | 0xffffe0 );
			}
			textShadow( mBtText , cxText(mBtText,(width()/2+mBtTextMargin)) , cyText(height()/2) );
		}
	}
	
  	protected boolean eventTouchDown(int x, int y){
  		if(done()){
  			if(mImage!=mPushImage) setImage(mPushImage);
  		}
  		return true;
  	}
	protected void eventTouchMove(int x, int y){
		if(done()==true){
			if(U.inRect(x, y, -20, -20, mW+40, mH+40)){
				if(mImage!=mPushImage) setImage(mPushImage);
			}
			else if(mImage!=mNormalImage) setImage(mNormalImage);
		}
	}
	protected void eventTouchUp(int x, int y, boolean doubleTap){
		if(done()){
			// The pushed image marks a press that began on this button. A release within 25 px of
			// its edge counts as a click, a slightly wider margin than the 20 px used while the
			// finger moves.
			if(mImage!=mNormalImage){
				setImage(mNormalImage);
				if(U.inRect(x, y, -25, -25, mW+50, mH+50))
					pushed();
			}
		}
	}
	
	public void main(){
		if( mMvCount > 0 ){
			mMvDelay--;
			// Nothing moves until the delay frames run out. After that one step is taken each
			// frame, and the last step snaps to the exact target so accumulated rounding leaves no
			// offset.
			if( mMvDelay <= 0 ){
				if( --mMvCount == 0 ){
					mMvXnow = mMvX;
					mMvYnow = mMvY;
					setSize(mMvX,mMvY,mW,mH);
					mButtonEvent.sendMoved( this );
				}else{
					mMvXnow += mMvDX;
					mMvYnow += mMvDY;
					setSize( (int)mMvXnow, (int)mMvYnow, mW, mH );
				}
			}
		}
	}

	//button method
	public void move( int x, int y, int ms, int delay ){
		mMvCount = U.INTms2FPS(mV.FPS,ms);
		mMvDelay = U.INTms2FPS(mV.FPS,delay);
		mMvXnow = mX;
		mMvYnow = mY;
		mMvX = x; mMvY = y;
		mMvDX = ( x - mX ) / mMvCount;
		mMvDY = ( y - mY ) / mMvCount;
	}

	//button method
	public void pushed(){
		mButtonEvent.sendClick(this);
	}
	public void setButtonText(String text){
		mBtText = text;
	}
	public void setMargin(int marginPx){
		mBtTextMargin = marginPx;
	}
	public void setTextFadeSyncImage(int type){
		mBtTextEffect = type;
	}


	
}
