/*
 * Runs a full-screen camera capture screen that photographs a household-register page, reads its
 * personal fields with the HRCardSDK recognizer and returns them to the calling activity. onCreate
 * reads the target file name and directory from the intent, and initView starts the CCREngine and
 * ScannerSDK initialisations in the background. While previewing, onPreviewFrame feeds frames one
 * at a time through a single-slot queue to DetectThread, which finds the card border and draws it
 * on DetectView. The capture button saves a JPEG to a temp file, and doRecogWork recognizes it and
 * posts the result back to the UI thread. showResult then runs DetectAndTrimTask to trim the temp
 * image and write the final file before the confirmation dialog appears, and the dialog's buttons
 * either return a result map or hand the picture to EditPictureActivity.
 */
package com.reactlibrary.ocr.shell;

import android.annotation.SuppressLint;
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
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.intsig.ccrengine.CCREngine;
import com.intsig.hrrecog.sdk.CardEntity;
import com.intsig.hrrecog.sdk.HRCardSDK;
import com.intsig.hrrecog.sdk.IRecogStatusListener;
import com.intsig.icrecog.sdk.ICCardUtil;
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
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import magick.MagickException;

/**
 * Implementing Camera.PreviewCallback lets resumePreviewCallback pass this activity to
 * CameraManager, so preview frames arrive in onPreviewFrame.
 */
public class HRCardActivity extends Activity implements Camera.PreviewCallback {

    /**
     * Request code for EditPictureActivity; onActivityResult finishes on any result without
     * comparing it.
     */
    private static int EDIT_PICTURE = 1;
    /**
     * Both result codes are the platform's RESULT_OK and RESULT_CANCELED, so callers read them as
     * a standard activity result.
     */
    private static final int SUCCESS_RESULT_CODE = RESULT_OK;
    private static final int ERROR_RESULT_CODE = RESULT_CANCELED;
    /**
     * Longest side in pixels that ScannerSDK.trimImage is given in DetectAndTrimTask.
     */
    private static final int TRIM_IMAGE_MAXSIDE = 1024;

    /**
     * Final output path, DIR_ICR + fileName; convertImage writes it and the editor receives it as
     * "distImage".
     */
    private String mTakePicPath = null;
    /**
     * The captured JPEG lives at DIR_TEMP + mPicTemp; recognition, trimming, conversion and the
     * editor all read that same file.
     */
    private String mPicTemp = ImageUtil.getTempPicName();

    private String DIR_TEMP = null;

    /**
     * Set from the "filePath" extra and joined to fileName by plain string concatenation, so the
     * caller's path must end with a separator for the file to land inside that directory.
     */
    private static String DIR_ICR;

    private HRCardSDK mHRCardSDK;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private DetectView mDetectView;
    private CCREngine mCCREngine;
    private DetectThread mDetectThread;
    private CameraManager mCameraManager = null;
    private Button mTakePicture;
    /**
     * Time of the last resume, touch, long press or retry; onPreviewFrame stops border detection
     * 120 000 ms after it.
     */
    private long mStartTime = 0;
    private TextView mTextView;

    private ScannerSDK mScannerSDK;
    /**
     * Joined in onDestroy before mEngineContext is destroyed, because the context is only assigned
     * at the end of this thread.
     */
    private Thread mInitThread;
    private int mEngineContext;
    /**
     * Set on the UI thread once CCREngine.init returns 0; until then preview frames are ignored
     * and no DetectThread is created.
     */
    private boolean ccrEngineUseable = false;

    /**
     * Derived from the package name by KeyUtil and passed to every engine initialisation.
     */
    private String APPKEY = "";

    private static String fileName;

    private Logger logger = LoggerFactory.getLogger(HRCardActivity.class);

    /**
     * Status codes select the branch in showResult; RES_SUCCESS also equals the init code that
     * onPostExecute in doRecogWork treats as authorized.
     */
    private static final int RES_SUCCESS = 0;
    private static final int RES_AUTHORIZE_FAIL = -1;
    private static final int RES_OCR_FAIL = -2;

