/*
 * Runs a full-screen camera screen that reads an identity card, either live from preview frames or
 * from a captured photo, and returns the fields to the caller through setResult. Preview frames go
 * from onPreviewFrame into a one-slot queue on DetectThread. That thread asks IDCardScanSDK for
 * the card border, checks it against a centered guide box and, on a match, recognizes the frame
 * and hands the ResultData to the main thread. The capture path instead saves a JPEG to the temp
 * directory and runs ICCardUtil on it in doRecogWork. Results and failures are passed to
 * showResult, which either confirms the fields in a dialog after trimming and converting the image
 * to the output path, or falls back to EditPictureActivity. ScannerSDK is initialized on a
 * dedicated looper thread whose context is destroyed there in onDestroy, after the detect thread
 * has been stopped and joined.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.intsig.ccrengine.CCREngine;
import com.intsig.icrecog.sdk.BackIDCardEntity;
import com.intsig.icrecog.sdk.FrontIDCardEntity;
import com.intsig.icrecog.sdk.ICCardUtil;
import com.intsig.icrecog.sdk.IRecogStatusListener;
import com.intsig.idcardscan.sdk.IDCardScanSDK;
import com.intsig.idcardscan.sdk.ResultData;
import com.intsig.scanner.ScannerSDK;
import com.reactlibrary.ocr.R;
import com.reactlibrary.ocr.logger.Logger;
import com.reactlibrary.ocr.logger.LoggerFactory;
import com.reactlibrary.ocr.util.ImageUtil;
import com.reactlibrary.ocr.util.KeyUtil;
import com.reactlibrary.ocr.util.PathUtil;
import com.reactlibrary.ocr.util.PiccFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import magick.MagickException;

/**
 * Implements Camera.PreviewCallback so CameraManager can deliver frames to onPreviewFrame once
 * resumePreviewCallback has registered this activity; the detect loop calls resumePreviewCallback
 * again after each frame it finishes without a hit.
 */
@SuppressWarnings("deprecation")
public class IDCardPreviewRecgActivity extends Activity implements Camera.PreviewCallback {
	
	/**
	 * Keys of the map returned in the "resultMap" extra; CERTITYPE is also the name of the int
	 * intent extra read in onCreate.
	 */
	public class RESULT_PARAM {
		/**
		 * 姓名
		 */
		final static String NAME = "name";
		/**
		 * 民族
		 */
		final static String NATIONALITY = "nationality";
		/**
		 * 性别
		 */
		final static String GENDER = "gender";
		/**
		 * 户籍所在地
		 */
		final static String NATIVEPLACE = "nativePlace";
		/**
		 * 住址
		 */
		final static String ADDRESS = "address";
		/**
		 * 生日日期
		 */
		final static String BIRTHDAY = "birthDate";
		/**
		 * 公民身份证号
		 */
		final static String IDNUMBER = "IDNumber";
		/**
		 * 签发机关
		 */
		final static String ISSUINGAUTHORITY = "issuingAuthority";
		/**
		 * 有效期限
		 */
		final static String VALIDATE = "validDate";
		/**
		 * 证件类型
		 */
		final static String CERTITYPE = "certificationType";
	}

	/**
	 * Values stored under the "side" key of the result map. FRONT or BACK is set on the main
	 * thread when a result is shown, and UNKNOWN after a recognition error.
	 */
	public class SIDE {
		public static final String FRONT = "front";
		public static final String BACK = "back";
		public static final String UNKNOWN = "unknown";
	}

	/**
	 * Request code for EditPictureActivity, matched in onActivityResult.
	 */
	public static int EDIT_PICTURE = 1;
	
	/**
	 * Request code for SelectPictureActivity, which is started from the 12-second timeout dialog.
	 */
	public static int SELECT_PICTURE = 2;
	
	/**
	 * Result code returned when the picture comes from the edit or select fallback instead of a
	 * confirmed recognition; the value 2 differs from both RESULT_OK and RESULT_CANCELED.
	 */
	public static final int RESULT_OCR_FAIL = 2;
	
    private static final int ERROR_RESULT_CODE = RESULT_CANCELED;
    
    private static final int SUCCESS_RESULT_CODE = RESULT_OK;
    
    /**
     * Status codes that showResult switches on to pick its dialog; RES_OPPOSITE_SUCCESS shares the
     * RES_FRONT_SUCCESS branch.
     */
    private static final int RES_AUTHORIZE_FAIL = -1;
    private static final int RES_FRONT_SUCCESS = 0;
    private static final int RES_OPPOSITE_SUCCESS = 1;
    private static final int RES_OCR_FAIL = -2;
    private static final int RES_SAVEFILE_FAIL = -1000;
    
    /**
     * Longest side, in pixels, passed to ScannerSDK.trimImage in DetectAndTrimTask.
     */
    private static final int TRIM_IMAGE_MAXSIDE = 1024;
    
    private ProgressDialog mIndeterminateDialog;
    
    /**
     * Output path, DIR_ICR + fileName; the plain concatenation requires the "filePath" extra to
     * end with a separator.
     */
    private String mTakePicPath = null;
    /**
     * Temp file name; DIR_TEMP + mPicTemp is the working image that capture, trimming, conversion
     * and the edit fallback all read or overwrite.
     */
    private String mPicTemp = ImageUtil.getTempPicName();
    private String DIR_TEMP = null;
    /**
     * Static, so it is shared by every instance of this activity and rewritten in each onCreate.
     */
    private static String fileName;
    private CCREngine mCCREngine;
    private DetectThread mDetectThread;
    private DetectView mDetectView;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Button mTakePicture;
    private TextView mTextView;
    private IDCardScanSDK mIDCardScanSDK;
    private ScannerSDK mScannerSDK;
    /**
     * Static like fileName and set from the "filePath" extra in onCreate.
     */
    private static String DIR_ICR;
    /**
     * Read from the intent and echoed back as a string under RESULT_PARAM.CERTITYPE on a confirmed
     * result.
     */
    private int certiType;
	/**
	 * When true, onPreviewFrame never times out and keeps feeding frames to DetectThread.
	 */
	private boolean onlyRecognize = false;
	
