/*
 * Shows a source image, lets the user drag a four-corner crop region that ScannerSDK places by
 * border detection, then trims the image and writes the result to a destination path. onCreate
 * reads the two paths from the launching intent and starts a thread that initialises the SDK and
 * creates a shared engine context. Every later SDK call first joins that thread through
 * waitForInit. onResume loads a downsampled preview and runs DetectBorderTask to place the region.
 * The trim button runs TrimTask, which trims, saves over the source file, converts it into the
 * destination and finishes with a result intent.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.intsig.scanner.ScannerSDK;
import com.intsig.view.ImageEditView;
import com.reactlibrary.ocr.R;
import com.reactlibrary.ocr.logger.Logger;
import com.reactlibrary.ocr.logger.LoggerFactory;
import com.reactlibrary.ocr.util.ImageUtil;
import com.reactlibrary.ocr.util.KeyUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import magick.MagickException;

public class EditPictureActivity extends Activity {
    private ImageEditView mImageEditView;
    /**
     * Engine context created on the init thread and read only after waitForInit. It serves the
     * isCanTrim checks while corners move and is destroyed in onDestroy.
     */
    private int mEngineContext;
    /**
     * Ratio of the decoded preview width to the raw image width, passed to setRegion with
     * raw-pixel corners. Example: a 4000-pixel-wide file decoded to 1000 pixels gives 0.25.
     */
    private float mScale = 1;
    private String APPKEY = "";
    private Logger logger = LoggerFactory.getLogger(EditPictureActivity.class);
    /**
     * Corners returned by detectBorder, read as eight values in x,y pairs by getScanBoundF; reset
     * to null before each detection.
     */
    private int[] mLastDetectBorder;
    private ScannerSDK mScannerSDK;
    private Thread mInitThread;

    private static final int DEFAULT_COLOR = 0xffd6d6d6;
    private static final int ERROR_COLOR = 0xffff0000;
    private static final int NORMAL_COLOR = 0xffd6d6d6;
    private ProgressDialog indeterminateDialog;
    private String mSourceImage;
    private String mDistImage;
    private static final int TRIM_IMAGE_MAXSIDE = 1024;//图像裁切最大边长
    private Button mTrimButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, otherwise Android throws, so the
        // window setup comes first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_edit_picture);
        Intent i = getIntent();
        mSourceImage =  i.getStringExtra("sourceImage");
        mDistImage = i.getStringExtra("distImage");
        // Key derived from the package name, used by initSDK on the init thread.
        APPKEY = KeyUtil.getKey(getApplication().getPackageName());
        initView();
    }

    private void initView() {
        mImageEditView = findViewById(R.id.image_trim_view);
        mImageEditView.setOnCornorChangeListener(new TrimCornorChangeListener());
        mImageEditView.setDrapPoint(R.drawable.dragpoint);
        mImageEditView.setLinePaintColor(DEFAULT_COLOR);
        mImageEditView.setRegionVisibility(false);
        mImageEditView.setOffset(getResources().getDimension(R.dimen.highlight_point_diameter));
        mTrimButton = findViewById(R.id.cut_picture);
        mTrimButton.setOnClickListener(new TrimPictureListener());

        indeterminateDialog = new ProgressDialog(this);
        indeterminateDialog.setTitle("提示");
        mScannerSDK = new ScannerSDK();
        // SDK initialisation runs off the main thread. Its return code is only logged, and the
        // engine context is created after initSDK returns.
        mInitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int code = mScannerSDK.initSDK(EditPictureActivity.this, APPKEY);
                if (logger.isDebugEnabled()) {
                    logger.debug("scanner sdk code:" + code);
                }
                mEngineContext = mScannerSDK.initThreadContext();
            }
        });
        mInitThread.start();
    }

    /**
     * Waits for the init thread started in initView, so the SDK is initialised and mEngineContext
     * holds its context before either is used.
     */
    private void waitForInit() {
        try {
            // If the wait is interrupted, the interrupt flag is restored and the method returns,
            // possibly before initialisation has finished.
            mInitThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    private class TrimPictureListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startTrim();
        }
    }

    /**
     * Runs on the TrimTask background thread. If conversion throws MagickException, the source
     * file is copied to the destination unchanged. If the copy also fails, a cancelled result with
     * an error message is set and the activity finishes.
     */
    private void convertImage(){
        try {
            ImageUtil.convert(mSourceImage,mDistImage,"jpeg","webp");
        } catch (MagickException e) {
            try {
                ImageUtil.copyFile(mSourceImage,mDistImage);
            } catch (IOException e1) {
                e1.printStackTrace();
                Intent intent = new Intent();
                intent.putExtra("result","图片保存出错！");
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview is reloaded on every resume, so border detection runs again each time the
        // activity returns to the foreground.
        loadTrimImageFile(mSourceImage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the engine context created on the init thread in initView, once it is made.
        waitForInit();
        mScannerSDK.destroyContext(mEngineContext);
    }

    private class TrimCornorChangeListener implements ImageEditView.OnCornorChangeListener {
        @Override
        public void onPreMove() {

        }

        @Override
        public void onPostMove() {

        }

        @Override
        public void onCornorChanged() {
            // Runs whenever the user moves a corner; waitForInit may block until the init thread
            // ends.
            if (mImageEditView != null) {
                waitForInit();
                // The outline turns red when the SDK rejects the current region and grey when it
                // accepts it; invalidate redraws it with the new colour.
                if (mImageEditView.isCanTrim(mEngineContext)) {
                    mImageEditView.setLinePaintColor(NORMAL_COLOR);
                } else {

                    mImageEditView.setLinePaintColor(ERROR_COLOR);
                }
                mImageEditView.invalidate();
            }
        }
    }


    private void loadTrimImageFile(String imageFilePath) {
        // A null, empty or missing path only logs an error, leaving the view hidden and no
        // detection started.
        if (TextUtils.isEmpty(imageFilePath)) {
            logger.error(imageFilePath + " is null");
            return;
        }
        File inputFile = new File(imageFilePath);
        if (!inputFile.exists()) {
            logger.error("imageFilePath is not exist");
            return;
        }
        mImageEditView.setVisibility(View.VISIBLE);

        //wait for the view to be laid out so its size is known
        mImageEditView.post(new Runnable() {
            @Override
            public void run() {
                // The first decode reads only the header dimensions, without allocating pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(imageFilePath, options);
                final int bitmapWidth = options.outWidth;
                final int bitmapHeight = options.outHeight;

                if (logger.isDebugEnabled()) {
                    logger.debug("bitmapWidth=" + bitmapWidth + " bitmapHeight=" + bitmapHeight);
                }
                if (bitmapWidth > 0 && bitmapHeight > 0) {
                    int width = mImageEditView.getWidth();
                    int height = mImageEditView.getHeight();

                    if (width > 0 && height > 0) {
                        float widthScale = (1.0f * width) / (bitmapWidth);
                        float heightScale = (1.0f * height) / (bitmapHeight);

                        // The smaller of the two ratios makes the whole image fit the view.
                        // Example: view 1080x1920 and image 4000x3000 give 0.27 and 0.64, so scale
                        // is 0.27 and inSampleRate is (int)(3.7), which is 3.
                        float scale = (widthScale > heightScale ? heightScale : widthScale);
                        int inSampleRate = (int) (1.0f / scale);

                        // When the image is smaller than the view, scale is above 1 and the rate
                        // truncates to 0, so 1 is used and the image is decoded at full size.
                        options.inSampleSize = (inSampleRate == 0 ? 1 : inSampleRate);
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, options);
                        // Measured from the decoded bitmap rather than from inSampleSize, so it
                        // reflects the subsampling the decoder actually applied.
                        mScale = bitmap.getWidth() * 1.0f / bitmapWidth;
                        int[] imageBounds = new int[2];
                        imageBounds[0] = bitmapWidth;
                        imageBounds[1] = bitmapHeight;

                        // The raw dimensions let the view map region corners between raw-image and
                        // preview coordinates.
                        mImageEditView.setRawImageBounds(imageBounds);
                        mImageEditView.loadDrawBitmap(bitmap);
                        mSourceImage = imageFilePath;

                        // Detection starts only when both the image and the laid-out view have
                        // positive sizes.
                        new DetectBorderTask(imageFilePath).execute();
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("bitmapWidth=" + bitmapWidth + " bitmapHeight=" + bitmapHeight);
                    }

                }
            }
        });

    }

    /**
     * Copies eight corner values into floats as x,y pairs and clamps each to the ranges 0..width
     * and 0..height. Example: with a 4000x3000 image, (-5, 3100) becomes (0, 3000). A null corner
     * array yields the full image rectangle, ordered top-left, top-right, bottom-right,
     * bottom-left. A null size yields null.
     */
    private static float[] getScanBoundF(int[] imageSize, int[] corner) {
        float[] bound = null;

        if (imageSize != null) {
            if (corner != null) {
                bound = new float[8];
                int i;
                for (i = 0; i < bound.length; i++) {
                    bound[i] = corner[i];
                }

                for (i = 0; i < 4; i++) {
                    if (bound[2 * i] < 0) {
                        bound[2 * i] = 0;
                    }

                    if (bound[2 * i + 1] < 0) {
                        bound[2 * i + 1] = 0;
                    }

                    if (bound[2 * i] > imageSize[0]) {
                        bound[2 * i] = imageSize[0];
                    }

                    if (bound[2 * i + 1] > imageSize[1]) {
                        bound[2 * i + 1] = imageSize[1];
                    }
                }
            } else {
                bound = new float[8];
                bound[0] = 0;
                bound[1] = 0;
                bound[2] = imageSize[0];
                bound[3] = 0;
                bound[4] = imageSize[0];
                bound[5] = imageSize[1];
                bound[6] = 0;
                bound[7] = imageSize[1];
            }
        }

        return bound;
    }

    /**
     * 获取图片的尺寸信息
     *
     * @param imageFilePath 图片路径
     * @return 图片的尺寸信息
     */
    private static int[] getImageSizeBound(String imageFilePath) {
        int[] imageBounds = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.inSampleSize = 1;

        BitmapFactory.decodeFile(imageFilePath, opts);
        // Null is returned when the header could not be read (outWidth or outHeight of -1) or
        // decoding was cancelled.
        if (!opts.mCancel && opts.outWidth != -1 && opts.outHeight != -1) {
            imageBounds = new int[2];
            imageBounds[0] = opts.outWidth;
            imageBounds[1] = opts.outHeight;
        }

        return imageBounds;
    }


    /**
     * Decodes the full image on a background thread, detects its border and converts the corners
     * into clamped float bounds for the view, showing a progress dialog meanwhile.
     */
    class DetectBorderTask extends AsyncTask<Void, Void, Boolean> {
        private String mPath;
        /**
         * Written in doInBackground and read in onPostExecute after the task completes.
         */
        private float[] mOriginBounds = null;

        public DetectBorderTask(String path) {
            this.mPath = path;
        }

        @Override
        protected void onPreExecute() {
            indeterminateDialog.setMessage("检测图片边缘...");
            indeterminateDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean flag = false;

            // Each task creates and destroys its own thread context, once the SDK is initialised.
            // mEngineContext stays with the view for isCanTrim checks.
            waitForInit();
            int threadContext = mScannerSDK.initThreadContext();
            // A handle of 0 is treated as a decode failure.
            int handle = mScannerSDK.decodeImageS(mPath);
            mLastDetectBorder = null;

            int[] imageBounds = getImageSizeBound(mPath);

            if (handle != 0) {
                flag = true;
                mLastDetectBorder = mScannerSDK.detectBorder(threadContext, handle);
                mOriginBounds = getScanBoundF(imageBounds, mLastDetectBorder);
                mScannerSDK.releaseImage(handle);
            } else {
                // The full-image fallback is computed, but flag stays false, so onPostExecute
                // never applies it and the region stays hidden.
                mOriginBounds = getScanBoundF(imageBounds, null);
            }

            mScannerSDK.destroyContext(threadContext);

            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            indeterminateDialog.dismiss();

            if (logger.isDebugEnabled()) {
                logger.debug("result=" + result);
            }
            if(result) {
                // A scale near zero is replaced by 1, so setRegion never receives a zero factor.
                if (mScale < 0.001 && mScale > -0.001) {
                    mScale = 1;
                }
                if (mOriginBounds != null) {
                    mImageEditView.setRegion(mOriginBounds, mScale);
                    mImageEditView.setRegionVisibility(true);
                }
            }

        }

    }


    /**
     * Trims the image to the region currently shown in the view, saves it, converts it into the
     * destination, and then returns OK or CANCELED to the caller.
     */
    class TrimTask extends AsyncTask<Void, Void, Boolean> {
        private String mPath;

        public TrimTask(String path) {
            this.mPath = path;
        }

        @Override
        protected void onPreExecute() {
            indeterminateDialog.setMessage("正在裁剪图片...");
            indeterminateDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean flag = false;

            waitForInit();
            int threadContext = mScannerSDK.initThreadContext();
            int handle = mScannerSDK.decodeImageS(mPath);

            if (handle != 0) {
                flag = true;

                // Corners read from the view with getRegion(false) are passed unchanged as the
                // trim bounds.
                int[] bound = mImageEditView.getRegion(false);
                if(logger.isDebugEnabled()){
                    logger.debug("bound="+Arrays.toString(bound));
                }
                mScannerSDK.trimImage(threadContext, handle, bound, TRIM_IMAGE_MAXSIDE); //裁切结果的最大边长为TRIM_IMAGE_MAXSIDE
                // Saves the trimmed image over the source path at quality 80; convertImage then
                // reads that file.
                mScannerSDK.saveImage(handle, mSourceImage, 80);

                mScannerSDK.releaseImage(handle);
            }

            mScannerSDK.destroyContext(threadContext);
            // Conversion runs even when decoding failed, in which case the destination receives
            // the untrimmed source.
            convertImage();
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            indeterminateDialog.dismiss();

            if (logger.isDebugEnabled()) {
                logger.debug("result=" + result);
            }

            Intent intent = new Intent();
            // Here the result extra is a Boolean, whereas the copy-failure path in convertImage
            // stores a message string under the same key.
            intent.putExtra("result",result);
            if (result) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                setResult(Activity.RESULT_CANCELED, intent);
            }
            finish();
        }

    }

    /**
     * Nothing happens when the source path is empty; otherwise each tap starts a new TrimTask.
     */
    private void startTrim() {
        if (!TextUtils.isEmpty(mSourceImage)) {
            new TrimTask(mSourceImage).execute();
        }
    }

}
