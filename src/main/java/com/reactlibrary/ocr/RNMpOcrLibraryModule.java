/*
 * Starts card scanning or picture picking activities for JavaScript under the module name OCRTool
 * and reports their results through an error-first callback. scanCertification stores the options
 * and callback. Type 0 goes straight to picking, onlyRecognize goes straight to scanning, and
 * otherwise a bottom menu lets the user scan, pick or cancel. Each launch uses the certificate
 * type as its request code. onActivityResult turns the returned map into a resultType, and invoke
 * converts the map for JavaScript. The options, callback and selectPicture fields carry state from
 * the launch to the result, so only one request can be pending at a time.
 */
package com.reactlibrary.ocr;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.reactlibrary.ocr.shell.BottomMenu;
import com.reactlibrary.ocr.shell.CCRActivity;
import com.reactlibrary.ocr.shell.HRCardActivity;
import com.reactlibrary.ocr.shell.IDCardPreviewRecgActivity;
import com.reactlibrary.ocr.shell.SelectPictureActivity;
import com.reactlibrary.ocr.util.PathUtil;

import java.util.HashMap;

public class RNMpOcrLibraryModule extends ReactContextBaseJavaModule   implements ActivityEventListener {

  private final ReactApplicationContext reactContext;

  private ReadableMap options;
  private Callback callback;

  private boolean selectPicture = false;

  /**
   * These values double as request codes for startActivityForResult, which keeps them within the 0
   * to 10 range that onActivityResult accepts.
   */
  private static class CertificationType {
    public static final int SELECT_PICTURE = 0;
    public static final int IDCARD = 1;
    public static final int BANKCARD = 2;
    public static final int HRCARD = 3;
  }

  /**
   * Keys read from the JavaScript options; fileName is also the intent extra name that carries the
   * output file name.
   */
  private static class Params {
    public static String certificateType = "certificateType";
    public static String fileName = "fileName";
    public static String onlyRecognize = "onlyRecognize";
  }

  /**
   * Values sent to JavaScript as resultType: negative for cancel or error, 0 when nothing was
   * classified, positive for the recognised card or side.
   */
  private static class ResultType {
    public static final int OCRTYPECANCEL = -2;
    public static final int OCRTYPEERROR = -1;
    public static final int OCRTYPENONE = 0;
    public static final int OCRIDFRONT = 1;
    public static final int OCRIDBACK = 2;
    public static final int OCRBANK = 3;
    public static final int OCRBOOKLET = 4;
  }

