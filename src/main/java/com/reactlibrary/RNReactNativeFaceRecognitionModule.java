/*
 * Runs a face liveness check for the ID name and number passed from JavaScript under the module
 * name faceTool, and reports every outcome through one callback. startDistinguish stores the
 * callback and ID details, builds a request signature, and beginDetect asks the server for a biz
 * token over HTTP. A token goes to MegLiveManager.preDetect; onPreFinish then starts detection,
 * and onDetectFinish sends the detection data to verify. Each stage ends the flow on failure by
 * passing the server text or SDK error message to successBack. The fields sign, idcardName,
 * idcardNum and successBack are set per call and read by every later stage, so a second call
 * before the first finishes replaces them.
 */
package com.reactlibrary;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both SDK listener interfaces so that MegLiveManager can call back into this same
 * instance for the pre-detect and detect stages.
 */
public class RNReactNativeFaceRecognitionModule extends ReactContextBaseJavaModule implements PreCallback, DetectCallback{


  private final ReactApplicationContext reactContext;
  private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
  private int buttonType;
  /**
   * Request code used when asking for storage permission in requestWriteExternalPerm.
   */
  private static final int EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE = 101;

  private static final String API_KEY = "YOUR_API_KEY";
  private static final String SECRET = "YOUR_API_SECRET";

  private static final String SIGN_VERSION = "hmac_sha1";
  private static final String GET_BIZTOKEN_URL = "https://api.megvii.com/faceid/v3/sdk/get_biz_token";
  private static final String VERIFY_URL = "https://api.megvii.com/faceid/v3/sdk/verify";
  private static final String LANGUAGE = "zh";


  private MegLiveManager megLiveManager;

  private String sign;
  private byte[] imageRef;
  private String idcardName;
  private String idcardNum;
  /**
   * The only channel back to JavaScript: biz-token errors, SDK error messages and the verify
   * response all arrive here as one string argument.
   */
  private Callback successBack;

  public RNReactNativeFaceRecognitionModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.sign = "";
    this.reactContext = reactContext;
    megLiveManager = MegLiveManager.getInstance();
    megLiveManager.setManifestPack(getCurrentActivity(), reactContext.getPackageName());
  }

  @Override
  public String getName() {
    return "faceTool";
  }

  /**
   * Goes straight to beginDetect with comparison type 1.
   */
  private void requestCameraPerm() {
    beginDetect(1);
  }

  private void requestWriteExternalPerm(){
    // runtime permissions exist from Android 6.0 (API 23)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (getCurrentActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
        getCurrentActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE);
        return;
      }
    }
    beginDetect(1);
  }

  @ReactMethod
  public void  startDistinguish(ReadableMap options,final Callback successBack) {
    this.successBack = successBack;

    this.idcardName=options.getString("idcardName");
    this.idcardNum=options.getString("idcardNum");
    // The signature is valid from now until 360 seconds later: 360000 ms is added before dividing
    // by 1000, so a start of 1,000,000 s gives an expiry of 1,000,360 s. The same sign is reused
    // for the token request and for verify.
    sign = GenerateSign.appSign(API_KEY,
            SECRET,
            System.currentTimeMillis() / 1000,
            (System.currentTimeMillis() + 360000) / 1000);
    // 请求相机权限
    requestCameraPerm();
  }

  private void beginDetect(int comparisonType) {
    // If either ID field is null or empty, no request is made and successBack is never invoked.
    if (idcardName != null && !idcardName.equals("") && idcardNum != null && !idcardNum.equals("")) {
      // The liveness type is "meglive" with comparison type 1, an empty language and no reference
      // image, so the comparison uses the name and number only.
      getBizToken("meglive", 1, idcardName, idcardNum, "", null);
    }
  }


  private void getBizToken(String livenessType, int comparisonType, String name, String number, String language, byte[] referenceImage) {
    HttpRequestManager.getInstance().getBizToken(getCurrentActivity(),
            GET_BIZTOKEN_URL,
            sign,
            SIGN_VERSION,
            livenessType,
            comparisonType,
            name,
            number,
            language,
            referenceImage,
            new HttpRequestCallBack() {
              public void onSuccess(String response) {
                try {
                  JSONObject json = new JSONObject(response);
                  String bizToken = json.optString("biz_token");
                  // optString returns "" for a missing key, so a reply without biz_token, like one
                  // that is not JSON, reaches successBack as its text.
                  if (bizToken != null && !bizToken.equals("")) {
                    // Passing this as the PreCallback makes the SDK report back through
                    // onPreFinish, which continues the chain.
                    megLiveManager.preDetect(getCurrentActivity(), bizToken, "ch", "https://api.megvii.com", RNReactNativeFaceRecognitionModule.this);
                  } else if (successBack != null) {
                    successBack.invoke(response);
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                  if (successBack != null) {
                    successBack.invoke(response);
                  }
                }
              }

              public void onFailure(int statusCode, byte[] responseBody) {
                if(successBack!=null){
                  // The error body is decoded with the platform default charset before it is
                  // handed to JavaScript.
                  successBack.invoke(new String(responseBody));
                }
                Log.w("onFailure", "statusCode=" + statusCode + ",responseBody" + new String(responseBody));
              }
            });
  }

  public void onPreStart() {

  }

  public void onPreFinish(String token, int errorCode, String errorMessage) {
    // Any code other than 1000 ends the flow here, with the SDK's error message to successBack.
    if (errorCode == 1000) {
      // Sets the vertical detection type to 0 before startDetect, which reports back through
      // onDetectFinish.
      megLiveManager.setVerticalDetectionType(0);
      megLiveManager.startDetect(this);
    } else if (successBack != null) {
      successBack.invoke(errorMessage);
    }

  }

  /**
   * On code 1000 the SDK's data string is turned into bytes with the default charset and posted to
   * verify together with the token.
   */
  public void onDetectFinish(String token, int errorCode, String errorMessage, String data) {
    if (errorCode == 1000) {
      verify(token, data.getBytes());
    } else if (successBack != null) {
      successBack.invoke(errorMessage);
    }

  }

  /**
   * Unlike getBizToken, the verify response is not parsed: whatever text the server returns,
   * success or failure, is passed to successBack unchanged.
   */
  private void verify(String bizToken, byte[] data) {
    HttpRequestManager.getInstance().verify(getCurrentActivity(),
            VERIFY_URL,
            sign,
            SIGN_VERSION,
            bizToken,
            data,
            new HttpRequestCallBack() {
              public void onSuccess(String response) {
                if(successBack!=null)
                  successBack.invoke(response);

              }

              public void onFailure(int statusCode, byte[] responseBody) {
                if(successBack!=null){
                  successBack.invoke(new String(responseBody));
                }
              }
            });
  }
}
