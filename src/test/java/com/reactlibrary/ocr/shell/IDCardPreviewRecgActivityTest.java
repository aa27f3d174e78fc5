/*
 * Follows the ID card live scan, opened through scanCertification with certificate type 1. The
 * recognition step is bypassed by calling resolveResult by reflection with a ResultData that names
 * a trimmed picture in the screen's DIR_TEMP folder. confirm() then clicks the dialog's positive
 * button and returns the callback's result map. Other tests cover the licence refusal, which moves
 * to the trim screen without any test input, and DetectThread.isMatch's corner rule.
 */
package com.reactlibrary.ocr.shell;

import static com.reactlibrary.TestHost.map;
import static com.reactlibrary.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.facebook.react.bridge.JavaOnlyMap;
import com.intsig.idcardscan.sdk.ResultData;
import com.reactlibrary.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 4: the ID card live scan, from scanCertification to the callback. */
@RunWith(RobolectricTestRunner.class)
public class IDCardPreviewRecgActivityTest {

  /**
   * The fileName "id" is why the reported uri ends in /camera/idCard/id.webp.
   */
  private static IDCardPreviewRecgActivity open(TestHost host) {
    host.call("OCRTool", "scanCertification", map("certificateType", 1, "fileName", "id", "onlyRecognize", true));
    return host.launchStarted(IDCardPreviewRecgActivity.class);
  }

  /** Hands the screen a result as the SDK would after a hit, and confirms the dialog. */
  private static JavaOnlyMap confirm(TestHost host, IDCardPreviewRecgActivity screen, ResultData data) throws Exception {
    // Called by reflection as the SDK would call it after a hit.
    Screens.invoke(screen, "resolveResult", data);
    Screens.clickInDialog(DialogInterface.BUTTON_POSITIVE);
    host.deliverResult(screen);
    // confirm reads only the first call, so each test must start from a fresh host.
    assertNull(host.calls.get(0)[0]);
    return (JavaOnlyMap) host.calls.get(0)[1];
  }

  @Test
  public void aFrontResultReachesTheCallbackAndTheTrimmedPictureIsKept() throws Exception {
    TestHost host = new TestHost();
    IDCardPreviewRecgActivity screen = open(host);
    String tempDir = (String) Screens.field(screen, "DIR_TEMP");
    // The temp picture's path is DIR_TEMP followed by mPicTemp, both read from the screen.
    String tempPicture = tempDir + Screens.field(screen, "mPicTemp");
    String trimmed = tempDir + "sdk_trim.jpg";
    Screens.writePicture(trimmed, 320, 200);
    // The bytes are kept so the test can later check that the temp picture ends up identical to
    // them.
    byte[] picture = Files.readAllBytes(new File(trimmed).toPath());

    // A true first argument marks a front side, so the back fields stay null.
    JavaOnlyMap result = confirm(host, screen, new ResultData(true, "张三", "男", "汉", "1990-01-01",
        "北京市", "11010519491231002X", null, null, trimmed));

    // A front result has type 1 and a back result has type 2, and certificateType stays 1 for
    // both.
    assertEquals(1, result.getInt("resultType"));
    assertEquals(1, result.getInt("certificateType"));
    assertEquals("front", result.getString("side"));
    assertEquals("张三", result.getString("name"));
    assertEquals("汉", result.getString("nationality"));
    assertEquals("11010519491231002X", result.getString("IDNumber"));
    assertTrue(result.getString("uri").endsWith("/camera/idCard/id.webp"));
    assertTrue(new File(result.getString("uri").substring("file:////".length())).length() > 0);
    // ConvertImageTask's round trip through the _IDReg folder keeps the picture in the temp folder.
    assertArrayEquals(picture, Files.readAllBytes(new File(tempPicture).toPath()));
  }

  @Test
  public void aBackResultReachesTheCallbackAsTheBackSide() throws Exception {
    TestHost host = new TestHost();
    IDCardPreviewRecgActivity screen = open(host);
    String trimmed = Screens.field(screen, "DIR_TEMP") + "sdk_trim.jpg";
    Screens.writePicture(trimmed, 320, 200);

    // A false first argument marks a back side, which carries only the issuing authority and the
    // validity period.
    JavaOnlyMap result = confirm(host, screen, new ResultData(false, null, null, null, null, null, null,
        "北京市公安局", "2010.01.01-2030.01.01", trimmed));

    assertEquals(2, result.getInt("resultType"));
    assertEquals("back", result.getString("side"));
    assertEquals("北京市公安局", result.getString("issuingAuthority"));
    assertEquals("2010.01.01-2030.01.01", result.getString("validDate"));
  }

  @Test
  public void aRefusedLicenceGoesToTheTrimScreenAndItsPictureReachesTheCallback() throws Exception {
    TestHost host = new TestHost();
    IDCardPreviewRecgActivity screen = open(host);
    // The refusal happens without any test input, so the test waits until the screen starts its
    // next activity.
    waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("授权失败"));

    Screens.trimInEditScreen(screen);
    host.deliverResult(screen);

    JavaOnlyMap result = (JavaOnlyMap) host.calls.get(0)[1];
    // The picture trimmed by hand is reported with type 0.
    assertEquals(0, result.getInt("resultType"));
    assertEquals(1, result.getInt("certificateType"));
    assertTrue(result.getString("uri").endsWith("/camera/idCard/id.webp"));
  }

  @Test
  public void isMatchNeedsThreeCornersNearTheFrameAndRejectsTheDegenerateBorder() throws Exception {
    IDCardPreviewRecgActivity screen = open(new TestHost());
    // DetectThread is an inner class, so it needs an instance of the screen.
    IDCardPreviewRecgActivity.DetectThread thread = screen.new DetectThread();
    // Corners after rotation, compared with (bottom, left), (bottom, right), (top, right), (top, left).
    int top = 90, left = 203, bottom = 630, right = 1076;
    // Every corner sits on the frame, except that the top-left x is left + 1.
    int[] onFrame = {bottom, left, bottom, right, top, right, top, left + 1};
    assertTrue(thread.isMatch(top, left, bottom, right, onFrame));
    // One corner 400 off still passes, because three corners remain near the frame.
    int[] oneCornerOff = {bottom, left, bottom, right, top, right + 400, top, left + 1};
    assertTrue(thread.isMatch(top, left, bottom, right, oneCornerOff));
    // With two corners off, only two are near the frame and the match fails.
    int[] twoCornersOff = {bottom, left, bottom, right + 400, top, right + 400, top, left + 1};
    assertFalse(thread.isMatch(top, left, bottom, right, twoCornersOff));
    // Placing all four corners exactly on the frame is the degenerate border that isMatch rejects,
    // which is why the other arrays use left + 1.
    int[] degenerate = {bottom, left, bottom, right, top, right, top, left};
    assertFalse(thread.isMatch(top, left, bottom, right, degenerate));
  }
}
