/*
 * Tests the manual trim screen, which is started with a source picture path and a destination
 * path. open() waits until the indeterminate loading dialog is hidden before the tests touch the
 * ImageEditView. Corner drags change the region it reports, and isCanTrim says whether that region
 * can be cut. A click on cut_picture finishes the screen. The tests then check the result code and
 * the destination file, which holds a trimmed WebP for a real picture or a byte-for-byte copy for
 * anything else.
 */
package com.reactlibrary.ocr.shell;

import static com.reactlibrary.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.intsig.view.ImageEditView;
import com.reactlibrary.ocr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 8: the manual trim screen. */
@RunWith(RobolectricTestRunner.class)
public class EditPictureActivityTest {
  /**
   * All files live in the app's files directory, so each test writes its own source before opening
   * the screen.
   */
  private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
  private final File source = new File(dir, "source.jpg");
  private final File dist = new File(dir, "dist.webp");

  private EditPictureActivity open() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPictureActivity.class)
        .putExtra("sourceImage", source.getPath())
        .putExtra("distImage", dist.getPath());
    EditPictureActivity edit = Robolectric.buildActivity(EditPictureActivity.class, intent).setup().get();
    // Touching the view before loading ends would act on an empty region, so the test waits for
    // the dialog first.
    waitFor(() -> !((ProgressDialog) Screens.fieldQuietly(edit, "indeterminateDialog")).isShowing());
    return edit;
  }

  /**
   * A down, move and up sequence in view coordinates, which moves the corner nearest the start
   * point.
   */
  private static void drag(ImageEditView view, float fromX, float fromY, float toX, float toY) {
    Screens.touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
    Screens.touch(view, MotionEvent.ACTION_MOVE, toX, toY);
    Screens.touch(view, MotionEvent.ACTION_UP, toX, toY);
  }

  @Test
  public void draggedCornersTrimThePictureIntoAWebp() throws Exception {
    Screens.writePicture(source.getPath(), 400, 300);
    EditPictureActivity edit = open();
    ImageEditView view = edit.findViewById(R.id.image_trim_view);
    // The region starts as the whole picture, with corners clockwise from the top left as x,y
    // pairs: (0,0), (400,0), (400,300), (0,300).
    assertArrayEquals(new int[]{0, 0, 400, 0, 400, 300, 0, 300}, view.getRegion(false));
    int w = view.getWidth(), h = view.getHeight();
    // The two drags move both left corners a quarter of the view width to the right, so region[0]
    // and region[6], the two left x values, stay equal.
    drag(view, 0, 0, w / 4f, 0);
    drag(view, 0, h, w / 4f, h);
    int[] region = view.getRegion(false);
    assertTrue(region[0] > 0 && region[0] == region[6]);
    assertTrue(view.isCanTrim(0));

    edit.findViewById(R.id.cut_picture).performClick();
    // The trim completes asynchronously, and waitFor idles the looper until the screen finishes.
    waitFor(edit::isFinishing);

    assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("result", false));
    byte[] webp = Files.readAllBytes(dist.toPath());
    // A WebP file starts with "RIFF" and carries "WEBP" at bytes 8 to 11.
    assertEquals("RIFF", new String(webp, 0, 4, StandardCharsets.US_ASCII));
    assertEquals("WEBP", new String(webp, 8, 4, StandardCharsets.US_ASCII));
    Bitmap trimmed = BitmapFactory.decodeFile(dist.getPath());
    // Only the left edge moved, so the width shrinks by region[0] and the height stays at 300.
    assertEquals(400 - region[0], trimmed.getWidth());
    assertEquals(300, trimmed.getHeight());
  }

  @Test
  public void aCornerDraggedAcrossTheRegionMakesItUntrimmable() throws Exception {
    Screens.writePicture(source.getPath(), 400, 300);
    EditPictureActivity edit = open();
    ImageEditView view = edit.findViewById(R.id.image_trim_view);
    // Dragging the top-left corner to the view's far corner crosses the region, so the shape can
    // no longer be trimmed.
    drag(view, 0, 0, view.getWidth(), view.getHeight());
    assertFalse(view.isCanTrim(0));
  }

  @Test
  public void aSourceThatIsNoPictureIsCopiedAsItIsAndTheTrimIsCancelled() throws Exception {
    // These bytes do not decode as an image, so the screen copies them unchanged and reports
    // RESULT_CANCELED.
    byte[] notAPicture = "not a picture".getBytes(StandardCharsets.UTF_8);
    Files.write(source.toPath(), notAPicture);
    EditPictureActivity edit = open();
    edit.findViewById(R.id.cut_picture).performClick();
    waitFor(edit::isFinishing);

    assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    assertTrue(Arrays.equals(notAPicture, Files.readAllBytes(dist.toPath())));
  }
}
