/*
 * Draws a crop overlay: it dims everything outside a framing rect, outlines that rect and marks
 * its corners, and resizes it from drag deltas. CutPicture supplies the framing rect, the screen
 * rect where the picture is shown, and the screen size. adjustFramingRect(dx, dy, direction) moves
 * the named sides, dropping any move that would make the frame narrower or shorter than 50 px or
 * bring an edge within 4 px of the screen or picture rect, then replaces the rect and schedules a
 * redraw. onDraw reads that rect and draws nothing while it is null; showBorder switches the
 * border between match and no-match colors.
 */
package com.reactlibrary.ocr.shell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DetectView extends View {
    @SuppressLint("RtlHardcoded")
    public static final int LEFT = 0;//左边
    @SuppressLint("RtlHardcoded")
    public static final int RIGHT = 2;//右边
    public static final int TOP = 1;//顶部边
    public static final int BOTTOM = 3;//底部边
    public static final int LEFT_TOP = 4;//左上角
    public static final int TOP_RIGHT = 5;//右上角
    public static final int RIGHT_BOTTOM = 6;//右下角
    public static final int LEFT_BOTTOM = 7;//左下角
    private static final String TAG = DetectView.class.getSimpleName();
    /**
     * Replaced in the constructor by an anti-aliased Paint; one instance serves every draw, with
     * color and style set before each group of shapes.
     */
    Paint paint = new Paint();
    /**
     * Current crop frame in view pixels; null until setFramingRect, and replaced rather than
     * mutated by adjustFramingRect.
     */
    private Rect realFrame;//焦点面
    /**
     * Screen area where the picture is shown; every direction case of adjustFramingRect reads it,
     * so it must be set before the first drag.
     */
    private Rect pictureFrameRect;//图片显示区域
    /**
     * Outer limit for the right and bottom edges, and the centering area for the two-argument
     * adjustFramingRect.
     */
    private Point screenResolution;//屏幕分辨率
    /**
     * Colors below are ARGB ints.
     */
    private int maskColor;//遮幕颜色
    private int frameColor;//现框颜色
    private int cornerColor;//4角颜色
    private int matchColor;//识别颜色
    private int noMatchColor;//未识别颜色

    /**
     * Two-argument constructor, the form Android uses when the view is inflated from a layout.
     */
    public DetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);

        //绘制框四周的灰色部分
        maskColor = 0x60000000;
        //绘制四个边角
        cornerColor = 0xff00ff00;
        //绘制中间的线条
        frameColor = 0xffd6d6d6;
        //中间的选框线条的颜色
        matchColor = 0xff00ff00;
        //选覆盖的区域的时的颜色
        noMatchColor = frameColor;
    }

    //缓存图片数据
    int[] border;
    //图片宽度
    int previewWidth;
    //图片高度
    int previewHeight;
    //是否截取完成
    boolean match;
    String result;

    //显示边界,刷新页面
    public void showBorder(int[] border, boolean match) {
        // Stores the data, picks the border color, and uses postInvalidate, which, unlike
        // invalidate, may be called off the UI thread.
        this.border = border;
        this.match = match;
        setColor(match);
        this.postInvalidate();
    }

    /**
     * noMatchColor was copied from the constructor's initial frameColor, so false restores the
     * original gray border.
     */
    private void setColor(boolean b) {
        if (b)
            this.frameColor = matchColor;
        else
            this.frameColor = noMatchColor;

    }

    //生成焦点面
    public void setFramingRect(Rect frameRect) {
        // Stores the given Rect itself; onDraw and adjustFramingRect read this same object until a
        // drag replaces it.
        this.realFrame = frameRect;
    }

    public Rect getFramingRect() {
        return realFrame;
    }

    //绘制识别框
    @Override
    public void onDraw(Canvas canvas) {


        // Without a frame nothing is drawn, not even the mask.
        Rect frame = getFramingRect();
        if (frame == null)
            return;
        // 获取画布的宽和高
        int width = canvas.getWidth();
        // The mask is four bands around the frame; the right and bottom bands start at right + 1
        // and bottom + 1 so the frame's own pixels stay undimmed.
        int height = canvas.getHeight();

        // 画出扫描框外面的阴影部分，共四个部分
        paint.setColor(maskColor);
        //识别框顶部
        canvas.drawRect(0, 0, width, frame.top, paint);
        //识别框左侧
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1,
                paint);
        //识别框右侧
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1,
                paint);
        //识别框底部
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        //画扫描框的四条边线
        paint.setAlpha(0);
        // The border is four bars about 2 px thick lying along the frame's edges, all in
        // frameColor.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(frameColor);
        canvas.drawRect(frame.left, frame.top, frame.right + 1,
                frame.top + 2, paint);
        canvas.drawRect(frame.left, frame.top + 2, frame.left + 2,
                frame.bottom - 1, paint);
        canvas.drawRect(frame.right - 1, frame.top, frame.right + 1,
                frame.bottom - 1, paint);
        canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1,
                frame.bottom + 1, paint);

        //画扫描框边上的角，总共8个部分
        paint.setColor(cornerColor);
        // Each corner mark is two rects forming an L with 15 px arms reaching outside the frame,
        // e.g. top-left covers (left-15, top-15)-(left+15, top) and (left-15, top)-(left, top+15).
        canvas.drawRect(frame.left - 15, frame.top - 15, frame.left + 15,
                frame.top, paint);
        canvas.drawRect(frame.left - 15, frame.top, frame.left,
                frame.top + 15, paint);
        canvas.drawRect(frame.right - 15, frame.top - 15, frame.right + 15,
                frame.top, paint);
        canvas.drawRect(frame.right, frame.top - 15, frame.right + 15,
                frame.top + 15, paint);
        canvas.drawRect(frame.left - 15, frame.bottom, frame.left + 15,
                frame.bottom + 15, paint);
        canvas.drawRect(frame.left - 15, frame.bottom - 15, frame.left,
                frame.bottom, paint);
        canvas.drawRect(frame.right - 15, frame.bottom, frame.right + 15,
                frame.bottom + 15, paint);
        canvas.drawRect(frame.right, frame.bottom - 15, frame.right + 15,
                frame.bottom + 15, paint);
    }


    public void setScreenResolution(Point screenResolution) {
        this.screenResolution = screenResolution;

    }

    /**
     * Synchronized like both adjustFramingRect overloads, so a rect swap cannot interleave with a
     * resize.
     */
    public synchronized void setPictureFrameRect(Rect pictureFrameRect) {
        this.pictureFrameRect = pictureFrameRect;
    }

    //调整焦点面
    public synchronized void adjustFramingRect(int deltaWidth,
                                               int deltaHeight, int direction) {
        // Sides at left or top shift their coordinate by the delta and subtract it from the size,
        // so the opposite side stays fixed; right and bottom only add to width or height. A
        // rejected axis is zeroed on its own without cancelling the other.
        Rect framingRect = getFramingRect();
        Point screenResolution = this.screenResolution;
        int width = framingRect.width();
        int height = framingRect.height();
        int left = framingRect.left;
        int top = framingRect.top;
        switch (direction) {
            case LEFT:
                // Example: frame left 100, right 900, picture left 0: delta -98 gives 2 < 4 and is
                // dropped; delta 780 gives 880 > 850 and is dropped; delta -30 gives left 70,
                // width 830, right still 900.
                if (framingRect.left + deltaWidth > framingRect.right - 50
                        || framingRect.left + deltaWidth < 4)
                    deltaWidth = 0;
                if (framingRect.left + deltaWidth < pictureFrameRect.left + 4)
                    deltaWidth = 0;
                left = framingRect.left + deltaWidth;
                width = width - deltaWidth;
                break;
            case TOP:
                if (framingRect.top + deltaHeight > framingRect.bottom - 50
                        || framingRect.top + deltaHeight < 4)
                    deltaHeight = 0;
                if (framingRect.top + deltaHeight < pictureFrameRect.top + 4)
                    deltaHeight = 0;
                top = framingRect.top + deltaHeight;
                height = height - deltaHeight;
                break;
            case RIGHT:
                // The right edge is held 4 px inside both the screen and the picture rect and at
                // least 50 px from the left edge.
                if (framingRect.right + deltaWidth > screenResolution.x - 4
                        || framingRect.right + deltaWidth < framingRect.left + 50)
                    deltaWidth = 0;
                deltaWidth = (framingRect.right + deltaWidth > pictureFrameRect.right - 4) ? 0
                        : deltaWidth;
                width = width + deltaWidth;
                break;
            case BOTTOM:
                if (framingRect.bottom + deltaHeight > screenResolution.y - 4
                        || framingRect.bottom + deltaHeight < framingRect.top + 50) {
                    deltaHeight = 0;
                }
                deltaHeight = (framingRect.bottom + deltaHeight > pictureFrameRect.bottom - 4) ? 0
                        : deltaHeight;
                height = height + deltaHeight;
                break;
            // Corner cases apply the two side rules independently, e.g. a top move can be dropped
            // while the left move still applies.
            case LEFT_TOP:
                if (framingRect.left + deltaWidth > framingRect.right - 50
                        || framingRect.left + deltaWidth < 4)
                    deltaWidth = 0;
                if (framingRect.top + deltaHeight > framingRect.bottom - 50
                        || framingRect.top + deltaHeight < 4)
                    deltaHeight = 0;
                if (framingRect.left + deltaWidth < pictureFrameRect.left + 4)
                    deltaWidth = 0;
                if (framingRect.top + deltaHeight < pictureFrameRect.top + 4)
                    deltaHeight = 0;
                top = framingRect.top + deltaHeight;
                height = height - deltaHeight;
                left = framingRect.left + deltaWidth;
                width = width - deltaWidth;
                break;
            case TOP_RIGHT:
                if (framingRect.right + deltaWidth > screenResolution.x - 4
                        || framingRect.right + deltaWidth < framingRect.left + 50)
                    deltaWidth = 0;
                if (framingRect.top + deltaHeight > framingRect.bottom - 50
                        || framingRect.top + deltaHeight < 4)
                    deltaHeight = 0;
                if (framingRect.top + deltaHeight < pictureFrameRect.top + 4)
                    deltaHeight = 0;
                deltaWidth = (framingRect.right + deltaWidth > pictureFrameRect.right - 4) ? 0
                        : deltaWidth;
                top = framingRect.top + deltaHeight;
                height = height - deltaHeight;
                width = width + deltaWidth;
                break;
            case RIGHT_BOTTOM:
                if (framingRect.right + deltaWidth > screenResolution.x - 4
                        || framingRect.right + deltaWidth < framingRect.left + 50)
                    deltaWidth = 0;
                if (framingRect.bottom + deltaHeight > screenResolution.y - 4
                        || framingRect.bottom + deltaHeight < framingRect.top + 50)
                    deltaHeight = 0;
                deltaWidth = (framingRect.right + deltaWidth > pictureFrameRect.right - 4) ? 0
                        : deltaWidth;
                deltaHeight = (framingRect.bottom + deltaHeight > pictureFrameRect.bottom - 4) ? 0
                        : deltaHeight;
                width = width + deltaWidth;
                height = height + deltaHeight;
                break;
            case LEFT_BOTTOM:
                if (framingRect.left + deltaWidth > framingRect.right - 50
                        || framingRect.left + deltaWidth < 4)
                    deltaWidth = 0;
                if (framingRect.bottom + deltaHeight > screenResolution.y - 4
                        || framingRect.bottom + deltaHeight < framingRect.top + 50)
                    deltaHeight = 0;
                if (framingRect.bottom + deltaHeight > pictureFrameRect.bottom - 4)
                    deltaHeight = 0;
                if (framingRect.left + deltaWidth < pictureFrameRect.left + 4)
                    deltaWidth = 0;
                height = height + deltaHeight;
                left = framingRect.left + deltaWidth;
                width = width - deltaWidth;
                break;

            default:
                break;

        }
        // A new Rect replaces realFrame, so references taken earlier through getFramingRect keep
        // the old values; CutPicture re-reads it on each event.
        realFrame = new Rect(left, top, left + width, top + height);
        this.postInvalidate();
    }

    //校正焦点面
    public synchronized void adjustFramingRect(int deltaX, int deltaY) {
        Rect framingRect = getFramingRect();
        Point screenResolution = this.screenResolution;
        deltaX = (framingRect.width() + deltaX > screenResolution.x - 4 || framingRect
                .width() + deltaX < 50) ? 0 : deltaX;
        deltaY = (framingRect.height() + deltaY > screenResolution.y - 4 || framingRect
                .height() + deltaY < 50) ? 0 : deltaY;
        int width = framingRect.width() + deltaX;
        int height = framingRect.height() + deltaY;
        int left = (screenResolution.x - width) / 2;
        int top = (screenResolution.y - height) / 2;
        realFrame = new Rect(left, top, left + width, top + height);
        this.postInvalidate();

    }

}
