/* Stand-in for the React Native host (RN's bridge needs its Android-only native libraries): only what this library calls and what a host uses to drive it. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public abstract class ViewManager<T extends View> {

  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  protected void addEventEmitters(ThemedReactContext reactContext, T view) {
  }

  protected void onAfterUpdateTransaction(T view) {
  }

  /** What the host does to make a view: the instance, then its event emitters. */
  public T createView(ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    addEventEmitters(reactContext, view);
    return view;
  }

  /** What the host does with one batch of props: each named @ReactProp setter, then onAfterUpdateTransaction. */
  public void updateProperties(T view, ReadableMap props) {
    Iterator<String> keys = props.keySetIterator();
    while (keys.hasNext()) {
      String key = keys.next();
      Method setter = findSetter(key);
      if (setter == null) {
        continue;
      }
      try {
        setter.invoke(this, view, valueOf(setter, props, key));
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      } catch (InvocationTargetException e) {
        throw new IllegalStateException(e.getCause());
      }
    }
    onAfterUpdateTransaction(view);
  }

  private Method findSetter(String propName) {
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop != null && prop.name().equals(propName)) {
        return method;
      }
    }
    return null;
  }

  private static Object valueOf(Method setter, ReadableMap props, String key) {
    ReactProp prop = setter.getAnnotation(ReactProp.class);
    Class<?> type = setter.getParameterTypes()[1];
    boolean isNull = props.isNull(key);
    if (type == boolean.class) {
      return isNull ? prop.defaultBoolean() : props.getBoolean(key);
    } else if (type == int.class) {
      return isNull ? prop.defaultInt() : props.getInt(key);
    } else if (type == Integer.class) {
      return isNull ? null : props.getInt(key);
    } else if (type == ReadableArray.class) {
      return isNull ? null : props.getArray(key);
    }
    return isNull ? null : props.getString(key);
  }
}
