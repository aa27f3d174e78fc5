/*
 * Shows the selected row of mList in the middle of wheelSize rows, building them through the
 * adapter. Each setter stores its value and calls refresh, which rebuilds every row from
 * mSelection; setSkin only redraws. Touches are judged only when the finger lifts: the selection
 * moves by whole rows, normalize wraps it with loop or clamps it without, and onSelectionSettled
 * reports the change to subclasses.
 */
package wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import wheelview.adapter.BaseWheelAdapter;

/**
 * A vertical wheel of wheelSize rows with the selected row in the middle. A drag moves the
 * selection by whole rows and a tap selects the row tapped; without loop the selection stops at
 * the first and last rows, and the rows beyond them are blank.
 */
public class WheelView<T> extends LinearLayout {

    public enum Skin {
        /** Two border lines around the middle row. */
        Holo
    }

    /** Colours and text of the wheel; a null field keeps the rows' own. */
    public static class WheelViewStyle {
        public Integer backgroundColor;
        public Integer holoBorderColor;
        public Integer holoBorderWidth;
        public Integer textColor;
        public Integer selectedTextColor;
        /** In sp. */
        public Integer selectedTextSize;
        public Float selectedTextZoom;
    }

    /**
     * For example, a density of 2.0 gives rows 80 px high.
     */
    private static final int ROW_HEIGHT_DP = 40;

    private final Paint mBorderPaint = new Paint();
    private BaseWheelAdapter<T> mAdapter;
    /**
     * The same list object is handed to the adapter, so both always read the same rows.
     */
    private List<T> mList = new ArrayList<>();
    private int mWheelSize = 3;
    private boolean mLoop;
    private Skin mSkin;
    private WheelViewStyle mStyle = new WheelViewStyle();
    /**
     * Always an index into mList that normalize has produced, or 0 when the list is empty.
     */
    private int mSelection;
    /**
     * Y of the last ACTION_DOWN, which is compared with the Y of the ACTION_UP.
     */
    private float mDownY;

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    public void setAdapter(BaseWheelAdapter<T> adapter) {
        mAdapter = adapter;
        if (adapter != null) {
            adapter.setData(mList);
        }
        refresh();
    }

    public void setWheelData(List<T> list) {
        mList = list;
        if (mAdapter != null) {
            mAdapter.setData(list);
        }
        // The old selection is kept when it fits the new list; otherwise it is wrapped or clamped.
        mSelection = normalize(mSelection);
        refresh();
    }

    public void setWheelSize(int wheelSize) {
        mWheelSize = wheelSize;
        refresh();
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
        refresh();
    }

    /**
     * The skin only changes the lines drawn, so redrawing is enough.
     */
    public void setSkin(Skin skin) {
        mSkin = skin;
        invalidate();
    }

    public void setStyle(WheelViewStyle style) {
        mStyle = style;
        if (style.backgroundColor != null) {
            setBackgroundColor(style.backgroundColor);
        }
        refresh();
    }

    public void setSelection(int position) {
        mSelection = normalize(position);
        refresh();
    }

    /** Called when the user's touch leaves a new row in the middle. */
    protected void onSelectionSettled(int position) {
    }

    private int rowHeight() {
        return Math.round(ROW_HEIGHT_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * With 5 rows and loop on, -1 gives 4 and 7 gives 2; with loop off they give 0 and 4.
     */
    private int normalize(int position) {
        int count = mList.size();
        if (count == 0) {
            return 0;
        }
        return mLoop ? ((position % count) + count) % count : Math.max(0, Math.min(count - 1, position));
    }

    private void refresh() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        // The number of rows is 2 × (wheelSize / 2) + 1, so 3 gives 3 rows and 4 gives 5.
        int half = mWheelSize / 2;
        for (int i = -half; i <= half; i++) {
            int index = mSelection + i;
            View row;
            // Blank placeholder views hold the places past either end, keeping the selected row in
            // the middle.
            if (mList.isEmpty() || (!mLoop && (index < 0 || index >= mList.size()))) {
                row = new View(getContext());
            } else {
                // No view is recycled, so the adapter makes a fresh row on each refresh.
                row = mAdapter.getView(normalize(index), null, this);
                styleRow(row, i == 0);
            }
            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight()));
        }
    }

    private void styleRow(View row, boolean selected) {
        // Only the first TextView found depth-first is styled.
        TextView text = findText(row);
        if (text == null) {
            return;
        }
        Integer color = selected ? mStyle.selectedTextColor : mStyle.textColor;
        if (color != null) {
            text.setTextColor(color);
        }
        if (selected && mStyle.selectedTextSize != null) {
            float zoom = mStyle.selectedTextZoom == null ? 1 : mStyle.selectedTextZoom;
            // setTextSize with one argument takes sp; for example, 18 with a zoom of 1.2 gives
            // 21.6 sp.
            text.setTextSize(mStyle.selectedTextSize * zoom);
        }
    }

    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView text = findText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every touch is taken from the rows, so only this view handles it.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mList.isEmpty()) {
            // Not taking the down means no later events of that gesture arrive here.
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dragged = mDownY - event.getY();
            // A move within touch slop counts as a tap on the row under the finger: with 3 rows of
            // 80 px, a tap at y 200 is row 2, one past the middle, so the move is +1. Otherwise a
            // drag up of 130 px rounds 1.6 to 2 rows forward.
            int rows = Math.abs(dragged) < ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    ? (int) (event.getY() / rowHeight()) - mWheelSize / 2
                    : Math.round(dragged / rowHeight());
            int selection = normalize(mSelection + rows);
            // Nothing happens when the move is clamped back to the current row.
            if (selection != mSelection) {
                mSelection = selection;
                refresh();
                onSelectionSettled(selection);
            }
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSkin != Skin.Holo) {
            return;
        }
        // Defaults are a light grey and a width of 1 px.
        mBorderPaint.setColor(mStyle.holoBorderColor == null ? 0xffbcbcbc : mStyle.holoBorderColor);
        mBorderPaint.setStrokeWidth(mStyle.holoBorderWidth == null ? 1 : mStyle.holoBorderWidth);
        // The lines frame the middle row; with 3 rows of 80 px they fall at 80 and 160.
        float top = (mWheelSize / 2) * rowHeight();
        canvas.drawLine(0, top, getWidth(), top, mBorderPaint);
        canvas.drawLine(0, top + rowHeight(), getWidth(), top + rowHeight(), mBorderPaint);
    }
}
