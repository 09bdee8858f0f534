/*
 * Keeps files in one directory with optional limits on total bytes and on age in milliseconds,
 * where -1 or any non-positive value means no limit. The constructor checks the directory and
 * creates it if needed. When at least one limit is set, it starts a CacheTrimmer thread that uses
 * isExpired, listFiles and maxSize. fileFor and buildPath map a bare name to a file inside the
 * directory.
 */
package net.norneria.android.cache;

import java.io.File;
import java.io.IOException;

public class DiskCache {

  long maxSize = -1;
  private long maxAge = -1;
  
  File dir;

  public DiskCache(File cacheDir, long maxSizeBytes, long maxAgeMillis) throws IOException {
      if (cacheDir == null) {
          throw new IOException("directory must not be null");
      }
      // A directory that does not exist yet is accepted and created by ensureDir.
      if (cacheDir.exists() && !cacheDir.isDirectory()) {
          throw new IOException("please set a file cache directory");
      }
      dir = cacheDir;
      maxSize = maxSizeBytes;
      maxAge = maxAgeMillis;
      ensureDir();
      startTrim();
  }

  boolean isExpired(File f) {
      if (f == null)
          return false;
      if (maxAge == -1)
          return false;
      if (maxAge <= 0)
          return false;
      // With maxAge 60000, a file last modified 90000 ms ago counts as expired.
      return (System.currentTimeMillis() - f.lastModified()) > maxAge;
  }

  private void ensureDir() {
      try {
          if (dir == null) {
              return;
          }
          if (!dir.exists()) {
              dir.mkdirs();
          }
      } catch (Throwable ignore) {
      }
  }

  private void startTrim() {
      try {
          if (maxSize == -1 && maxAge == -1) {
              return;
          }
          // A trim thread starts only when some limit is positive; maxSize 0 with maxAge 5000
          // still starts one.
          if (maxSize <= 0 && maxAge <= 0) {
              return;
          }
          new Thread(new CacheTrimmer(this)).start();
      } catch (Throwable ignore) {
      }
  }

  public String buildPath(String filename) {
      // The name is joined unchecked, so "a/b" points into a subdirectory.
      return dir.getAbsolutePath() + "/" + filename;
  }

  public File[] listFiles() {
      return dir.listFiles();
  }

  public File fileFor(String filename) {
      try {
          return new File(buildPath(filename));
      } catch (Throwable ignore) {
      }
      return null;
  }

}
