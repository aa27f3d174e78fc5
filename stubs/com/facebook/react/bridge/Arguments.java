/* Stand-in for the React Native host (RN's bridge needs its Android-only native libraries): only what this library calls and what a host uses to drive it. */
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
