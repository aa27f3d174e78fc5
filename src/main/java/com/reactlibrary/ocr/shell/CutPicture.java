/*
 * Shows a picked image, lets the user drag a crop frame over it, and returns the crop as files.
 * onCreate reads the source path, output directory and file name from the launching Intent, loads
 * the bitmap through ImageUtil, then sets up the DetectView overlay and the OK button; a null
 * bitmap or any exception ends the activity with result code -2. initFrameRect and the OK handler
 * fit the bitmap into the screen the same way, so a frame drawn in screen pixels can be scaled
 * back to bitmap pixels. OK saves the crop plus a .png-named copy of the whole bitmap and returns
 * both paths with RESULT_OK; back returns RESULT_CANCELED.
 */
package com.reactlibrary.ocr.shell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.reactlibrary.ocr.R;
import com.reactlibrary.ocr.util.ImageUtil;

public class CutPicture extends Activity {
    private static final String TAG = CutPicture.class.getSimpleName();
    private ImageView pictureView;
    private DetectView cutView;
    /**
     * Bitmap returned by ImageUtil.getimage; crop coordinates in the OK handler are computed
     * against its width and height, not the file's.
     */
    private Bitmap cutPicture;
    /**
     * Cached by getScreenResolution and handed to cutView, which uses it to bound the frame's
     * right and bottom edges.
     */
    private Point screenResolution;
    private String fileTempPath; //要识别的图片地址
    private String pictureName; //剪切后图片名字
    private String pictureDir; //存放地址目录
    private Button btnOK; //确定按钮
    private Button btnCancel; //取消按钮

    //初始化当前activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //全屏显示，影藏状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features are requested before setContentView, as Android requires;
        // requestWindowFeature throws if called after content is set.
        setContentView(R.layout.activity_cut_picture);

