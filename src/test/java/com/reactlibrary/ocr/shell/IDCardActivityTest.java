/*
 * Tests IDCardActivity when it is started directly by an Intent with fileName and filePath extras,
 * without the React module. Each test writes a temp picture first. The tests then check the result
 * intent for a confirmed front result, for a refused licence followed by a manual trim, and the
 * screen's state after a failed camera capture.
 */
package com.reactlibrary.ocr.shell;

import static com.reactlibrary.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.intsig.icrecog.sdk.FrontIDCardEntity;
import com.reactlibrary.ocr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the ID card photo screen, started by an app's explicit Intent. */
@RunWith(RobolectricTestRunner.class)
public class IDCardActivityTest {

  /**
   * No TestHost is involved, so the result is read from the screen's shadow instead of a callback.
   */
  private static IDCardActivity open() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), IDCardActivity.class)
        .putExtra("fileName", "id.webp")
        .putExtra("filePath", RuntimeEnvironment.getApplication().getFilesDir() + "/idCard/");
    IDCardActivity screen = Robolectric.buildActivity(IDCardActivity.class, intent).setup().get();
    Screens.writePicture(Screens.tempPicture(screen), 640, 480);
    return screen;
  }

  @Test
  public void aFrontResultConfirmedReturnsItsValuesJoinedByAmpersands() throws Exception {
    IDCardActivity screen = open();
    Screens.invoke(screen, "showIDCardFrontResult",
        new FrontIDCardEntity("张三", "男", "汉", "1990-01-01", "北京市", "11010519491231002X"));
    Screens.clickInDialog(DialogInterface.BUTTON_POSITIVE);

    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // The six front fields are joined with "&" in the order they were given to the entity.
    assertEquals("张三&男&汉&1990-01-01&北京市&11010519491231002X",
        shadowOf(screen).getResultIntent().getStringExtra("return"));
  }

  @Test
  public void aPictureTheCameraCannotTakeLeavesNoProgressDialog() throws Exception {
    IDCardActivity screen = open();
    // With the camera closed the capture cannot start, and the screen must hide its progress
    // dialog and make the button clickable again.
    CameraManager.getInstance().close(null);
    screen.findViewById(R.id.take_picture).performClick();

    assertFalse(((ProgressDialog) Screens.field(screen, "mIndeterminateDialog")).isShowing());
    assertTrue(screen.findViewById(R.id.take_picture).isClickable());
  }

  @Test
  public void aRefusedLicenceReturnsThePictureTrimmedByHand() throws Exception {
    IDCardActivity screen = open();
    Screens.invoke(screen, "doRecogWork", Screens.tempPicture(screen));
    waitFor(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast()));
    Screens.trimInEditScreen(screen);

    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // The result extra is filePath followed by fileName, where the trimmed picture was written.
    assertEquals(RuntimeEnvironment.getApplication().getFilesDir() + "/idCard/id.webp",
        shadowOf(screen).getResultIntent().getStringExtra("result"));
  }
}
