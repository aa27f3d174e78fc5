package com.reactlibrary.ocr.util;

/**
 * The OCR SDKs' app key for a package. The project ships no key, so every SDK init is refused and
 * the screens take their licence-refused paths.
 */
public class KeyUtil {
  public static String getKey(String packageName) {
    return "";
  }
}
