/*
 * Text sticker that supplies an AutoResizeTextView as StickerText's main view and forwards text,
 * colour, size, typeface and shadow calls to it. StickerText's init calls getMainView during
 * construction, so the text view exists once the sticker is built. Until then the getters return 0
 * or null and the setters do nothing. The layout helper is held in a static field that every
 * instance shares, and StickerText's drag handling also reads it directly.
 */
package bramevia.crazy_photo_editor.StickerView;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import bramevia.crazy_photo_editor.MainImageActivity;
import bramevia.crazy_photo_editor.StickerView.util.AutoResizeTextView;
import bramevia.crazy_photo_editor.Touch_Listener.MainLayout_touch;

public class StickerTextView extends StickerText {

    /**
     * Static: the activity constructor sets it, and the last value assigned applies to all text
     * stickers.
     */
    public static MainLayout_touch main1;
    /**
     * Has no initializer. An initializer would reset it to null after the base constructor,
     * cutting it off from the view already added.
     */
    private AutoResizeTextView tv_main;

    public StickerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerTextView(Context context) {
        super(context);
    }

    public StickerTextView(MainImageActivity mainImageActivity, MainLayout_touch main2) {
        super(mainImageActivity);
        main1 = main2;

    }

    public static float pixelsToSp(Context context, float px) {
        // For example, 48 px with a scaledDensity of 3 gives 16 sp.
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    @Override
    public View getMainView() {
        // On the first call, made from StickerText's init, tv_main is still null. The getters
        // below therefore return their fallbacks: colour 0, size 0, typeface null and shadow 0.
        if (tv_main == null) {
            tv_main = new AutoResizeTextView(getContext());

            tv_main.setTextColor(getTextColor());
            tv_main.setTypeface(getTypeface());
            tv_main.setGravity(Gravity.CENTER);
            tv_main.setTextSize(getTextSize());

            tv_main.setShadowLayer(getShadowRadius(), getShadowDx(), getShadowDy(), (int) getShadowColor());
            FrameLayout.LayoutParams iv_main_params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            iv_main_params.gravity = Gravity.CENTER;
            tv_main.setLayoutParams(iv_main_params);
            if (getImageViewFlip() != null)
                getImageViewFlip().setVisibility(View.GONE);
        }
        return tv_main;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public float getShadowColor() {
        if (tv_main != null)
            return tv_main.getShadowColor();
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public float getShadowDx() {
        if (tv_main != null)
            return tv_main.getShadowDx();
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public float getShadowDy() {
        if (tv_main != null)
            return tv_main.getShadowDy();
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public float getShadowRadius() {
        if (tv_main != null)
            return tv_main.getShadowRadius();
        return 0;
    }

    public String getText() {
        // Null before the text view exists.
        return tv_main != null ? tv_main.getText().toString() : null;
    }

    public int getTextColor() {
        return tv_main != null ? tv_main.getCurrentTextColor() : 0;
    }

    public float getTextSize() {
        return tv_main != null ? tv_main.getTextSize() : 0;
    }

    public Typeface getTypeface() {
        return tv_main != null ? tv_main.getTypeface() : null;
    }

    @Override
    protected MainLayout_touch getmain() {
        return main1;
    }

    @Override
    protected void onScaling(boolean scaleUp) {
        super.onScaling(scaleUp);
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        // Silently ignored while tv_main is null.
        if (tv_main != null)
            tv_main.setShadowLayer(radius, dx, dy, color);
    }

    public void setText(String str) {
        if (tv_main != null)
            tv_main.setText(str);
    }

    public void setTextColor(int color) {
        if (tv_main != null)
            tv_main.setTextColor(color);
    }

    public void setTextSize(float size) {
        // TextView.setTextSize(float) takes sp, while getTextSize returns pixels. Passing a value
        // from getTextSize back in needs pixelsToSp first.
        if (tv_main != null)
            tv_main.setTextSize(size);
    }

    public void setTypeface(Typeface typeface) {
        if (tv_main != null)
            tv_main.setTypeface(typeface);
    }
}
