/*
 * Tells the React Native host what to register: the face recognition and OCR native modules and
 * the dialog and dropdown picker view managers. The host calls each method once with its context
 * and registers every element of the list returned.
 */
package com.reactlibrary;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.reactlibrary.ocr.RNMpOcrLibraryModule;
import com.reactlibrary.picker.ReactDialogPickerManager;
import com.reactlibrary.picker.ReactDropdownPickerManager;

import java.util.Arrays;
import java.util.List;

/**
 * What the host app registers: the native modules faceTool and OCRTool, and the view managers
 * AndroidDialogPickerMP and AndroidDropdownPickerMP.
 */
public class RNReactNativeFaceRecognitionPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // The modules are built with the context; the host registers them under the names their
    // getName returns.
    return Arrays.<NativeModule>asList(
        new RNReactNativeFaceRecognitionModule(reactContext),
        new RNMpOcrLibraryModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The view managers take no context; each one makes its views when the host asks.
    return Arrays.<ViewManager>asList(
        new ReactDialogPickerManager(),
        new ReactDropdownPickerManager());
  }
}
