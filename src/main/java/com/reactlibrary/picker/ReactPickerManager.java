/*
 * Base React Native view manager for wheel pickers, with subclasses supplying only the JS name and
 * view instance. The items prop becomes a styled wheel of labels, and the colour, enabled and
 * selected props are forwarded to ReactPicker. After each prop batch the manager asks the picker
 * to apply its staged selection. User picks travel from the picker's select listener to the UI
 * manager's event dispatcher as item-select events carrying the view id.
 */
package com.reactlibrary.picker;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.views.picker.events.PickerItemSelectEvent;

import java.util.ArrayList;

import javax.annotation.Nullable;

import wheelview.adapter.BaseWheelAdapter;
import wheelview.widget.WheelView;

public abstract class ReactPickerManager extends SimpleViewManager<ReactPicker> {

  /**
   * Shows each item map's "label" text in a row inflated from item_list. The ViewHolder stored in
   * the row's tag lets a recycled row skip the view lookup.
   */
  private class ReactPickerAdapter extends BaseWheelAdapter<ReadableMap> {

    private final LayoutInflater mInflater;
    @Nullable
    private Integer mPrimaryTextColor;

    /**
     * Public constructor for the ReactPickerAdapter
     *
     * @param context - used to retrieve the LayoutInflater
     */
    public ReactPickerAdapter(Context context) {
      // Fails at once if the context has no layout inflater, instead of failing later during
      // binding.
      mInflater = (LayoutInflater) Assertions
          .assertNotNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    protected View bindView(int position, View contentView, ViewGroup parent) {
      ViewHolder viewHolder;
      ReadableMap item = getItem(position);
      // A row is inflated only when no recycled view is passed in; otherwise its holder is read
      // back from the tag.
      if (contentView == null) {
        viewHolder = new ViewHolder();
        contentView = mInflater.inflate(R.layout.item_list, parent, false);
        viewHolder.textView = contentView.findViewById(R.id.item_name);
        contentView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) contentView.getTag();
      }
      // Each item map is expected to hold a "label" string; other keys are ignored here.
      viewHolder.textView.setText(item.getString("label"));

      return contentView;
    }

    class ViewHolder {
      TextView textView;
    }
  }

  /**
   * ARGB colours and sizes used for the style built in setItems. They are per-manager fields and
   * are read again on every items update.
   */
  public int SELECTTEXTCOLOR = 0xff2F2F2F;
  public int TEXTCOLOR = 0xff999999;
  public int BACKGROUNDCOLOR = 0xffEAEAEA;
  public int HOLOBORDERCOLOR = 0xffBCBCBC;
  public int HOLOBORDERWIDTH = 1;
  public int SELECTTEXTSIZE = 20;
  public  float SELECTTEXTZOOM = 1.1f;



  @ReactProp(name = "items")
  public void setItems(ReactPicker picker, @Nullable ReadableArray widgetChildren) {
    if (widgetChildren != null) {

      // Copies the bridge array into a Java list in index order, the form that setWheelData
      // receives here.
      ArrayList items = new ArrayList();
      for(int i=0;i<widgetChildren.size();i++){
        items.add(i, widgetChildren.getMap(i));
      }

      // Every items update installs a new adapter and a full style built from the fields above,
      // replacing whatever style setColor applied earlier.
      picker.setAdapter(new ReactPickerAdapter(picker.getContext()));
      picker.setWheelData(items);
      picker.setWheelSize(3);
      picker.setLoop(false);
      picker.setClickable(true);
      picker.setSkin(WheelView.Skin.Holo);
      WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
      style.selectedTextColor = SELECTTEXTCOLOR;
      style.textColor = TEXTCOLOR;
      style.backgroundColor = BACKGROUNDCOLOR;
      style.holoBorderColor = HOLOBORDERCOLOR;
      style.holoBorderWidth = HOLOBORDERWIDTH;
      style.selectedTextSize = SELECTTEXTSIZE;
      style.selectedTextZoom = SELECTTEXTZOOM;
      picker.setStyle(style);
    } else {
      // A null items prop removes the adapter instead of leaving old rows shown.
      picker.setAdapter(null);
    }
  }

  @ReactProp(name = "color", customType = "Color")
  public void setColor(ReactPicker picker, @Nullable Integer color) {
    picker.setPrimaryColor(color);
    // This style is new, so every field except the selected text colour keeps WheelViewStyle's
    // initial values rather than those set in setItems.
    WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
    style.selectedTextColor = color;
    picker.setStyle(style);
  }

  @ReactProp(name = "enabled", defaultBoolean = true)
  public void setEnabled(ReactPicker picker, boolean enabled) {
    picker.setEnabled(enabled);
  }

  @ReactProp(name = "selected")
  public void setSelected(ReactPicker picker, int selected) {
    // The index from JS is passed through without a bounds check here.
    picker.setSelection(selected);
  }

  @Override
  protected void onAfterUpdateTransaction(ReactPicker picker) {
    super.onAfterUpdateTransaction(picker);
    // Runs after all props of one update batch are set, so a selection can be applied once items
    // and selected have both arrived.
    picker.updateStagedSelection();
  }

  @Override
  protected void addEventEmitters(final ThemedReactContext reactContext, final ReactPicker picker) {
    // Each picker view gets its own emitter bound to that view and to the UI manager's event
    // dispatcher.
    picker.setOnSelectListener(new PickerEventEmitter(picker, reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher()));
  }

  /**
   * Turns a wheel pick into a PickerItemSelectEvent tagged with the picker's view id, so JS
   * receives it as that view's selection.
   */
  private static class PickerEventEmitter implements ReactPicker.OnSelectListener {

    private final ReactPicker mReactPicker;
    private final EventDispatcher mEventDispatcher;

    public PickerEventEmitter(
        ReactPicker picker,
        EventDispatcher eventDispatcher) {
      mReactPicker = picker;
      mEventDispatcher = eventDispatcher;
    }

    @Override
    public void onItemSelected(int position) {
      mEventDispatcher.dispatchEvent(
          new PickerItemSelectEvent(mReactPicker.getId(), position));
    }
  }

}
