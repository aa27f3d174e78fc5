package com.reactlibrary.picker;

import android.content.Context;

import com.facebook.react.bridge.ReadableMap;

import javax.annotation.Nullable;

import wheelview.widget.WheelView;

/**
 * The wheel of the JS items. setSelection only stages the position, which updateStagedSelection
 * applies once the props of an update are all set; a selection made by the user goes to the
 * OnSelectListener.
 */
public class ReactPicker extends WheelView<ReadableMap> {

  public interface OnSelectListener {
    void onItemSelected(int position);
  }

  private @Nullable OnSelectListener mOnSelectListener;
  private @Nullable Integer mPrimaryColor;
  private @Nullable Integer mStagedSelection;

  public ReactPicker(Context context) {
    super(context);
  }

  public void setOnSelectListener(@Nullable OnSelectListener onSelectListener) {
    mOnSelectListener = onSelectListener;
  }

  public void setPrimaryColor(@Nullable Integer primaryColor) {
    mPrimaryColor = primaryColor;
  }

  @Override
  public void setSelection(int position) {
    mStagedSelection = position;
  }

  public void updateStagedSelection() {
    if (mStagedSelection != null) {
      super.setSelection(mStagedSelection);
      mStagedSelection = null;
    }
  }

  @Override
  protected void onSelectionSettled(int position) {
    if (mOnSelectListener != null) {
      mOnSelectListener.onItemSelected(position);
    }
  }
}
