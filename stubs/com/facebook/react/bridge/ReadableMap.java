/* Stand-in for the React Native host (RN's bridge needs its Android-only native libraries): only what this library calls and what a host uses to drive it. */
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  boolean getBoolean(String name);

  int getInt(String name);

  String getString(String name);

  ReadableArray getArray(String name);

  java.util.Iterator<String> keySetIterator();
}
