/*
 * Helpers shared by the OCR screen tests: they write a single-colour JPEG, read, write and invoke
 * private members by reflection, send single touches and wait on dialogs. The reflection looks
 * only at members declared by the object's runtime class, so inherited fields and methods are not
 * found. trimInEditScreen chains the other helpers. It waits for the start request, writes the
 * picture at the requested sourceImage path and launches the trim screen. It then waits for the
 * loading dialog to close, clicks the trim button and delivers the result back to the starting
 * screen.
 */
package com.reactlibrary.ocr.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.reactlibrary.TestHost;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** What the OCR screen tests share: pictures, private state, touches and the hand-over between screens. */
final class Screens {

  static void writePicture(String path, int width, int height) throws IOException {
    // The picture is a single colour at JPEG quality 90; the tests check its decoded size.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(200, 120, 40));
    // Creating the parent directories first lets the path sit in a directory that does not exist
    // yet.
    new File(path).getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
  }

  static Object field(Object owner, String name) throws ReflectiveOperationException {
    // getDeclaredField searches only the runtime class, so a field declared in a superclass throws
    // NoSuchFieldException.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** The picture a camera screen takes, and trims, before it reports. */
  static String tempPicture(Object screen) throws ReflectiveOperationException {
    // Both names are read from the screen's own class and joined by plain concatenation.
    return field(screen, "DIR_TEMP") + (String) field(screen, "mPicTemp");
  }

  static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(owner, value);
  }

  static Object fieldQuietly(Object owner, String name) {
    try {
      return field(owner, name);
    } catch (ReflectiveOperationException e) {
      // Rethrowing as an unchecked AssertionError lets this run inside the lambdas passed to
      // waitFor.
      throw new AssertionError(e);
    }
  }

  static void invoke(Object owner, String name, Object argument) throws ReflectiveOperationException {
    // The first declared one-argument method with this name whose parameter type accepts the
    // argument is called. A null argument never matches, and neither does a primitive parameter,
    // because isInstance is false for both.
    for (Method method : owner.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == 1
          && method.getParameterTypes()[0].isInstance(argument)) {
        method.setAccessible(true);
        method.invoke(owner, argument);
        return;
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Waits for a dialog other than a progress dialog to show, and clicks its button. */
  static void clickInDialog(int button) {
    TestHost.waitFor(() -> {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // A ProgressDialog is itself an AlertDialog, so it is skipped to keep a busy indicator from
      // being clicked.
      return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    });
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    TestHost.waitFor(() -> true);
  }

  static Camera camera() throws ReflectiveOperationException {
    return (Camera) field(CameraManager.getInstance(), "camera");
  }

  static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both now, with no meta state; the pooled event is recycled
    // after dispatch.
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  /** The trim screen from started, over a picture at its source path, trimmed with its 裁剪 button. */
  static EditPictureActivity trimInEditScreen(Activity from) throws IOException {
    // Peeking leaves the request queued for launchNext to take.
    TestHost.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
    // The picture must exist, 400 x 300, at the path the screen was asked to open before that
    // screen is launched.
    writePicture(shadowOf(from).peekNextStartedActivityForResult().intent.getStringExtra("sourceImage"), 400, 300);
    EditPictureActivity edit = TestHost.launchNext(from, EditPictureActivity.class);
    // The trim button is clicked only once the loading dialog has closed.
    TestHost.waitFor(() -> !((ProgressDialog) fieldQuietly(edit, "indeterminateDialog")).isShowing());
    edit.findViewById(com.reactlibrary.ocr.R.id.cut_picture).performClick();
    // The screen's result is delivered only after the screen has begun finishing.
    TestHost.waitFor(edit::isFinishing);
    TestHost.deliver(from, edit);
    return edit;
  }

  private Screens() {
  }
}
