package com.torbevia.lifecave;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

/**
 * Plays the raw clip of the given name full screen; at its end, or on Back, the unit it came
 * from (the game) goes on.
 */
public class PlayMovie extends CUnit implements MediaPlayer.OnCompletionListener {
	VideoView mVideo;

	public PlayMovie(String name) {
		mVideo = new VideoView(app);
		app.setContentView(mVideo);
		mVideo.setOnCompletionListener(this);
		// The URI ends in the raw resource's numeric id, not its name.
		mVideo.setVideoURI(Uri.parse("android.resource://" + app.getPackageName() + "/" + U.id(name, "raw")));
	}

	@Override
	public void dealloc() {
		mVideo.stopPlayback();
		super.dealloc();
	}

	@Override
	public boolean eventBack() {
		// mParent is made anew through its no-argument constructor, not resumed.
		app.changeUnit(mParent);
		return true;
	}

	@Override
	public void init() {
		mVideo.start();
	}

	public void onCompletion(MediaPlayer mp) {
		app.changeUnit(mParent);
	}
}
