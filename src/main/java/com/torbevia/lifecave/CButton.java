package com.torbevia.lifecave;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

/**
 * A Button whose click steps its state through its images, where it has any, and is then sent to
 * the showing unit as event(EV_CBUTTON, this). The state is kept under the button's id name.
 */
public class CButton extends CControl implements View.OnClickListener {
	int[] mImages;

	//constructor
	CButton(int ResId){
		super(ResId);
		mV.setOnClickListener(this);
	}
	//method
	Button button(){
		return (Button)mV;
	}
	CButton setImages(int[] images){
		mImages = images;
		showImage();
		return this;
	}
	private void showImage(){
		if(mImages != null) mV.setBackgroundResource(mImages[mState]);
	}
	private String key(){
		// The preferences key is the id's resource entry name, so renaming the id loses the saved
		// state.
		return mV.getResources().getResourceEntryName(id());
	}
	public void onClick(View v){
		if(mImages != null){
			// Cycles through the images: with three, state 2 steps to 0. Without images the state
			// stays put.
			setState((mState +1) % mImages.length);
			showImage();
		}
		CApp.sApp.mUnit.event(CUnit.EV_CBUTTON, this);
	}
	int read(SharedPreferences prefs, int def){
		setState(prefs.getInt(key(), def));
		showImage();
		return mState;
	}
	boolean read(SharedPreferences prefs, boolean def){
		// Stored as 0 or 1; any nonzero value reads as true.
		return read(prefs, def ? 1 : 0) != 0;
	}
	void write(SharedPreferences.Editor editor){
		editor.putInt(key(), mState);
	}
}
