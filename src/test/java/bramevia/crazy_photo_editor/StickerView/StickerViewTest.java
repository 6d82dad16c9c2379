/*
 * Drags and pulls stickers on the editor's sticker layer, MainImageActivity.textsticker, with
 * synthetic touches, checking that a placed text or image sticker moves, scales and rotates, flips
 * and deletes. touch is the primitive: it dispatches one event and then runs the main looper, and
 * drag and pullHandle are built from it. The editor, text and picker steps reuse
 * TextActivityTest's static helpers. The layer is static, so each test reads its newest stickers
 * from the end of the child list.
 */
package bramevia.crazy_photo_editor.StickerView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import bramevia.crazy_photo_editor.MainImageActivity;
import bramevia.crazy_photo_editor.TextActivityTest;

@RunWith(RobolectricTestRunner.class)
public class StickerViewTest {

    static void touch(View view, int action, float x, float y) {
        // The arguments are down time, event time, action, x, y and meta state. Running the main
        // looper afterwards lets any posted work finish before the caller reads the sticker back.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a finger over the photo layer from the sticker's middle by (dx, dy). */
    static void drag(View sticker, float dx, float dy) {
        // getX and getY are relative to the layer, so this is the sticker's middle in layer
        // coordinates. Dispatching to the layer lets it hit-test that point and route the gesture
        // to the sticker.
        float x = sticker.getX() + sticker.getWidth() / 2f, y = sticker.getY() + sticker.getHeight() / 2f;
        touch(MainImageActivity.textsticker, MotionEvent.ACTION_DOWN, x, y);
        // For example, a drag of (30, 20) ends at (x + 30, y + 20), and the test expects getX to
        // grow by exactly 30.
        touch(MainImageActivity.textsticker, MotionEvent.ACTION_MOVE, x + dx, y + dy);
    }

    /**
     * Pulls the handle out by 40 px from just below the centre's left, where the step's angle and the
     * handle's differ by about 358 degrees, then by 40 px along the diagonal, then round to below the centre.
     */
    static void pullHandle(View sticker) {
        View handle = sticker.findViewWithTag("iv_scale");
        Resources res = sticker.getResources();
        // The pulls are given in window coordinates. That is the sticker's offset in the layer
        // plus the layer's offset, and for y also the status bar height, a system dimension looked
        // up by name.
        float cx = sticker.getX() + MainImageActivity.textsticker.getX() + sticker.getWidth() / 2f;
        float cy = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"))
                + sticker.getY() + MainImageActivity.textsticker.getY() + sticker.getHeight() / 2f;
        // Starts about 100 px left of the centre and ends about 140 px out, a 40 px pull at nearly
        // the same angle.
        touch(handle, MotionEvent.ACTION_DOWN, cx - 100, cy + 2);
        touch(handle, MotionEvent.ACTION_MOVE, cx - 140, cy + 1);
        // A new DOWN restarts the gesture on the diagonal, 100·√2 ≈ 141 px out at 45 degrees.
        touch(handle, MotionEvent.ACTION_DOWN, cx + 100, cy + 100);
        touch(handle, MotionEvent.ACTION_MOVE, cx + 140, cy + 140);
        // 140·√2 ≈ 198 px straight below is the same distance as (140, 140), so this step only
        // turns the handle, from 45 to 90 degrees. The tests read that turn back as a rotation of
        // 45.
        touch(handle, MotionEvent.ACTION_MOVE, cx, cy + 140 * 1.41421356f);
    }

    @Test
    public void placedTextMovesScalesAndDeletes() throws Exception {
        MainImageActivity editor = TextActivityTest.openEditor().get();
        TextActivityTest.placeText(TextActivityTest.openText(editor), "Move me");
        ViewGroup layer = MainImageActivity.textsticker;
        // The sticker just placed is the layer's last child.
        StickerTextView sticker = (StickerTextView) layer.getChildAt(layer.getChildCount() - 1);

        float x = sticker.getX();
        drag(sticker, 30, 20);
        assertEquals(x + 30, sticker.getX(), 0.01f);

        int width = sticker.getLayoutParams().width;
        pullHandle(sticker);
        // The two 40 px pulls together add 80 to the layout width. The last step only turns the
        // handle.
        assertEquals(width + 80, sticker.getLayoutParams().width);
        assertEquals(45, sticker.getRotation(), 0.5f);

        sticker.findViewWithTag("iv_delete").performClick();
        // A null parent shows the delete control detached the sticker from the layer.
        assertEquals(null, sticker.getParent());
    }

    @Test
    public void placedImageMovesScalesFlipsAndDeletes() throws Exception {
        ActivityController<MainImageActivity> editor = TextActivityTest.openEditor();
        // What the sticker picker leaves behind: the third hair sticker, twice.
        editor.get().getSharedPreferences("sticker_prefs", 0).edit().putInt("fragmentid", 0).putInt("position", 2).commit();
        // Each pass raises the static flag and then pauses and resumes the editor. Afterwards the
        // layer holds one more sticker, as the two reads below expect.
        for (int i = 0; i < 2; i++) {
            MainImageActivity.StickersSelected = true;
            editor.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViewGroup layer = MainImageActivity.textsticker;
        // The older of the two added stickers is second to last.
        StickerView first = (StickerView) layer.getChildAt(layer.getChildCount() - 2);
        StickerView sticker = (StickerView) layer.getChildAt(layer.getChildCount() - 1);
        // Adding the second sticker hides the first one's scale handle.
        assertEquals(View.GONE, first.findViewWithTag("iv_scale").getVisibility());

        float y = sticker.getY();
        drag(sticker, -25, 15);
        // Only the vertical part of the (-25, 15) drag is checked.
        assertEquals(y + 15, sticker.getY(), 0.01f);
        assertEquals(View.VISIBLE, sticker.findViewWithTag("iv_scale").getVisibility());

        // Touching the other selects it and leaves this one without its controls.
        touch(first, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(View.VISIBLE, first.findViewWithTag("iv_scale").getVisibility());
        assertEquals(View.GONE, sticker.findViewWithTag("iv_scale").getVisibility());
        // From here on the test works on the older sticker, which is now selected.
        sticker = first;

        int width = sticker.getLayoutParams().width;
        pullHandle(sticker);
        assertEquals(width + 80, sticker.getLayoutParams().width);
        assertEquals(45, sticker.getRotation(), 0.5f);

        View flip = sticker.findViewWithTag("iv_flip");
        flip.performClick();
        // Moving the looper clock 400 ms forward lets the flip's timed change run to its end
        // before rotationY is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(-180, sticker.getMainView().getRotationY(), 0.01f);
        flip.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A second flip returns the main view from -180 to 0.
        assertEquals(0, sticker.getMainView().getRotationY(), 0.01f);

        sticker.findViewWithTag("iv_delete").performClick();
        assertEquals(null, sticker.getParent());
        assertEquals(2, layer.getChildCount());
    }
}
