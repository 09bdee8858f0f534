/*
 * Trims a DiskCache on a background thread. It first deletes files older than the cache's age
 * limit. When maxSize is positive, it then totals the remaining files and deletes them in the
 * order set by LastModifiedComparator until the total fits. It reads the cache's dir, maxSize and
 * isExpired. Every failure is swallowed, so a trim that goes wrong just stops early.
 */
package net.norneria.android.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class CacheTrimmer implements Runnable {
  final DiskCache cache;

  CacheTrimmer(DiskCache cache) {
      this.cache = cache;
  }

  @Override
  public void run() {
      try {
          File dir = cache.dir;
          if (!dir.exists()) {
              if (!dir.mkdirs()) {
                  return;
              }
          }
          File[] files = cache.listFiles();
          if (files == null) {
              return;
          }
          List<File> fileList = new ArrayList<File>();
          long totalSize = 0;
          for (int i = 0; i < files.length; i++) {
              File f = files[i];
              if (cache.isExpired(f)) {
                  try {
                      f.delete();
                  } catch (Throwable ignore) {
                  }
              } else {
                  if (!f.exists()) {
                      continue;
                  }
                  // With no positive size limit, no file is listed or counted, so the loop below
                  // exits at once.
                  if (cache.maxSize == -1) {
                      continue;
                  }
                  if (cache.maxSize <= 0) {
                      continue;
                  }
                  totalSize += f.length();
                  fileList.add(f);
              }
          }
          Collections.sort(fileList, new LastModifiedComparator(cache));
          Iterator<File> it = fileList.iterator();
          // Caps the loop at about ten thousand deletions, so one pass has a bounded length.
          int count = 10000;
          while (true) {
              // With maxSize 100 and sorted files of 60, 50 and 40 bytes (total 150), only the
              // 60-byte file is removed, leaving 90.
              if (totalSize <= cache.maxSize) {
                  break;
              }
              if (!it.hasNext()) {
                  break;
              }
              try {
                  File f = it.next();
                  // The length is read before deletion, since a deleted file reports zero.
                  totalSize -= f.length();
                  it.remove();
                  try {
                      f.delete();
                  } catch (Throwable ignore) {
                  }
              } catch (Throwable ignore) {
              }
              count--;
              if (count < 0) {
                  break;
              }
          }
      } catch (Throwable ignore) {
      }
  }
}
