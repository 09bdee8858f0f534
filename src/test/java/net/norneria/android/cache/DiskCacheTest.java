/*
 * Checks that constructing a DiskCache makes its folder, rejects a plain file as that folder, and
 * trims the files already in it both by total size, oldest first, and by age. The trim is awaited
 * by polling because it finishes on another thread.
 */
package net.norneria.android.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskCacheTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  File file(File dir, String name, long ageMillis) throws IOException {
      File f = new File(dir, name);
      try (FileOutputStream out = new FileOutputStream(f)) {
          out.write(new byte[100]);
      }
      // Backdated after the write, since writing would otherwise reset the modification time that
      // gives each file the age the tests rely on.
      f.setLastModified(System.currentTimeMillis() - ageMillis);
      return f;
  }

  /** The trim runs on its own thread: waits until f is gone. */
  static void awaitGone(File f) throws InterruptedException {
      long end = System.currentTimeMillis() + 20000;
      while (f.exists() && System.currentTimeMillis() < end) {
          Thread.sleep(10);
      }
      assertFalse(f + " was not trimmed", f.exists());
  }

  @Test
  public void createsItsFolder() throws IOException {
      File dir = new File(tmp.getRoot(), "a/b");
      DiskCache cache = new DiskCache(dir, -1, -1);
      assertTrue(dir.isDirectory());
      assertTrue(cache.fileFor("x").getPath().startsWith(dir.getAbsolutePath()));
  }

  @Test(expected = IOException.class)
  public void refusesAFileForItsFolder() throws IOException {
      new DiskCache(tmp.newFile("plain"), -1, -1);
  }

  @Test
  public void pastItsSizeDeletesTheOldestFirst() throws Exception {
      File dir = tmp.newFolder("size");
      File oldest = file(dir, "1", 30000);
      File older = file(dir, "2", 20000);
      File newer = file(dir, "3", 10000);
      File newest = file(dir, "4", 0);
      // Four 100-byte files make 400 bytes; against a 250-byte limit, removing only the oldest
      // still leaves 300, so the two oldest must go and 200 remain.
      new DiskCache(dir, 250, -1);
      // Waiting on the second-oldest is enough, because the oldest goes first.
      awaitGone(older);
      assertFalse(oldest.exists());
      assertTrue(newer.exists());
      assertTrue(newest.exists());
  }

  @Test
  public void deletesExpiredFilesOnly() throws Exception {
      File dir = tmp.newFolder("age");
      File expired = file(dir, "old", 600000);
      File fresh = file(dir, "new", 0);
      // The expired file is ten minutes old against a one-minute limit.
      new DiskCache(dir, -1, 60000);
      awaitGone(expired);
      assertTrue(fresh.exists());
  }
}
