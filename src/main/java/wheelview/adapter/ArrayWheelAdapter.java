/*
 * Shows items of any type as text in WheelItem rows, creating a row only when no recycled view is
 * given. CharSequence data is set directly, and any other type is set through its toString text.
 */
package wheelview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import wheelview.widget.WheelItem;

public class ArrayWheelAdapter<T> extends BaseWheelAdapter<T> {
    private Context mContext;

    public ArrayWheelAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View bindView(int position, View contentView, ViewGroup parent) {
        if (contentView == null) {
            contentView = new WheelItem(mContext);
        }
        WheelItem item = (WheelItem) contentView;
        T data = getItem(position);
        if (data instanceof CharSequence) {
            item.setText((CharSequence) data);
        } else {
            item.setText(data.toString());
        }
        return contentView;
    }
}
