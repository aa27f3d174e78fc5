/*
 * Reads a bank card from the live camera preview and returns its fields to the caller. Preview
 * frames reach onPreviewFrame and pass through a one-slot queue to a DetectThread. The thread asks
 * CCREngine for the card border and checks it against a guide rectangle. On a match it runs
 * recognition, saves the frame as a JPEG in a temp file and builds a result dialog.
 * DetectAndTrimTask then trims that picture with ScannerSDK and writes the output file before the
 * dialog appears. If nothing is recognised within 12 seconds of mStartTime, the user may pick a
 * picture instead or cancel.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.intsig.ccrengine.CCREngine;
import com.intsig.scanner.ScannerSDK;
import com.reactlibrary.ocr.R;
import com.reactlibrary.ocr.logger.Logger;
import com.reactlibrary.ocr.logger.LoggerFactory;
import com.reactlibrary.ocr.util.ImageUtil;
import com.reactlibrary.ocr.util.KeyUtil;
import com.reactlibrary.ocr.util.PathUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import magick.MagickException;

public class CCRActivity extends Activity implements Camera.PreviewCallback {

	private SurfaceView mSurfaceView;

	private SurfaceHolder mSurfaceHolder;

	private CCREngine mCCREngine;
	private DetectView mDetectView;
	private DetectThread mDetectThread;
	private CameraManager mCameraManager;
	/**
	 * Start of the current detection period in epoch milliseconds. onPreviewFrame measures its
	 * 12000 ms timeout from here, and onResume and restartDetect reset it.
	 */
	private long mStartTime;
	private TextView mTextView;
	/**
	 * DIR_TEMP + mPicTemp is the working picture path: the recognised frame is saved there, then
	 * trimmed in place, converted to the output file, or handed to the editor.
	 */
	private String DIR_TEMP = null;
	private String mPicTemp = null;
	/**
	 * filePath + fileName is the final output file; it is also what the caller receives under the
	 * "uri" key.
	 */
	private String fileName;
	private String filePath;
	private int certiType;
	
	private String APPKEY = "";
	private ScannerSDK mScannerSDK;
	private Thread mInitThread;
	/**
	 * Engine context made on the init thread and destroyed in onDestroy; DetectAndTrimTask makes
	 * and destroys its own context rather than using this one.
	 */
	private int mEngineContext;
	private Dialog mIndeterminateDialog;// 加载对话框
	/**
	 * Passed to ScannerSDK.trimImage as the largest side of the trimmed picture.
	 */
	private final int TRIM_IMAGE_MAXSIDE = 1024;

	private Logger logger = LoggerFactory.getLogger(IDCardActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ccr_ocr);

		// One key, derived from the package name, is used to initialise both CCREngine and
		// ScannerSDK.
		APPKEY = KeyUtil.getKey(getApplication().getPackageName());
		DIR_TEMP = ImageUtil.getTempPicPath(this.getApplicationContext());
		
		mPicTemp = ImageUtil.getTempPicName();
		
		Intent intent = getIntent();
		fileName = intent.getStringExtra("fileName");
		filePath = intent.getStringExtra("filePath");
		certiType = intent.getIntExtra("certificationType", 0);
		ImageUtil.initDir(DIR_TEMP);
		ImageUtil.initDir(filePath);
		initView();
	}

	private void initView() {
		// 加载对话框
		mIndeterminateDialog = new Dialog(this);
		mIndeterminateDialog.setTitle("提示");

		mDetectView = findViewById(R.id.detect_preview);
		mSurfaceView = findViewById(R.id.preview_view_surface);
		mSurfaceHolder = mSurfaceView.getHolder();
		
		// CameraManager is obtained as a shared instance; it is given this activity and the detect
		// view before the camera is opened in onResume.
		mCameraManager = CameraManager.getInstance();
		mCameraManager.setActivity(this);
		mCameraManager.setDetectView(mDetectView);

		mTextView = findViewById(R.id.reminder);
		
		mCCREngine = new CCREngine();
		mScannerSDK = new ScannerSDK();

		// A tap focuses once, discards a detect thread that has already ended so the next frame
		// creates a fresh one, and registers the preview callback again. This is how detection
		// restarts after the timeout dialog has stopped the thread. Returning false leaves the
		// event unconsumed.
		mDetectView.setOnTouchListener(new OnTouchListener() {
			// 点击预览图像自动对焦
			public boolean onTouch(View view, MotionEvent event) {
				mCameraManager.requireOnceFocus();

				if (mDetectThread != null && !mDetectThread.isAlive()) {
					mDetectThread = null;
				}
				resumePreviewCallback();
				return false;
			}
		});
		// CCREngine initialisation runs on an AsyncTask background thread so the UI thread is not
		// blocked while it loads.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return mCCREngine.init(CCRActivity.this, APPKEY);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result != 0
						&& !isFinishing()) {
					// 资源包初始化错误
				}
			}
		}.execute();
		
		mInitThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int code = mScannerSDK.initSDK(CCRActivity.this, APPKEY);
				// mEngineContext is assigned on this background thread after initSDK returns, and
				// destroyed in onDestroy once this thread has ended.
				mEngineContext = mScannerSDK.initThreadContext();
				if (logger.isDebugEnabled()) {
					logger.debug("code=" + code);
				}				
			}
		});
		mInitThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The detect thread is stopped and waited for before the engine it uses is released, and
		// the init thread before the context it makes is destroyed.
		try {
			if (mDetectThread != null) {
				mDetectThread.stopRun();
				mDetectThread.join();
			}
			mInitThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 回收内存
		mCCREngine.release();
		mScannerSDK.destroyContext(mEngineContext);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The camera is opened on the surface each time the activity resumes and closed again in
		// onPause.
		mCameraManager.init(mSurfaceHolder);

		// 统计启动一次识别的场景用的时间
		mStartTime = System.currentTimeMillis();

		resumePreviewCallback();

		// The reminder text gets the height of the space above the guide frame, so it fills the
		// band above the frame.
		if (mCameraManager.isFrameOK()) {
			Rect frame = mCameraManager.getFrameRect();
			mTextView.setHeight(frame.top);
		}
	}

	@Override
	protected void onPause() {
		mCameraManager.close(mSurfaceHolder);
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size is read on every frame and passed along with the data, so the detect
		// thread always uses the frame's own dimensions.
		Camera.Size size = camera.getParameters().getPreviewSize();
		if (mDetectThread == null) {
			// 创建一个线程实时识别，下面都是在这个线程中操作
			mDetectThread = new DetectThread();
			mDetectThread.start();
		}

		long currentTime = System.currentTimeMillis();
		// After 12000 ms without success, the thread is stopped and the user chooses between
		// picking a picture (handled in onActivityResult under SELECT_PICTURE) and cancelling.
		if (currentTime - mStartTime > 12000) {
			mDetectThread.stopRun();
			new AlertDialog.Builder(this)
			.setMessage("长时间未识别成功，请拍照后手动填写信息")
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent intent = new Intent(CCRActivity.this , SelectPictureActivity.class);
							intent.putExtra("fileName", fileName);
							intent.putExtra("filePath", PathUtil.getPath(PathUtil.path.CAMERAPATH, CCRActivity.this.getApplicationContext()) + "selectPicture/");
							startActivityForResult(intent, IDCardPreviewRecgActivity.SELECT_PICTURE);
						}
					})
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							setResult(RESULT_CANCELED, null);
							finish();
						}
					}).create().show();
		}
		else {
			// The queue holds one frame, so a frame that arrives while another is still waiting is
			// dropped inside addDetect.
			mDetectThread.addDetect(data, size.width, size.height);
		}
	}

	/**
	 * Restarts the preview, focuses, restarts the timeout clock and discards a finished thread, so
	 * the next frame starts detection from scratch.
	 */
	private void restartDetect() {
		mCameraManager.startPreview();
		mCameraManager.requireOnceFocus();

		mStartTime = System.currentTimeMillis(); // 开始时间
		if (mDetectThread != null && !mDetectThread.isAlive()) {
			mDetectThread = null;
		}
		resumePreviewCallback();
	}

	private void resumePreviewCallback() {
		mCameraManager.resumePreviewCallback(this);
	}

	/**
	 * Background worker that takes frames one by one, checks the card border, and runs recognition
	 * only when the border fits the guide rectangle.
	 */
	class DetectThread extends Thread {

		/**
		 * Chooses the guide rectangle shape used in run(): false gives a wide box with 12.5%
		 * margins, true a narrow box with 10% margins. switchMode toggles it.
		 */
		boolean mode_vertical = false;
		/**
		 * Capacity 1 keeps at most one frame waiting. The one-byte stop marker from stopRun goes
		 * through the same queue.
		 */
		ArrayBlockingQueue<byte[]> mPreviewQueue = new ArrayBlockingQueue<byte[]>(
				1);
		/**
		 * Counts consecutive matching frames and is reset by a miss. Because the threshold in
		 * isMatch is 1, a single match is enough.
		 */
		int continue_match_time = 0;

		/**
		 * Drops a waiting frame and queues a one-byte array that run() takes as the signal to leave
		 * its loop. The sizes stay those of the frame that run() may still be working on.
		 */
		public void stopRun() {
			// byte[]{0} 作为DetectThred的停止标志
			mPreviewQueue.clear();
			addDetect(new byte[] { 0 }, width, height);
		}

		boolean switchMode() {
			mode_vertical = !mode_vertical;
			return mode_vertical;
		}

		/**
		 * Converts NV21 to RGBA by way of an 80-quality JPEG and a decoded Bitmap. The buffer is
		 * sized for four bytes per pixel, for example 1280×720×4 = 3,686,400 bytes.
		 */
		byte[] yuv2rgba(byte[] yuv, int w, int h) {
			YuvImage image = new YuvImage(yuv, ImageFormat.NV21, w, h, null);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect(0, 0, w, h), 80, stream);
			Bitmap bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(),
					0, stream.size());
			ByteBuffer buffer = ByteBuffer.allocate(w * h * 4);
			bitmap.copyPixelsToBuffer(buffer);
			return buffer.array();
		}

		/**
		 * all_points holds four corners as pairs after the swap in run(). Each pair is compared
		 * with one guide corner: (6,7) with top/left, (0,1) with bottom/left, (2,3) with
		 * bottom/right, and (4,5) with top/right. A corner counts when both differences are under
		 * 200, and at least three corners must count. Example: top 90, left 203 against (150, 250)
		 * gives 60 and 47, so that corner counts.
		 */
		public boolean isMatch(int top, int left, int bottom, int right,
				int[] all_points) {
			int match_times = 0;
			if (Math.abs(top - all_points[6]) < 200
					&& Math.abs(left - all_points[7]) < 200)
				match_times++;
			if (Math.abs(bottom - all_points[0]) < 200
					&& Math.abs(left - all_points[1]) < 200)
				match_times++;
			if (Math.abs(bottom - all_points[2]) < 200
					&& Math.abs(right - all_points[3]) < 200)
				match_times++;
			if (Math.abs(top - all_points[4]) < 200
					&& Math.abs(right - all_points[5]) < 200)
				match_times++;

			if (match_times > 2) {
				this.continue_match_time++;

				if (this.continue_match_time >= 1)
					return true;
			} else {
				this.continue_match_time = 0;
			}
			return false;
		}

		/**
		 * Set by addDetect on the calling thread just before each frame is queued, and read by
		 * run() for the frame it takes.
		 */
		int width, height; //存储输入进来的预览图像的宽度和高度
		
		public void run() {
			try {
				while (true) {
					float ratio = 0.618f;
					float h_margin = 12.5f; //识别区域左右/上下的margin占的比例
					int v_margin = 10;

					// take() blocks until a frame or the stop marker arrives. A length of 1 is the
					// marker, since a real NV21 frame is always larger.
					byte[] data = mPreviewQueue.take();
					if (data.length == 1) {
						mPreviewQueue.clear();
						break;
					}
					
					//识别区域的计算，结果存储在 left, right, top, bottom 中
					float left, right, top, bottom;
					int display_w = this.width;
					int display_h = this.height;
					// Example for a 1280×720 frame. Wide box: top = 90, bottom = 630, and 540 /
					// 0.618 ≈ 873.8, so left ≈ 203.1 and right ≈ 1076.9. Narrow box: top = 72,
					// bottom = 648, and 576 × 0.618 ≈ 356.0, so left ≈ 462.0 and right ≈ 818.0.
					if (mode_vertical) {
						top = (float) display_h * v_margin / 100.0f;
						bottom = (float) display_h - top;
						left = (display_w - (bottom - top)
								* ratio) / 2;
						right = display_w - left;
					} else {
						top = (float) display_h * h_margin / 100.0f;
						bottom = (float) display_h - top;
						left = (display_w - (bottom - top)
								/ ratio) / 2;
						right = display_w - left;
					}

					// 识别框检测，继续检查边界框是否匹配。
					long time = System.currentTimeMillis();
					CCREngine.ResultData ret = null;
					
					// The box is passed as left, height - bottom, right, height - top. For 720
					// rows and bottom 630 that is 90, so the margins, being equal, give back the
					// same values.
					int[] all_points =  mCCREngine.detectBorder(data, width,
									height, (int) left, (int) (this.height - bottom),
									(int) right, (int) (this.height - top));
															
					long end = System.currentTimeMillis();
					boolean isCorrect = false;
					if (all_points != null) {
						// Each returned point (x, y) becomes (height - y, x) so it can be compared
						// with the guide box. For example, with height 720, the point (300, 100)
						// becomes (620, 300).
						for (int i = 0; i < 4; i++) {
							int tmp = all_points[i * 2 + 0];
							all_points[i * 2 + 0] = this.height - all_points[i * 2 + 1];
							all_points[i * 2 + 1] = tmp;
						}
						isCorrect = this.isMatch((int) top, (int) left, (int) bottom, (int) right,
											all_points);
																				
						mDetectView.showBorder(all_points, isCorrect);
					} else {
						mDetectView.showBorder(null, false);
					}
					
					if (isCorrect) {
						time = System.currentTimeMillis();				
						ret =  mCCREngine.recognize(data, width, height);
						end = System.currentTimeMillis();
						System.out.println("RecognizeCard retXXX " + ret +" "+ (end - time));
						// A positive code means success. Preview stops, the full-quality frame is
						// written to the temp path, and the dialog is prepared. continue skips
						// resumePreviewCallback, so no new frames are queued and the thread waits
						// in take().
						if (ret.getCode() > 0) {
							mCameraManager.stopPreview();
							System.out.println("RecognizeCard retXX " + ret);
							
							// Adds up the total recognition time and the number of successes.
							max_time = max_time + (int)(end - time);
							num++;
							
							YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							image.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
							Bitmap bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
							
							ImageUtil.saveFile(bitmap, 
									mPicTemp, 
									DIR_TEMP, "jpeg");
							
							showResultDialog(ret, data, width,
									height, (end - time) * 2);
							
							continue;
						}
					}
					// Reached for a missing or unmatched border, or a failed recognition. The
					// callback is registered again so the next preview frame is delivered.
					resumePreviewCallback();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * width and height are set before add(), so run() sees them when it takes the frame; every
		 * frame has the camera's preview size.
		 */
		public void addDetect(byte[] yuv, int w, int h) {
			try {
				width = w;
				height = h;
				// When a frame is already waiting, add throws IllegalStateException. It is caught
				// here, and the new frame is dropped.
				mPreviewQueue.add(yuv);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	};

	
	/**
	 * Runs on the UI thread. It builds the styled message with bank name and card number, plus the
	 * plain result string msg. The dialog is created but shown only by
	 * DetectAndTrimTask.onPostExecute once the saved picture has been processed.
	 */
	void showResultDialog(final CCREngine.ResultData ret, byte[] data, int width,
			int height, long costtime) {
		runOnUiThread(new Runnable() {
			public void run() {
				SpannableStringBuilder ssbuilder = new SpannableStringBuilder();
				ssbuilder.append("\n");
				ssbuilder.append("\n");
				int start = ssbuilder.length();
				ssbuilder.append("开卡行：");
				ssbuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
						start, ssbuilder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssbuilder.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start, ssbuilder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				if (ret.getCardInsName() != null) {
					int titlelen = ssbuilder.length();
					ssbuilder.append(ret.getCardInsName());
					ssbuilder.setSpan(
							new StyleSpan(Typeface.BOLD), titlelen, ssbuilder
									.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				int titlelen = ssbuilder.length();
				ssbuilder.append("\n");
				start = ssbuilder.length();
				ssbuilder.append("银行卡号：");
				ssbuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
						start, ssbuilder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssbuilder.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start, ssbuilder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (ret.getCardNumber()!= null) {
					titlelen = ssbuilder.length();
					ssbuilder.append(ret.getCardNumber().replace(" ", ""));
					ssbuilder.setSpan(
							new StyleSpan(Typeface.BOLD), titlelen, ssbuilder
									.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				// The message format is "InsName Type&number&validThru&holder&bankCardType", with
				// spaces removed from the card number; a missing field reads "null".
				final String msg = ret.getCardInsName() + " " +getCardType(ret.getCardType()) + 
						"&" + String.valueOf(ret.getCardNumber()).replace(" ", "") + 
						"&" + ret.getCardValidThru() + 
						"&" + ret.getCardHolderName() + 
						"&" + ret.getBankCardType();
				
				String str = "提示：请您仔细核对银行卡信息";
				SpannableString sp = new SpannableString(str);
				// Index 3 skips the "提示：" prefix, so only the text after it is red.
				sp.setSpan(new ForegroundColorSpan(Color.RED), 3, str.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				AlertDialog alertDialog = new AlertDialog.Builder(CCRActivity.this)
						.setTitle("提示")
						.setMessage(ssbuilder)
						.setCancelable(false)
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									// Cancel opens the picture editor on the saved frame, with the
									// output file as its destination.
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										callEditPictureActivity();
									}
								})
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									// OK returns both the "return" string and "resultMap". The
									// second setResult replaces the first with the same intent,
									// which by then also holds the map.
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent();
										intent.putExtra("return", msg);
										setResult(Activity.RESULT_OK, intent);
										
										Map<String, String> retMap = new HashMap<String, String>();
										retMap.put("uri", filePath + fileName);
										retMap.put(RESULT_PARAM.BANKNAME,  ret.getCardInsName());
										retMap.put(RESULT_PARAM.BANKCARDTYPE, String.valueOf(ret.getBankCardType()));
										retMap.put(RESULT_PARAM.VALIDDATE, ret.getCardValidThru());
										retMap.put(RESULT_PARAM.HOLDERNAME, ret.getCardHolderName());
										retMap.put(RESULT_PARAM.CARDNUMBER, ret.getCardNumber());
										retMap.put(RESULT_PARAM.CERTITYPE, String.valueOf(certiType));
										
										intent.putExtra("resultMap", (Serializable)retMap);
										setResult(Activity.RESULT_OK, intent);
										
										finish();
									}
								}).create();

				// The trim task is started only while the activity is not finishing; otherwise the
				// dialog is never shown.
				if (!isFinishing()) {
					new DetectAndTrimTask(DIR_TEMP + mPicTemp,
							alertDialog).execute();
				}
			}
		});

	}

	
	
	private void callEditPictureActivity() {
		Intent intent = new Intent(getApplicationContext(), EditPictureActivity.class);
		intent.putExtra("sourceImage", DIR_TEMP + mPicTemp);
		intent.putExtra("distImage", filePath + fileName);
		startActivityForResult(intent, IDCardPreviewRecgActivity.EDIT_PICTURE);
	}
	
	/**
	 * After editing, an OK result returns RESULT_FIRST_USER + 1 with only the "uri" entry; the
	 * activity finishes whatever the result. Picture selection passes the child's data through, as
	 * RESULT_FIRST_USER + 1 on OK and RESULT_CANCELED otherwise.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == IDCardPreviewRecgActivity.EDIT_PICTURE) {
			if (logger.isDebugEnabled()) {
				logger.debug("resultCode=" + resultCode);
			}
			if (resultCode == RESULT_OK) {
				Intent returnIntent = new Intent();
				Map<String, String> retMap = new HashMap<String, String>();
				retMap.put("uri", filePath + fileName);
				returnIntent.putExtra("resultMap", (Serializable)retMap);
				setResult(RESULT_FIRST_USER + 1, returnIntent);
			}
			finish();
		} else if (requestCode == IDCardPreviewRecgActivity.SELECT_PICTURE) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_FIRST_USER + 1, data);// 执行最终结果返回
				finish();
			}
			else {
				setResult(RESULT_CANCELED, data);// 执行最终结果返回
				finish();
			}
		}
		
	
	}
	
	
		
	 /**
	  * Writes the temp JPEG to distImage as webp. If the conversion throws MagickException, the
	  * JPEG is copied unchanged instead. If the copy also fails, the activity ends with
	  * RESULT_CANCELED and an error message. It is called from DetectAndTrimTask's background
	  * thread.
	  */
	 private void convertImage(String distImage) {
			try {
				ImageUtil.convert(DIR_TEMP + mPicTemp, distImage,
						"jpeg", "webp");
			} catch (MagickException e) {
				try {
					ImageUtil.copyFile(DIR_TEMP + mPicTemp, distImage);
				} catch (IOException e1) {
					logger.error(e1.getMessage());
					e1.printStackTrace();
					Intent intent = new Intent();
					intent.putExtra("result", "图片保存出错！");
					setResult(Activity.RESULT_CANCELED, intent);
					finish();
				}
				logger.error(e.getMessage());
				e.printStackTrace();
			}
	  }
	 
	

	/**
	 * Trims the saved picture and writes the output file off the UI thread, then shows the waiting
	 * result dialog.
	 */
	class DetectAndTrimTask extends AsyncTask<Void, Void, Boolean> {

		private String picturePath;
		private int[] detectBorder;

		private AlertDialog mAlertDialog = null;

		public DetectAndTrimTask(String picturePath, AlertDialog alertDialog) {
			this.picturePath = picturePath;
			mAlertDialog = alertDialog;
		}

		public DetectAndTrimTask(String picturePath) {
			this(picturePath, null);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// The result dialog is shown only after the trimmed picture and the output file have
			// been written.
			mIndeterminateDialog.dismiss();
			if (mAlertDialog != null) {
				mAlertDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean res = false;
			int threadContext = mScannerSDK.initThreadContext();
			int imageHandle = mScannerSDK.decodeImageS(picturePath);
			if (imageHandle != 0) {
				detectBorder =  mScannerSDK.detectBorder(threadContext,
						imageHandle);
				res =  mScannerSDK.trimImage(
						threadContext, imageHandle, detectBorder,
						TRIM_IMAGE_MAXSIDE);
				mScannerSDK.saveImage(imageHandle, picturePath,
						80);
				mScannerSDK.releaseImage(
						imageHandle);
			}
			mScannerSDK.destroyContext(threadContext);
			// 保存webp格式图片
			convertImage(filePath + fileName);
			if (logger.isDebugEnabled()) {
				logger.debug("trim success?:" + res);
			}
			return res;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	private int max_time = 0;
	private int num = 0;

	/**
	 * Maps the engine's card-type code to a network name for msg, and any other code gives a
	 * single space. For example, code 4 makes msg read "<bank> Visa&<number>&…".
	 */
	String getCardType(int type){
		String ret_type = " ";
		switch (type) {
		case 4:
			ret_type = "Visa"; 
			break;
		case 5:
			ret_type = "MasterCard"; 
			break;
		case 6:
			ret_type = "Maestro"; 
			break;
		case 7:
			ret_type = "American Express"; 
			break;
		case 8:
			ret_type = "Diners Club"; 
			break;
		case 9:
			ret_type = "Discover"; 
			break;
		case 10:
			ret_type = "JCB"; 
			break;
		case 11:
			ret_type = "银联"; 
			break;		
		default:
			break;
		}
		
		return ret_type;
	}
	
	
	/**
	 * Keys of the result map that the OK button returns under "resultMap".
	 */
	public class RESULT_PARAM{
		final static String BANKNAME = "bankName";
		final static String BANKCARDTYPE = "bankCardType";
		final static String CARDNUMBER = "cardNumber";
		final static String VALIDDATE = "validDate";
		final static String HOLDERNAME = "holderName";
		final static String CERTITYPE = "certificationType";
	}
	

}
