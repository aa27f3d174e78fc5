/*
 * A horizontal wheel row with a hidden image followed by a single-line text, centred.
 */
package wheelview.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A wheel row: an image, shown once one is set, then a line of text.
 */
public class WheelItem extends LinearLayout {
    private final ImageView mImage;
    private final TextView mText;

    public WheelItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mImage = new ImageView(context);
        // Hidden until setImage is given a nonzero resource.
        mImage.setVisibility(GONE);
        addView(mImage);
        mText = new TextView(context);
        mText.setSingleLine();
        addView(mText);
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setImage(int resId) {
        mImage.setImageResource(resId);
        // A resId of 0 hides the image again.
        mImage.setVisibility(resId == 0 ? GONE : VISIBLE);
    }
}
