/* Stand-in for the React Native host (RN's bridge needs its Android-only native libraries): only what this library calls and what a host uses to drive it. */
package com.facebook.react.uimanager.events;

/** Implemented by the host, which sends each event on to JavaScript. */
public interface EventDispatcher {
  void dispatchEvent(Event event);
}
