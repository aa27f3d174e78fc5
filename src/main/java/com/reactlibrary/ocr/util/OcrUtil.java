/*
 * Computes a centred scan-frame rectangle in landscape screen coordinates for a camera recognition
 * screen. The frame first takes 4/5 of the longer screen side as its width. Its height comes from
 * the camera aspect and the chosen ratio, and both sides are scaled down if that height passes 4/5
 * of the shorter side.
 */
package com.reactlibrary.ocr.util;

import android.graphics.Point;
import android.graphics.Rect;

public class OcrUtil {


  //手机识别界面比例调整
  public static final int TYPE_ID = 0;
  public static final int TYPE_CCR = 1;

  public static final double RATIO_ID = 0.6308411214953271;
  public static final double RATIO_CCR = 0.6308411214953271;

  private static final String TAG = OcrUtil.class.getSimpleName();

  public static Rect getFrameRect(int type, Point screenResolution,
                                  Point cameraResolution) {
    double ratio = 0.0d;
    // A type other than the two constants leaves ratio at 0, which yields a zero-height frame.
    switch (type) {
      case OcrUtil.TYPE_ID:
        ratio = RATIO_ID;
        break;
      case OcrUtil.TYPE_CCR:
        ratio = RATIO_CCR;
        break;
    }
    int width = screenResolution.x;
    int height = screenResolution.y;
    // Swapping makes width the longer side, so portrait and landscape screens produce the same
    // frame.
    if (width < height) {
      int temp = width;
      width = height;
      height = temp;
    }
    int frameWidth = width * 8 / 10;// 框的宽度为屏幕宽度的4/5
    int frameHeight = (int) ((double) frameWidth / width * cameraResolution.x * ratio
        / cameraResolution.y * height);// 框的高度按相机分辨率与比例换算
    // Example: screen and camera both 1920x1080 give a 1536 x 968 frame; 968 exceeds 864, so the
    // result is 1369 x 864 at left 275, top 108.
    if (frameHeight > height * 8 / 10) {// 高度超过屏幕高度4/5，调整
      frameHeight = height * 8 / 10;
      frameWidth = (int) ((double) frameHeight / height * cameraResolution.y / ratio
          / cameraResolution.x * width);
    }
    int left = (width - frameWidth) / 2;// 横坐标起点=（屏幕宽度-框宽度）/2
    int top = (height - frameHeight) / 2;// 纵坐标起点=（屏幕高度-框高度）/2
    return new Rect(left, top, left + frameWidth, top + frameHeight);
  }

}
