/*
 * Builds CCRActivity directly with fileName and filePath extras and checks the camera work it
 * rests on. It checks that the frame rect from the CameraManager singleton matches the
 * DetectView's rect and the reminder's height, and that previewing has started. A preview frame
 * must lead to a detect thread being created. Pausing must release the camera, and destroying must
 * end that thread.
 */
package com.reactlibrary.ocr.shell;

import static com.reactlibrary.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.widget.TextView;

import com.reactlibrary.ocr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The camera the screens rest on: frame rect, preview frames, release. */
@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

  @Test
  public void theFrameIsShownAndPreviewFramesReachTheScreenUntilItPausesAndItsThreadEndsAtDestroy() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCRActivity.class)
        .putExtra("fileName", "bank.webp")
        .putExtra("filePath", RuntimeEnvironment.getApplication().getFilesDir() + "/bank/");
    // setup() takes the activity through create, start and resume, which opens the camera and
    // starts the preview.
    ActivityController<CCRActivity> controller = Robolectric.buildActivity(CCRActivity.class, intent).setup();
    CCRActivity screen = controller.get();
    Camera camera = Screens.camera();

    // Screen 320x470 in landscape terms 470x320, preview 640x480: a frame 4/5 of the width, centred.
    Rect frame = CameraManager.getInstance().getFrameRect();
    // Left is 47 = (470 - 376) / 2 and right is 423 = 47 + 376, where 376 is 4/5 of 470.
    assertEquals(new Rect(47, 52, 423, 267), frame);
    assertEquals(frame, ((DetectView) screen.findViewById(R.id.detect_preview)).getFramingRect());
    // The reminder text fills the space above the frame, so its height equals the frame's top.
    assertEquals(52, ((TextView) screen.findViewById(R.id.reminder)).getHeight());
    assertTrue(shadowOf(camera).isPreviewing());

    shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    // The detect thread is created lazily, so the test waits for the field to be set off the main
    // looper.
    waitFor(() -> Screens.fieldQuietly(screen, "mDetectThread") != null);

    controller.pause();
    assertTrue(shadowOf(camera).isReleased());
    // The thread is read before destroy so that its liveness can be checked afterwards.
    Thread detect = (Thread) Screens.field(screen, "mDetectThread");
    controller.destroy();
    assertFalse(detect.isAlive());
  }
}
