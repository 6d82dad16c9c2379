package bramevia.crazy_photo_editor.multitouch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of a text sticker: one finger moves the view, two fingers scale it by the change
 * of their distance and rotate it by the change of their angle.
 */
public class MultiTouchListener_text implements View.OnTouchListener {

    private Context context;
    private float prevX, prevY;
    private float prevSpan, prevAngle;

    public MultiTouchListener_text(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The event comes in the view's own coordinates, which turn with it; the points are
        // taken back into the parent's, where a move is measured.
        float[] points = new float[event.getPointerCount() * 2];
        for (int i = 0; i < event.getPointerCount(); i++) {
            points[i * 2] = event.getX(i);
            points[i * 2 + 1] = event.getY(i);
        }
        view.getMatrix().mapPoints(points);
        for (int i = 0; i < points.length; i += 2) {
            points[i] += view.getLeft();
            points[i + 1] += view.getTop();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.bringToFront();
                prevX = points[0];
                prevY = points[1];
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                prevSpan = span(points, 0, 1);
                prevAngle = angle(points, 0, 1);
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The measures start again from the fingers left down.
                int up = event.getActionIndex();
                int first = up == 0 ? 1 : 0;
                int second = up <= 1 ? 2 : 1;
                prevX = points[first * 2];
                prevY = points[first * 2 + 1];
                if (event.getPointerCount() > 2) {
                    prevSpan = span(points, first, second);
                    prevAngle = angle(points, first, second);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    view.setX(view.getX() + points[0] - prevX);
                    view.setY(view.getY() + points[1] - prevY);
                    prevX = points[0];
                    prevY = points[1];
                } else {
                    float span = span(points, 0, 1);
                    float angle = angle(points, 0, 1);
                    if (prevSpan > 0) {
                        view.setScaleX(view.getScaleX() * span / prevSpan);
                        view.setScaleY(view.getScaleY() * span / prevSpan);
                    }
                    view.setRotation(view.getRotation() + angle - prevAngle);
                    prevSpan = span;
                    prevAngle = angle;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static float span(float[] points, int a, int b) {
        return (float) Math.hypot(points[b * 2] - points[a * 2], points[b * 2 + 1] - points[a * 2 + 1]);
    }

    private static float angle(float[] points, int a, int b) {
        return (float) Math.toDegrees(Math.atan2(points[b * 2 + 1] - points[a * 2 + 1], points[b * 2] - points[a * 2]));
    }
}