        Intent intent = getIntent();
        // "imageUriTemp" takes priority; the "imageUri" extra is used only when it is absent.
        this.fileTempPath = intent.getStringExtra("imageUriTemp");
        String uri = intent.getStringExtra("imageUri");
        if(fileTempPath == null){
            fileTempPath = uri;
        }
         //剪切后图片存放地址
        pictureDir=intent.getStringExtra("path");
          //图片名字
        pictureName=intent.getStringExtra("name");
        // The output directory is prepared here, before the OK handler writes both files into it.
        ImageUtil.initDir(pictureDir);
        this.pictureView = findViewById(R.id.picture);
        try {
            // A null result and a thrown exception are handled the same way: result code -2 with
            // an empty Intent, so the caller sees one failure code for unreadable input.
            this.cutPicture = ImageUtil.getimage(fileTempPath,1500);
            if(cutPicture == null){
                setResult(-2, new Intent());
                finish();
            }else{
                this.pictureView.setImageBitmap(this.cutPicture);
                // initDetectView assigns cutView and its starting frame, which the OK handler
                // reads later, so both run only once a bitmap exists.
                this.initDetectView();
                this.initClickButton();
            }
        }catch (Exception e){
            setResult(-2, new Intent());
            finish();
        }

    }

    //手机分辨率
    private Point getScreenResolution() {
        // Lazy cache: the first call gives the CameraManager singleton this activity as context
        // and keeps the Point; later calls reuse it.
        if (screenResolution == null) {
            CameraManager cameraManager = CameraManager.getInstance();
            cameraManager.setContext(this);
            screenResolution = cameraManager.getScreenResolution();
        }
        return screenResolution;
    }

    //初始化点击事件,获取相机分辨率以及cutView的相材料参数，剪切图片，剪切多出的部分会变成一张完整的图片
    private void initClickButton() {
        this.btnOK = findViewById(R.id.ok);
        this.btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CameraManager cameraManager = CameraManager.getInstance();//实例化相机分辨率的管理者
                cameraManager.setContext(CutPicture.this);//获取手机分辨率
                // The handler asks CameraManager again rather than reading the cached
                // screenResolution field.
                Point point = cameraManager.getScreenResolution();
                int width = cutPicture.getWidth();//剪切文件宽
                int height = cutPicture.getHeight();//剪切文件高
                int s_width = point.x;//手机宽
                int s_height = point.y;//手机高
                Rect pictureFrame = new Rect();
                // Aspect-fit test: an image wider than the screen's ratio fills the screen width
                // and is centered vertically; otherwise it fills the height and is centered
                // horizontally, matching the picture rect initFrameRect gave to cutView.
                double width_height = (double) width / (double) height;
                if (width_height >= ((double) s_width / (double) s_height)) {
                    pictureFrame.left = 0;
                    pictureFrame.right = s_width;
                    // Example: a 3000x2000 bitmap on a 1080x1920 screen has ratio 1.5 ≥ 0.5625, so
                    // pictureFrame is 1080 wide, _height = 720, top = 600, bottom = 1320.
                    int _height = (int) (((double) height / (double) width) * pictureFrame.width());
                    pictureFrame.top = (s_height - _height) / 2;
                    pictureFrame.bottom = pictureFrame.top + _height;

                } else {
                    pictureFrame.top = 0;
                    pictureFrame.bottom = s_height;
                    int _width = (int) (width_height * pictureFrame.height());
                    pictureFrame.left = (s_width - _width) / 2;
                    pictureFrame.right = pictureFrame.left + _width;
                }
                // The frame is in screen pixels; subtracting the picture's origin gives its offset
                // inside the shown image.
                Rect detectFrame = cutView.getFramingRect();
                int left = (detectFrame.left - pictureFrame.left);
                int top = (detectFrame.top - pictureFrame.top);

                int w = detectFrame.width();
                int h = detectFrame.height();
                // Both factors convert screen pixels to bitmap pixels. Continuing the example,
                // both are about 2.78; the starting frame (0,610,1080,1310) has offset (0,10),
                // giving left 0, top 27, h 1944 and w about 3000 after truncation.
                double width_scale = (double) width / (double) pictureFrame.width();
                double height_scale = (double) height / (double) pictureFrame.height();
                left = (int) (left * width_scale);
                top = (int) (top * height_scale);
                w = (int) (w * width_scale);
                h = (int) (h * height_scale);
                // Bitmap.createBitmap throws IllegalArgumentException unless the region lies
                // inside cutPicture; nothing in this handler catches it.
                Bitmap cropped = Bitmap.createBitmap(cutPicture, left, top, w, h);
                ImageUtil.saveFile(cropped,pictureName,pictureDir);
                // The PNG name keeps everything before the last dot, e.g. "card.jpg" becomes
                // "card.png"; with no dot, lastIndexOf returns -1 and substring throws.
                String pngName  = pictureName.substring(0,pictureName.lastIndexOf("."))+".png";
                ImageUtil.saveFile(cutPicture,pngName,pictureDir);
                Intent intent = new Intent();
                // Directory and name are joined with no separator added, so pictureDir's own
                // ending decides the returned path.
                String uri = pictureDir+pictureName;
                String uriPng = pictureDir+pngName;
                intent.putExtra("pictureURI",uri);
                intent.putExtra("uriPng",uriPng);
                // Both paths go back under the extras "pictureURI" (crop) and "uriPng" (whole
                // bitmap).
                CutPicture.this.setResult(Activity.RESULT_OK, intent);
                finish();

            }
        });
    }

    //获取真实的焦点面
    private void initFrameRect() {
        // Sets the picture rect (same fit as the OK handler) and the starting framing rect, both
        // centered on screen. Wide image: full screen width, height the smaller of the shown image
        // height and 70% of the screen, minus 20, floor 50 (image 3000x2000 on 1080x1920 shows
        // 720 tall, so h = min(720, 1344) - 20 = 700). Tall image: height 50% of screen, width the
        // smaller of the shown image width and half the screen, minus 20, floor 50. Example:
        // screen 1080x1920, image 1000x3000 gives shown width 640, w = min(640, 540) - 20 = 520,
        // left 280, h 960, top 480.
        int width = cutPicture.getWidth();
        int height = cutPicture.getHeight();
        CameraManager manager = CameraManager.getInstance();
        // The manager is given this activity before its resolution is read, as in
        // getScreenResolution.
        manager.setActivity(this);
        Point point = manager.getScreenResolution();
        int s_width = point.x;
        int s_height = point.y;
        Rect tempRect = new Rect();
        Rect tempInside = new Rect();
        double width_height = (double) width / (double) height;
        if (width_height >= ((double) s_width / (double) s_height)) {
            tempRect.left = 0;
            tempRect.right = s_width;
            int _height = (int) (((double) height / (double) width) * tempRect.width());
            tempRect.top = (s_height - _height) / 2;
            tempRect.bottom = tempRect.top + _height;

            int w = s_width;
            // A height of 50 or less is kept as is; a larger one loses 20 but never drops below
            // 50, e.g. 60 becomes 50.
            int h = tempRect.height() > (int) (s_height * 0.7) ? (int) (s_height * 0.7) : tempRect.height();
            if (h > 50) {
                h = h - 20 > 50 ? h - 20 : 50;
            }
            tempInside.left = (s_width - w) / 2;
            tempInside.right = tempInside.left + w;
            tempInside.top = (s_height - h) / 2;
            tempInside.bottom = tempInside.top + h;


        } else {
            tempRect.top = 0;
            tempRect.bottom = s_height;
            int _width = (int) (width_height * tempRect.height());
            tempRect.left = (s_width - _width) / 2;
            tempRect.right = tempRect.left + _width;
            int h = (int) (s_height * 0.5);
            int w = tempRect.width() > (int) (s_width * 0.5) ? (int) (s_width * 0.5) : tempRect.width();
            if (w > 50) {
                w = w - 20 > 50 ? w - 20 : 50;
            }
            tempInside.left = (s_width - w) / 2;
            tempInside.right = tempInside.left + w;
            tempInside.top = (s_height - h) / 2;
            tempInside.bottom = tempInside.top + h;
        }
        // The picture rect is what adjustFramingRect later uses to keep every dragged edge at
        // least 4 px inside the shown image.
        this.cutView.setFramingRect(tempInside);
        this.cutView.setPictureFrameRect(tempRect);
    }

    //初始化控件属性
    @SuppressLint("ClickableViewAccessibility")
    private void initDetectView() {
        this.cutView = findViewById(R.id.detectview);
        // The frame is set before the resolution; both must be in place before the first drag,
        // since adjustFramingRect reads screenResolution and pictureFrameRect.
        this.initFrameRect();
        this.cutView.setScreenResolution(getScreenResolution());
        //触屏监听,并设置图片大小，刷新cutView
        cutView.setOnTouchListener(new View.OnTouchListener() {
            // Previous MOVE position; -1 means none yet, so the first MOVE after a DOWN only
            // records a position and every delta is between two MOVE samples.
            int lastX = -1;
            int lastY = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    // DOWN and UP clear the previous point and return true; consuming DOWN is what
                    // lets the following MOVE events arrive here.
                    case MotionEvent.ACTION_DOWN:
                        lastX = -1;
                        lastY = -1;
                        return true;
                    case MotionEvent.ACTION_UP:
                        lastX = -1;
                        lastY = -1;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int currentX = (int) event.getX();
                        int currentY = (int) event.getY();

                        try {
                            Rect rect = cutView.getFramingRect();
                            // Corner zones (BUFFER) are tested before side zones (SPACE), so a
                            // touch near a corner moves two sides at once. A zone counts as hit if
                            // either the current or the previous point is inside it.
                            final int BUFFER = 60;
                            final int SPACE = 50;
                            // Example: frame (100,500,900,1200), finger moving from (120,520) to
                            // (130,540): x 130 is in 40..160 and y 540 in 440..560, so LEFT_TOP is
                            // chosen with deltas (10,20).
                            if (lastX >= 0) {
                                // Adjust the rect...
                                if (((currentX >= rect.left - BUFFER && currentX <= rect.left + BUFFER)
                                        || (lastX >= rect.left - BUFFER && lastX <= rect.left + BUFFER))
                                        && ((currentY <= rect.top + BUFFER && currentY >= rect.top - BUFFER)
                                        || (lastY <= rect.top + BUFFER && lastY >= rect.top - BUFFER))) {
                                    // Top left corner: adjust both top and left
                                    // sides.
                                    cutView.adjustFramingRect(currentX - lastX, currentY - lastY, DetectView.LEFT_TOP);
                                } else if (((currentX >= rect.right - BUFFER && currentX <= rect.right + BUFFER)
                                        || (lastX >= rect.right - BUFFER && lastX <= rect.right + BUFFER))
                                        && ((currentY <= rect.top + BUFFER && currentY >= rect.top - BUFFER)
                                        || (lastY <= rect.top + BUFFER && lastY >= rect.top - BUFFER))) {
                                    // Top right corner: adjust both top and
                                    // right sides.
                                    cutView.adjustFramingRect(currentX - lastX, currentY - lastY, DetectView.TOP_RIGHT);
                                } else if (((currentX >= rect.left - BUFFER && currentX <= rect.left + BUFFER)
                                        || (lastX >= rect.left - BUFFER && lastX <= rect.left + BUFFER))
                                        && ((currentY <= rect.bottom + BUFFER && currentY >= rect.bottom - BUFFER)
                                        || (lastY <= rect.bottom + BUFFER && lastY >= rect.bottom - BUFFER))) {
                                    // Bottom left corner: adjust both bottom and
                                    // left sides.
                                    cutView.adjustFramingRect(currentX - lastX, currentY - lastY, DetectView.LEFT_BOTTOM);
                                } else if (((currentX >= rect.right - BUFFER && currentX <= rect.right + BUFFER)
                                        || (lastX >= rect.right - BUFFER && lastX <= rect.right + BUFFER))
                                        && ((currentY <= rect.bottom + BUFFER && currentY >= rect.bottom - BUFFER)
                                        || (lastY <= rect.bottom + BUFFER && lastY >= rect.bottom - BUFFER))) {
                                    // Bottom right corner: adjust both bottom
                                    // and right sides.
                                    cutView.adjustFramingRect(currentX - lastX, currentY - lastY, DetectView.RIGHT_BOTTOM);
                                } else if (((currentX >= rect.left - SPACE && currentX <= rect.left + SPACE)
                                        || (lastX >= rect.left - SPACE && lastX <= rect.left + SPACE))
                                        && ((currentY <= rect.bottom && currentY >= rect.top)
                                        || (lastY <= rect.bottom && lastY >= rect.top))) {
                                    // Adjusting left side: event falls within
                                    // SPACE pixels of left side, and between
                                    // top and bottom side limits.
                                    cutView.adjustFramingRect(currentX - lastX, currentY - lastY, DetectView.LEFT);
                                } else if (((currentX >= rect.right - SPACE && currentX <= rect.right + SPACE)
                                        || (lastX >= rect.right - SPACE && lastX <= rect.right + SPACE))
                                        && ((currentY <= rect.bottom && currentY >= rect.top)
                                        || (lastY <= rect.bottom && lastY >= rect.top))) {
                                    // Adjusting right side: event falls within
                                    // SPACE pixels of right side, and between
                                    // top and bottom side limits.
                                    cutView.adjustFramingRect(currentX - lastX, currentY - lastY, DetectView.RIGHT);
                                } else if (((currentY <= rect.top + SPACE && currentY >= rect.top - SPACE)
                                        || (lastY <= rect.top + SPACE && lastY >= rect.top - SPACE))
                                        && ((currentX <= rect.right && currentX >= rect.left)
                                        || (lastX <= rect.right && lastX >= rect.left))) {
                                    // Adjusting top side: event falls within
                                    // SPACE pixels of top side, and between
                                    // left and right side limits.
                                    cutView.adjustFramingRect(currentX - lastX, currentY - lastY, DetectView.TOP);
                                } else if (((currentY <= rect.bottom + SPACE && currentY >= rect.bottom - SPACE)
                                        || (lastY <= rect.bottom + SPACE && lastY >= rect.bottom - SPACE))
                                        && ((currentX <= rect.right && currentX >= rect.left)
                                        || (lastX <= rect.right && lastX >= rect.left))) {
                                    // Adjusting bottom side: event falls within
                                    // SPACE pixels of bottom side, and between
                                    // left and right side limits.
                                    cutView.adjustFramingRect(currentX - lastX, currentY - lastY, DetectView.BOTTOM);
                                }
                            }

                        } catch (NullPointerException e) {
                            // A null framing or picture rect met here or inside adjustFramingRect
                            // lands in this catch; the move is logged and skipped, but lastX/lastY
                            // still update below.
                            Log.e(TAG, "Framing rect not available", e);
                        }

                        // Redraws after each move; adjustFramingRect also posts its own
                        // invalidate.
                        v.invalidate();

                        // Stored after every MOVE, even when no zone matched, so the next delta is
                        // measured from this point.
                        lastX = currentX;
                        lastY = currentY;

                        return true;
                }
                // Any other action, such as a cancel, is not consumed and leaves lastX/lastY as
                // they were.
                return false;
            }

        });
    }

    //取消
    public void back(View view) {
        // Returns RESULT_CANCELED with an empty Intent, a different code from the -2 used for load
        // failures.
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }
}
