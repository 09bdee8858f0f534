/*
 * Holds at most one button listener: addListener replaces any earlier one, and the send methods do
 * nothing while none is set.
 */
package com.torbevia.lifecave;

public class CImageButtonVPEvent {
	private CImageButtonVPListener mListener;
	//constructor
	CImageButtonVPEvent(){}
	//method
	void addListener(CImageButtonVPListener list){
		mListener = list;
	}
	void delListener(){
		mListener = null;
	}
	void sendClick(CImageButtonVP s){
		if (mListener != null){
			mListener.eventClick(s);
		}
	}
	
	void sendMoved(CImageButtonVP s){
		if (mListener != null){
			mListener.eventMoved(s);
		}
	}
	

}
