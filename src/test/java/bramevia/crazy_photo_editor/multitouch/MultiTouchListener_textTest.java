package bramevia.crazy_photo_editor.multitouch;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchListener_textTest {
    FrameLayout parent;
    int firstId;

    /** Sends an event with the given fingers, in the parent's coordinates, through the parent. */
    void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void oneFingerMovesTwoScaleAndRotate() {
        Context context = RuntimeEnvironment.getApplication();
        parent = new FrameLayout(context);
        View view = new View(context);
        parent.addView(view, new FrameLayout.LayoutParams(200, 100));
        parent.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 800, 800);
        view.setOnTouchListener(new MultiTouchListener_text(context));

        // Each step moves the view by the finger's own change.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_MOVE, 80, 70);
        assertEquals(30, view.getX(), 0.01f);
        assertEquals(20, view.getY(), 0.01f);
        touch(MotionEvent.ACTION_MOVE, 90, 90);
        assertEquals(40, view.getX(), 0.01f);
        assertEquals(40, view.getY(), 0.01f);

        // A second finger 100 px to the right; spreading to 200 px doubles the size, turning the
        // pair upright turns the view by 90 degrees.
        int down2 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(down2, 90, 90, 190, 90);
        touch(MotionEvent.ACTION_MOVE, 40, 90, 240, 90);
        assertEquals(2, view.getScaleX(), 0.001f);
        assertEquals(2, view.getScaleY(), 0.001f);
        touch(MotionEvent.ACTION_MOVE, 140, -10, 140, 190);
        assertEquals(90, view.getRotation(), 0.01f);
        assertEquals(2, view.getScaleX(), 0.001f);
        assertEquals(40, view.getX(), 0.01f);

        // Lifting the first finger leaves the second to move it, from where it is.
        int up1 = MotionEvent.ACTION_POINTER_UP;
        touch(up1, 140, -10, 140, 190);
        firstId = 1;
        touch(MotionEvent.ACTION_MOVE, 150, 195);
        assertEquals(50, view.getX(), 0.01f);
        assertEquals(45, view.getY(), 0.01f);
    }
}
