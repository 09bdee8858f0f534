package com.torbevia.lifecave;

import java.util.TimerTask;

/**
 * Fades the Plays in CApp.mStopList every VOLUME_INTERVAL ms and releases each at the end of its
 * fade; the timer stops once the list is empty.
 */
class TaskVolumeControlBGM extends TimerTask {
	CApp app = CApp.sApp;

	@Override
	public void run() {
		// Walks backwards so that remove(i) skips no entry.
		for (int i = app.mStopList.size() - 1; i >= 0; i--) {
			CSoundBGM.Play p = app.mStopList.get(i);
			if (--p.mStopFadeCounter <= 0) {
				p.mPlayer = CSoundBGM.purgePlayer(p.mPlayer);
				app.mStopList.remove(i);
			} else {
				// Linear fade: with count 10 and counter 4, the volume is 40% of the default.
				p.setVolume(CSoundBGM.defaultVolume() * p.mStopFadeCounter / p.mStopFadeCount);
			}
		}
		if (app.mStopList.isEmpty()) CSoundBGM.volumeControlBGMTaskStop(app);
	}
}
