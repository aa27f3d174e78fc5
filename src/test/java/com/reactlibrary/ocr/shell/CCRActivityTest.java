/*
 * Runs the bank card live scan from scanCertification through the recognition dialog to the
 * callback. Instead of waiting for the camera, the tests write a picture to the screen's temp path
 * and call showResultDialog directly, as the detect thread would after a hit. Clicking a dialog
 * button and then deliverResult completes the round trip, because TestHost forwards the screen's
 * result to the React context. One test backdates the scan start time to reach the timeout path
 * instead.
 */
package com.reactlibrary.ocr.shell;

import static com.reactlibrary.TestHost.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.facebook.react.bridge.JavaOnlyMap;
import com.intsig.ccrengine.CCREngine;
import com.reactlibrary.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Job 5: the bank card live scan. */
@RunWith(RobolectricTestRunner.class)
public class CCRActivityTest {

  /**
   * Opens the scan screen for certificate type 2 and asserts, through launchStarted, that the
   * module started CCRActivity.
   */
  private static CCRActivity open(TestHost host) {
    // The fileName "bank" is why the reported uri ends in /camera/bank/bank.webp.
    host.call("OCRTool", "scanCertification", map("certificateType", 2, "fileName", "bank", "onlyRecognize", true));
    return host.launchStarted(CCRActivity.class);
  }

  /** What the detect thread does on a hit: the frame saved as the temp JPEG, then the result dialog. */
  private static CCRActivity recognised(TestHost host, String cardNumber) throws Exception {
    CCRActivity screen = open(host);
    // The confirmed result is saved from this 640x480 temp file, so the file must exist before the
    // dialog is answered.
    Screens.writePicture(Screens.tempPicture(screen), 640, 480);
    // An empty frame buffer is enough, since the dialog is shown here without any detection.
    screen.showResultDialog(new CCREngine.ResultData(1, "招商银行", cardNumber, "12/30", "ZHANG SAN", 1, 11),
        new byte[0], 640, 480, 10);
    return screen;
  }

  @Test
  public void aRecognisedCardConfirmedWithOkReachesTheCallback() throws Exception {
    TestHost host = new TestHost();
    CCRActivity screen = recognised(host, "6225 8801 2345 6789");
    Screens.clickInDialog(DialogInterface.BUTTON_POSITIVE);
    // TestHost's activity passes the result to the React context, which calls the module's
    // callback.
    host.deliverResult(screen);

    // A null first argument means there is no error, and the result map comes second.
    assertNull(host.calls.get(0)[0]);
    JavaOnlyMap result = (JavaOnlyMap) host.calls.get(0)[1];
    assertEquals(3, result.getInt("resultType"));
    assertEquals(2, result.getInt("certificateType"));
    assertEquals("招商银行", result.getString("bankName"));
    assertEquals("6225 8801 2345 6789", result.getString("cardNumber"));
    assertEquals("12/30", result.getString("validDate"));
    assertEquals("ZHANG SAN", result.getString("holderName"));
    // bankCardType and certificationType come back as strings, while certificateType comes back as
    // an int.
    assertEquals("1", result.getString("bankCardType"));
    assertEquals("2", result.getString("certificationType"));
    assertTrue(result.getString("uri").endsWith("/camera/bank/bank.webp"));
  }

  @Test
  public void cancelInTheDialogGoesToTheTrimScreenWhosePictureIsReported() throws Exception {
    TestHost host = new TestHost();
    CCRActivity screen = recognised(host, "6225 8801 2345 6789");
    // The negative button leads to the edit screen instead of returning the read fields, so the
    // result type is 0 and only the picture is reported.
    Screens.clickInDialog(DialogInterface.BUTTON_NEGATIVE);
    Screens.trimInEditScreen(screen);
    host.deliverResult(screen);

    JavaOnlyMap result = (JavaOnlyMap) host.calls.get(0)[1];
    assertEquals(0, result.getInt("resultType"));
    assertTrue(result.getString("uri").endsWith("/camera/bank/bank.webp"));
  }

  @Test
  public void aCardReadWithoutANumberIsReportedWithItsOtherFields() throws Exception {
    TestHost host = new TestHost();
    // A null card number still gives a full result of type 3.
    CCRActivity screen = recognised(host, null);
    Screens.clickInDialog(DialogInterface.BUTTON_POSITIVE);
    host.deliverResult(screen);

    JavaOnlyMap result = (JavaOnlyMap) host.calls.get(0)[1];
    assertEquals(3, result.getInt("resultType"));
    assertEquals("招商银行", result.getString("bankName"));
  }

  @Test
  public void aScanAfterACancelledPickIsReportedAsItsCard() throws Exception {
    TestHost host = new TestHost();
    // Certificate type 0 opens the picture picker first.
    host.call("OCRTool", "scanCertification", map("certificateType", 0, "fileName", "photo"));
    SelectPictureActivity select = host.launchStarted(SelectPictureActivity.class);
    // The picker's own child screen returns RESULT_CANCELED, which finishes the picker with a
    // cancel result of -2.
    shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    host.deliverResult(select);
    // The second scan runs on the same host, so its result becomes the second recorded call.
    CCRActivity screen = recognised(host, "6225 8801 2345 6789");
    Screens.clickInDialog(DialogInterface.BUTTON_POSITIVE);
    host.deliverResult(screen);

    assertEquals(-2, ((JavaOnlyMap) host.calls.get(0)[1]).getInt("resultType"));
    assertEquals(3, ((JavaOnlyMap) host.calls.get(1)[1]).getInt("resultType"));
  }

  @Test
  public void twelveSecondsWithoutACardOfferThePicturePicker() throws Exception {
    TestHost host = new TestHost();
    CCRActivity screen = open(host);
    // Backdating mStartTime by 13000 ms puts the next frame past the 12 second limit.
    Screens.setField(screen, "mStartTime", System.currentTimeMillis() - 13000);
    // 640*480*3/2 = 460800 bytes is the size of one NV21 preview frame at 640x480.
    shadowOf(Screens.camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    Screens.clickInDialog(DialogInterface.BUTTON_POSITIVE);

    // Confirming the offer starts the picker with SELECT_PICTURE as its request code.
    assertEquals(IDCardPreviewRecgActivity.SELECT_PICTURE, shadowOf(screen).peekNextStartedActivityForResult().requestCode);
    TestHost.launchNext(screen, SelectPictureActivity.class);
  }
}