  public RNMpOcrLibraryModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Registering means every activity result from the host reaches onActivityResult, not only
    // those started here.
    this.reactContext.addActivityEventListener(this);
  }

  /**
   * Given to BottomMenu; each menu button is matched by view id to scan, pick or cancel.
   */
  private View.OnClickListener ocrOrSelectPictureListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if(v.getId() == R.id.ocr){
        callOCR();
      }else if(v.getId()==R.id.select_picture){
        callSelectPicture();
      }else if(v.getId() ==R.id.btn_cancel){
        callCancel();
      }
    }
  };

  /**
   * The map goes to invoke as its errorMap argument, so a menu cancel reaches JavaScript as the
   * error with resultType as the string "-2". A cancelled activity without data instead returns an
   * int -2 in the result.
   */
  private void callCancel() {
      HashMap resultMap = new HashMap();
      resultMap.put("resultType",String.valueOf(ResultType.OCRTYPECANCEL));
      invoke(options.getInt(Params.certificateType),-1000,null,resultMap);
  }

  private void callSelectPicture() {
    // Makes onActivityResult treat the next successful result as a picked picture whatever its
    // request code, until callOCR starts a scan.
    selectPicture = true;
    Activity ocrActivity = getCurrentActivity();

    int certificationType = options.getInt(Params.certificateType);
    String fileName = options.getString(Params.fileName);

    Intent pictureIntent = new Intent(ocrActivity,SelectPictureActivity.class);
    pictureIntent.putExtra(Params.fileName,fileName+".jpg");
    // The picked image is saved as fileName plus ".jpg" in the selectPicture folder under the
    // camera path. The request code is the certificate type, so it is 0 when called directly and 1
    // to 3 from the menu.
    pictureIntent.putExtra("filePath",PathUtil.getPath(PathUtil.path.CAMERAPATH, this.getReactApplicationContext())+"selectPicture/");
    ocrActivity.startActivityForResult(pictureIntent,certificationType);
  }

  private void callOCR() {
    selectPicture = false;
    Activity ocrActivity = getCurrentActivity();

    int certificationType = options.getInt(Params.certificateType);
    String fileName = options.getString(Params.fileName);
    // A missing onlyRecognize key counts as false, and only the ID card intent passes the flag on.
    boolean onlyRecognize = options.hasKey(Params.onlyRecognize) && options.getBoolean(Params.onlyRecognize);

    Intent ocrIntent = null;
    // Only types 1 to 3 get an intent; each saves a .webp file in its own folder under the camera
    // path.
    switch (certificationType){
      case CertificationType.IDCARD:
        ocrIntent = new Intent(ocrActivity,IDCardPreviewRecgActivity.class);
        ocrIntent.putExtra("onlyRecognize",onlyRecognize);
        ocrIntent.putExtra("certificationType",CertificationType.IDCARD);
        ocrIntent.putExtra(Params.fileName,fileName+".webp");
        ocrIntent.putExtra("filePath",PathUtil.getPath(PathUtil.path.CAMERAPATH, this.getReactApplicationContext())+"idCard/");
        break;
      case CertificationType.BANKCARD:
        ocrIntent = new Intent(ocrActivity,CCRActivity.class);
        ocrIntent.putExtra("certificationType",CertificationType.BANKCARD);
        ocrIntent.putExtra(Params.fileName,fileName+".webp");
        ocrIntent.putExtra("filePath",PathUtil.getPath(PathUtil.path.CAMERAPATH, this.getReactApplicationContext())+"bank/");
        break;
      case CertificationType.HRCARD:
        ocrIntent = new Intent(ocrActivity,HRCardActivity.class);
        ocrIntent.putExtra("certificationType",CertificationType.HRCARD);
        ocrIntent.putExtra(Params.fileName,fileName+".webp");
        ocrIntent.putExtra("filePath",PathUtil.getPath(PathUtil.path.CAMERAPATH, this.getReactApplicationContext())+"hrCard/");
        break;
    }
    ocrActivity.startActivityForResult(ocrIntent,certificationType);
  }

  @Override
  public void onNewIntent(Intent intent) {

  }

  @ReactMethod
  public void scanCertification(ReadableMap options,Callback callback) {
    this.options = options;
    this.callback = callback;

    // The select-picture check comes first, so type 0 picks a picture even when onlyRecognize is
    // true.
    if(this.options.getInt("certificateType") == CertificationType.SELECT_PICTURE){
      callSelectPicture();
    }else if(options.hasKey(Params.onlyRecognize) && options.getBoolean(Params.onlyRecognize)){
      callOCR();
    }else {
      new BottomMenu(getCurrentActivity(),ocrOrSelectPictureListener).show();
    }

  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    // Request codes above 10 are not from this module, whose codes are 0 to 3.
    if (requestCode>10) {
      return;
    }

    int certificationType = -1000;
    int type = 0;
    if (resultCode == Activity.RESULT_OK) {

      // On success the activity's "resultMap" extra is used as the result sent to JavaScript.
      HashMap resultMap = (HashMap) data.getSerializableExtra("resultMap");
      // A picked picture always reports resultType 0. This holds even if the request code was a
      // card type, for example 2 when picking from the bank card menu. The flag is then cleared so
      // the next scan is classified normally.
      if(selectPicture){
        resultMap.put("resultType",String.valueOf(ResultType.OCRTYPENONE));
        invoke(requestCode,resultCode,resultMap,null);
        selectPicture = false;
        return;
      }

      // A certificationType string in the result map takes precedence over the request code.
      if(resultMap.containsKey("certificationType")){
          certificationType = Integer.parseInt((String) resultMap.get("certificationType"));
      }else{
          certificationType = requestCode;
      }

      switch (certificationType) {
        case CertificationType.BANKCARD:
          type = ResultType.OCRBANK;
          break;
        case CertificationType.IDCARD:
          // An ID card result without "side" keeps type 0. For example, "1" with side "back"
          // becomes resultType 2.
          if(resultMap == null || resultMap.get("side") == null) break;

          switch ((String) resultMap.get("side")) {
            case "front":
              type = ResultType.OCRIDFRONT;
              break;
            case "back":
              type = ResultType.OCRIDBACK;
              break;
          }
          break;
        case CertificationType.HRCARD:
          type = ResultType.OCRBOOKLET;
          break;
        case CertificationType.SELECT_PICTURE:
          type = ResultType.OCRTYPENONE;
          break;
      }

      resultMap.put("resultType",String.valueOf(type));
      invoke(requestCode,resultCode,resultMap,null);
    } else if (resultCode == IDCardPreviewRecgActivity.RESULT_OCR_FAIL) {
      HashMap resultMap = (HashMap) data.getSerializableExtra("resultMap");
      resultMap.put("resultType",String.valueOf(ResultType.OCRTYPENONE));
      invoke(requestCode,resultCode,resultMap,null);
    }else if(resultCode == Activity.RESULT_CANCELED){
      if(data == null) {
        HashMap resultMap = new HashMap();
        resultMap.put("resultType",String.valueOf(ResultType.OCRTYPECANCEL));
        invoke(requestCode,resultCode,resultMap,null);
      }else {
        HashMap errorMap = (HashMap) data.getSerializableExtra("errorInfo");
        errorMap.put("resultType",String.valueOf(ResultType.OCRTYPEERROR));
        invoke(requestCode,resultCode,null,errorMap);
      }
    }
  }

  private void invoke(int certificationType,int resultCode,HashMap resultMap,HashMap errorMap){

    if(resultMap!=null && resultMap.get("uri") != null)
      resultMap.put("uri", "file:////" + resultMap.get("uri"));

    if(resultMap!=null && resultMap.get("uriPng") != null)
      resultMap.put("uriPng", "file:////" + resultMap.get("uriPng"));

    if(errorMap!=null && errorMap.get("uri") != null)
      errorMap.put("uri", "file:////" + errorMap.get("uri"));

    if(errorMap!=null && errorMap.get("uriPng")!= null)
      errorMap.put("uriPng", "file:////" + errorMap.get("uriPng"));

    if(resultMap!=null){
      WritableMap params = Arguments.createMap();
      // Every value must be a String: resultType is parsed to an int and the rest are copied as
      // strings, so any other value type fails the cast.
      for (Object o: resultMap.keySet()){
        String key = (String) o;
        if("resultType".equals(key)){
          params.putInt(key, Integer.parseInt((String) resultMap.get(key)));
        }else{
          params.putString(key, (String) resultMap.get(key));
        }
      }
      // certificateType reports the value passed in, which is the request code rather than the
      // type read from the result map.
      params.putInt("certificateType",certificationType);
      // Error-first convention: null error and the map as the result.
      callback.invoke(null,params);
    }

    if(errorMap!=null) {
      WritableMap params = Arguments.createMap();
      for (Object o: errorMap.keySet()){
        String key = (String) o;
        // All error values, resultType included, are sent as strings.
        params.putString(key, (String) errorMap.get(key));
      }
      params.putInt("certificateType",certificationType);
      callback.invoke(params,null);
    }

    // Neither map present is reported as a cancel error with an int resultType of -2.
    if(resultMap == null && errorMap == null){
      WritableMap params = Arguments.createMap();
      params.putInt("certificateType",certificationType);
      params.putInt("resultType",ResultType.OCRTYPECANCEL);
      callback.invoke(params,null);
    }
  }

  @Override
  public String getName() {
    return "OCRTool";
  }
}
