/*
 * Gives every image sticker a frame: the subclass's main view, a dashed border and three buttons,
 * all children of one FrameLayout. A touch on the frame drags it by raw screen deltas; a drag on
 * the scale handle grows or shrinks the frame's layout size and turns it to follow the finger
 * around a centre fixed at the touch-down. The delete button removes the frame from its parent,
 * and the flip button plays one of two animators on the main view in turn. Touch positions are
 * kept in fields between events, so each MOVE measures from the one before it.
 */
package bramevia.crazy_photo_editor.StickerView;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bramevia.crazy_photo_editor.MainImageActivity;
import bramevia.crazy_photo_editor.R;
import bramevia.crazy_photo_editor.Touch_Listener.MainLayout_touch;

/**
 * Image sticker frame: the subclass's main view, a dashed border and three 30 dp buttons:
 * scale/rotate at bottom right, delete at top right, flip at top left. The twin of StickerText for
 * images; MainLayout_touch tells the two apart by type.
 */
public abstract class StickerView extends FrameLayout {
    /**
     * Whole size of each button; half of it is the border's inset and all of it the main view's.
     */
    private static final int BUTTON_SIZE_DP = 30;
    /**
     * Shrinking stops once either side is at or below half of this: at 480 dpi, 300 px, so 150 px.
     */
    private static final int SELF_SIZE_DP = 100;
    public Bitmap source;
    ObjectAnimator anim, anim2;
    private BorderView iv_border;
    private ImageView iv_scale, iv_delete, iv_flip;
    /**
     * Last raw point of a scale drag, set on DOWN and after each MOVE.
     */
    private float scale_orgX = -1, scale_orgY = -1;
    private float move_orgX = -1, move_orgY = -1;
    /**
     * Frame centre in screen pixels, worked out once on the scale handle's DOWN and used for the
     * rest of the drag.
     */
    private double centerX, centerY;
    /**
     * Dash offset of the border; grows by one on each draw.
     */
    private float mPhase;
    private Paint borderPaint;
    /**
     * Chooses which animator the next flip plays.
     */
    private boolean mIsBackVisible;
    /**
     * One listener serves the frame (tag "DraggableViewGroup") and the scale handle (tag
     * "iv_scale"). Any touch re-shows this sticker's controls.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (v.getTag().equals("DraggableViewGroup")) {

                // Moves this frame to the end of its parent's children, so it draws above the
                // other stickers.
                v.bringToFront();
                // Hides the controls of every image sticker, then shows this one's again.
                getmain().disableall();
                visiball();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        move_orgX = event.getRawX();
                        move_orgY = event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Raw coordinates, since the view moves under the finger; each step adds
                        // its own delta.
                        final float dx = event.getRawX() - move_orgX;
                        final float dy = event.getRawY() - move_orgY;
                        // setX and setY change the translation, so the layout params and their
                        // centring rule stay as they were.
                        setX(getX() + dx);
                        setY(getY() + dy);

                        move_orgX = event.getRawX();
                        move_orgY = event.getRawY();
                        break;
                    }
                    default:
                        break;
                }
            } else if (v.getTag().equals("iv_scale")) {
                visiball();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        scale_orgX = event.getRawX();
                        scale_orgY = event.getRawY();

                        // Centre in screen coordinates, as for StickerText.
                        centerX = (getX()) + ((View) getParent()).getX() + (getWidth() / 2f);
                        // Raw touch Y counts from the top of the screen, so the status bar height
                        // is added; when the resource is absent it stays 0.
                        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                        double statusBarHeight = 0;
                        if (resourceId > 0) {
                            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                        }
                        centerY = statusBarHeight + ((getY()) + ((View) getParent()).getY()) + (getHeight() / 2f);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        MainImageActivity.stickerscaled = true;

                        // A step along the line from the centre (within 25 degrees) grows or
                        // shrinks both sides by the larger of its x and y change.
                        double angle_diff = Math.abs(Math.atan2(event.getRawY() - scale_orgY, event.getRawX() - scale_orgX) - Math.atan2(scale_orgY - centerY, scale_orgX - centerX)) * 180 / Math.PI;
                        // A difference past 180 is the same direction the other way round, as 358 is 2.
                        if (angle_diff > 180) angle_diff = 360 - angle_diff;

                        // With the centre at 300,300, a step from 400,400 to 410,412 moves at
                        // atan2(12, 10) = 50.2 degrees against the radial 45, a difference of 5.2;
                        // the distance grows, so both sides grow by max(10, 12) = 12 px.
                        double length1 = getLength(centerX, centerY, scale_orgX, scale_orgY);
                        double length2 = getLength(centerX, centerY, event.getRawX(), event.getRawY());
                        int minimumSize = convertDpToPixel(SELF_SIZE_DP, getContext());

                        // Steps at about right angles to the radius, more than 25 degrees off,
                        // change neither side and only rotate.
                        if (length2 > length1 && (angle_diff < 25 || Math.abs(angle_diff - 180) < 25)) {
                            double size_diff = Math.max(Math.abs(event.getRawX() - scale_orgX), Math.abs(event.getRawY() - scale_orgY));
                            size_diff = Math.round(size_diff);

                            // Both sides change by the same pixels, so the frame's aspect ratio
                            // drifts with each scale; the params are edited in place and applied
                            // by requestLayout below.
                            getLayoutParams().width += size_diff;
                            getLayoutParams().height += size_diff;
                        } else if (length2 < length1 && (angle_diff < 25 || Math.abs(angle_diff - 180) < 25)) {
                            // Checked before the step, so one large step can still take a side
                            // below the limit.
                            if (getLayoutParams().width > minimumSize / 2 && getLayoutParams().height > minimumSize / 2) {
                                double size_diff = Math.max(Math.abs(event.getRawX() - scale_orgX), Math.abs(event.getRawY() - scale_orgY));
                                size_diff = Math.round(size_diff);

                                getLayoutParams().width -= size_diff;
                                getLayoutParams().height -= size_diff;
                            }
                        }

                        // The handle sits on the bottom-right diagonal, 45 degrees, at rotation 0.
                        double angle_new = (Math.atan2(event.getRawY() - centerY, event.getRawX() - centerX) * 180 / Math.PI);
                        // For example a finger straight below the centre gives atan2 of 90
                        // degrees, so a rotation of 45.
                        setRotation((float) angle_new - 45f);

                        // Stored after the size change, so the next MOVE measures only its own
                        // step.
                        scale_orgX = event.getRawX();
                        scale_orgY = event.getRawY();
                        postInvalidate();
                        // Needed for the changed layout params to take effect.
                        requestLayout();
                        break;
                    }
                    default:
                        break;
                }
            }
            // Consuming every event, DOWN included, keeps the following MOVE events coming to this
            // view.
            return true;
        }
    };

    public StickerView(Context context) {
        super(context);
        init(context);
        // createPaint comes after init, yet BorderView reads borderPaint only in onDraw, which
        // cannot run before the constructor returns.
        createPaint();
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        createPaint();
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        createPaint();
    }

    /**
     * densityDpi over 160 is the dp scale: at 480 dpi, 30 dp is 90 px; the fraction is cut off.
     */
    private static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    private void createPaint() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke width is 8 pixels at any density.
        borderPaint.setStrokeWidth(8);
        borderPaint.setColor(Color.WHITE);
    }

    private double getLength(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(y2 - y1, 2) + (Math.pow(x2 - x1, 2)));
    }

    /**
     * getMainView is called here, inside the superclass constructor, before subclass field
     * initializers run.
     */
    private void init(Context context) {
        anim = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.animator.flipping);
        anim2 = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.animator.flipping2);

        iv_border = new BorderView(context);
        iv_scale = new ImageView(context);
        iv_delete = new ImageView(context);
        iv_flip = new ImageView(context);

        iv_scale.setImageResource(R.drawable.drag);
        iv_delete.setImageResource(R.drawable.delete);
        iv_flip.setImageResource(R.drawable.flip);

        setTag("DraggableViewGroup");
        iv_border.setTag("iv_border");
        iv_scale.setTag("iv_scale");
        iv_delete.setTag("iv_delete");
        iv_flip.setTag("iv_flip");

        // Half a button, for example 45 px at 480 dpi.
        int margin = convertDpToPixel(BUTTON_SIZE_DP, getContext()) / 2;

        FrameLayout.LayoutParams iv_main_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inset by a whole button, so the buttons in the corners lie outside the main view and the
        // border at half a button runs through their centres.
        iv_main_params.setMargins(margin * 2, margin * 2, margin * 2, margin * 2);
        iv_main_params.gravity = Gravity.CENTER;

        FrameLayout.LayoutParams iv_border_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        iv_border_params.setMargins(margin, margin, margin, margin);

        FrameLayout.LayoutParams iv_scale_params = new FrameLayout.LayoutParams(convertDpToPixel(BUTTON_SIZE_DP, getContext()), convertDpToPixel(BUTTON_SIZE_DP, getContext()));
        iv_scale_params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        FrameLayout.LayoutParams iv_delete_params = new FrameLayout.LayoutParams(convertDpToPixel(BUTTON_SIZE_DP, getContext()), convertDpToPixel(BUTTON_SIZE_DP, getContext()));
        iv_delete_params.gravity = Gravity.TOP | Gravity.RIGHT;

        FrameLayout.LayoutParams iv_flip_params = new FrameLayout.LayoutParams(convertDpToPixel(BUTTON_SIZE_DP, getContext()), convertDpToPixel(BUTTON_SIZE_DP, getContext()));
        iv_flip_params.gravity = Gravity.TOP | Gravity.LEFT;

        // Order of adding sets drawing order: main view lowest, then border, then the buttons on
        // top.
        addView(getMainView(), iv_main_params);
        addView(iv_border, iv_border_params);
        addView(iv_scale, iv_scale_params);
        addView(iv_delete, iv_delete_params);
        addView(iv_flip, iv_flip_params);
        // A new sticker starts with its controls showing.
        visiball();

        setOnTouchListener(mTouchListener);
        // Only the frame and the scale handle share the touch listener, told apart by tag; delete
        // and flip use click listeners.
        iv_scale.setOnTouchListener(mTouchListener);

        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards a second tap after the frame has already been removed.
                if (getParent() != null) {
                    ViewGroup vg = (ViewGroup) (getParent());
                    vg.removeView(StickerView.this);
                }
            }
        });
        // Turns the main view to its back (flipping) and to its front again (flipping2).
        iv_flip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View topView = getMainView();
                // Each tap plays the animator the flag points to and then flips the flag, so the
                // two alternate.
                if (!mIsBackVisible) {
                    anim.setTarget(topView);
                    anim.setDuration(300);
                    anim.setRepeatCount(0);
                    anim.start();
                    mIsBackVisible = true;
                } else {
                    anim2.setTarget(topView);
                    anim2.setDuration(300);
                    anim2.setRepeatCount(0);
                    anim2.start();
                    mIsBackVisible = false;
                }
                topView.invalidate();
                requestLayout();
            }
        });
    }

    public void disableAll() {
        iv_border.setVisibility(View.GONE);
        iv_scale.setVisibility(View.GONE);
        iv_delete.setVisibility(View.GONE);
        iv_flip.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE hides the main view but keeps its space in the layout, so the frame keeps its
     * size.
     */
    public void disableimage() {
        getMainView().setVisibility(View.INVISIBLE);
    }

    protected abstract View getMainView();

    protected abstract MainLayout_touch getmain();

    public void touch_disable() {
        // Only the frame loses its listener; the scale handle keeps mTouchListener.
        setOnTouchListener(null);
    }

    public void visiball() {
        iv_border.setVisibility(View.VISIBLE);
        iv_scale.setVisibility(View.VISIBLE);
        iv_delete.setVisibility(View.VISIBLE);
        iv_flip.setVisibility(View.VISIBLE);
    }

    public void visibleimage() {
        getMainView().setVisibility(View.VISIBLE);
    }

    /**
     * Draws the dashed selection rectangle; the dashes crawl while it shows.
     */
    private class BorderView extends View {
        public BorderView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Path path = new Path();
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            // Dashes of 10 on, 5 off, 5 on, 5 off; changing the phase each draw shifts them along
            // the rectangle.
            DashPathEffect effect = new DashPathEffect(new float[]{10, 5, 5, 5}, mPhase);
            borderPaint.setPathEffect(effect);
            mPhase += 1;
            canvas.drawPath(path, borderPaint);
            // Asks for another draw at once, so the border redraws every frame while it is drawn;
            // once hidden it is not drawn and the loop stops.
            invalidate();
        }
    }
}