    /**
     * A distinct value so a failed save of the captured picture gets its own non-cancelable
     * dialog.
     */
    private static final int RES_SAVEFILE_FAIL = -1000;

    /**
     * One progress dialog is reused for every stage; takePicture, doRecogWork and
     * DetectAndTrimTask only change its message, and showResult and DetectAndTrimTask dismiss it.
     */
    private ProgressDialog mIndeterminateDialog;
    /**
     * Built during field initialisation on the UI thread, so the no-argument Handler binds to the
     * main looper and recognizer callbacks posted to it run on the UI thread.
     */
    private Handler mHandler = new Handler() {

    };

    /**
     * Reset to false in onPreExecute of every recognition task, so both recognizers are
     * initialized again on each capture.
     */
    private boolean hasInitSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // Keeps the display on while the user aligns the page.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to run before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.take_picture);

        // Temp directory is resolved first because mPicTemp, the engines' data path and the editor
        // all depend on it.
        DIR_TEMP = ImageUtil.getTempPicPath(getApplicationContext());

        Intent intent = getIntent();
        fileName = intent.getStringExtra("fileName");
        DIR_ICR = intent.getStringExtra("filePath");
        // If either extra is missing, the null is concatenated as text into the path.
        mTakePicPath = DIR_ICR + fileName;
        ImageUtil.initDir(DIR_TEMP);
        ImageUtil.initDir(DIR_ICR);
        // APPKEY has to be set before initView, which starts the engine initialisations that pass
        // it.
        APPKEY = KeyUtil.getKey(this.getApplication().getPackageName());