	private CameraManager mCameraManager = null;
	private String side = SIDE.UNKNOWN;

	/**
	 * Start of the current detection attempt in milliseconds; reset in onResume and restartDetect
	 * and compared with the 12000 ms limit in onPreviewFrame.
	 */
	private long mStartTime = 0;
	/**
	 * Key from KeyUtil for this package name, passed to all three SDK initializations.
	 */
	private String APPKEY = "";
	private Logger logger = LoggerFactory.getLogger(IDCardPreviewRecgActivity.class);
	/**
	 * Created with the activity on the main thread, so runnables posted from the recognition
	 * callbacks run on the UI thread.
	 */
	private Handler mHandler = new Handler() {};
	
	/**
	 * Cleared in doRecogWork's onPreExecute, so ICCardUtil is initialized again on every capture.
	 */
	private boolean hasInitSuccess = false;
	
	/**
	 * ScannerSDK thread context created on the init thread and destroyed on that same thread in
	 * onDestroy.
	 */
	private int mEngineContext;
	/**
	 * Written by the init thread and read by onDestroy on the main thread, hence volatile; null
	 * until the init thread has run.
	 */
	private volatile Handler mInitHandler;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		// requestWindowFeature has to run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.take_picture);
		// The caller supplies the onlyRecognize, fileName, filePath and certificationType extras;
		// string concatenation turns a missing fileName or filePath into the text null inside
		// mTakePicPath.
		APPKEY = KeyUtil.getKey(getApplication().getPackageName());
		Intent intent = getIntent();
		onlyRecognize = intent.getBooleanExtra("onlyRecognize", false);
		fileName = intent.getStringExtra("fileName");
		DIR_ICR = intent.getStringExtra("filePath");
		certiType = intent.getIntExtra(RESULT_PARAM.CERTITYPE, 0);
        mTakePicPath = DIR_ICR + fileName;
        DIR_TEMP = ImageUtil.getTempPicPath(getApplicationContext()); 
        // Both directories are created before any capture or conversion writes into them.
        ImageUtil.initDir(DIR_TEMP);
        ImageUtil.initDir(DIR_ICR);

