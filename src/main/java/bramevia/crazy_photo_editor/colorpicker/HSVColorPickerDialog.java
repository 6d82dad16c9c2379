/*
 * Lets the user pick a colour in HSV. The dialog keeps the colour in one hsv array shared by the
 * wheel, the value slider and the swatch: a touch on the wheel writes hue and saturation, a touch
 * on the slider writes value, and colorChanged then repaints all three. The wheel bitmap is built
 * once per size at full value, and value is shown by laying over it a black disc whose opacity is
 * one minus value. OK passes the current colour to the listener, and Cancel only closes the
 * dialog.
 */
package bramevia.crazy_photo_editor.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Dialog to pick a colour: a wheel for hue (angle) and saturation (distance from the centre), a
 * bar for value (dark at the left), and a strip showing the colour. OK hands it to the listener.
 */
public class HSVColorPickerDialog extends AlertDialog {

    private final OnColorSelectedListener listener;
    /**
     * Hue in degrees from 0 to below 360, saturation and value each from 0 to 1.
     */
    private final float[] hsv = new float[3];
    private HSVColorWheel colorWheel;
    private HSVValueSlider valueSlider;
    private View selectedColorView;

    public HSVColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener) {
        super(context);
        this.listener = listener;
        // Alpha of initialColor is lost, since HSVToColor in getColor always builds an opaque
        // colour.
        Color.colorToHSV(initialColor, hsv);

        int padding = dp(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        colorWheel = new HSVColorWheel(context);
        LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(dp(240), dp(240));
        wheelParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        layout.addView(colorWheel, wheelParams);

        valueSlider = new HSVValueSlider(context);
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(32));
        sliderParams.topMargin = padding;
        layout.addView(valueSlider, sliderParams);

        selectedColorView = new View(context);
        LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        colorParams.topMargin = padding;
        layout.addView(selectedColorView, colorParams);
        // Shows the initial colour before any touch.
        selectedColorView.setBackgroundColor(getColor());

        setView(layout);
        setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.colorSelected(getColor());
            }
        });
        // With a null listener, Cancel only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
    }

    /**
     * For example 16 dp at density 2 gives 32 px.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    /**
     * Every touch path ends here: the wheel redraws its marker and shade, the slider its gradient
     * and mark.
     */
    private void colorChanged() {
        selectedColorView.setBackgroundColor(getColor());
        colorWheel.invalidate();
        valueSlider.invalidate();
    }

    public interface OnColorSelectedListener {
        void colorSelected(Integer color);
    }

    /**
     * Hue is the angle from the centre (0 = red to the right, growing clockwise on screen),
     * saturation the distance over the radius. A touch outside the disc takes its edge.
     */
    private class HSVColorWheel extends View {
        private Bitmap wheel;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public HSVColorWheel(Context context) {
            super(context);
        }

        float radius() {
            // For the 240 dp square wheel this is 120 dp.
            return Math.min(getWidth(), getHeight()) / 2f;
        }

        void pointToHueSat(float x, float y, float[] out) {
            float dx = x - getWidth() / 2f;
            float dy = y - getHeight() / 2f;
            // Screen y grows downward, so a point right below the centre gives 90 and one right
            // above gives -90, turned into 270.
            float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
            out[0] = hue < 0 ? hue + 360 : hue;
            // Only hue and saturation are written; out[2], the value, is left as it was.
            out[1] = Math.min((float) Math.hypot(dx, dy) / radius(), 1f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Skipped for a zero size, since createBitmap throws on a width or height of 0.
            if (w <= 0 || h <= 0) {
                return;
            }
            // The disc at full value, one pixel at a time; value is laid over it in black.
            wheel = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Pixels outside the disc stay 0, which is fully transparent.
            int[] pixels = new int[w * h];
            // The third entry stays 1, so every pixel is drawn at full value.
            float[] point = new float[]{0, 0, 1};
            float r = radius();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Adding 0.5 samples each pixel at its centre.
                    if (Math.hypot(x + 0.5f - w / 2f, y + 0.5f - h / 2f) <= r) {
                        pointToHueSat(x + 0.5f, y + 0.5f, point);
                        pixels[y * w + x] = Color.HSVToColor(point);
                    }
                }
            }
            wheel.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (wheel == null) {
                return;
            }
            canvas.drawBitmap(wheel, 0, 0, null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // For example value 0.25 gives an alpha of round(0.75 × 255) = 191.
            paint.setAlpha(Math.round((1 - hsv[2]) * 255));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), paint);

            // The marker at the chosen hue and saturation.
            double angle = Math.toRadians(hsv[0]);
            // The reverse of pointToHueSat: angle from the hue, distance from saturation times the
            // radius.
            float mx = getWidth() / 2f + (float) Math.cos(angle) * hsv[1] * radius();
            float my = getHeight() / 2f + (float) Math.sin(angle) * hsv[1] * radius();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            // Black on a light wheel, white on a dark one, so the marker stays visible.
            paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(mx, my, 8, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event, DOWN, MOVE and UP alike, sets the colour; returning true keeps the MOVE
            // events coming.
            pointToHueSat(event.getX(), event.getY(), hsv);
            colorChanged();
            return true;
        }
    }

    /**
     * Value from 0 at the left end to 1 at the right end, over a gradient of the chosen hue and
     * saturation.
     */
    private class HSVValueSlider extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public HSVValueSlider(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            paint.setStyle(Paint.Style.FILL);
            // Runs from black at value 0 to the chosen hue and saturation at full value.
            paint.setShader(new LinearGradient(0, 0, w, 0, Color.BLACK,
                    Color.HSVToColor(new float[]{hsv[0], hsv[1], 1}), Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);

            // For example value 0.5 on a 600 px slider puts the mark at 300.
            float x = hsv[2] * w;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            canvas.drawRect(x - 4, 0, x + 4, h, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Clamped to 0..1: a touch at x = -10 gives 0 and one at 300 on a 600 px slider gives
            // 0.5.
            hsv[2] = Math.max(0f, Math.min(event.getX() / getWidth(), 1f));
            colorChanged();
            return true;
        }
    }
}
