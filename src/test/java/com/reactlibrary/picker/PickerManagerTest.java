/*
 * Builds the views of both registered picker managers through the test host, sets their props as
 * the host would, then drags to select and checks the dispatched event. A picker shows three rows
 * with the selection in the middle, so with four items and selected 2 it shows items 1 to 3. A
 * one-row upward drag moves item 3 to the middle and dispatches its position. After enabled is set
 * to false, a drag neither dispatches nor moves.
 */
package com.reactlibrary.picker;

import static com.reactlibrary.TestHost.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.picker.events.PickerItemSelectEvent;
import com.reactlibrary.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the picker views as the host makes them and sets their props. */
@RunWith(RobolectricTestRunner.class)
public class PickerManagerTest {

  private static String rowText(ReactPicker picker, int row) {
    // Rows are the picker's direct children, each with its label in item_name.
    return ((TextView) picker.getChildAt(row).findViewById(R.id.item_name)).getText().toString();
  }

  private static void drag(View view, float fromY, float toY) {
    long now = SystemClock.uptimeMillis();
    // One press, a single move and a release at x = 10, all with the same timestamp, so the whole
    // drag is a single jump.
    for (Object[] step : new Object[][]{{MotionEvent.ACTION_DOWN, fromY}, {MotionEvent.ACTION_MOVE, toY}, {MotionEvent.ACTION_UP, toY}}) {
      MotionEvent event = MotionEvent.obtain(now, now, (Integer) step[0], 10, (Float) step[1], 0);
      view.dispatchTouchEvent(event);
      event.recycle();
    }
  }

  @Test
  public void propsShowTheLabelsWithTheStagedSelectionAndAUserSelectionIsDispatched() {
    TestHost host = new TestHost();
    for (String name : new String[]{"AndroidDialogPickerMP", "AndroidDropdownPickerMP"}) {
      ViewManager manager = host.viewManagers.get(name);
      ReactPicker picker = (ReactPicker) manager.createView(new ThemedReactContext(host.context, host.activity));
      // This id comes back as the event's view tag.
      picker.setId(7);
      JavaOnlyArray items = new JavaOnlyArray();
      for (String label : new String[]{"北京", "上海", "广州", "深圳"}) {
        items.pushMap(map("label", label));
      }
      // selected comes before items: it is staged, and applied after all the props.
      manager.updateProperties(picker, map("selected", 2, "items", items, "color", 0xff0000ff, "enabled", true));

      assertEquals(3, picker.getChildCount());
      assertEquals("上海", rowText(picker, 0));
      assertEquals("广州", rowText(picker, 1));
      assertEquals("深圳", rowText(picker, 2));
      // The color prop reaches the text colour of each row's label.
      assertEquals(0xff0000ff, ((TextView) picker.getChildAt(1).findViewById(R.id.item_name)).getCurrentTextColor());

      // The width is exactly 320 and the height is unspecified, so the picker sizes itself, which
      // the next assert checks is three row heights.
      picker.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      picker.layout(0, 0, 320, picker.getMeasuredHeight());
      int row = picker.getChildAt(0).getHeight();
      assertEquals(3 * row, picker.getMeasuredHeight());
      // Dragging up from the bottom row to the middle one moves the selection forward by one item.
      drag(picker, 2 * row, row);

      assertEquals("深圳", rowText(picker, 1));
      PickerItemSelectEvent event = (PickerItemSelectEvent) host.events.remove(0);
      assertEquals(7, event.getViewTag());
      assertEquals(3, event.getPosition());

      manager.updateProperties(picker, map("enabled", false));
      // A two-row drag would otherwise move the selection, yet no event arrives and the middle row
      // stays the same.
      drag(picker, 2 * row, 0);
      assertTrue(host.events.isEmpty());
      assertEquals("深圳", rowText(picker, 1));
    }
  }
}