        initView();
    }

    private void initView() {

        mIndeterminateDialog = new ProgressDialog(this);
        mIndeterminateDialog.setTitle("提示");

        mTakePicture = findViewById(R.id.take_picture);
        mDetectView = findViewById(R.id.detect_preview);
        mSurfaceView = findViewById(R.id.preview_view_surface);
        mSurfaceHolder = mSurfaceView.getHolder();

        // CameraManager is a shared singleton, so it is pointed at this activity and its
        // DetectView on every creation.
        mCameraManager = CameraManager.getInstance();
        mCameraManager.setActivity(this);
        mCameraManager.setDetectView(mDetectView);

        mTextView = findViewById(R.id.reminder);
        mTakePicture.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start another capture; it is enabled again after
                // a save failure, a capture exception or an OCR retry.
                mTakePicture.setClickable(false);
                takePicture();
            }
        });

        mTakePicture.setLongClickable(true);

        // Returning true consumes the long press, so the click listener does not also take a
        // picture; the press only refocuses and restarts the 120 s detection window.
        mTakePicture.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mCameraManager.requireOnceFocus();
                mStartTime = System.currentTimeMillis();
                return true;
            }
        });

        // Tapping the preview refocuses, restarts the detection timer and registers for frames
        // again; returning false lets the event continue to the view.
        mDetectView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCameraManager.requireOnceFocus();
                mStartTime = System.currentTimeMillis();
                // A DetectThread that has ended after its stop marker cannot be started again, so
                // the reference is cleared and onPreviewFrame creates a fresh one.
                if (mDetectThread != null && !mDetectThread.isAlive()) {
                    mDetectThread = null;
                }
                resumePreviewCallback();
                return false;
            }
        });

        // 新增时需要新建
        mHRCardSDK = new HRCardSDK();

        // 初始化CCR
        mCCREngine = new CCREngine();
        // Engine init runs off the UI thread; onPostExecute runs on the UI thread, so
        // ccrEngineUseable is only ever set there.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                return mCCREngine.init(HRCardActivity.this, APPKEY);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // Any non-zero init code leaves the engine unused for the rest of this activity's
                // life.
                ccrEngineUseable = (integer == 0);
            }
        };
        task.execute();

        // 图片处理
        mScannerSDK = new ScannerSDK();
        // A plain thread instead of an AsyncTask, so onDestroy can join it before destroying the
        // context it creates.
        mInitThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int code = mScannerSDK
                        .initSDK(HRCardActivity.this, APPKEY);
                // Assigned on this background thread. onDestroy destroys this context once this
                // thread has ended.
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
        // The detection thread is only ever created once the CCR engine is usable, so stopping it
        // inside this check covers every case in which it exists. It is waited for before the
        // engine it uses is released, and the init thread before its context is destroyed.
        try {
            if (ccrEngineUseable) {
                if (mDetectThread != null) {
                    mDetectThread.stopRun();
                    mDetectThread.join();
                }
                mCCREngine.release();
            }
            // Joined in every case, even when the CCR engine never became usable, because
            // destroyContext below needs the context this thread assigns.
            mInitThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (mScannerSDK != null) {
            mScannerSDK.destroyContext(mEngineContext);
        }
    }

    // 拍照
    private void takePicture() {
        // Shown as a non-cancelable modal so the user cannot act while the picture is saved and
        // recognized.
        mIndeterminateDialog.setMessage("图片处理中...");
        mIndeterminateDialog.setCancelable(false);
        mIndeterminateDialog.show();
        Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Only a JPEG picture format is handled; the bytes are decoded to a Bitmap and
                // re-encoded into the temp file.
                Camera.Parameters parameters = camera.getParameters();
                int format = parameters.getPictureFormat();
                if (format == ImageFormat.JPEG) {
                    Boolean result = ImageUtil.saveFile(
                            BitmapFactory.decodeByteArray(data, 0, data.length),
                            mPicTemp, DIR_TEMP, "jpeg");
                    if (result) {
                        // Recognition reads the saved file rather than the in-memory bytes.
                        doRecogWork(DIR_TEMP + mPicTemp);
                    } else {
                        showResult(RES_SAVEFILE_FAIL, "保存图片出错，请检查手机SD卡", null);
                        mTakePicture.setClickable(true);
                    }

                }
            }
        };
        try {
            // If the camera throws when asked to take the picture, the dialog is closed and the
            // button enabled again, so the screen stays usable.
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
        // The camera is reopened on every resume because onPause closes it.
        mCameraManager.init(mSurfaceHolder);
        mStartTime = System.currentTimeMillis();
        resumePreviewCallback();
        // 获取扫描框距离屏幕上端距离，为显示文字做准备
        if (mCameraManager.isFrameOK()) {
            Rect rect = mCameraManager.getFrameRect();
            mTextView.setHeight(rect.top);
            mTextView.setText("请将户口本置于方框内，拍照进行识别");
        }
    }

    private void resumePreviewCallback() {
        mCameraManager.resumePreviewCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground.
        mCameraManager.close(mSurfaceHolder);
    }

    // 识别任务
    private void doRecogWork(final String imgPath) {
        mIndeterminateDialog.setMessage("识别中，请稍等...");
        // Recognition runs in a background task; the recognizer callbacks post their results back
        // through mHandler.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                hasInitSuccess = false;
                // Both click and long click are disabled so neither a capture nor a refocus runs
                // during recognition.
                mTakePicture.setClickable(false);
                mTakePicture.setLongClickable(false);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // A one-element array holding the IC card init code; it is also the value
                // onPostExecute receives.
                int[] result = new int[1];
                if (!hasInitSuccess) {
                    // 初始化HK引擎
                    mHRCardSDK.initRecognizer(
                            (Application) getApplicationContext(),
                            R.raw.hr_classifier,
                            APPKEY);
                    // 初始化IC卡引擎
                    File dataPath = new File(DIR_TEMP);
                    result[0] = ICCardUtil.initICCardRecognizer(
                            (Application) getApplicationContext(), APPKEY,
                            R.raw.classifier, dataPath);
                    // Only the IC card init code decides success; the return of the HR recognizer
                    // init is not inspected.
                    if (result[0] == 0) {
                        hasInitSuccess = true;
                    } else {
                        logger.error("result = " + result[0]);
                    }
                }
                // 初始化成功了才能识别
                if (hasInitSuccess) {
                    // Preview is stopped before recognition; the OCR-fail retry button restarts
                    // it.
                    try {
                        // 停止取景
                        mCameraManager.stopPreview();
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                    // recognizeCard reports through the listener; both outcomes are posted to
                    // mHandler so dialogs are built on the UI thread.
                    mHRCardSDK.recognizeCard(imgPath, new IRecogStatusListener() {

                        @Override
                        public void onRecognizeStarted() {
                        }

                        @Override
                        public void onRecognizeHRCard(final CardEntity entity) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    showHRCardResult(entity);
                                }
                            });
                        }

                        @Override
                        public void onRecognizeError(final int error) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    showHRCardErrorResult(error);
                                }
                            });
                        }
                    });
                }
                // On an init failure recognizeCard is never called and this non-zero code becomes
                // an authorization failure in onPostExecute.
                return result[0];
            };

            @Override
            protected void onPostExecute(Integer result) {
                // Only the init outcome is handled here; the recognition outcome arrives
                // separately through the listener.
                if (result == RES_SUCCESS) {
                    logger.info("授权成功");
                } else {
                    logger.error("授权失败:result=" + result);
                    showResult(RES_AUTHORIZE_FAIL, "授权失败(resultCode=" + result + ")",
                            null);
                }
            };
        };

        task.execute();
    }

    // 显示识别结果
    private void showHRCardResult(final CardEntity entity) {
        // Builds six lines of "label：value"; each label is bold and coloured with the fixed ARGB
        // colour 0xff5f9ea0, each value is bold only, and a null field leaves just its label.
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        int index = 0;
        sb.append("姓名：");
        // Worked example: "姓名：" has length 3, so the label spans are 0 to 3; a two-character name
        // then gets a bold span from 3 to 5.
        sb.setSpan(
                new StyleSpan(android.graphics.Typeface.BOLD), 0,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(
                new ForegroundColorSpan(0xff5f9ea0), 0,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getName() != null) {
            index = sb.length();
            sb.append(entity.getName());
            sb.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD), index,
                    sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Each newline is appended before index is taken, so the next label's spans start after
        // it; in the example the "\n" is at 5 and "性别：" starts at 6.
        sb.append("\n");
        index = sb.length();
        sb.append("性别：");
        sb.setSpan(
                new StyleSpan(android.graphics.Typeface.BOLD), index,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(
                new ForegroundColorSpan(0xff5f9ea0), index,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getSex() != null) {
            index = sb.length();
            sb.append(entity.getSex());
            sb.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD), index,
                    sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sb.append("\n");
        index = sb.length();
        sb.append("民族：");
        sb.setSpan(
                new StyleSpan(android.graphics.Typeface.BOLD), index,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(
                new ForegroundColorSpan(0xff5f9ea0), index,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getNation() != null) {
            index = sb.length();
            sb.append(entity.getNation());
            sb.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD), index,
                    sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sb.append("\n");
        index = sb.length();
        sb.append("出生：");
        sb.setSpan(
                new StyleSpan(android.graphics.Typeface.BOLD), index,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(
                new ForegroundColorSpan(0xff5f9ea0), index,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getBirthday() != null) {
            index = sb.length();
            sb.append(entity.getBirthday());
            sb.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD), index,
                    sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sb.append("\n");
        index = sb.length();
        sb.append("籍贯：");
        sb.setSpan(
                new StyleSpan(android.graphics.Typeface.BOLD), index,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(
                new ForegroundColorSpan(0xff5f9ea0), index,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getNativelace() != null) {
            index = sb.length();
            sb.append(entity.getNativelace());
            sb.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD), index,
                    sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sb.append("\n");
        index = sb.length();
        sb.append("公民身份号码：");
        sb.setSpan(
                new StyleSpan(android.graphics.Typeface.BOLD), index,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(
                new ForegroundColorSpan(0xff5f9ea0), index,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getIdnumber() != null) {
            index = sb.length();
            sb.append(entity.getIdnumber());
            sb.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD), index,
                    sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The styled text and the entity are both passed on; the entity supplies the values
        // returned to the caller.
        showResult(RES_SUCCESS, sb, entity);
    }

    private void showHRCardErrorResult(int errorCode) {
        logger.error("id card ocr error, code=" + errorCode);
        // Recognition errors are reported to the user with one fixed message and logged with their
        // code.
        showResult(RES_OCR_FAIL, "哎呀呀，啥都木有识别出来，请摆好姿势找个光线好的地方重拍吧！", null);
    }

    /**
     * Converts the temp JPEG to WebP at mTakePicPath; if the conversion throws MagickException,
     * the JPEG is copied there unchanged, and if the copy also fails an error result is set and
     * the activity finishes.
     */
    private void convertImage() {
        try {
            ImageUtil.convert(DIR_TEMP + mPicTemp,
                    mTakePicPath, "jpeg", "webp");
        } catch (MagickException e) {
            try {
                ImageUtil.copyFile(DIR_TEMP + mPicTemp, mTakePicPath);
            } catch (IOException e1) {
                logger.error(e1.getMessage());
                e1.printStackTrace();
                Intent intent = new Intent();
                HashMap<String, String> resultMap = new HashMap<>();
                resultMap.put("errorMessage", "图片保存出错！");
                intent.putExtra("errorInfo", resultMap);
                setResult(ERROR_RESULT_CODE, intent);
                finish();
            }
            logger.error(e.getMessage());
            e.printStackTrace();
        }
    }

    private void showResult(int status, final CharSequence resultMessage,
                            final CardEntity entity) {
        // Every outcome first closes the progress dialog; the success branch shows it again
        // through DetectAndTrimTask.
        mIndeterminateDialog.dismiss();
        SpannableString title =
                new SpannableString("提示：请您仔细核对信息是否与证件一致");
        // Index 3 skips the three-character prefix "提示：", so only the rest of the title is red.
        title.setSpan(
                new ForegroundColorSpan(Color.RED), 3,
                title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        switch (status) {
            case RES_SUCCESS:
                // The success dialog is only created here; DetectAndTrimTask shows it after
                // trimming and conversion, so the output file exists before the user can confirm.
                AlertDialog dialog = new AlertDialog.Builder(HRCardActivity.this)
                        .setMessage(resultMessage)
                        .setCancelable(false)
                        .setTitle(title)
                        .setNeutralButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Rejecting the recognized text sends the picture to the
                                        // editor instead of returning data.
                                        callEditPictureActivity();
                                    }
                                })
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent();
                                        String resultString = resultMessage.toString();
                                        resultString =
                                                resultString.replace("    民族",
                                                        "\n民族");
                                        String[] info = resultString.split("\n");

                                        String infoString = "";
                                        for (int index = 0; index < info.length; index++) {
                                            if (!"".equals(info[index])) {
                                                String[] tmp =
                                                        info[index].split(":");
                                                if (tmp != null
                                                        && tmp.length == 2) {
                                                    infoString +=
                                                            "&" + tmp[1];
                                                } else {
                                                    infoString += "&null";
                                                }
                                            }
                                        }
                                        infoString = infoString.substring(1,
                                                infoString.length());

                                        // The returned map is filled from the CardEntity fields,
                                        // not from the displayed text; "uri" is DIR_ICR +
                                        // fileName, the same path as mTakePicPath.
                                        HashMap<String, String> resultMap = new HashMap<>();
                                        resultMap.put("name", entity.getName());
                                        resultMap.put("gender", entity.getSex());
                                        resultMap.put("nationality",
                                                entity.getNation());
                                        resultMap.put("IDNumber",
                                                entity.getIdnumber());
                                        resultMap.put("birthDate",
                                                entity.getBirthday());
                                        resultMap.put("nativePlace",
                                                entity.getNativelace());
                                        resultMap.put("uri", DIR_ICR
                                                + fileName);
                                        intent.putExtra("resultMap", resultMap);
                                        // Returns RESULT_OK with the field map under "resultMap"
                                        // and ends the activity.
                                        setResult(SUCCESS_RESULT_CODE, intent);
                                        finish();
                                    }
                                }).create();
                new DetectAndTrimTask(DIR_TEMP + mPicTemp, dialog)
                        .execute();
                break;
            // The retry button restores the capture state: buttons enabled, preview restarted,
            // frame callback resumed only when the CCR engine is ready, and the 120 s timer
            // restarted.
            case RES_OCR_FAIL:
                new AlertDialog.Builder(HRCardActivity.this)
                        .setMessage(resultMessage)
                        .setTitle("提示")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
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
                                }).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancelling after a failed recognition opens the editor, whose
                                // result then finishes this activity.
                                callEditPictureActivity();
                            }
                        }).create().show();

                break;
            // An authorization failure skips any dialog and goes straight to the editor with the
            // captured picture.
            case RES_AUTHORIZE_FAIL:
                Toast.makeText(HRCardActivity.this, "授权失败",
                        Toast.LENGTH_LONG).show();
                callEditPictureActivity();
                break;
            case RES_SAVEFILE_FAIL:
                // Not cancelable, so the user must confirm, which returns RESULT_CANCELED with an
                // "errorInfo" map.
                new AlertDialog.Builder(this)
                        .setMessage(resultMessage)
                        .setCancelable(false)
                        .setTitle("敬告")
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent();
                                        HashMap<String, String> resultMap = new HashMap<>();
                                        resultMap.put("errorMessage", "图片保存出错！");
                                        intent.putExtra("errorInfo", resultMap);
                                        setResult(ERROR_RESULT_CODE, intent);
                                        finish();
                                    }
                                }).create().show();

                break;

            default:
                break;
        }
    }

    /**
     * The editor reads the temp picture and writes to the final path, the same file convertImage
     * produces.
     */
    private void callEditPictureActivity() {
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
        // Any result from the editor finishes this activity. RESULT_OK from the editor is reported
        // with RESULT_OCR_FAIL and only the image uri, which lets the caller tell manual editing
        // apart from an OCR result. The request code is not checked.
        if (resultCode == SUCCESS_RESULT_CODE) {
            Intent intent = new Intent();
            HashMap<String, String> resultMap = new HashMap<>();
            resultMap.put("uri", mTakePicPath);
            intent.putExtra("resultMap", resultMap);
            setResult(IDCardPreviewRecgActivity.RESULT_OCR_FAIL, intent);
        }
        // Finishes on every editor result; for results other than RESULT_OK no new result is set
        // here.
        finish();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arriving before the CCR engine init has succeeded are dropped.
        if (!ccrEngineUseable) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The detection thread is created lazily on the first usable frame and again after the
        // touch handler clears a finished one.
        if (mDetectThread == null) {
            mDetectThread = new DetectThread();
            mDetectThread.start();
        }

        // 超过120秒则停止边框检测
        if (System.currentTimeMillis() - mStartTime > 120000) {
            // 120000 ms is two minutes since the last touch or resume. After that, each frame
            // sends another stop marker, in place of whatever waits in the queue.
            mDetectThread.stopRun();
        } else {
            // Hands the frame and its preview size to the thread; if a frame is already waiting,
            // this one is skipped.
            mDetectThread.addDetect(data, size.width, size.height);
        }
    }

    /**
     * Consumer side of the border detection: onPreviewFrame produces frames, and run takes them
     * one at a time, asks CCREngine for the card border, draws it on DetectView and registers for
     * the next frame.
     */
    class DetectThread extends Thread {


        /**
         * Chooses the portrait or landscape search region in run; switchMode is the only method
         * that changes it.
         */
        boolean mode_vertical = false;
        /**
         * Capacity 1 means at most one frame waits, so detection works on recent frames and never
         * builds a backlog.
         */
        ArrayBlockingQueue<byte[]> mPreviewQueue = new ArrayBlockingQueue<>(1);

        int width;
        int height;
        /**
         * Counts consecutive frames with at least three matching corners and is reset on any frame
         * with fewer.
         */
        int continue_match_time = 0;

        public void stopRun() {
            // A one-byte array is the stop marker. A real NV21 preview frame is always far longer,
            // so run() can tell the two apart by length alone. A waiting frame is dropped so the
            // marker always gets in, and the sizes stay those of the frame run() may be working on.
            mPreviewQueue.clear();
            addDetect(new byte[]{0}, width, height);
        }

        /**
         * 切换横竖拍摄模式
         *
         * @return true：竖屏 false：横屏
         */
        boolean switchMode() {
            // Toggles the mode and returns the new value, true for portrait.
            return (mode_vertical = !mode_vertical);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Blocks until a frame or the stop marker arrives.
                    byte[] data = mPreviewQueue.take();
                    // The stop marker ends the loop; any frame queued behind it is discarded
                    // before the thread exits.
                    if (data.length == 1) {
                        mPreviewQueue.clear();
                        break;
                    }
                    float minX, minY;
                    float maxX, maxY;

                    int frameHeight = height;
                    int frameWidth = width;

                    // Search region, example 1280x720 landscape: minY = 90, maxY = 630, height
                    // 540, width 540 / 0.618 ≈ 873.8, so minX ≈ 203.1 and maxX ≈ 1076.9. In
                    // portrait: minY = 72, maxY = 648, width 576 × 0.618 ≈ 356, so minX ≈ 462 and
                    // maxX ≈ 818.
                    if (mode_vertical) {
                        minY = frameHeight * 0.1f;
                        maxY = frameHeight - minY;
                        minX = (frameWidth - (maxY - minY) * 0.618f) / 2;
                        maxX = frameWidth - minX;
                    } else {
                        minY = frameHeight * 0.125f;
                        maxY = frameHeight - minY;
                        minX = (frameWidth - (maxY - minY) / 0.618f) / 2;
                        maxX = frameWidth - minX;
                    }

                    // The y limits are mirrored as height − maxY and height − minY; with the
                    // region centred vertically, as here, they keep the same values.
                    int[] border =
                            mCCREngine.detectBorder(data,
                                    width, height, (int) minX,
                                    (int) (height - maxY), (int) maxX,
                                    (int) (height - minY));

                    // The border holds four corners as consecutive (x, y) pairs in eight ints.
                    if (border != null) {
                        int temp;

                        // 将边框坐标旋转到竖屏坐标系
                        for (int i = 0; i < 4; i++) {
                            temp = border[2 * i];
                            border[2 * i] = height - border[2 * i + 1];
                            border[2 * i + 1] = temp;
                        }

                        boolean isMatch = isMatch((int) minY, (int) minX, (int) maxY, (int) maxX, border);
                        if (isMatch) {
                            // Only a matching border is drawn; a border that does not match leaves
                            // the view as it was.
                            mDetectView.showBorder(border, isMatch);
                        }
                    } else {
                        // No border found clears the drawing.
                        mDetectView.showBorder(null, false);
                    }

                    // After each processed frame the activity registers with CameraManager again
                    // for the next preview frame.
                    resumePreviewCallback();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Converts an NV21 frame to RGBA by compressing it to JPEG at quality 80 and decoding it;
         * the buffer is sized at four bytes per pixel, matching the ARGB_8888 bitmaps
         * BitmapFactory decodes to by default.
         */
        byte[] yuv2rgba(byte[] data, int width, int height) {

            YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, width, height), 80, stream);

            byte[] jdata = stream.toByteArray();

            Bitmap bitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);

            ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
            bitmap.copyPixelsToBuffer(buf);
            return buf.array();
        }

        /**
         * Compares the four corners with the region's corners at an absolute tolerance under 200
         * on each axis: pair 0 with (maxX, minY), pair 1 with (maxX, maxY), pair 2 with (minX,
         * maxY) and pair 3 with (minX, minY).
         */
        public boolean isMatch(int minX, int minY, int maxX, int maxY, int[] border) {
            boolean isMatch = false;
            int match_count = 0;

            // Example: with minX 90 and minY 200, a corner at (100, 210) differs by 10 on both
            // axes and counts.
            if (Math.abs(minX - border[6]) < 200
                    && Math.abs(minY - border[7]) < 200) {
                match_count++;
            }

            if (Math.abs(maxX - border[0]) < 200
                    && Math.abs(minY - border[1]) < 200) {
                match_count++;
            }

            if (Math.abs(maxX - border[2]) < 200
                    && Math.abs(maxY - border[3]) < 200) {
                match_count++;
            }

            if (Math.abs(minX - border[4]) < 200
                    && Math.abs(maxY - border[5]) < 200) {
                match_count++;
            }

            // More than two means at least three of the four corners; because the counter is at
            // least 1 after incrementing, any such frame is reported as a match.
            if (match_count > 2) {
                continue_match_time++;
                if (continue_match_time >= 1) {
                    isMatch = true;
                }
            } else {
                continue_match_time = 0;
            }

            return isMatch;
        }

        public void addDetect(byte[] data, int width, int height) {
            try {
                // add() throws IllegalStateException when the single slot is taken. The exception
                // is caught here, so the preview callback never blocks; the frame is simply
                // skipped. The sizes are set first, so run() sees them when it takes the frame.
                this.width = width;
                this.height = height;
                mPreviewQueue.add(data);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Trims the temp picture in place with ScannerSDK, converts it to the final output file, then
     * closes the progress dialog and shows the dialog it was given, if any.
     */
    class DetectAndTrimTask extends AsyncTask<Void, Void, Boolean> {

        private String picturePath;
        private AlertDialog mAlertDialog = null;
        private int[] detectBorder;

        /**
         * Without a dialog the task only processes the file and closes the progress dialog.
         */
        public DetectAndTrimTask(String picturePath) {
            this(picturePath, null);
        }

        public DetectAndTrimTask(String picturePath,
                                 AlertDialog alertDialog) {
            this.picturePath = picturePath;
            this.mAlertDialog = alertDialog;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mIndeterminateDialog.dismiss();
            if (mAlertDialog != null) mAlertDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each task creates its own ScannerSDK thread context and destroys it before
            // returning, separate from mEngineContext.
            int threadContext = mScannerSDK.initThreadContext();
            int imgContext =
                    mScannerSDK.decodeImageS(picturePath);
            boolean trim = false;
            // A zero image context means the picture could not be decoded; trimming is skipped but
            // the temp file is still converted.
            if (imgContext != 0) {
                // detect
                detectBorder =
                        mScannerSDK.detectBorder(threadContext,
                                imgContext);
                // trim
                trim =
                        mScannerSDK.trimImage(threadContext,
                                imgContext, detectBorder,
                                TRIM_IMAGE_MAXSIDE);
                // Overwrites the temp picture with the trimmed result at quality 80, so later
                // readers of that path see the trimmed image.
                mScannerSDK.saveImage(imgContext,
                        picturePath, 80);
                mScannerSDK.releaseImage(imgContext);
            }
            mScannerSDK.destroyContext(threadContext);
            // Runs after trimming so the final file is made from the trimmed picture.
            convertImage();
            if (logger.isDebugEnabled()) {
                logger.debug("trim success?:" + trim);
            }
            // The trim flag is only logged; onPostExecute behaves the same whatever it is.
            return trim;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same progress dialog is reused, now with the trimming message, and stays open
            // until onPostExecute.
            mIndeterminateDialog.setMessage("图片裁剪处理中...");
            mIndeterminateDialog.setCancelable(false);
            mIndeterminateDialog.show();
        }
    }
}
