// Stand-in for the ad SDK's SpotManager, which can't be had here: it shows no ad and only logs
// that one would show.
package net.youmi.android.spot;

import android.content.Context;
import android.util.Log;

public class SpotManager {
	private static SpotManager sInstance;

	public static SpotManager getInstance(Context context) {
		if (sInstance == null) sInstance = new SpotManager();
		return sInstance;
	}

	public void showSpotAds(Context context) {
		Log.i("SpotManager", "a spot ad would show here");
	}
}
