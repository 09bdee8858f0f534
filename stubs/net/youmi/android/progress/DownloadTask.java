// Stand-in for the ad SDK's download task and its progress reporter, which can't be had here:
// only the members that ProgressTicker uses.
package net.youmi.android.progress;

import android.util.Log;

public class DownloadTask {
	public int progress;
	public Reporter reporter;

	public DownloadTask(Reporter reporter) {
		this.reporter = reporter;
	}

	public static class Reporter {
		public boolean running;

		public void onProgress(boolean running, int progress) {
			Log.i("DownloadTask", "progress " + progress + (running ? "" : " (stopped)"));
		}
	}
}
