/*
 * Drives the editor's text screen from start to finish. openEditor writes a 60×40 PNG and opens
 * MainImageActivity on it. openText clicks the Text button and builds the activity the editor
 * asked for. placeText types the words and presses OK. These statics are shared with
 * StickerViewTest. The tests check that the placed sticker copies the edit field's text, size,
 * colour, typeface and shadow. They check that empty text is refused with toasts, and that the
 * size and shadow bars, the font list and the colour dialog change the edit field. idle runs the
 * main looper after each step so posted work is done before any assertion.
 */
package bramevia.crazy_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import bramevia.crazy_photo_editor.StickerView.StickerTextView;
import bramevia.crazy_photo_editor.stickerfragment.Constants;

@RunWith(RobolectricTestRunner.class)
public class TextActivityTest {
    /**
     * Both fields are set by open, so each test calls open first.
     */
    TextActivity text;
    EditText edit;

    /** Opens the editor on a photo the test writes. */
    public static ActivityController<MainImageActivity> openEditor() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "text_test.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The editor gets the photo through the path extra. setup() runs create, start and resume.
        ActivityController<MainImageActivity> editor = Robolectric.buildActivity(MainImageActivity.class, new Intent()
                .putExtra("path", photo.getAbsolutePath()).putExtra("isfrom", 1)).setup();
        idle();
        return editor;
    }

    /** Presses the editor's Text button and starts the screen it asks for. */
    public static TextActivity openText(MainImageActivity editor) {
        editor.findViewById(R.id.text_button).performClick();
        // Robolectric records the intent the editor started but does not start it, so the test
        // builds the text screen from that intent itself.
        TextActivity text = Robolectric.buildActivity(TextActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        idle();
        return text;
    }

    /** Types the words and presses the OK icon. */
    public static void placeText(TextActivity text, String words) {
        ((EditText) text.findViewById(R.id.textalertview)).setText(words);
        // The OK icon is pressed with touch events: a DOWN and then an UP 50 ms later, both at (5,
        // 5) inside the icon.
        text.okButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        text.okButton.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void open(String words) throws Exception {
        text = openText(openEditor().get());
        edit = (EditText) text.findViewById(R.id.textalertview);
        edit.setText(words);
    }

    /**
     * Comparing measured widths, the width of "Hello World" at 40 px, lets two separately loaded
     * typefaces of the same font count as equal.
     */
    static float width(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(40);
        return paint.measureText("Hello World");
    }

    @Test
    public void okPlacesTheTextOnThePhoto() throws Exception {
        open("");
        ((SeekBar) text.findViewById(R.id.seekbarshadow)).setProgress(6);
        placeText(text, "Hello");
        ViewGroup layer = MainImageActivity.textsticker;
        StickerTextView sticker = (StickerTextView) layer.getChildAt(layer.getChildCount() - 1);
        assertEquals("Hello", sticker.getText());
        assertEquals(edit.getTextSize(), sticker.getTextSize(), 0.01f);
        assertEquals(edit.getCurrentTextColor(), sticker.getTextColor());
        assertSame(edit.getTypeface(), sticker.getTypeface());
        assertEquals(6, ((TextView) sticker.getMainView()).getShadowRadius(), 0.01f);
        // The editor's static OK layout becomes visible once a sticker is placed.
        assertEquals(View.VISIBLE, MainImageActivity.text_sticker_ok_layout.getVisibility());
        // The sticker is also recorded in the shared Constants.textrs list.
        assertTrue(Constants.textrs.contains(sticker));
        assertTrue(text.isFinishing());
    }

    @Test
    public void emptyTextIsRefused() throws Exception {
        open("");
        placeText(text, "");
        // The refused OK leaves the text screen open.
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());
        int[] buttons = {R.id.textsize, R.id.textshadow, R.id.stylealert, R.id.coloralert};
        for (int i = 0; i < buttons.length; i++) {
            text.findViewById(buttons[i]).performClick();
            assertEquals("No Text Found", ShadowToast.getTextOfLatestToast());
            // The count is one toast from the refused OK plus one for each button pressed so far.
            // At i = 0 it is 2, and after the last button it is 5.
            assertEquals(i + 2, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void barsSetSizeAndShadow() throws Exception {
        open("Hello");
        text.findViewById(R.id.textsize).performClick();
        ((SeekBar) text.findViewById(R.id.text_seekbar)).setProgress(60);
        // The progress is treated as sp. At 60 the edit field's size is 60 × scaledDensity px.
        assertEquals(60 * text.getResources().getDisplayMetrics().scaledDensity, edit.getTextSize(), 0.01f);
        text.findViewById(R.id.textshadow).performClick();
        assertEquals(View.VISIBLE, text.findViewById(R.id.seekbarlayout).getVisibility());
        ((SeekBar) text.findViewById(R.id.seekbarshadow)).setProgress(9);
        assertEquals(9, edit.getShadowRadius(), 0.01f);
        // at size 0 the text still goes on the photo
        ((SeekBar) text.findViewById(R.id.text_seekbar)).setProgress(0);
        placeText(text, "Hello");
        assertTrue(text.isFinishing());
    }

    @Test
    public void fontRowsLoadTheirFonts() throws Exception {
        open("Hello");
        text.findViewById(R.id.stylealert).performClick();
        idle();
        ListView list = (ListView) text.findViewById(R.id.listview);
        // Rows 6 and 4 load font1 and font105, whatever their labels say.
        String[] files = {"font1", "font105"};
        int[] rows = {6, 4};
        for (int i = 0; i < rows.length; i++) {
            // setSelection scrolls the row into view, and the on-screen child is found at row
            // minus the first visible position, since the list reuses its child views.
            list.setSelection(rows[i]);
            idle();
            list.getChildAt(rows[i] - list.getFirstVisiblePosition()).findViewById(R.id.check1).performClick();
            // Each row's check control loads its font file into the edit field's typeface.
            assertEquals(width(Typeface.createFromAsset(text.getAssets(), "fonts/" + files[i] + ".ttf")), width(edit.getTypeface()), 0.01f);
        }
        // After the second row the typeface is no longer font1's, which shows the width comparison
        // can tell these fonts apart.
        assertNotEquals(width(Typeface.createFromAsset(text.getAssets(), "fonts/font1.ttf")), width(edit.getTypeface()), 0.01f);
    }

    @Test
    public void pickedColourColoursTheText() throws Exception {
        open("Hello");
        text.findViewById(R.id.coloralert).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom frame holds a container whose first child is the wheel and whose
        // second is the bar.
        View wheel = ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        View bar = ((ViewGroup) wheel.getParent()).getChildAt(1);
        // The right edge of the wheel is red; the right end of the bar is full value.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth(), wheel.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth(), 5, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.RED, edit.getCurrentTextColor());
    }
}
