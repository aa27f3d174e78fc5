/*
 * Tests the household register screen through scanCertification, with certificate type 3. Some
 * tests call its result and recognition methods by reflection, using a temp picture written
 * beforehand instead of the camera. They then follow a confirmed result, a refused licence that
 * leads to the trim screen, a camera picture that cannot be saved, a back press and a failed save.
 * The tests that reach the callback check what arrives there through deliverResult.
 */
package com.reactlibrary.ocr.shell;

import static com.reactlibrary.TestHost.map;
import static com.reactlibrary.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.facebook.react.bridge.JavaOnlyMap;
import com.intsig.hrrecog.sdk.CardEntity;
import com.reactlibrary.TestHost;
import com.reactlibrary.ocr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 6, and job 9's cancel and error results, on the household register screen. */
@RunWith(RobolectricTestRunner.class)
public class HRCardActivityTest {

  private static HRCardActivity open(TestHost host) {
    // The fileName "hr" is why the reported uri ends in /camera/hrCard/hr.webp.
    host.call("OCRTool", "scanCertification", map("certificateType", 3, "fileName", "hr", "onlyRecognize", true));
    return host.launchStarted(HRCardActivity.class);
  }

  @Test
  public void aRecognisedRegisterConfirmedReachesTheCallback() throws Exception {
    TestHost host = new TestHost();
    HRCardActivity screen = open(host);
    Screens.writePicture(Screens.tempPicture(screen), 640, 480);
    // Called by reflection with a filled CardEntity, as a successful recognition would do.
    Screens.invoke(screen, "showHRCardResult", new CardEntity("张三", "男", "汉", "1990年1月1日", "北京", "11010519491231002X"));
    Screens.clickInDialog(DialogInterface.BUTTON_POSITIVE);
    host.deliverResult(screen);

    JavaOnlyMap result = (JavaOnlyMap) host.calls.get(0)[1];
    // A confirmed register result has type 4, and each entity field comes back under its own key.
    assertEquals(4, result.getInt("resultType"));
    assertEquals(3, result.getInt("certificateType"));
    assertEquals("张三", result.getString("name"));
    assertEquals("男", result.getString("gender"));
    assertEquals("汉", result.getString("nationality"));
    assertEquals("1990年1月1日", result.getString("birthDate"));
    assertEquals("北京", result.getString("nativePlace"));
    assertEquals("11010519491231002X", result.getString("IDNumber"));
    assertTrue(result.getString("uri").endsWith("/camera/hrCard/hr.webp"));
  }

  @Test
  public void aRefusedLicenceGoesToTheTrimScreenWhosePictureIsReported() throws Exception {
    TestHost host = new TestHost();
    HRCardActivity screen = open(host);
    Screens.writePicture(Screens.tempPicture(screen), 640, 480);
    // Recognition runs on the temp picture, and the test waits for the toast shown on refusal
    // before trimming by hand.
    Screens.invoke(screen, "doRecogWork", Screens.tempPicture(screen));
    waitFor(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast()));
    Screens.trimInEditScreen(screen);
    host.deliverResult(screen);

    JavaOnlyMap result = (JavaOnlyMap) host.calls.get(0)[1];
    // A picture trimmed by hand is reported with type 0 and no read fields.
    assertEquals(0, result.getInt("resultType"));
    assertTrue(result.getString("uri").endsWith("/camera/hrCard/hr.webp"));
  }

  @Test
  public void aCameraPictureThatCannotBeSavedIsReported() {
    HRCardActivity screen = open(new TestHost());
    // The click leads to a warning dialog, and the test passes once a dialog with that title is
    // showing.
    screen.findViewById(R.id.take_picture).performClick();
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && "敬告".equals(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
  }

  @Test
  public void backReportsACancelAndAFailedSaveReportsAnError() throws Exception {
    TestHost host = new TestHost();
    HRCardActivity screen = open(host);
    // Back finishes the screen with a cancel result: type -2, with certificateType still set and
    // no error argument.
    screen.onBackPressed();
    host.deliverResult(screen);
    assertNull(host.calls.get(0)[0]);
    JavaOnlyMap cancel = (JavaOnlyMap) host.calls.get(0)[1];
    assertEquals(-2, cancel.getInt("resultType"));
    assertEquals(3, cancel.getInt("certificateType"));

    // A folder stands where the picture goes: neither the WebP conversion nor its copy fallback can write it.
    HRCardActivity failing = open(host);
    Screens.writePicture(Screens.tempPicture(failing), 640, 480);
    new File((String) Screens.field(failing, "mTakePicPath")).mkdirs();
    Screens.invoke(failing, "showHRCardResult", new CardEntity("张三", "男", "汉", "1990年1月1日", "北京", "11010519491231002X"));
    // No dialog click is needed here, because the failed save finishes the screen by itself.
    waitFor(failing::isFinishing);
    host.deliverResult(failing);
    // On failure the map moves to the first, error argument, the second is null, and resultType is
    // the string "-1" rather than an int.
    JavaOnlyMap error = (JavaOnlyMap) host.calls.get(1)[0];
    assertNull(host.calls.get(1)[1]);
    assertEquals("图片保存出错！", error.getString("errorMessage"));
    assertEquals("-1", error.getString("resultType"));
    assertEquals(3, error.getInt("certificateType"));
  }
}
