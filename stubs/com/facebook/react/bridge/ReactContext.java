/* Stand-in for the React Native host (RN's bridge needs its Android-only native libraries): only what this library calls and what a host uses to drive it. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the current activity, the activity event listeners and the native modules by class. */
public class ReactContext extends ContextWrapper {
  private final List<ActivityEventListener> mActivityEventListeners;
  private final Map<Class<?>, NativeModule> mNativeModules;
  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
    mActivityEventListeners = new CopyOnWriteArrayList<>();
    mNativeModules = new ConcurrentHashMap<>();
  }

  protected ReactContext(Context base, ReactContext shared) {
    super(base);
    mActivityEventListeners = shared.mActivityEventListeners;
    mNativeModules = shared.mNativeModules;
    mCurrentActivity = shared.mCurrentActivity;
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  /** The host calls this when its activity comes to the front. */
  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  /** The host forwards its activity's onActivityResult here. */
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  /** The host registers each module it loaded, its own UIManagerModule among them. */
  public void registerNativeModule(NativeModule module) {
    mNativeModules.put(module.getClass(), module);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    return moduleClass.cast(mNativeModules.get(moduleClass));
  }
}
