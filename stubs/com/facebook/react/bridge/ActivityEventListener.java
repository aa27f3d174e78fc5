/* Stand-in for the React Native host (RN's bridge needs its Android-only native libraries): only what this library calls and what a host uses to drive it. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);
}
