/*
 * Checks that AutoResizeTextView fits its text to the bounds it is measured with. It shrinks the
 * size to the largest whole size that fits, and otherwise returns to the size last set. fit
 * imitates a parent: an exact width, a height ceiling, then a layout at the height the view
 * measured. The test changes the text and size between fits, so each case depends on the one
 * before it.
 */
package bramevia.crazy_photo_editor.StickerView.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoResizeTextViewTest {

    static void fit(View view, int width, int height) {
        // EXACTLY fixes the line width that wrapping works against. AT_MOST gives the height the
        // text must stay within.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, view.getMeasuredHeight());
    }

    @Test
    public void textShrinksToItsBoundsAndGrowsBack() {
        AutoResizeTextView view = new AutoResizeTextView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
        view.setText("Hello wonderful world");
        fit(view, 300, 120);
        float size = view.getTextSize();
        assertTrue(size < 100);
        // The laid-out text, all its lines together, stays within the 120 px ceiling.
        assertTrue(view.getLayout().getHeight() <= 120);
        // "wonderful" is the longest word, and a word cannot be split across lines, so it alone
        // must fit within 300 px.
        assertTrue(view.getPaint().measureText("wonderful") <= 300);
        // The largest whole size that fits: one pixel more does not.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size + 1);
        // If the shrunken size were not the largest that fits, size + 1 would survive this fit.
        fit(view, 300, 120);
        assertEquals(size, view.getTextSize(), 0.01f);

        // A single word has to fit the width, even with room below.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
        view.setText("Wonderful");
        // With 1000 px of height only the width constrains the size. "Wonderful" must fit 300 px
        // on one line.
        fit(view, 300, 1000);
        assertTrue(view.getLayout().getLineCount() == 1 && view.getPaint().measureText("Wonderful") <= 300);

        // Short text that fits keeps the size it was given.
        view.setText("Hi");
        // No setTextSize comes before this fit, yet 100 is expected, not the size that fitted
        // "Wonderful". The view grows back to the size last requested.
        fit(view, 300, 200);
        assertEquals(100, view.getTextSize(), 0.01f);
    }
}
