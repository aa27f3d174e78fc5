package com.reactlibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Does the React Native host's part for the tests: an activity, the context, the package loaded and registered. */
public class TestHost {

  public static class HostActivity extends Activity {
    ReactApplicationContext reactContext;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      reactContext.onActivityResult(this, requestCode, resultCode, data);
    }
  }

  public final HostActivity activity;
  public final ReactApplicationContext context;
  public final Map<String, NativeModule> modules = new HashMap<>();
  public final Map<String, ViewManager> viewManagers = new HashMap<>();
  public final List<Event> events = new ArrayList<>();
  public final List<Object[]> calls = new ArrayList<>();

  public TestHost() {
    activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    context = new ReactApplicationContext(activity.getApplicationContext());
    activity.reactContext = context;
    context.onHostResume(activity);
    context.registerNativeModule(new UIManagerModule(events::add));
    RNReactNativeFaceRecognitionPackage reactPackage = new RNReactNativeFaceRecognitionPackage();
    for (NativeModule module : reactPackage.createNativeModules(context)) {
      context.registerNativeModule(module);
      modules.put(module.getName(), module);
    }
    for (ViewManager manager : reactPackage.createViewManagers(context)) {
      viewManagers.put(manager.getName(), manager);
    }
  }

  /** Calls a module's @ReactMethod as JS would, with a callback that records its arguments. */
  public void call(String module, String method, JavaOnlyMap options) {
    Callback callback = args -> calls.add(args);
    try {
      for (Method m : modules.get(module).getClass().getMethods()) {
        if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
          m.invoke(modules.get(module), options, callback);
          return;
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    throw new AssertionError("no method " + method);
  }

  /** The screen the host was asked to start, launched as Android would launch it. */
  public <T extends Activity> T launchStarted(Class<T> screen) {
    return launchNext(activity, screen);
  }

  /** Hands the result a finished screen set back to the host, as Android would. */
  public void deliverResult(Activity screen) {
    deliver(activity, screen);
  }

  /** The screen that from asked for, launched as Android would launch it. */
  public static <T extends Activity> T launchNext(Activity from, Class<T> screen) {
    Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
    assertTrue("started " + intent, intent.getComponent().getClassName().equals(screen.getName()));
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  /** Hands a finished screen's result back to the screen that started it. */
  public static void deliver(Activity from, Activity finished) {
    assertTrue(finished.isFinishing());
    shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
        shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
  }

  public static JavaOnlyMap map(Object... keysAndValues) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object value = keysAndValues[i + 1];
      String key = (String) keysAndValues[i];
      if (value instanceof String) {
        map.putString(key, (String) value);
      } else if (value instanceof Integer) {
        map.putInt(key, (Integer) value);
      } else if (value instanceof Boolean) {
        map.putBoolean(key, (Boolean) value);
      } else if (value instanceof com.facebook.react.bridge.ReadableArray) {
        map.putArray(key, (com.facebook.react.bridge.ReadableArray) value);
      } else {
        map.putNull(key);
      }
    }
    return map;
  }

  /** Runs the main looper until the condition holds, letting background threads work in between. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("timed out");
  }
}
