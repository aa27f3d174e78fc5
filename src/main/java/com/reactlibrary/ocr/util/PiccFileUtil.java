package com.reactlibrary.ocr.util;

import java.io.File;

public class PiccFileUtil {

  /** Deletes a file, or a folder with everything in it. */
  public static void deleteSDFile(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteSDFile(child);
      }
    }
    file.delete();
  }
}
