/*
 * Holds one camera for the OCR screens, which first give it a context and optionally a DetectView.
 * init then opens the camera on the surface, computes the frame rect and starts the preview. Every
 * synchronized method except takePicture does nothing while no camera is open, so calls before
 * init or after close are ignored. The frame rect outlives close and is only replaced by the next
 * successful init.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.reactlibrary.ocr.logger.Logger;
import com.reactlibrary.ocr.logger.LoggerFactory;
import com.reactlibrary.ocr.util.OcrUtil;

import java.io.IOException;

/**
 * The camera shared by the OCR screens: opened on init and released on close. The frame rect comes
 * from OcrUtil.getFrameRect for the screen and the preview size, and is shown on the DetectView.
 * Preview frames are delivered one per resumePreviewCallback call.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
  /**
   * One manager is shared by all the screens, so the context and DetectView last set stay in use
   * until they are replaced.
   */
  private static CameraManager instance;
  private final Logger logger = LoggerFactory.getLogger(CameraManager.class);
  /**
   * Needed by getScreenResolution, so one of the setters must run before init.
   */
  private Context context;
  private DetectView detectView;
  private Camera camera;
  private Rect frameRect;

  public static synchronized CameraManager getInstance() {
    if (instance == null) {
      instance = new CameraManager();
    }
    return instance;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public void setActivity(Activity activity) {
    this.context = activity;
  }

  public void setDetectView(DetectView detectView) {
    this.detectView = detectView;
  }

  public Point getScreenResolution() {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Point point = new Point();
    windowManager.getDefaultDisplay().getSize(point);
    return point;
  }

  /**
   * If the open or the preview display fails, the camera is released, and the frame rect and
   * preview stay as they were. Camera.open gives null when there is no back camera, and the
   * NullPointerException that follows is caught here.
   */
  public synchronized void init(SurfaceHolder holder) {
    try {
      camera = Camera.open();
      camera.setPreviewDisplay(holder);
    } catch (IOException | RuntimeException e) {
      logger.error("camera cannot be opened: " + e);
      close(holder);
      return;
    }
    // The screens' picture callbacks handle JPEG only.
    Camera.Parameters parameters = camera.getParameters();
    parameters.setPictureFormat(ImageFormat.JPEG);
    camera.setParameters(parameters);
    Camera.Size size = parameters.getPreviewSize();
    Point screenResolution = getScreenResolution();
    // The frame is always worked out for TYPE_ID, whatever document is being scanned.
    frameRect = OcrUtil.getFrameRect(OcrUtil.TYPE_ID, screenResolution, new Point(size.width, size.height));
    if (detectView != null) {
      detectView.setScreenResolution(screenResolution);
      detectView.setFramingRect(frameRect);
      // postInvalidate, since init may run off the UI thread.
      detectView.postInvalidate();
    }
    // Started only after the parameters are set.
    camera.startPreview();
  }

  public boolean isFrameOK() {
    return frameRect != null;
  }

  public Rect getFrameRect() {
    return frameRect;
  }

  /** The next preview frame, and only that one, goes to callback. */
  public synchronized void resumePreviewCallback(Camera.PreviewCallback callback) {
    if (camera != null) {
      // The callback is removed after one frame, so each frame needs another call.
      camera.setOneShotPreviewCallback(callback);
    }
  }

  public synchronized void startPreview() {
    if (camera != null) {
      camera.startPreview();
    }
  }

  public synchronized void stopPreview() {
    if (camera != null) {
      camera.stopPreview();
    }
  }

  public synchronized void requireOnceFocus() {
    if (camera != null) {
      try {
        // A single focus with no callback; a failure is only logged.
        camera.autoFocus(null);
      } catch (RuntimeException e) {
        logger.error("auto focus failed: " + e);
      }
    }
  }

  public synchronized void takePicture(Camera.PictureCallback callback) {
    // The camera must be open; unlike the other methods, this one does not check.
    camera.takePicture(null, null, callback);
  }

  public synchronized void close(SurfaceHolder holder) {
    if (camera != null) {
      // The pending frame callback is cleared before release; setting camera to null makes the
      // later calls do nothing.
      camera.setOneShotPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }
}
