/*
 * Drives the OCR module's picture-picking job and its bottom menu through a test host under
 * Robolectric, then checks what reaches the JavaScript callback. The pick helper calls
 * scanCertification and launches the picker screen. It answers that screen's content request with
 * a generated JPEG and opens the crop screen. Each crop test confirms the crop, delivers the crop
 * screen's result to the picker screen, then delivers the picker screen's result to the host, in
 * that order, before reading host.calls. The menu test clicks buttons in the latest shown dialog
 * and reads the request each one starts from the host activity.
 */
package com.reactlibrary.ocr.shell;

import static com.reactlibrary.TestHost.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.reactlibrary.TestHost;
import com.reactlibrary.ocr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Jobs 2 and 3: a picked picture cropped in CutPicture, and the BottomMenu's three buttons. */
@RunWith(RobolectricTestRunner.class)
public class PictureAndMenuTest {

  /**
   * The picker screen the last pick launched, kept so that the crop screen's result and then its
   * own result can be delivered back in turn.
   */
  private SelectPictureActivity select;

  /** Starts job 2 for fileName, picks a width x height JPEG in the system picker, and opens CutPicture. */
  private CutPicture pick(TestHost host, String fileName, int width, int height) throws Exception {
    host.call("OCRTool", "scanCertification", map("certificateType", 0, "fileName", fileName));
    select = host.launchStarted(SelectPictureActivity.class);

    // The picker screen must already have asked for content, since receiveResult answers that
    // exact intent.
    Intent picker = shadowOf(select).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    // The picture sits in the app's cache directory so that a file URI can point at it.
    File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
    Screens.writePicture(picked.getPath(), width, height);
    // RESULT_OK with the file URI as data plays the user choosing that file in the system picker.
    shadowOf(select).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    return TestHost.launchNext(select, CutPicture.class);
  }

  @Test
  public void aPickedPictureIsCroppedToTheDraggedFrameAndReachesTheCallback() throws Exception {
    TestHost host = new TestHost();
    CutPicture cut = pick(host, "photo", 300, 400);
    DetectView frame = cut.findViewById(R.id.detectview);
    Rect before = frame.getFramingRect();
    // A press and a first move on the centre of the frame's top edge, then a move and a release 20
    // pixels lower, drag that edge down by 20, as the next assert checks.
    int x = before.centerX();
    Screens.touch(frame, MotionEvent.ACTION_DOWN, x, before.top);
    Screens.touch(frame, MotionEvent.ACTION_MOVE, x, before.top);
    Screens.touch(frame, MotionEvent.ACTION_MOVE, x, before.top + 20);
    Screens.touch(frame, MotionEvent.ACTION_UP, x, before.top + 20);
    assertEquals(before.top + 20, frame.getFramingRect().top);
    cut.findViewById(R.id.ok).performClick();
    // Results travel up one screen at a time: from the crop screen to the picker screen, then from
    // the picker screen to the host's callback.
    TestHost.deliver(select, cut);
    host.deliverResult(select);

    // The callback's first argument is the error and the second is the result map; on success the
    // error is null.
    Object[] args = host.calls.get(0);
    assertNull(args[0]);
    JavaOnlyMap result = (JavaOnlyMap) args[1];
    assertEquals(0, result.getInt("resultType"));
    assertEquals(0, result.getInt("certificateType"));
    String uri = result.getString("uri");
    assertTrue(uri, uri.startsWith("file:////") && uri.endsWith("/camera/selectPicture/photo.jpg"));
    // Removing the nine-character prefix from the URI gives the path that BitmapFactory decodes.
    Bitmap crop = BitmapFactory.decodeFile(uri.substring("file:////".length()));
    // uriPng holds the whole picture at its picked size, while uri holds only the cropped part.
    Bitmap whole = BitmapFactory.decodeFile(result.getString("uriPng").substring("file:////".length()));
    assertEquals(300, whole.getWidth());
    assertEquals(400, whole.getHeight());
    assertEquals(300, crop.getWidth());
    // The expected height scales the frame's height from view pixels to picture pixels. The
    // formula takes the shown picture as frame-wide, so it is (int)(400.0 / 300 * width) pixels
    // tall. For a 240-pixel-wide frame that is 320, and a 200-pixel-tall frame then gives 200 *
    // 400 / 320 = 250 rows.
    assertEquals((int) (frame.getFramingRect().height() * 400.0 / ((int) (400.0 / 300 * before.width()))), crop.getHeight());
  }

