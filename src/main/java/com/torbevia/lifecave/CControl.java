/*
 * Wraps an Android view looked up by resource id through CApp.sApp, plus an integer state whose
 * boolean accessors treat any nonzero value as true.
 */
package com.torbevia.lifecave;

import android.view.View;

public class CControl {
	CControl mThis;
	View mV;
	int mState;
	
	//constructor
	CControl(int ResId){
		mThis = this;
		mV = CApp.sApp.findViewById(ResId);
		mState = 0;
	}
	//method
	int id(){
		return mV.getId();
	}
	int setState(int state){
		mState=state;
		return mState;
	}
	boolean setState(boolean state){
		return (setState(state ? 1 : 0)==0 ? false : true);  
	}
	int state(){
		return mState;
	}
	boolean stateBool(){
		return (mState==0 ? false : true);  
	}
	
}
