/* Stand-in for the React Native host (RN's bridge needs its Android-only native libraries): only what this library calls and what a host uses to drive it. */
package com.facebook.react.uimanager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.events.EventDispatcher;

/** The host's UI manager: it hands views the host's event dispatcher. */
public class UIManagerModule implements NativeModule {
  private final EventDispatcher mEventDispatcher;

  public UIManagerModule(EventDispatcher eventDispatcher) {
    mEventDispatcher = eventDispatcher;
  }

  @Override
  public String getName() {
    return "UIManager";
  }

  public EventDispatcher getEventDispatcher() {
    return mEventDispatcher;
  }
}
