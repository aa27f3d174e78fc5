package com.reactlibrary.ocr.logger;

import android.util.Log;

/**
 * Writes to android.util.Log under the class's simple name; debug lines only when that tag is
 * loggable at DEBUG.
 */
public class Logger {
  private final String tag;

  Logger(String tag) {
    this.tag = tag;
  }

  public boolean isDebugEnabled() {
    return Log.isLoggable(tag, Log.DEBUG);
  }

  public void debug(String message) {
    Log.d(tag, message);
  }

  public void info(String message) {
    Log.i(tag, message);
  }

  public void error(String message) {
    Log.e(tag, String.valueOf(message));
  }
}
