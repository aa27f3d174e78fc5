/* Stand-in for the React Native host (RN's bridge needs its Android-only native libraries): only what this library calls and what a host uses to drive it. */
package com.facebook.react.views.picker.events;

import com.facebook.react.uimanager.events.Event;

public class PickerItemSelectEvent extends Event<PickerItemSelectEvent> {
  private final int mPosition;

  public PickerItemSelectEvent(int id, int position) {
    super(id);
    mPosition = position;
  }

  public int getPosition() {
    return mPosition;
  }

  @Override
  public String getEventName() {
    return "topSelect";
  }
}
