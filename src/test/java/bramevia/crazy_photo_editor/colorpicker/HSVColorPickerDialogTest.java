/*
 * Checks that HSVColorPickerDialog reports the colour at the point touched on its hue–saturation
 * wheel and its value bar. open shows a dialog on a TextActivity with a starting colour and keeps
 * the wheel and bar views. pick sends one DOWN and then presses OK, and ok returns what the
 * listener last received. Picks on one dialog build on each other, so the colour after one pick is
 * the start of the next.
 */
package bramevia.crazy_photo_editor.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bramevia.crazy_photo_editor.TextActivity;

@RunWith(RobolectricTestRunner.class)
public class HSVColorPickerDialogTest {
    /**
     * Holds the last colour the listener received. It is 0 until the first OK.
     */
    final int[] picked = new int[1];
    HSVColorPickerDialog dialog;
    View wheel, bar;

    TextActivity activity;

    void open(int color) {
        // One activity is built per test, and later calls to open reuse it.
        if (activity == null) {
            activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        }
        dialog = new HSVColorPickerDialog(activity, color, new HSVColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void colorSelected(Integer color) {
                picked[0] = color;
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        wheel = content.getChildAt(0);
        bar = content.getChildAt(1);
    }

    int pick(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        return ok();
    }

    int ok() {
        dialog.getButton(HSVColorPickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picked[0];
    }

    @Test
    public void touchedPointGivesItsColour() {
        // It starts at the colour it is given.
        open(Color.BLUE);
        // OK with no touch returns the starting colour.
        assertEquals(Color.BLUE, ok());
        // r is half the wheel's width; the test treats (r, r) as the wheel's centre.
        float r = wheel.getWidth() / 2f;
        // Hue by angle (clockwise from the right), saturation by distance; outside keeps the edge.
        open(Color.WHITE);
        // At (2r, r) the touch is on the right edge: angle 0 with full saturation, which is red at
        // the value of 1 that white starts with.
        assertEquals(Color.RED, pick(wheel, 2 * r, r));
        assertEquals(Color.RED, pick(wheel, 3 * r, r));
        // (r, 3r) is straight below and outside the wheel. Screen y grows downward, so that is 90
        // degrees clockwise, clamped to full saturation.
        assertEquals(Color.HSVToColor(new float[]{90, 1, 1}), pick(wheel, r, 3 * r));
        // At (r/2, r) the touch is halfway to the left edge, giving hue 180 and saturation 0.5.
        assertEquals(Color.HSVToColor(new float[]{180, 0.5f, 1}), pick(wheel, r / 2, r));
        // The bar sets value from its left end.
        assertEquals(Color.HSVToColor(new float[]{180, 0.5f, 0.25f}), pick(bar, bar.getWidth() / 4f, 5));

        // What the wheel shows at a point is the colour picked there.
        open(Color.RED);
        Bitmap shown = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        wheel.draw(new Canvas(shown));
        int x = (int) (0.6f * r), y = (int) (1.5f * r);
        // The extra half pixel touches the middle of pixel (x, y), so the colour picked should
        // match the colour drawn there.
        assertEquals(shown.getPixel(x, y), pick(wheel, x + 0.5f, y + 0.5f));
    }
}
