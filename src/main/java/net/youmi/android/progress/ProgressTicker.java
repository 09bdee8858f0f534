/*
 * On each run while the reporter is active, reports the current progress and then advances it. The
 * step is 3 below 30, 5 from 30 up to below 95, and 1 up to 99, where it stops.
 */
package net.youmi.android.progress;

class ProgressTicker implements Runnable {
  final DownloadTask task;

  ProgressTicker(DownloadTask task) {
      this.task = task;
  }

  @Override
  public void run() {
      if (task.reporter.running) {
          task.reporter.onProgress(true, task.progress);
          if (task.progress < 30) {
              task.progress += 3;
          } else if (task.progress >= 30 && task.progress < 95) {
              task.progress += 5;
          } else if (task.progress >= 95 && task.progress < 99) {
              task.progress += 1;
          }
      }
  }
}