  @Test
  public void aWidePictureConfirmedAsItOpensIsCroppedWithinIt() throws Exception {
    TestHost host = new TestHost();
    CutPicture cut = pick(host, "wide", 500, 250);
    cut.findViewById(R.id.ok).performClick();
    TestHost.deliver(select, cut);
    host.deliverResult(select);

    JavaOnlyMap result = (JavaOnlyMap) host.calls.get(0)[1];
    assertEquals(0, result.getInt("resultType"));
    Bitmap crop = BitmapFactory.decodeFile(result.getString("uri").substring("file:////".length()));
    assertEquals(500, crop.getWidth());
    assertTrue(crop.getHeight() + " tall", crop.getHeight() > 0 && crop.getHeight() <= 250);
  }

  @Test
  public void aCancelledPickReportsACancel() {
    TestHost host = new TestHost();
    host.call("OCRTool", "scanCertification", map("certificateType", 0, "fileName", "photo"));
    SelectPictureActivity select = host.launchStarted(SelectPictureActivity.class);
    // RESULT_CANCELED with null data ends the job; the cancel arrives as resultType -2 in the
    // second callback argument.
    shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    host.deliverResult(select);

    JavaOnlyMap result = (JavaOnlyMap) host.calls.get(0)[1];
    assertEquals(-2, result.getInt("resultType"));
  }

  /**
   * The menu must be showing before the click, and the click must close it.
   */
  private static void clickInMenu(int button) {
    Dialog menu = ShadowDialog.getLatestDialog();
    assertTrue(menu.isShowing());
    menu.findViewById(button).performClick();
    assertTrue(!menu.isShowing());
  }

  @Test
  public void theMenuButtonsStartOcrOrThePickerOrCancel() {
    TestHost host = new TestHost();
    host.call("OCRTool", "scanCertification", map("certificateType", 2, "fileName", "bank"));
    clickInMenu(R.id.ocr);
    ShadowActivity.IntentForResult ocr = shadowOf(host.activity).getNextStartedActivityForResult();
    assertEquals(CCRActivity.class.getName(), ocr.intent.getComponent().getClassName());
    assertEquals(2, ocr.requestCode);
    assertEquals("bank.webp", ocr.intent.getStringExtra("fileName"));

    // The earlier request was already taken off the queue, so the next read returns this call's
    // request.
    host.call("OCRTool", "scanCertification", map("certificateType", 3, "fileName", "hr"));
    clickInMenu(R.id.select_picture);
    ShadowActivity.IntentForResult pick = shadowOf(host.activity).getNextStartedActivityForResult();
    assertEquals(SelectPictureActivity.class.getName(), pick.intent.getComponent().getClassName());
    assertEquals(3, pick.requestCode);
    assertEquals("hr.jpg", pick.intent.getStringExtra("fileName"));

    host.call("OCRTool", "scanCertification", map("certificateType", 1, "fileName", "id"));
    clickInMenu(R.id.btn_cancel);
    // Only the cancel has invoked the callback, so it is the first recorded call. Its error map
    // carries resultType as the string "-2", unlike the int in the picker's cancel, and the result
    // argument is null.
    JavaOnlyMap error = (JavaOnlyMap) host.calls.get(0)[0];
    assertEquals("-2", error.getString("resultType"));
    assertEquals(1, error.getInt("certificateType"));
    assertNull(host.calls.get(0)[1]);
  }
}
