/*
 * Fills WheelItem rows from WheelData entries. Each row gets its image from the entry's id and its
 * text from the entry's name, and a passed-in view is reused instead of creating a new row.
 */
package wheelview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import wheelview.common.WheelData;
import wheelview.widget.WheelItem;

public class SimpleWheelAdapter extends BaseWheelAdapter<WheelData> {

    private Context mContext;

    public SimpleWheelAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View bindView(int position, View contentView, ViewGroup parent) {
        if (contentView == null) {
            contentView = new WheelItem(mContext);
        }
        WheelItem item = (WheelItem) contentView;
        item.setImage(mList.get(position).getId());
        item.setText(mList.get(position).getName());
        return contentView;
    }
}
