package bramevia.crazy_photo_editor.StickerView.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * TextView whose text size set by the caller is a maximum: when the text does not fit the space
 * the parent gives, it is drawn smaller, down to 8 px.
 */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE = 8;
    private float mMaxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = View.MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            height = Integer.MAX_VALUE;
        }
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED && width > 0) {
            float size = mMaxTextSize;
            if (!fits(size, width, height)) {
                // Largest whole size that fits, by halving the range between the minimum and the
                // maximum.
                int lo = (int) MIN_TEXT_SIZE, hi = (int) mMaxTextSize;
                while (lo < hi) {
                    int mid = (lo + hi + 1) / 2;
                    if (fits(mid, width, height)) {
                        lo = mid;
                    } else {
                        hi = mid - 1;
                    }
                }
                size = lo;
            }
            if (size != getTextSize()) {
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Fits when every word fits on a line and all the lines fit the height.
     */
    private boolean fits(float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        String text = getText().toString();
        for (String word : text.split("\\s+")) {
            if (paint.measureText(word) > width) {
                return false;
            }
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight() <= height;
    }
}
