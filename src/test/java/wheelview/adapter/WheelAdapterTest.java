/*
 * Builds WheelViews in the application context with each adapter and reads the visible rows. Each
 * WheelItem's child 0 is its image and child 1 its text, and the three rows are children 0 to 2
 * with the selection at child 1.
 */
package wheelview.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.reactlibrary.ocr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import wheelview.common.WheelData;
import wheelview.widget.WheelItem;
import wheelview.widget.WheelView;

/** Job 11: the wheel adapters on a WheelView. */
@RunWith(RobolectricTestRunner.class)
public class WheelAdapterTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private static String text(View row) {
    return ((TextView) ((WheelItem) row).getChildAt(1)).getText().toString();
  }

  @Test
  public void anArrayAdapterShowsStringsAndOtherObjectsAndWrapsOnlyWhenLooping() {
    WheelView<Object> wheel = new WheelView<>(context);
    wheel.setAdapter(new ArrayWheelAdapter<>(context));
    // The non-string 42 is shown in its string form, "42".
    wheel.setWheelData(Arrays.<Object>asList("甲", 42, "丙"));
    wheel.setSelection(1);
    assertEquals("甲", text(wheel.getChildAt(0)));
    assertEquals("42", text(wheel.getChildAt(1)));
    assertEquals("丙", text(wheel.getChildAt(2)));

    wheel.setSelection(0);
    // With item 0 selected and looping off, the slot above it is not a WheelItem; turning looping
    // on fills that slot with the last item.
    assertFalse(wheel.getChildAt(0) instanceof WheelItem);
    wheel.setLoop(true);
    assertEquals("丙", text(wheel.getChildAt(0)));
  }

  @Test
  public void aSimpleAdapterShowsTheImageAndTheName() {
    WheelView<WheelData> wheel = new WheelView<>(context);
    wheel.setAdapter(new SimpleWheelAdapter(context));
    // The second entry has image id 0, so its row hides the image. With no setSelection the first
    // entry is selected, in the middle row.
    wheel.setWheelData(Arrays.asList(new WheelData(R.drawable.dragpoint, "拖动点"), new WheelData(0, "无图")));

    WheelItem selected = (WheelItem) wheel.getChildAt(1);
    assertEquals("拖动点", text(selected));
    ImageView image = (ImageView) selected.getChildAt(0);
    assertEquals(View.VISIBLE, image.getVisibility());
    assertTrue(image.getDrawable() != null);
    // An image id of 0 leaves that row's image view GONE rather than empty.
    assertEquals(View.GONE, ((WheelItem) wheel.getChildAt(2)).getChildAt(0).getVisibility());
  }
}
