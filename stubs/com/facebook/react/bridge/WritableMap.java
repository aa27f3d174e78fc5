/* Stand-in for the React Native host (RN's bridge needs its Android-only native libraries): only what this library calls and what a host uses to drive it. */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putBoolean(String key, boolean value);

  void putInt(String key, int value);

  void putString(String key, String value);

  void putNull(String key);

  void putArray(String key, ReadableArray value);
}
