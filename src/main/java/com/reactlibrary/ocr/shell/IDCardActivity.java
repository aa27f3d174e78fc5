/*
 * Runs a full-screen camera screen that photographs an ID card, reads its front or back, and
 * returns the result to the calling activity. onCreate takes the output directory and file name
 * from the intent. initView starts two engines in the background: one checks live preview frames
 * for a card border on a DetectThread, the other trims the photo. A tap saves a JPEG to a temp
 * file and doRecogWork recognizes it; its callbacks post to the UI thread and end in showResult,
 * which picks a dialog by result code. Confirming returns the recognized values joined by '&';
 * failures lead to EditPictureActivity, whose outcome onActivityResult passes on.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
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
import com.intsig.scanner.ScannerSDK;
import com.reactlibrary.ocr.R;
import com.reactlibrary.ocr.logger.Logger;
import com.reactlibrary.ocr.logger.LoggerFactory;
import com.reactlibrary.ocr.util.ImageUtil;
import com.reactlibrary.ocr.util.KeyUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

import magick.MagickException;

public class IDCardActivity extends Activity implements PreviewCallback {
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	private CameraManager mCameraManager = null;
	/**
	 * DIR_ICR, DIR_TEMP and fileName are static, so each onCreate overwrites them for every
	 * instance; DIR_ICR comes from the "filePath" extra.
	 */
	private static String DIR_ICR;
	private static String DIR_TEMP;
	/**
	 * Request code for EditPictureActivity; onActivityResult does not check it.
	 */
	private static int EDIT_PICTURE = 1;
	/**
	 * Fixed for the life of the activity, so each new photo overwrites the same temp file, which
	 * recognition, trimming, conversion and editing all read.
	 */
	private String mPicTemp = ImageUtil.getTempPicName();
	private String mTakePicPath = null;
	private static String fileName;
	private DetectView mDetectView;
	private Button mTakePicture;
	private ScannerSDK mScannerSDK;
	private Thread mInitThread;
	private int mEngineContext;
	/**
	 * Start of the detection window in ms; onPreviewFrame stops detection once 120000 ms (two
	 * minutes) have passed since it, and focus, touch, retry and resume reset it.
	 */
	private long mStartTime = 0;
	private CCREngine mCCREngine;
	private DetectThread mDetectThread;
	/**
	 * Set on the UI thread only when CCREngine.init returns 0; until then preview frames are
	 * ignored and no DetectThread is created.
	 */
	private boolean ccrEngineUseable = false;
	private ProgressDialog mIndeterminateDialog;

	private String APPKEY = "";

	private Logger logger = LoggerFactory.getLogger(IDCardActivity.class);

	/**
	 * Built in a field initializer, so it binds to the looper of the thread creating the activity,
	 * the main thread; recognition results posted here run there.
	 */
	private Handler mHandler = new Handler() {
	};

	private TextView mTextView;

	/**
	 * Codes that choose a branch of showResult; RES_SAVEFILE_FAIL uses -1000 so it cannot collide
	 * with the authorization code -1.
	 */
	private static final int RES_AUTHORIZE_FAIL = -1;

	private static final int RES_FRONT_SUCCESS = 0;

	private static final int RES_OPPOSITE_SUCCESS = 1;

	private static final int RES_OCR_FAIL = -2;

	/**
	 * Reset to false at the start of each doRecogWork, so the recognizer is initialized again for
	 * every photo.
	 */
	private boolean hasInitSuccess = false;

	private static final int RES_SAVEFILE_FAIL = -1000;

	private static final int TRIM_IMAGE_MAXSIDE = 1024;

	/**
	 * ERROR_RESULT_CODE equals RESULT_CANCELED, so the caller tells a save error from a back press
	 * only by the "result" extra.
	 */
	private static final int ERROR_RESULT_CODE = RESULT_CANCELED;

	private static final int SUCCESS_RESULT_CODE = RESULT_OK;

	/**
	 * Trims the photo to its detected card border, overwrites it, converts it to the final path,
	 * and only then shows the prepared dialog, so its OK button cannot return before the output
	 * file exists. The shared progress dialog stays up for the whole run.
	 */
	class DetectAndTrimTask extends AsyncTask<Void, Void, Boolean> {

		private int[] detectBorder;
		private AlertDialog mAlertDialog = null;
		private String picturePath;

		public DetectAndTrimTask(String picturePath, AlertDialog alertDialog) {
			this.picturePath = picturePath;
			this.mAlertDialog = alertDialog;
		}

		public DetectAndTrimTask(String picturePath) {
			this(picturePath, null);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mIndeterminateDialog.dismiss();
			if (mAlertDialog != null) {
				mAlertDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Each run uses its own scanner context, destroyed at the end even when the image
			// fails to decode.
			int context = mScannerSDK.initThreadContext();
			int image = mScannerSDK.decodeImageS(picturePath);
			boolean result = false;
			// decodeImageS returns 0 on failure; then nothing is trimmed or saved and result stays
			// false, but convertImage still runs on the untrimmed temp file.
			if (image != 0) {
				detectBorder = mScannerSDK.detectBorder(context, image);
				result = mScannerSDK.trimImage(context, image, detectBorder,
						TRIM_IMAGE_MAXSIDE);
				// Writes the trimmed image back over the source path at quality 80, which
				// convertImage then reads.
				mScannerSDK.saveImage(image, picturePath, 80);
				mScannerSDK.releaseImage(image);
			}
			mScannerSDK.destroyContext(context);

			convertImage();

			if (logger.isDebugEnabled()) {
				logger.debug("trim success?:" + result);
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mIndeterminateDialog.setMessage("图片裁剪处理中...");
			mIndeterminateDialog.setCancelable(false);
			mIndeterminateDialog.show();

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.take_picture);
		APPKEY = KeyUtil.getKey(getApplication().getPackageName());

		DIR_TEMP = ImageUtil.getTempPicPath(getApplicationContext());
		Intent intent = getIntent();
		fileName = intent.getStringExtra("fileName");
		DIR_ICR = intent.getStringExtra("filePath");
		// Plain concatenation, so the filePath extra needs its trailing separator.
		mTakePicPath = DIR_ICR + fileName;

		ImageUtil.initDir(DIR_TEMP);
		ImageUtil.initDir(DIR_ICR);
		initView();
	}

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
		mTakePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Disabled so a second shot cannot start; takePicture's failure paths and the
				// result dialogs enable it again.
				mTakePicture.setClickable(false);
				takePicture();

			}
		});

		mTakePicture.setLongClickable(true);
		mTakePicture.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press only refocuses and restarts the timer; returning true keeps the tap
				// listener from also firing.
				mCameraManager.requireOnceFocus();
				mStartTime = System.currentTimeMillis();
				return true;
			}
		});

		mDetectView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mCameraManager.requireOnceFocus();
				mStartTime = System.currentTimeMillis();
				// A DetectThread that ended after the stop signal is dropped here so the next
				// preview frame starts a new one; returning false lets the view handle the touch
				// as well.
				if (mDetectThread != null && !mDetectThread.isAlive()) {
					mDetectThread = null;
				}
				resumePreviewCallback();
				return false;
			}
		});

		// The engines start in parallel: CCREngine for live border detection through an AsyncTask,
		// ScannerSDK for trimming on a plain thread that onDestroy joins.
		mCCREngine = new CCREngine();

		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				return mCCREngine.init(IDCardActivity.this, APPKEY);

			}

			@Override
			protected void onPostExecute(Integer result) {
				ccrEngineUseable = (result == 0);
			}

		}.execute();

		mScannerSDK = new ScannerSDK();
		mInitThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int result = mScannerSDK
						.initSDK(IDCardActivity.this, APPKEY);
				// mEngineContext is set on this background thread; onDestroy destroys it once this
				// thread has ended.
				mEngineContext = mScannerSDK.initThreadContext();
				if (logger.isDebugEnabled()) {
					logger.debug("code=" + result);
				}
			}
		});
		mInitThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The engine is released, and the detect thread stopped, only when init succeeded, because
		// only then can a DetectThread exist. The thread is waited for before the engine it uses is
		// released, and the init thread before its context is destroyed.
		try {
			if (ccrEngineUseable) {
				if (mDetectThread != null) {
					mDetectThread.stopRun();
					mDetectThread.join();
				}
				mCCREngine.release();
			}
			mInitThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mScannerSDK != null) {
			mScannerSDK.destroyContext(mEngineContext);
		}
	}

	private void takePicture() {
		// The dialog shown here stays open into recognition; doRecogWork only changes its message,
		// and showResult dismisses it.
		mIndeterminateDialog.setMessage("图片处理中...");
		mIndeterminateDialog.setCancelable(false);
		mIndeterminateDialog.show();
		PictureCallback pictureCallback = new PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Parameters parameters = camera.getParameters();
				int pictureFormat = parameters.getPictureFormat();
				// Only JPEG pictures are handled; the bytes are decoded and saved as mPicTemp in
				// DIR_TEMP before recognition reads that file.
				if (pictureFormat == ImageFormat.JPEG) {
					Boolean isSaved = ImageUtil.saveFile(BitmapFactory
							.decodeByteArray(data, 0, data.length), mPicTemp,
							DIR_TEMP, "jpeg");
					if (isSaved) {
						doRecogWork(DIR_TEMP + mPicTemp);
					} else {
						showResult(RES_SAVEFILE_FAIL, "保存图片出错，请检查手机SD卡");
						mTakePicture.setClickable(true);
					}
				}
			}
		};
		try {
			mCameraManager.takePicture(pictureCallback);
		} catch (Exception e) {
			// If the camera refuses the shot, the dialog goes away and the button is enabled again
			// so the user can retry.
			mIndeterminateDialog.dismiss();
			mTakePicture.setClickable(true);
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// activity 唤醒时 像框归位 摄像头打开
		mCameraManager.init(mSurfaceHolder);
		// 计时 用于预览检测超时
		mStartTime = System.currentTimeMillis();
		// 加载预览回调 对预览进行算法检测
		resumePreviewCallback();
		if (mCameraManager.isFrameOK()) {
			Rect frameRect = mCameraManager.getFrameRect();
			mTextView.setHeight(frameRect.top);// 头部虚化层的高度
		}
	}

	/**
	 * 继续对preview进行检测
	 * 
	 * @return void
	 */
	private void resumePreviewCallback() {
		mCameraManager.resumePreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 关闭所有打开的后台服务(摄像头)
		mCameraManager.close(mSurfaceHolder);
	}

	/**
	 * 在新线程中初始化智能卡识别并开始对图片进行识别
	 * 
	 * @param imgPath
	 * @return void
	 */
	private void doRecogWork(final String imgPath) {
		mIndeterminateDialog
				.setMessage("识别中，请稍等...");

		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				hasInitSuccess = false;
				mTakePicture.setClickable(false);
				mTakePicture.setLongClickable(false);
			};

			@Override
			protected Integer doInBackground(Void... params) {
				// One-element array so the anonymous listener can write to it; it stays 0 unless
				// recognizer init fails, and onPostExecute treats 0 as authorization success.
				final int[] results = new int[1];

				if (!hasInitSuccess) {
					// 识别的数据会放在临时目录里
					int res = ICCardUtil.initICCardRecognizer(
							(Application) getApplicationContext(), APPKEY,
							R.raw.classifier, new File(DIR_TEMP));
					if (res == 0) {
						hasInitSuccess = true;
					} else {
						results[0] = res;
						logger.error("result = " + results[0]);
					}

				}

				// When init failed, recognition is skipped and the non-zero code sends
				// onPostExecute to the authorization-failure path.
				if (hasInitSuccess) {
					// 关闭预览

					try {
						mCameraManager.stopPreview();
					} catch (Exception e) {
						// 获取camera hold 失败
						logger.error(e.getMessage());
					}
					// 开始对图像进行识别（识别刚才拍的图像） 识别的结果通过回调传回来
					ICCardUtil.recognizeCard(imgPath, new IRecogStatusListener() {

						@Override
						public void onRecognizeIDCardFront(final FrontIDCardEntity entity) {
							// 传回身份证正面识别的结果
							// 识别成功
							results[0] = 0;
							// Results are posted to mHandler so the dialogs are built on the main
							// thread.
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									showIDCardFrontResult(entity);
								}
							});

						}

						@Override
						public void onRecognizeIDCardBack(final BackIDCardEntity entity) {
							// 传回身份证反面识别的结果
							// 识别成功
							results[0] = 0;
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									showIDCardBackResult(entity);

								}
							});

						}

						@Override
						public void onRecognizeError(final int code) {
							// 识别失败
							mHandler.post(new Runnable() {
								@Override
								public void run() {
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
				// 0 means init succeeded, not that the card was read; the card outcome comes
				// through the listener.
				if (result == 0) {
					logger.info("授权成功");
				} else {
					showResult(RES_AUTHORIZE_FAIL, "授权失败");
				}

			}

		}.execute();
	}

	/**
	 * 显示识别身份证正面的结果
	 * 
	 * @param entity
	 * @return void
	 */
	private void showIDCardFrontResult(FrontIDCardEntity entity) {

		// Each line after the heading is label:value with an ASCII colon; the OK button in
		// showResult depends on this layout to pull out the values.
		StringBuffer result = new StringBuffer("身份证正面:\n");
		result.append("姓名:").append(entity.getName()).append("\n");
		result.append("性别:").append(entity.getSex()).append("\n");
		result.append("民族:").append(entity.getNation()).append("\n");
		result.append("出生:").append(entity.getBirthday()).append("\n");
		result.append("住址:").append(entity.getAddress()).append("\n");
		result.append("公民身份证号码:").append(entity.getIdnumber());
		showResult(RES_FRONT_SUCCESS, result.toString());

	}

	/**
	 * 显示识别身份证反面的结果
	 * 
	 * @param entity
	 * @return void
	 */
	private void showIDCardBackResult(BackIDCardEntity entity) {

		StringBuffer result = new StringBuffer("身份证反面:\n");
		result.append("签发机关:").append(entity.getIssueauthority()).append("\n");
		result.append("有效期限:").append(entity.getValidity());
		showResult(RES_OPPOSITE_SUCCESS, result.toString());

	}

	/**
	 * 智能卡识别错误回调
	 * 
	 * @param code
	 * @return void
	 */
	private void showIDCardErrorResult(int code) {
		logger.error("id card ocr error, code=" + code);
		showResult(RES_OCR_FAIL, "识别失败，是否继续识别？");
	}

	/**
	 * 转换图片工具
	 * 
	 * @return void
	 */
	private void convertImage() {
		// Converts the temp JPEG to WebP at mTakePicPath; if conversion throws, the JPEG is copied
		// unchanged, and only if the copy fails too does the activity finish with the error
		// result. Called from DetectAndTrimTask's background thread.
		try {
			ImageUtil.convert(DIR_TEMP + mPicTemp, mTakePicPath, "jpeg",
					"webp");
		} catch (MagickException e) {
			try {
				ImageUtil.copyFile(DIR_TEMP + mPicTemp, mTakePicPath);
			} catch (IOException e1) {
				logger.error(e1.getMessage());
				e1.printStackTrace();
				Intent intent = new Intent();
				intent.putExtra("result", "图片保存出错！");
				setResult(ERROR_RESULT_CODE, intent);
				finish();
			}
			logger.error(e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * 显示智能卡识别结果
	 * 
	 * @param code
	 * @param result
	 * @return void
	 */
	private void showResult(int code, final String result) {
		mIndeterminateDialog.dismiss();
		switch (code) {
		case RES_FRONT_SUCCESS:
		case RES_OPPOSITE_SUCCESS:
			// Built but not shown here; DetectAndTrimTask shows it after trimming and conversion
			// finish.
			final AlertDialog dialog = new AlertDialog.Builder(
					IDCardActivity.this).setMessage(result)
					.setCancelable(false).setTitle("提示").setNegativeButton("重新识别",
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mTakePicture.setClickable(true);
									mTakePicture.setLongClickable(true);
									// Retry restarts preview, resumes detection only when
									// CCREngine is usable, and resets the timer so the two-minute
									// window starts over.
									mCameraManager.startPreview();

									if (ccrEngineUseable) {
										resumePreviewCallback();
									}
									mStartTime = System.currentTimeMillis();
								}
							}).setPositiveButton(android.R.string.ok,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									Intent intent = new Intent();
									// Skips the heading at index 0; each other line adds its
									// value, or "null" when it does not split into exactly two
									// parts on ':' (an empty value or one containing ':'). A front
									// result gives name&sex&nation&birthday&address&idnumber,
									// since substring(1) drops the leading '&'.
									String[] infos = result.split("\n");
									String resultValues = "";
									for (int i = 1; i < infos.length; i++) {
										String info[] = infos[i].split(":");
										if (info != null && info.length == 2) {
											resultValues += "&" + info[1];
										} else {
											resultValues += "&" + "null";
										}
									}
									intent.putExtra("return", resultValues
											.substring(1, resultValues.length()));
									setResult(SUCCESS_RESULT_CODE, intent);
									finish();
								}
							}).create();

			new DetectAndTrimTask(DIR_TEMP + mPicTemp, dialog).execute();
			break;
		case RES_OCR_FAIL:
			new AlertDialog.Builder(IDCardActivity.this).setMessage(result)
					.setTitle("提示").setPositiveButton("继续",
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mTakePicture.setClickable(true);
									mTakePicture.setLongClickable(true);
									mCameraManager.startPreview();

									if (ccrEngineUseable) {
										resumePreviewCallback();
									}
									mStartTime = System.currentTimeMillis();

								}
							}).setNegativeButton("放弃", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Giving up hands the photo to manual editing instead of retrying.
							callEditPictureActivity();
						}
					}).create().show();
			break;
		case RES_AUTHORIZE_FAIL:
			Toast.makeText(IDCardActivity.this, "授权失败", Toast.LENGTH_LONG)
					.show();
			// Authorization failure skips recognition and goes straight to manual editing.
			callEditPictureActivity();
			break;

		case RES_SAVEFILE_FAIL:
			new AlertDialog.Builder(IDCardActivity.this).setMessage(result)
					.setCancelable(false).setTitle("敬告")
					.setPositiveButton(android.R.string.ok,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Finishes without setResult, so the caller gets the default
									// RESULT_CANCELED with no data.
									finish();
								}
							}).create().show();
			break;
		default:
			break;
		}
	}

	/**
	 * 调用编辑图片功能
	 * 
	 * @return void
	 */
	private void callEditPictureActivity() {
		// The editor reads the temp photo and writes to the final path; its outcome comes back in
		// onActivityResult.
		Intent intent = new Intent(getApplicationContext(),
				EditPictureActivity.class);
		intent.putExtra("sourceImage", DIR_TEMP + mPicTemp);
		intent.putExtra("distImage", mTakePicPath);
		startActivityForResult(intent, EDIT_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (logger.isDebugEnabled()) {
			logger.debug("resultCode=" + resultCode);
		}
		// Any editor result ends this activity; only RESULT_OK sends the image path in "result",
		// otherwise the caller sees the default cancel.
		if (resultCode == SUCCESS_RESULT_CODE) {
			Intent intent = new Intent();
			intent.putExtra("result", mTakePicPath);
			setResult(SUCCESS_RESULT_CODE, intent);
		}
		finish();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!ccrEngineUseable) {
			return;
		}
		Size size = camera.getParameters().getPreviewSize();
		if (mDetectThread == null) {
			mDetectThread = new DetectThread();
			mDetectThread.start();
		}
		// After 120000 ms without a reset, the stop signal is queued instead of the frame;
		// mDetectThread then refers to an ended thread, so no new one starts until a touch clears
		// it.
		if ((System.currentTimeMillis() - mStartTime) > 120000) {
			mDetectThread.stopRun();
		} else {
			mDetectThread.addDetect(data, size.width, size.height);
		}
	}

	/**
	 * Takes preview frames one at a time from a one-slot queue, looks for a card border inside a
	 * centered region, and draws it on mDetectView when its corners fit that region; a one-byte
	 * array ends the loop.
	 */
	class DetectThread extends Thread {

		int width, height; // 每一帧图片的长宽
		/**
		 * Chooses the portrait or landscape region shape; switchMode flips it.
		 */
		boolean mode_vertical = false;
		ArrayBlockingQueue<byte[]> mPreviewQueue = new ArrayBlockingQueue<byte[]>(1);
		int continue_match_time = 0;

		/**
		 * A one-byte array is the stop signal; run() treats any array of length 1 as the end and
		 * never passes it to the engine. A waiting frame is dropped so the signal always gets in,
		 * and the sizes stay those of the frame run() may be working on.
		 */
		public void stopRun() {
			mPreviewQueue.clear();
			this.addDetect(new byte[] { 0 }, width, height);
		}

		boolean switchMode() {
			mode_vertical = !mode_vertical;
			return mode_vertical;
		}

		@Override
		public void run() {
			try {
				while (true) {
					byte[] data = mPreviewQueue.take();
					if (data.length == 1) {
						// 结束自己这个线程
						mPreviewQueue.clear();
						return;
					}
					// Example, a 1280x720 frame in landscape mode: y1 = 90, y2 = 630, span 540,
					// and 540 / 0.618 ≈ 873.8, so x1 ≈ 203.1 and x2 ≈ 1076.9. Vertical mode uses
					// 10% margins and multiplies by 0.618, giving a narrower region.
					float x1, y1, x2, y2; // 用于框取识别的区域
					// 活动区域的上下边界
					if (mode_vertical) {
						y1 = height * 0.1f;
						y2 = height - y1;
						// 活动区域的横向左右边界 根据三分定位切割
						x1 = (width - (y2 - y1) * 0.618f) / 2;
						x2 = width - x1;
					} else {
						y1 = height * 0.125f;
						y2 = height - y1;
						x1 = (width - (y2 - y1) / 0.618f) / 2;
						x2 = width - x1;
					}
					// Since y2 = height - y1, the flipped bounds height - y2 and height - y1 equal
					// y1 and y2, so the engine gets the same band.
					int rect[] = mCCREngine.detectBorder(data, width, height,
							(int) x1, (int) (height - y2), (int) x2,
							(int) (height - y1));

					if (rect != null) {

						// 将检测到的四个角点坐标旋转 90 度
						for (int i = 0; i < 4; i++) {
							int tmp = rect[i * 2 + 0];
							rect[i * 2 + 0] = height - rect[i * 2 + 1];
							rect[i * 2 + 1] = tmp;
						}
						boolean matched = isMatch((int) y1, (int) x1, (int) y2,
								(int) x2, rect);
						// A border that does not match leaves the last drawing as it is; only a
						// failed detection clears it.
						if (matched) {
							mDetectView.showBorder(rect, matched);
						}
					} else {
						mDetectView.showBorder(null, false);
					}
					// after display finished, continue detect.
					resumePreviewCallback();

				}
			} catch (Exception ex) {
				// Any exception, including an interrupt while waiting on take, ends the thread.
				ex.printStackTrace();
			}
		}

		/**
		 * Converts an NV21 frame by compressing it to JPEG at quality 80 and decoding it to a
		 * Bitmap; the buffer assumes four bytes per pixel, matching BitmapFactory's default
		 * ARGB_8888 config.
		 */
		byte[] yuv2rgba(byte[] yuv, int width, int height) {
			YuvImage yuvImage = new YuvImage(yuv, ImageFormat.NV21, width, height, null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			yuvImage.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
			Bitmap bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
			ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
			bmp.copyPixelsToBuffer(buf);
			return buf.array();
		}

		/**
		 * A corner counts when both of its coordinates are within maxDistance (200) pixels of the
		 * expected frame corner; at least three of the four must count. continue_match_time counts
		 * consecutive matching frames and resets on a miss; with minMatchTimes = 1, a single
		 * matching frame is enough.
		 */
		public boolean isMatch(int y1, int x1, int y2, int x2, int rect[]) {
			int maxDistance = 200;
			int minMatchTimes = 1;
			int matchCount = 0;
			// The expected corners (y1,x1), (y2,x1), (y2,x2), (y1,x2) are checked against rotated
			// points 3, 0, 1 and 2; for example y1 = 90 and rect[6] = 250 differ by 160, under
			// 200, so that coordinate passes.
			if (Math.abs(y1 - rect[6]) < maxDistance && Math.abs(x1 - rect[7]) < maxDistance) {
				matchCount++;
			}
			if (Math.abs(y2 - rect[0]) < maxDistance && Math.abs(x1 - rect[1]) < maxDistance) {
				matchCount++;
			}
			if (Math.abs(y2 - rect[2]) < maxDistance && Math.abs(x2 - rect[3]) < maxDistance) {
				matchCount++;
			}
			if (Math.abs(y1 - rect[4]) < maxDistance && Math.abs(x2 - rect[5]) < maxDistance) {
				matchCount++;
			}

			if (matchCount > 2) {

				continue_match_time++;
				if (continue_match_time >= minMatchTimes) {
					return true;
				}
			} else {
				continue_match_time = 0;
			}
			return false;
		}

		/**
		 * The queue holds one frame, so add throws while a frame is still pending and the new
		 * frame is dropped. width and height are set first, so run() sees them when it takes the
		 * frame; every frame has the camera's preview size.
		 */
		public void addDetect(byte[] data, int width, int height) {
			try {
				this.width = width;
				this.height = height;
				mPreviewQueue.add(data);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}

	}
}
