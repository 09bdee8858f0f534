/*
 * Runs ProgressTicker against a DownloadTask whose reporter records each progress value it is
 * given, checking the step pattern and that nothing happens while the reporter is not running.
 */
package net.youmi.android.progress;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProgressTickerTest {
  final List<Integer> reported = new ArrayList<Integer>();

  final DownloadTask task = new DownloadTask(new DownloadTask.Reporter() {
      @Override
      public void onProgress(boolean running, int progress) {
          reported.add(progress);
      }
  });

  @Test
  public void reportsThenAdvancesBy3Then5Then1UpTo99() {
      task.reporter.running = true;
      ProgressTicker ticker = new ProgressTicker(task);
      for (int i = 0; i < 40; i++) {
          ticker.run();
      }
      List<Integer> expected = new ArrayList<Integer>();
      // Forty runs give 0 to 27 by 3 (10 values), 30 to 90 by 5 (13), 95 to 98 (4), then 13 more
      // at 99.
      for (int p = 0; p < 30; p += 3) expected.add(p);
      for (int p = 30; p < 95; p += 5) expected.add(p);
      expected.addAll(Arrays.asList(95, 96, 97, 98));
      while (expected.size() < 40) expected.add(99);
      assertEquals(expected, reported);
      assertEquals(99, task.progress);
  }

  @Test
  public void doesNothingWhileNotRunning() {
      // The reporter's running flag keeps its default false here.
      task.progress = 10;
      new ProgressTicker(task).run();
      assertEquals(0, reported.size());
      assertEquals(10, task.progress);
  }
}
