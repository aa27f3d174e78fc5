/* Stand-in for the React Native host (RN's bridge needs its Android-only native libraries): only what this library calls and what a host uses to drive it. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array backed by a plain Java list. */
public class JavaOnlyArray implements ReadableArray {
  private final List<Object> mBackingList = new ArrayList<>();

  @Override
  public int size() {
    return mBackingList.size();
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) mBackingList.get(index);
  }

  public void pushMap(ReadableMap map) {
    mBackingList.add(map);
  }

  @Override
  public String toString() {
    return mBackingList.toString();
  }
}
