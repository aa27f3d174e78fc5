/*
 * Registers the shared picker view manager under the JS name AndroidDialogPickerMP. It creates a
 * plain ReactPicker, with all props and events inherited from ReactPickerManager.
 */
package com.reactlibrary.picker;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;

@ReactModule(name = ReactDialogPickerManager.REACT_CLASS)
public class ReactDialogPickerManager extends ReactPickerManager {

  protected static final String REACT_CLASS = "AndroidDialogPickerMP";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected ReactPicker createViewInstance(ThemedReactContext reactContext) {
    return new ReactPicker(reactContext);
  }
}
