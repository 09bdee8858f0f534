package net.norneria.android.cache;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files from the least recently modified to the most recent.
 */
class LastModifiedComparator implements Comparator<File> {
  final DiskCache cache;

  LastModifiedComparator(DiskCache cache) {
      this.cache = cache;
  }

  @Override
  public int compare(File a, File b) {
      // Long.compare keeps the order right where a difference cast to int would overflow.
      return Long.compare(a.lastModified(), b.lastModified());
  }
}
