/*
 * Stand-in for the Intsig scanner SDK's trim view (the SDK is not served by any registry). A real
 * view: it shows the bitmap fitted to the view, the region's four corners (clockwise from top-left)
 * joined by lines, lets a touch drag the nearest corner, tells its listener, and gives the region
 * back in raw-image coordinates.
 */
package com.intsig.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps the corners in raw-image coordinates in mRegion, which drawing, dragging, getRegion and
 * isCanTrim all share. onDraw and onTouchEvent both convert through the fitted, centred bitmap
 * rectangle and mScale, so drawn and touched points agree. A touch-down picks the nearest corner,
 * and each move clamps it to the width and height given to setRawImageBounds. The listener hears
 * onPreMove, then onCornorChanged on each move, then onPostMove.
 */
public class ImageEditView extends View {

    public interface OnCornorChangeListener {
        void onPreMove();

        void onPostMove();

        void onCornorChanged();
    }

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnCornorChangeListener mListener;
    private Drawable mDragPoint;
    private float mOffset;
    private boolean mRegionVisible;
    private int[] mRawImageBounds;
    private Bitmap mBitmap;
    private float mScale = 1;
    /** The corners in raw-image coordinates, x then y. */
    private float[] mRegion;
    private int mDragged = -1;

    public ImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(3);
    }

    public void setOnCornorChangeListener(OnCornorChangeListener listener) {
        mListener = listener;
    }

    public void setDrapPoint(int drawableRes) {
        mDragPoint = getResources().getDrawable(drawableRes, null);
    }

    public void setLinePaintColor(int color) {
        mLinePaint.setColor(color);
    }

    public void setRegionVisibility(boolean visible) {
        mRegionVisible = visible;
        invalidate();
    }

    /** The drag points' diameter. */
    public void setOffset(float offset) {
        mOffset = offset;
    }

    /** Until setRegion, the region is the whole picture. */
    public void setRawImageBounds(int[] bounds) {
        mRawImageBounds = bounds;
        mRegion = new float[]{0, 0, bounds[0], 0, bounds[0], bounds[1], 0, bounds[1]};
    }

    public void loadDrawBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    /** bounds are raw-image corners; scale maps raw-image coordinates onto the loaded bitmap. */
    public void setRegion(float[] bounds, float scale) {
        mRegion = bounds.clone();
        mScale = scale;
        invalidate();
    }

    /** The region in raw-image coordinates; the stand-in keeps no other. */
    public int[] getRegion(boolean unused) {
        int[] region = new int[8];
        for (int i = 0; i < 8; i++) {
            region[i] = Math.round(mRegion[i]);
        }
        return region;
    }

    /** Whether the four corners still make a convex region. */
    public boolean isCanTrim(int engineContext) {
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            int a = 2 * i, b = 2 * ((i + 1) % 4), c = 2 * ((i + 2) % 4);
            float cross = (mRegion[b] - mRegion[a]) * (mRegion[c + 1] - mRegion[b + 1])
                    - (mRegion[b + 1] - mRegion[a + 1]) * (mRegion[c] - mRegion[b]);
            int s = cross > 0 ? 1 : cross < 0 ? -1 : 0;
            if (s == 0 || (sign != 0 && s != sign)) {
                return false;
            }
            sign = s;
        }
        return true;
    }

    /** Where the bitmap is drawn: fitted to the view and centred. */
    private RectF bitmapRect() {
        float fit = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        float w = mBitmap.getWidth() * fit, h = mBitmap.getHeight() * fit;
        float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    private float viewPerRaw() {
        return mScale * bitmapRect().width() / mBitmap.getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        RectF dst = bitmapRect();
        canvas.drawBitmap(mBitmap, null, dst, null);
        if (!mRegionVisible || mRegion == null) {
            return;
        }
        float k = viewPerRaw();
        for (int i = 0; i < 4; i++) {
            int a = 2 * i, b = 2 * ((i + 1) % 4);
            canvas.drawLine(dst.left + mRegion[a] * k, dst.top + mRegion[a + 1] * k,
                    dst.left + mRegion[b] * k, dst.top + mRegion[b + 1] * k, mLinePaint);
        }
        if (mDragPoint != null) {
            int r = (int) (mOffset / 2);
            for (int i = 0; i < 4; i++) {
                int x = (int) (dst.left + mRegion[2 * i] * k), y = (int) (dst.top + mRegion[2 * i + 1] * k);
                mDragPoint.setBounds(x - r, y - r, x + r, y + r);
                mDragPoint.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || mRegion == null || !mRegionVisible) {
            return false;
        }
        RectF dst = bitmapRect();
        float k = viewPerRaw();
        float x = (event.getX() - dst.left) / k, y = (event.getY() - dst.top) / k;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragged = 0;
                for (int i = 1; i < 4; i++) {
                    if (Math.hypot(mRegion[2 * i] - x, mRegion[2 * i + 1] - y)
                            < Math.hypot(mRegion[2 * mDragged] - x, mRegion[2 * mDragged + 1] - y)) {
                        mDragged = i;
                    }
                }
                if (mListener != null) {
                    mListener.onPreMove();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragged >= 0) {
                    mRegion[2 * mDragged] = Math.max(0, Math.min(mRawImageBounds[0], x));
                    mRegion[2 * mDragged + 1] = Math.max(0, Math.min(mRawImageBounds[1], y));
                    if (mListener != null) {
                        mListener.onCornorChanged();
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragged = -1;
                if (mListener != null) {
                    mListener.onPostMove();
                }
                return true;
        }
        return false;
    }
}
