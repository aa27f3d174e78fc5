/* Stand-in for the React Native host (RN's bridge needs its Android-only native libraries): only what this library calls and what a host uses to drive it. */
package com.facebook.react.uimanager.events;

public abstract class Event<T extends Event> {
  private final int mViewTag;

  protected Event(int viewTag) {
    mViewTag = viewTag;
  }

  public final int getViewTag() {
    return mViewTag;
  }

  public abstract String getEventName();
}