        initView();
    }
	
    /**
     * Wires the views to the CameraManager singleton, then starts the IDCardScanSDK and ScannerSDK
     * initializations off the main thread; either one failing is reported as an authorization
     * failure.
     */
    private void initView() {
    	mIndeterminateDialog = new ProgressDialog(this);
    	mIndeterminateDialog.setTitle("提示");
    	mTakePicture = findViewById(R.id.take_picture);
    	mDetectView = findViewById(R.id.detect_preview);
    	mSurfaceView = findViewById(R.id.preview_view_surface);
    	mSurfaceHolder = mSurfaceView.getHolder();
    	mCameraManager = CameraManager.getInstance();
    	mCameraManager.setActivity(this);
    	mCameraManager.setDetectView(mDetectView);
    	mTextView = findViewById(R.id.reminder);
        mTakePicture.setVisibility(View.GONE);
        mTakePicture.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// Disabled so a second tap cannot start another capture; it is enabled again on a
            	// save failure, a takePicture exception, or the OCR-failure dialog's confirm
            	// button.
            	mTakePicture.setClickable(false);
				takePicture();
            }
        });
        mTakePicture.setLongClickable(true);
        mTakePicture.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
            	// A long press only asks for focus and consumes the event.
            	mCameraManager.requireOnceFocus();
                return true;
            }
        });
        
        // A tap refocuses and restarts detection: a DetectThread that has already ended, after a
        // hit or a stop signal, is dropped so the next preview frame starts a new one. Returning
        // false leaves the touch unconsumed.
        mDetectView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {
            	mCameraManager.requireOnceFocus();
                if (mDetectThread != null) {
                    if (!mDetectThread.isAlive()) {   
                        mDetectThread = null;
                    }
                }
                resumePreviewCallback();
                return false;
            }
        });
        
        //证件合照识别
        
    	mIDCardScanSDK = new IDCardScanSDK();
    	// onPostExecute runs on the main thread and turns a nonzero code into an authorization
    	// failure, which shows a toast and opens EditPictureActivity. A code with no case gives an
    	// empty description but still appears as code= in the message.
    	new AsyncTask<Void, Void, Integer>() {

    		@Override
    		protected Integer doInBackground(Void... params) {
    			return mIDCardScanSDK.initIDCardScan(IDCardPreviewRecgActivity.this, APPKEY);
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			if (result != 0) {
					String error = "";
					switch (result) {
					case -10:
						error = "加载so库异常";
						break;
					case 101:
						error = "包名有误";
						break;
					case 102:
						error = "秘钥有误";
						break;
					case 103:
						error = "密钥过期";
						break;
					case 104:
						error = "设备数量已达上限";
						break;
					case 201:
						error = "签名有误";
						break;
					case 202:
						error = "内部错误";
						break;
					case 203:
						error = "服务器异常";
						break;
					case 204:
						error = "网络错误";
						break;
					case 205:
						error = "应用错误";
						break;
					default:
						break;
					}

					showResult(RES_AUTHORIZE_FAIL, "授权失败:" + error
							+ "(code=" + result + ")", null, null);
    				logger.error("IDCardScanSDK init error, code = " + result);
    			}
    		}
		}.execute();
    	
		// ScannerSDK is initialized on its own looper thread, not an AsyncTask, so that
		// initThreadContext and the later destroyContext run on one thread.
		mScannerSDK = new ScannerSDK();
		
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				int result = mScannerSDK.initSDK(IDCardPreviewRecgActivity.this, APPKEY);
				
				// The thread context is created even when initSDK returns an error.
				mEngineContext = mScannerSDK.initThreadContext();
								
				// 初始化成功时返回0
				if (result != 0) {
					String error = "";
					switch (result) {
					case -1:
						error = "密钥非法";
						break;
					case -7:
						error = "内部错误";
						break;
					case -8:
						error = "网络错误";
						break;
					case -9:
						error = "服务器异常";
						break;
					case 101:
						error = "密钥错误";
						break;
					case 102:
						error = "包名错误";
						break;
					case 103:
						error = "密钥过期";
						break;
					case 104:
						error = "设备数量已达上限";
						break;
					case 105:
						error = "数量超限";
						break;
					default:
						break;
					}

					showResult(RES_AUTHORIZE_FAIL, "授权失败:" + error
							+ "(code=" + result + ")", null, null);
    				logger.error("ScannerSDK init error, code = " + result);
				}
			}
		};
		
		Thread thread = new Thread() {

			@Override
			public void run() {
		        // Handler needs a Looper on the thread that constructs it, so prepare() must run
		        // first. loop() then runs the posted init and keeps the thread alive until
		        // onDestroy quits it. mEngineContext is created on this thread and destroyed on it
		        // in onDestroy.
		        Looper.prepare();
		        
		        mInitHandler = new Handler();
		        mInitHandler.post(runnable);
		        Looper.loop();
			}
		};
		thread.start();
    }
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Sends the stop signal, and waits for the detect thread's loop to return before the SDK it
    	// uses is released.
    	if(mDetectThread!=null){
    		mDetectThread.stopRun();
    		try {
    			mDetectThread.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
		// Released only after the join, so DetectThread has left its loop and no longer calls
		// detectBorder or recognize.
		mIDCardScanSDK.release();
    	
    	// If the init thread has not created its handler yet, no destroy is posted.
    	if(mScannerSDK != null && mInitHandler != null){
    		// Runs on the init thread after its init; then its looper, and the thread, end.
    		mInitHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				mScannerSDK.destroyContext(mEngineContext);
    				Looper.myLooper().quit();
    			}
    		});
    	}
    }

	/**
	 * Shows a non-cancelable progress dialog, then asks CameraManager for a still picture. The
	 * callback saves it and hands off to doRecogWork, which reuses the same dialog with a new
	 * message.
	 */
	private void takePicture() {
        mIndeterminateDialog.setMessage("图片处理中...");
        mIndeterminateDialog.setCancelable(false);
        mIndeterminateDialog.show();
        Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
            
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                // Check if data format is jpg or not 
                if (c.getParameters().getPictureFormat() == ImageFormat.JPEG) {
                	// save picture
                	Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                	// Written under the shared temp name, the same path that doRecogWork,
                	// DetectAndTrimTask and the edit fallback use.
                	Boolean isSuccess = ImageUtil.saveFile(bitmap, mPicTemp, DIR_TEMP,"jpeg");
                	
                	//如果保存成功，进行识别；如果失败，提示保存出错
					if (isSuccess) {
						doRecogWork(DIR_TEMP + mPicTemp);
					} else {
						// The alert is non-cancelable and its OK button finishes the activity
						// without setting a result here.
						showResult(RES_SAVEFILE_FAIL, "保存图片出错，请检查手机SD卡", null, null);
						mTakePicture.setClickable(true);
					}
                }
            }
        };
        
        try {
			mCameraManager.takePicture(pictureCallback);
		} catch (Exception e) {
			mIndeterminateDialog.dismiss();
			mTakePicture.setClickable(true);
			e.printStackTrace();
		}
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// The camera is set up on the surface here and closed in onPause, so each return to the
    	// screen restarts detection with a fresh timer.
    	mCameraManager.init(mSurfaceHolder);
    	mStartTime = System.currentTimeMillis();
    	resumePreviewCallback();
		if (mCameraManager.isFrameOK()) {
			Rect r = mCameraManager.getFrameRect();
			// The reminder text fills the strip above the guide frame: a frame whose top is at
			// y=200 gives a text view 200 pixels tall.
			mTextView.setHeight(r.top);
			SpannableString span = new SpannableString("请将身份证置于方框内，进行识别");
			mTextView.setText(span);
		}
    }
    
    /**
     * Called after the user confirms the OCR-failure dialog. It restarts the preview that
     * doRecogWork stopped, refocuses, resets the 12-second timer and drops a finished DetectThread
     * so onPreviewFrame starts a new one.
     */
    private void restartDetect() {
		mCameraManager.startPreview();
    	mCameraManager.requireOnceFocus();
    	mStartTime = System.currentTimeMillis();
		if (mDetectThread != null) {
			if (!mDetectThread.isAlive()) {
				mDetectThread = null;
			}
		}
				
		resumePreviewCallback();
	}
    
    /**
     * Registers this activity as the preview callback again; called from the main thread and from
     * DetectThread after each frame without a hit.
     */
    private void resumePreviewCallback() {
		mCameraManager.resumePreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mCameraManager!=null){
			mCameraManager.close(mSurfaceHolder);
		}
	}
	
	/**
	 * Recognizes the saved photo at path with ICCardUtil in an AsyncTask. Results come through
	 * IRecogStatusListener and are posted to mHandler so they are shown on the main thread; the
	 * task's own return value only reports a failed initialization.
	 */
	private void doRecogWork(String path){
		mIndeterminateDialog.setMessage("识别中，请稍等...");

		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				hasInitSuccess = false; 
				mTakePicture.setClickable(false);
				mTakePicture.setLongClickable(false);
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				
				// A one-element array lets the anonymous listener write the status. It starts at
				// 0, and only a failed init leaves it nonzero.
				final int[] results = new int[1];
				// 初始化身份证识别器
				if (!hasInitSuccess) {
					// The recognizer gets the classifier from raw resources and DIR_TEMP as its
					// working directory.
					int result = ICCardUtil.initICCardRecognizer(
							(Application) getApplicationContext(), 
							APPKEY, 
							R.raw.classifier,
							new File(DIR_TEMP)
							);
					if (result == 0) {// 初始化成功
						hasInitSuccess = true;
					} else {
						results[0] = result;
						logger.error("result = " + results[0]);
					}
				}
				
				// 识别证件
				if (hasInitSuccess) {
					try {
						// Preview is stopped before recognition, and restartDetect starts it again
						// after an OCR failure; a failure to stop is logged and recognition goes
						// on.
						mCameraManager.stopPreview();
					} catch (Exception e) {
						logger.error(e.getMessage());
					}
					// onRecognizeError leaves results[0] at 0, so a recognition error reaches the
					// user only through showIDCardErrorResult.
					ICCardUtil.recognizeCard(path, new IRecogStatusListener() {

						@Override
						public void onRecognizeIDCardFront(
								final FrontIDCardEntity frontEntity) {
							results[0] = 0;
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									side = SIDE.FRONT;
									showIDCardFrontResult(frontEntity);
								}
							});
						}

						@Override
						public void onRecognizeIDCardBack(
								final BackIDCardEntity backEntity) {
							results[0] = 0;
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									side = SIDE.BACK;
									showIDCardBackResult(backEntity);
								}
							});
						}

						@Override
						public void onRecognizeError(final int code) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									side = SIDE.UNKNOWN;
									showIDCardErrorResult(code);
								}
							});
						}
					});
				}

				return results[0];
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Nonzero means ICCardUtil init failed; it is reported as an authorization
				// failure, which opens EditPictureActivity.
				if (result != 0) {
					String error = "";
					switch (result) {
					case -7:
						error = "未知异常";
						break;
					case -2:
						error = "应用信息错误";
						break;
					case 1:
						error = "网络错误";
						break;
					case 2:
						error = "服务器异常";
						break;
					case 3:
						error = "内部错误";
						break;
					case 5:
						error = "签名错误";
						break;
					case 101:
						error = "包名错误";
						break;
					case 102:
						error = "密钥错误";
						break;
					case 103:
						error = "密钥过期";
						break;
					case 104:
						error = "设备数量已达上限";
						break;
					default:
						break;
					}

					showResult(RES_AUTHORIZE_FAIL, "授权失败:" + error
							+ "(code=" + result + ")", null, null);
					logger.error("ICCard init error, code = " + result);
				}
			}
		};
		task.execute();
	}
    
    /**
     * Builds the styled summary for a photo-based front result: each label is bold and colored,
     * each value bold, and a null value leaves only the label. Sex and nation share one line,
     * separated by four spaces. No ResultData is passed on, so showResult trims the captured photo
     * with DetectAndTrimTask.
     */
    private void showIDCardFrontResult(FrontIDCardEntity entity) {
      SpannableStringBuilder result = new SpannableStringBuilder();
      result.append("\n");
      int start = result.length();
		result.append("姓名：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (entity.getName() != null) {
        start = result.length();
        result.append(entity.getName());
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      result.append("\n");
      start = result.length();
		result.append("性别：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (entity.getSex() != null) {
        start = result.length();
        result.append(entity.getSex());
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

		result.append("    ");
		start = result.length();
		result.append("民族：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (entity.getNation() != null) {
        start = result.length();
        result.append(entity.getNation());
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      result.append("\n");
      start = result.length();
		result.append("出生：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (entity.getBirthday() != null) {
        start = result.length();
        result.append(entity.getBirthday());
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      result.append("\n");
      start = result.length();
		result.append("住址：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (entity.getAddress() != null) {
        start = result.length();
        result.append(entity.getAddress());
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      result.append("\n");
      start = result.length();
		result.append("公民身份号码：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (entity.getIdnumber() != null) {
        start = result.length();
        result.append(entity.getIdnumber());
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

		// The map holds the raw getter values, nulls included, separately from the displayed text.
		HashMap<String, String> params = new HashMap<String, String>();

		params.put(RESULT_PARAM.NAME, entity.getName());
		params.put(RESULT_PARAM.NATIONALITY, entity.getNation());
		params.put(RESULT_PARAM.GENDER, entity.getSex());
		params.put(RESULT_PARAM.ADDRESS, entity.getAddress());
		params.put(RESULT_PARAM.BIRTHDAY, entity.getBirthday());
		params.put(RESULT_PARAM.IDNUMBER, entity.getIdnumber());

		showResult(RES_FRONT_SUCCESS, result, null, params);
    }
    
    /**
     * Same layout for a live-preview ResultData, using getNational and getId; the entity is passed
     * on so showResult uses the trimmed image it carries.
     */
    private void showIDCardFrontResult(ResultData entity) {
		SpannableStringBuilder result = new SpannableStringBuilder();
		result.append("\n");
		int start = result.length();
		result.append("姓名：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (entity.getName() != null) {
			start = result.length();
			result.append(entity.getName());
			result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		result.append("\n");
		start = result.length();
		result.append("性别：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (entity.getSex() != null) {
			start = result.length();
			result.append(entity.getSex());
			result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		result.append("    ");
		start = result.length();
		result.append("民族：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (entity.getNational() != null) {
			start = result.length();
			result.append(entity.getNational());
			result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		result.append("\n");
		start = result.length();
		result.append("出生：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (entity.getBirthday() != null) {
			start = result.length();
			result.append(entity.getBirthday());
			result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		result.append("\n");
		start = result.length();
		result.append("住址：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (entity.getAddress() != null) {
			start = result.length();
			result.append(entity.getAddress());
			result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		result.append("\n");
		start = result.length();
		result.append("公民身份号码：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (entity.getId() != null) {
			start = result.length();
			result.append(entity.getId());
			result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		HashMap<String, String> params = new HashMap<String, String>();

		params.put(RESULT_PARAM.NAME, entity.getName());
		params.put(RESULT_PARAM.NATIONALITY, entity.getNational());
		params.put(RESULT_PARAM.GENDER, entity.getSex());
		params.put(RESULT_PARAM.ADDRESS, entity.getAddress());
		params.put(RESULT_PARAM.BIRTHDAY, entity.getBirthday());
		params.put(RESULT_PARAM.IDNUMBER, entity.getId());

		showResult(RES_FRONT_SUCCESS, result, entity, params);
    }

	/**
	 * Back-side summary with three leading newlines, then the issuing authority and validity
	 * lines, each shown as a label only when its value is null.
	 */
	private void showIDCardBackResult(BackIDCardEntity entity) {
      SpannableStringBuilder result = new SpannableStringBuilder();
      result.append("\n");
      result.append("\n");
      result.append("\n");

		int start = result.length();
		result.append("签发机关：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (entity.getIssueauthority() != null) {
        start = result.length();
        result.append(entity.getIssueauthority());
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      result.append("\n");

      start = result.length();
		result.append("有效期限：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (entity.getValidity() != null) {
        start = result.length();
        result.append(entity.getValidity());
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

		HashMap<String, String> params = new HashMap<String, String>();

		params.put(RESULT_PARAM.ISSUINGAUTHORITY, entity.getIssueauthority());
		params.put(RESULT_PARAM.VALIDATE, entity.getValidity());

		// The back side also uses the RES_FRONT_SUCCESS status. The side field is what tells front
		// from back.
		showResult(RES_FRONT_SUCCESS, result, null, params);
		}

	/**
	 * Back-side layout for a live-preview ResultData; the entity is passed on for its trimmed
	 * image.
	 */
	private void showIDCardBackResult(ResultData entity) {
		SpannableStringBuilder result = new SpannableStringBuilder();
		result.append("\n");
		result.append("\n");
		result.append("\n");

		int start = result.length();
		result.append("签发机关：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (entity.getIssueauthority() != null) {
			start = result.length();
			result.append(entity.getIssueauthority());
			result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		result.append("\n");

		start = result.length();
		result.append("有效期限：");
		result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start,
				result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (entity.getValidity() != null) {
			start = result.length();
			result.append(entity.getValidity());
			result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		HashMap<String, String> params = new HashMap<String, String>();

		params.put(RESULT_PARAM.ISSUINGAUTHORITY, entity.getIssueauthority());
		params.put(RESULT_PARAM.VALIDATE, entity.getValidity());

		showResult(RES_FRONT_SUCCESS, result, entity, params);
	}
	
    /**
     * Logs the code and opens the RES_OCR_FAIL dialog, which offers a retake or the editor.
     */
    private void showIDCardErrorResult(int code) {
    	logger.error("id card ocr error, code=" + code);
		showResult(RES_OCR_FAIL, "哎呀呀，啥都木有识别出来，请摆好姿势找个光线好的地方重拍吧！", null, null);
    }
    
    /**
     * Writes the working image to mTakePicPath as WebP with ImageUtil.convert; on a
     * MagickException the working JPEG is copied there instead. If that copy also fails, the
     * activity finishes with RESULT_CANCELED and an errorInfo map. It is called only from the
     * background tasks below.
     */
    private void convertImage() {
    	try {
			ImageUtil.convert(DIR_TEMP+mPicTemp, mTakePicPath, "jpeg", "webp");
		} catch (MagickException e) {
	    	try {
				ImageUtil.copyFile(DIR_TEMP+mPicTemp, mTakePicPath);
			} catch (IOException e1) {
				logger.error(e1.getMessage());
				e1.printStackTrace();
		    	Intent intent = new Intent();
		    	HashMap<String, String> errorInfo = new HashMap<String, String>();
		    	errorInfo.put("errorMessage", "图片保存出错！");
		    	intent.putExtra("errorInfo", errorInfo);
		    	setResult(ERROR_RESULT_CODE, intent);
		    	finish();
			}
			// Runs after the fallback whether or not the copy succeeded.
			logger.error(e.getMessage());
			e.printStackTrace();
		}
    }
  
    /**
     * Called from DetectThread; switches to the main thread, sets side from isFront and shows the
     * matching summary.
     */
    private void resolveResult(final ResultData result) {
  	  runOnUiThread(new Runnable() {
  		  @Override
  		public void run() {
  			  if (result.isFront()) {
  				  side = SIDE.FRONT;
  				  showIDCardFrontResult(result);
  			  } else {
  				  side = SIDE.BACK;
  				  showIDCardBackResult(result);
  			  }
  		  }
  	  });
    }
    
    /**
     * Dismisses the progress dialog first, then picks the UI by status. On success the
     * confirmation dialog is built here but shown only when the image task finishes, after
     * convertImage has written the output file.
     */
    private void showResult(final int status, CharSequence msg, final ResultData data, final HashMap<String, String> params) {
		mIndeterminateDialog.dismiss();
		SpannableString span = new SpannableString("提示：请您仔细核对信息是否与证件一致");
		// The red span starts at index 3, after the three-character label prefix, and runs to the
		// end.
		span.setSpan(new ForegroundColorSpan(Color.RED), 3, span.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		switch(status){
		case RES_SAVEFILE_FAIL:
       	 new AlertDialog.Builder(this)
       	 .setMessage(msg)
       	 .setCancelable(false)
       	 .setTitle("敬告")
       	 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
       		 @Override
       		public void onClick(DialogInterface dialog, int which) {
       			finish();
       		}
       	 })
       	 .create().show();
			break;
		// Retake path: confirm enables both button listeners again and restarts detection, while
		// cancel opens EditPictureActivity on the current temp image.
		case RES_OCR_FAIL:
       	 new AlertDialog.Builder(this)
       	 .setMessage(msg)
       	 .setTitle("提示")
       	 .setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mTakePicture.setClickable(true);
					mTakePicture.setLongClickable(true);
					restartDetect();
				}
       	 })
       	 .setNegativeButton("取消", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					callEditPictureActivity();
				}
       		 
       	 })
       	 .create().show();
			break;
		// The toast and the editor launch happen together; when the editor returns,
		// onActivityResult finishes this activity.
		case RES_AUTHORIZE_FAIL:
       	 Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
       	 callEditPictureActivity();
			break;
		case RES_FRONT_SUCCESS:
		case RES_OPPOSITE_SUCCESS:
			AlertDialog editDialog = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setCancelable(false)
				.setTitle(span)
				.setNeutralButton("取消", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callEditPictureActivity();
					}
					
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Returns params plus side, uri and certificationType with RESULT_OK.
						// params is not null here, because both success paths build a map.
						Intent intent = new Intent();

						String[] values = msg.toString().replace("    民族", "\n民族").split("\n");
						
						String preResult = "";
						for(int i = 0;i < values.length;i ++){
							if ("".equals(values[i])) {
								continue;
							}
							String[] temp = values[i].split("：");
							if (temp == null || temp.length != 2) {
								preResult += "&" + "null";
							} else {
								preResult += "&" + temp[1];
							}
						}
						preResult.substring(1, preResult.length());
						params.put("side", side);
						// uri is DIR_ICR + fileName, the same path that convertImage wrote.
						params.put("uri", DIR_ICR + fileName);
						params.put(RESULT_PARAM.CERTITYPE, String.valueOf(certiType));
						intent.putExtra("resultMap", params);
						setResult(SUCCESS_RESULT_CODE, intent);
						finish();
					}

				}).create();
			// Live-preview results carry a trimmed image from the SDK, which is renamed onto the
			// working path and only converted. Photo-based results have no ResultData, so the
			// working image is border-detected and trimmed first.
			if (null != data) {
				File trimFile = new File(data.getTrimImagePath());
				trimFile.renameTo(new File(DIR_TEMP + mPicTemp));
				new ConvertImageTask(DIR_TEMP, editDialog).execute();
			} else {
				new DetectAndTrimTask(DIR_TEMP + mPicTemp, editDialog).execute();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the working image as the source and mTakePicPath as the destination.
	 */
	private void callEditPictureActivity(){
		Intent intent = new Intent(getApplicationContext(), EditPictureActivity.class);
		intent.putExtra("sourceImage", DIR_TEMP + mPicTemp);
		intent.putExtra("distImage", mTakePicPath);
		startActivityForResult(intent, EDIT_PICTURE);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Either way the activity finishes. A successful edit returns RESULT_OCR_FAIL with uri and
		// side but no recognized fields; any other result finishes with no result set here.
		if (requestCode == EDIT_PICTURE) {
    		if(logger.isDebugEnabled()){
    			logger.debug("resultCode=" + resultCode);
    		}
    		if (resultCode == SUCCESS_RESULT_CODE) {
	    		Intent intent = new Intent();
	    		
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		params.put("uri", mTakePicPath);
				params.put("side", side);
	    		intent.putExtra("resultMap", params);
	    		setResult(RESULT_OCR_FAIL, intent);
    		}
    		finish();
    	} else if (requestCode == SELECT_PICTURE) {
    		if (resultCode == RESULT_OK) {
    			setResult(RESULT_OCR_FAIL, data);
    		} else {
    			setResult(ERROR_RESULT_CODE, data);
    		}
    		finish();
    	}
	}
    
    
    /**
     * Starts a DetectThread on the first frame after the field was cleared. Past 12 seconds it
     * stops the thread and offers a photo fallback; otherwise it hands the frame over. Example:
     * with mStartTime at 1000 ms, a frame at 13001 ms gives 12001 > 12000 and opens the dialog.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    	Camera.Size size = camera.getParameters().getPreviewSize();
    	if (mDetectThread == null) {
    		mDetectThread = new DetectThread();
    		mDetectThread.start();
    	}
    	if(!onlyRecognize && System.currentTimeMillis()-mStartTime > 12000 ){
    		mDetectThread.stopRun();
    		new AlertDialog.Builder(IDCardPreviewRecgActivity.this)
    		.setMessage("长时间未识别成功，请拍照后手动填写信息")
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    // The picker gets the same fileName and a selectPicture/ folder under the
				    // camera path.
				    Intent intent = new Intent(IDCardPreviewRecgActivity.this, SelectPictureActivity.class);
				    intent.putExtra("fileName", fileName);
				    intent.putExtra("filePath", PathUtil
							.getPath(PathUtil.path.CAMERAPATH,
									getApplicationContext())
							+ "selectPicture/");
				    startActivityForResult(intent, SELECT_PICTURE);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel finishes with RESULT_CANCELED and no data.
					setResult(ERROR_RESULT_CODE, null);
					finish();
				}
			})
    		.create().show();
    	}else{
    		// The frame's size goes with it, because the detect thread builds its guide box from
    		// it.
    		mDetectThread.addDetect(data, size.width, size.height);
    	}
    }
    
    /**
     * Single consumer of preview frames. It blocks on a one-slot queue, tests each frame's
     * detected border against a centered guide box, and ends after a recognition or a stop signal;
     * callers notice the end with isAlive and replace it.
     */
    class DetectThread extends Thread {
        int width;
        int height;
        /**
         * Selects the guide-box shape; false by default and flipped by switchMode.
         */
        boolean mode_vertical = false;
        ArrayBlockingQueue<byte[]> mPreviewQueue = new ArrayBlockingQueue<byte[]>(1);
        public void stopRun(){
        	// A one-byte array is the stop signal that run() checks for. A waiting frame is dropped
        	// so the signal always gets in, and the sizes stay those of the frame run() may be
        	// working on.
        	mPreviewQueue.clear();
        	addDetect(new byte[]{0}, width, height);
        }
        boolean switchMode() {
            mode_vertical = !mode_vertical;
            return mode_vertical;
        }

        @Override
        public void run() {
        	try {
				while (true) {
					// Blocks until onPreviewFrame or stopRun supplies a frame.
					byte[] frame = mPreviewQueue.take();
					// 单字节数据为停止信号
					if (frame != null) {
						if (frame.length == 1) {
							mPreviewQueue.clear();
							return;
						}
					}

					// Guide box with equal margins. Example, 1280x720 landscape: top=90,
					// bottom=630, left=(1280-540/0.618)/2≈203, right≈1077. Vertical mode uses a
					// 10% margin and multiplies by 0.618 instead of dividing, which gives a
					// narrower box.
					float top, bottom, left, right;
					int h, w;
					
					h = height;
					w = width;
					if (mode_vertical) {
						top = h*0.10f;
						bottom = h-top;
						left = (w-(bottom-top)*0.618f)/2;
						right = w-left;
					} else {
						top = h*0.125f;
						bottom = h-top;
						left = (w-(bottom-top)/0.618f)/2;
						right = w-left;
					}
					
					// The vertical bounds are passed as height-bottom and height-top; with equal
					// margins that is the same pair, 90 and 630 in the example. A null return
					// means no border was found.
					int[] borders = mIDCardScanSDK.detectBorder(frame, width, height, (int) left,
							(int) (height - bottom), (int) right, (int) (height - top));
					
					if (borders != null) {
						// Each corner (x, y) becomes (height-y, x), a 90-degree rotation into the
						// order isMatch compares against. Example: with height 720, corner (300,
						// 100) becomes (620, 300).
						for (int i = 0; i < 4; i++) {
							int x = borders[2 * i];
							int y = borders[2 * i + 1];
							
							borders[2 * i] = height - y;
							borders[2 * i + 1] = x;
						}
						
						boolean isOk = isMatch((int) top, (int) left, (int) bottom, (int) right, borders);
						if (isOk) {
							mDetectView.showBorder(borders, isOk);
							// Recognition runs only on frames whose border matched, with DIR_TEMP
							// as its working directory; showResult later uses the trimmed image
							// path it reports.
							ResultData data = mIDCardScanSDK.recognize(frame, width, height, DIR_TEMP);

							// 命中
							if (data != null) {
								// After a hit the result goes to the main thread, preview stops,
								// and returning leaves the thread dead until restartDetect or a
								// tap replaces it.
								resolveResult(data);
								mCameraManager.stopPreview();
								return;
							}
						} else{
							mDetectView.showBorder(null, isOk);
						}
					} else{
						mDetectView.showBorder(null, false);
					}
					// Reached for every frame that did not end in a hit, so the next frame is
					// delivered.
					resumePreviewCallback();
				}
			} catch (Exception e) {
				// Any exception, including an interrupted take, ends the loop.
				e.printStackTrace();
			}
        }
        
        /**
         * Converts an NV21 frame by compressing it to JPEG at quality 80 and decoding it again,
         * then copies the pixels into a width*height*4 buffer; 640x480 gives 1,228,800 bytes,
         * which fits four bytes per pixel.
         */
        byte[] yuv2rgba(byte[] data, int width, int height) {
        	YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			yuvImage.compressToJpeg(new Rect(0, 0, width, height), 80, outputStream);
			Bitmap bm = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size());
            ByteBuffer b = ByteBuffer.allocate(width * height * 4);
            bm.copyPixelsToBuffer(b);
            return b.array();
        }
        /**
         * Counts consecutive matching frames; any frame with fewer than three matching corners
         * resets it to 0.
         */
        private int continue_match_time = 0;

		/**
		 * Counts guide-box corners that lie within 200 pixels, on both axes, of a detected corner:
		 * (top, left) against borders[6..7], (bottom, left) against [0..1], (bottom, right)
		 * against [2..3], (top, right) against [4..5]. Three or more matching corners count as a
		 * match, and with the threshold at 1 the first such frame already returns true. Example:
		 * top=90, left=203, borders[6]=150, borders[7]=300 gives 60 and 97, both under 200.
		 */
		public boolean isMatch(int top, int left, int bottom, int right,
				int[] borders) {
			// A quadrilateral whose coordinates repeat in exactly this pattern is rejected before
			// any corner is counted.
			if (borders[0] == borders[2] && borders[1] == borders[7]
					&& borders[3] == borders[5] && borders[4] == borders[6]) {
				return false;
			}
			int matchCount = 0;

			if (Math.abs(top - borders[6]) < 200) {
				if (Math.abs(left - borders[7]) < 200) {
					matchCount++;
				}
			}

			if (Math.abs(bottom - borders[0]) < 200) {
				if (Math.abs(left - borders[1]) < 200) {
					matchCount++;
				}
			}

			if (Math.abs(bottom - borders[2]) < 200) {
				if (Math.abs(right - borders[3]) < 200) {
					matchCount++;
				}
			}

			if (Math.abs(top - borders[4]) < 200) {
				if (Math.abs(right - borders[5]) < 200) {
					matchCount++;
				}
			}

			if (matchCount > 2) {
				continue_match_time++;
				if (continue_match_time >= 1) {
					return true;
				}
			} else {
				continue_match_time = 0;
			}

			return false;
		}
        
        public void addDetect(byte[] data, int w, int h) {
            try {
            	// The queue holds one frame. add() on a full queue throws IllegalStateException,
            	// which is caught below, so a frame that arrives while the previous one is still
            	// queued is dropped instead of blocking the camera callback. Width and height are
            	// set first, so run() sees them when it takes the frame.
            	width = w;
            	height = h;
            	mPreviewQueue.add(data);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Used for live-preview results. It converts the SDK-trimmed image to the output path,
     * rebuilds DIR_TEMP around the working image, and then shows the pending confirmation dialog.
     */
    class ConvertImageTask extends AsyncTask<Void, Void, Boolean> {

	    private AlertDialog mAlertDialog = null;
    	private String tempDir = "";
	    
	    public ConvertImageTask(String tempDir, AlertDialog dialog){
	    	super();
	    	this.tempDir = tempDir;
		    mAlertDialog = dialog;
	    }

	    @Override
	    protected void onPostExecute(Boolean isTrimSuccess) {
		    super.onPostExecute(isTrimSuccess);
		    mIndeterminateDialog.dismiss();
		    if (mAlertDialog != null) {
			    mAlertDialog.show();
		    }
	    }
	    
		@Override
		protected Boolean doInBackground(Void... params) {

			convertImage();

			// Sibling directory name made by dropping the last character and appending _IDReg/, so
			// /data/tmp/ becomes /data/tmp_IDReg/. The temp directory is then deleted and
			// recreated, and the working image is copied back from the sibling; a failed copy is
			// ignored and the task still returns true.
			String newDir = tempDir.substring(0, tempDir.length()-1) + "_IDReg/";
			ImageUtil.changeImagePath(tempDir+mPicTemp, newDir, mPicTemp);
			PiccFileUtil.deleteSDFile(new File(tempDir));
			ImageUtil.initDir(DIR_TEMP);
		    try {
			    ImageUtil.copyFile(newDir + mPicTemp, tempDir + mPicTemp);
		    } catch (IOException e) {

		    }
			return true;
		}

		@Override
	    protected void onPreExecute() {
		    super.onPreExecute();
			mIndeterminateDialog.setMessage("图片裁剪处理中...");
			mIndeterminateDialog.setCancelable(false);
			mIndeterminateDialog.show();
	    }
    }
    
    /**
     * Used for photo-based results. It trims the saved photo to its detected border with
     * ScannerSDK, saves it back to picturePath, converts it to the output path, and then shows the
     * pending dialog.
     */
    class DetectAndTrimTask extends AsyncTask<Void, Void, Boolean> {

    	private String picturePath = "";
    	private int[] detectBorder = null;
	    private AlertDialog mAlertDialog = null;
    	
    	public DetectAndTrimTask(String picturePath){
    		this(picturePath, null);
    	}

	    public DetectAndTrimTask(String picturePath, AlertDialog dialog){
		    super();
		    this.picturePath = picturePath;
		    mAlertDialog = dialog;
	    }

	    @Override
	    protected void onPostExecute(Boolean isTrimSuccess) {
		    super.onPostExecute(isTrimSuccess);
		    mIndeterminateDialog.dismiss();
		    if (mAlertDialog != null) {
			    mAlertDialog.show();
		    }
	    }
	    
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean trimSuccess = false;
			
			// A fresh context for this worker thread, destroyed before returning; it is separate
			// from mEngineContext, which belongs to the init thread.
			int context = mScannerSDK.initThreadContext();
			
			int image = mScannerSDK.decodeImageS(picturePath);
			// A handle of 0 skips detection, trimming and saving, but conversion still runs on the
			// untouched file.
			if (image != 0) {
				detectBorder = mScannerSDK.detectBorder(context, image);
				trimSuccess = mScannerSDK.trimImage(context, image, detectBorder, TRIM_IMAGE_MAXSIDE);
				// The image is saved back at quality 80 whether or not trimming succeeded.
				mScannerSDK.saveImage(image, picturePath, 80);
				mScannerSDK.releaseImage(image);
			}
			
			mScannerSDK.destroyContext(context);

			convertImage();
			
			if (logger.isDebugEnabled()) {
				logger.debug("trim success?:" + trimSuccess);
			}

			// onPostExecute shows the dialog regardless of this value; it is only logged.
			return trimSuccess;
		}

		@Override
	    protected void onPreExecute() {
		    super.onPreExecute();
			mIndeterminateDialog.setMessage("图片裁剪处理中...");
			mIndeterminateDialog.setCancelable(false);
			mIndeterminateDialog.show();
	    }
    }
}
