/*
 * Debug text overlay with a tap square in its top-right corner that cycles through three modes.
 * Mode 0 shows only the square's outline. Mode 1 adds the text log and the frame status. Mode 2
 * also darkens the panel and passes touches to the text view.
 */
package com.torbevia.lifecave;

public class CDbgVP extends CTextVP {
	static final float[] sDbgHasen = new float[]{ 1.0f, 3.0f };
	int BTNW = U.SP2(50);
	int mMode = 0;
	
	//constructor
	public CDbgVP(){}
	public CDbgVP(CView V){super(V);initCDbgVP();}
	public CDbgVP(CView V,int x,int y,int w,int h){super(V,x,y,w,h);initCDbgVP();}
	//method
	protected void draw(){
		if(mMode==2) cv.drawColor(0xaa000000);
		dotRect(width()-BTNW,0,BTNW,BTNW,0xffffffff,sDbgHasen);
		if(mMode!=0){
			super.draw();
			drawStatus();
		}
	}
	protected void drawStatus(){
		setTextColor(0xff0080FF);
		textBottom( "*", U.valGoBack(mV.counter,0,(mV.FPS-1))*10 );
		textRightBottom(mV.mFrameTime+"ms");
	}
	protected boolean eventTouchDown(int x, int y){
		if(U.inRect(x,y,width()-BTNW,0,BTNW,BTNW)){
			setBackLogMode(false);
			if(++mMode > 2) mMode = 0;
			return true;
		}
		if(mMode==2){
			super.eventTouchDown(x,y);
			return true;
		}
		// Outside the square in modes 0 and 1 the touch is not claimed here, since false is
		// returned.
		return false;
	}

	public void initCDbgVP(){
		setLineSpace(0);
		add("<c 255,255,200>");
	}
	

	
	
	
	protected void main(){
		update(10000);
	}
	
}
