/*
 * Shows a dialog anchored to the bottom of the screen with three buttons, closes it on any click,
 * and passes the clicked view on, so the listener tells the buttons apart by id.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.reactlibrary.ocr.R;

/**
 * A menu at the bottom of the screen with the buttons ocr, select_picture and btn_cancel. A click
 * closes the menu and goes to the listener.
 */
public class BottomMenu implements View.OnClickListener {
  private final Dialog dialog;
  private final View.OnClickListener listener;

  public BottomMenu(Activity activity, View.OnClickListener listener) {
    this.listener = listener;
    // Inflated without a parent, so the root's layout params are dropped; the size comes from the
    // window set below.
    View view = LayoutInflater.from(activity).inflate(R.layout.bottom_menu, null);
    view.findViewById(R.id.ocr).setOnClickListener(this);
    view.findViewById(R.id.select_picture).setOnClickListener(this);
    view.findViewById(R.id.btn_cancel).setOnClickListener(this);
    dialog = new Dialog(activity);
    // Must come before setContentView, or Android throws.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(view);
    Window window = dialog.getWindow();
    window.setGravity(Gravity.BOTTOM);
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  public void show() {
    dialog.show();
  }

  @Override
  public void onClick(View v) {
    // The menu is closed before the listener runs, whichever button was hit.
    dialog.dismiss();
    listener.onClick(v);
  }
}
