/*
 * Holds at most one wipe listener: a later addListener replaces it, and sendWipeEnd does nothing
 * without one.
 */
package com.torbevia.lifecave;

public class CImageVPEvent {
	private CImageVPListener mListener;
	//constructor
	CImageVPEvent(){}
	//method
	void addListener(CImageVPListener list){
		mListener = list;
	}
	void delListener(){
		mListener = null;
	}
	void sendWipeEnd(CImageVP s){
		if (mListener != null){
			mListener.eventWipeEnd(s);
		}
	}
	
	

}
