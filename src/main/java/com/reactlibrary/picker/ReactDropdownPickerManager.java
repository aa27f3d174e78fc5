/*
 * Registers the shared picker view manager under the JS name AndroidDropdownPickerMP. It builds
 * the same ReactPicker as the dialog variant, so only the registered name differs.
 */
package com.reactlibrary.picker;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;

@ReactModule(name = ReactDropdownPickerManager.REACT_CLASS)
public class ReactDropdownPickerManager extends ReactPickerManager {

  protected static final String REACT_CLASS = "AndroidDropdownPickerMP";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected ReactPicker createViewInstance(ThemedReactContext reactContext) {
    return new ReactPicker(reactContext);
  }

}
