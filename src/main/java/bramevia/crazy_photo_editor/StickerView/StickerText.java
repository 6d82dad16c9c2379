/*
 * Abstract sticker frame that wraps a subclass-supplied main view with a dashed border and three
 * controls: a scale/rotate handle at bottom-right, delete at top-right and flip at top-left. One
 * touch listener serves both the frame, which it drags by raw-coordinate deltas, and the scale
 * handle, which resizes by distance from the centre and rotates to the finger's angle. Each
 * constructor runs init to build and wire the children, then createPaint; the border only reads
 * the paint when it draws, after construction. While continuesdraw is true, the border's onDraw
 * advances the dash phase and invalidates itself, which keeps the dashes moving.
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
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import bramevia.crazy_photo_editor.MainImageActivity;
import bramevia.crazy_photo_editor.R;
import bramevia.crazy_photo_editor.Touch_Listener.MainLayout_touch;

public abstract class StickerText extends FrameLayout {
    private static final int BUTTON_SIZE_DP = 30;
    private static final int SELF_SIZE_DP = 100;
    public Context context;
    public FrameLayout.LayoutParams iv_main_params;
    public Bitmap source;
    public double a, b, t_length, tx, ty, angle;
    RelativeLayout layGroup;
    ObjectAnimator anim, anim2;
    private BorderView iv_border;
    private ImageView iv_scale, iv_delete, iv_flip;
    private float this_orgX = -1, this_orgY = -1;
    private float scale_orgX = -1, scale_orgY = -1;
    private double scale_orgWidth = -1, scale_orgHeight = -1;
    private float rotate_orgX = -1, rotate_orgY = -1;
    private float rotate_newX = -1, rotate_newY = -1;
    private float move_orgX = -1, move_orgY = -1;
    private double centerX, centerY;
    private float mPhase;
    private Paint borderPaint;
    private boolean mIsBackVisible;
    private boolean isBackOfCardShowing = true;
    private boolean continuesdraw = true;
    /**
     * Attached to the frame and to iv_scale and told apart by the tags set in init. Returning true
     * keeps the rest of each gesture coming to this listener.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {


            // Any touch on the frame or the handle shows all controls again.
            visiball();
            // init always sets iv_border, so this path turns the moving border on.
            if (iv_border != null)
                iv_border.setborder(true);
            else
                iv_border.setborder(false);

            if (v.getTag().equals("DraggableViewGroup"))
            {

                v.bringToFront();
                // Uses StickerTextView's static main1 rather than getmain(). The cast on the next
                // line assumes the dragged frame is a StickerTextView.
                StickerTextView.main1.disableall();

                MainImageActivity.stickertext = (StickerTextView) v;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Raw screen coordinates are used because view-relative coordinates would
                        // shift as the view moves under the finger.
                        move_orgX = event.getRawX();
                        move_orgY = event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // The delta is measured from the previous event, not from the first touch.
                        // For example, a finger going from x=100 to x=130 moves the view 30 px
                        // right, and the baseline is then reset to 130.
                        final float dx = event.getRawX() - move_orgX;
                        final float dy = event.getRawY() - move_orgY;
                        setX(getX() + dx);
                        setY(getY() + dy);

                        move_orgX = event.getRawX();
                        move_orgY = event.getRawY();
                        break;
                    }
                    default:
                        break;
                }
            } else if (v.getTag().equals("iv_scale"))
            {
                v.setVisibility(View.VISIBLE);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        this_orgX = getX();
                        this_orgY = getY();

                        scale_orgX = event.getRawX();
                        scale_orgY = event.getRawY();

                        scale_orgWidth = getLayoutParams().width;
                        scale_orgHeight = getLayoutParams().height;

                        rotate_orgX = event.getRawX();
                        rotate_orgY = event.getRawY();

                        // Estimates the sticker's centre in raw coordinates: its position in the
                        // parent, plus the parent's own offset, plus half its size.
                        centerX = (getX()) + ((View) getParent()).getX() + (getWidth() / 2f);
                        // getIdentifier returns 0 when the resource is not found, which leaves
                        // statusBarHeight at 0. Raw Y includes the status bar, so its height is
                        // added to the centre's Y.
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

                        rotate_newX = event.getRawX();
                        rotate_newY = event.getRawY();

                        // Angle in degrees between this step's finger movement and the ray from
                        // the centre to the previous finger point. Moving straight outward gives
                        // 0, and moving straight inward gives 180.
                        double angle_diff = Math.abs(Math.atan2(event.getRawY() - scale_orgY, event.getRawX() - scale_orgX) - Math.atan2(scale_orgY - centerY, scale_orgX - centerX)) * 180 / Math.PI;
                        // A difference past 180 is the same direction the other way round, as 358 is 2.
                        if (angle_diff > 180) angle_diff = 360 - angle_diff;

                        double length1 = getLength(centerX, centerY, scale_orgX, scale_orgY);
                        double length2 = getLength(centerX, centerY, event.getRawX(), event.getRawY());
                        int minimumSize = convertDpToPixel(SELF_SIZE_DP, getContext());

                        // The frame grows only when the finger moves farther from the centre and
                        // roughly along that ray, within 25 degrees either way. Sideways drags
                        // therefore only rotate.
                        if (length2 > length1 && (angle_diff < 25 || Math.abs(angle_diff - 180) < 25)) {
                            // Width and height both change by the larger axis movement, which
                            // keeps the aspect ratio. For example, dx=6 and dy=-4 give size_diff
                            // 6, so both sides grow by 6 px.
                            double size_diff = Math.max(Math.abs(event.getRawX() - scale_orgX), Math.abs(event.getRawY() - scale_orgY));

                            size_diff = Math.round(size_diff);

                            getLayoutParams().width += size_diff;
                            getLayoutParams().height += size_diff;

                            onScaling(true);
                        } else if (length2 < length1 && (angle_diff < 25 || Math.abs(angle_diff - 180) < 25)) {
                            // Shrinking stops once either side is at or below half of SELF_SIZE_DP
                            // in pixels; at 160 dpi that floor is 50 px. A single step can still
                            // go below the floor by up to size_diff.
                            if (getLayoutParams().width > minimumSize / 2 && getLayoutParams().height > minimumSize / 2) {
                                double size_diff = Math.max(Math.abs(event.getRawX() - scale_orgX), Math.abs(event.getRawY() - scale_orgY));

                                size_diff = Math.round(size_diff);

                                getLayoutParams().width -= size_diff;
                                getLayoutParams().height -= size_diff;

                                onScaling(false);
                            }
                        }

                        // Rotation follows the finger's absolute angle around the centre. The 45
                        // degrees are subtracted because the handle sits at the bottom-right
                        // corner, which is +45 degrees from the centre when y points down. A
                        // finger in that direction therefore gives rotation 0.
                        double angle_new = (Math.atan2(event.getRawY() - centerY, event.getRawX() - centerX) * 180 / Math.PI);
                        setRotation((float) angle_new - 45f);
                        onRotating();

                        rotate_orgX = rotate_newX;
                        rotate_orgY = rotate_newY;

                        // Resetting the baseline makes each size step use only the movement since
                        // the previous event.
                        scale_orgX = event.getRawX();
                        scale_orgY = event.getRawY();
                        postInvalidate();
                        // The layout params were changed in place, so a new layout pass is needed
                        // for the new width and height to take effect.
                        requestLayout();
                        break;
                    }
                    default:
                        break;
                }
            }
            return true;
        }
    };

    public StickerText(Context context) {
        super(context);
        init(context);
        createPaint();
    }

    public StickerText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        createPaint();
    }

    public StickerText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        createPaint();

    }

    private static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts with densityDpi/160 and truncates the result. For example, 30 dp at 480 dpi
        // gives 90 px.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    private void createPaint() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(8);
        borderPaint.setColor(Color.WHITE);
    }

    private double getLength(double x1, double y1, double x2, double y2) {
        // Euclidean distance between the two points.
        return Math.sqrt(Math.pow(y2 - y1, 2) + (Math.pow(x2 - x1, 2)));
    }

    private float[] getRelativePos(float absX, float absY) {
        Log.v("dev", "getRelativePos getX:" + ((View) getParent()).getX());
        Log.v("dev", "getRelativePos getY:" + ((View) getParent()).getY());
        // Turns an absolute position into one relative to the parent by subtracting the parent's
        // offset.
        final float relativeX = absX - ((View) getParent()).getX();
        final float relativeY = absY - ((View) getParent()).getY();
        return new float[]{relativeX, relativeY};
    }

    private void init(Context context) {
        // The two flip animators are loaded once and reused on every flip click.
        anim = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.animator.flipping);
        anim2 = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.animator.flipping2);

        iv_border = new BorderView(context);
        iv_scale = new ImageView(context);
        iv_delete = new ImageView(context);
        iv_flip = new ImageView(context);
        layGroup = new RelativeLayout(context);

        iv_scale.setImageResource(R.drawable.drag);
        iv_delete.setImageResource(R.drawable.delete);
        iv_flip.setImageResource(R.drawable.flip);

        // The touch listener chooses between drag and scale by these tags, so renaming them breaks
        // both gestures.
        setTag("DraggableViewGroup");
        iv_border.setTag("iv_border");
        iv_scale.setTag("iv_scale");
        iv_delete.setTag("iv_delete");
        iv_flip.setTag("iv_flip");

        // margin is half a button's pixel size. For example, a 60 px button gives margin 30, so
        // the border is inset 30 px and the main view 15+15+30=60 px. The integer halving can make
        // the main view's inset one pixel less than two margins.
        int margin = convertDpToPixel(BUTTON_SIZE_DP, getContext()) / 2;
        int self_size = convertDpToPixel(SELF_SIZE_DP, getContext());

        iv_main_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        iv_main_params.setMargins((margin / 2) + (margin / 2) + margin, (margin / 2) + (margin / 2) + margin, (margin / 2) + (margin / 2) + margin, (margin / 2) + (margin / 2) + margin);
        iv_main_params.gravity = Gravity.CENTER;

        FrameLayout.LayoutParams iv_border_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iv_border_params.setMargins(margin, margin, margin, margin);

        FrameLayout.LayoutParams iv_scale_params = new FrameLayout.LayoutParams(convertDpToPixel(BUTTON_SIZE_DP, getContext()), convertDpToPixel(BUTTON_SIZE_DP, getContext()));
        iv_scale_params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        FrameLayout.LayoutParams iv_delete_params = new FrameLayout.LayoutParams(convertDpToPixel(BUTTON_SIZE_DP, getContext()), convertDpToPixel(BUTTON_SIZE_DP, getContext()));
        iv_delete_params.gravity = Gravity.TOP | Gravity.RIGHT;

        FrameLayout.LayoutParams iv_flip_params = new FrameLayout.LayoutParams(convertDpToPixel(BUTTON_SIZE_DP, getContext()), convertDpToPixel(BUTTON_SIZE_DP, getContext()));
        iv_flip_params.gravity = Gravity.TOP | Gravity.LEFT;

        // FrameLayout draws later children on top, so the controls draw over the border and the
        // border over the main view. getMainView runs here, inside the base constructor, before
        // any subclass constructor body or subclass field initializer has run.
        addView(getMainView(), iv_main_params);
        addView(iv_border, iv_border_params);
        addView(iv_scale, iv_scale_params);
        addView(iv_delete, iv_delete_params);
        addView(iv_flip, iv_flip_params);
        visiball();

        // Only the frame and the scale handle receive touches; delete and flip respond to clicks.
        setOnTouchListener(mTouchListener);
        iv_scale.setOnTouchListener(mTouchListener);

        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Detaches the sticker from whatever parent holds it. Nothing happens if it is
                // already detached.
                if (getParent() != null) {
                    ViewGroup vg = (ViewGroup) (getParent());
                    vg.removeView(StickerText.this);
                }
            }
        });
        iv_flip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View topView = getMainView();
                // mIsBackVisible selects which animator plays. Each animator plays once over 300
                // ms on the main view.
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
        // GONE takes the controls out of layout. setControlItemsHidden uses INVISIBLE, which keeps
        // their space.
        iv_border.setVisibility(View.GONE);
        iv_scale.setVisibility(View.GONE);
        iv_delete.setVisibility(View.GONE);
        iv_flip.setVisibility(View.GONE);

    }

    public void disableimage() {
        getMainView().setVisibility(View.INVISIBLE);

    }

    protected View getImageViewFlip() {
        return iv_flip;
    }

    protected abstract View getMainView();

    public Bitmap getSource() {
        return this.source;
    }

    protected abstract MainLayout_touch getmain();

    public boolean isFlip() {
        // Exact float comparison: true only when rotationY is exactly -180.
        return getMainView().getRotationY() == -180.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Empty hook that the scale handle calls on each move after setting the rotation.
     */
    protected void onRotating() {

    }

    /**
     * Empty hook that is called with true after growing and false after shrinking.
     */
    protected void onScaling(boolean scaleUp) {

    }

    public void setControlItemsHidden(boolean isHidden) {
        if (isHidden) {
            iv_border.setVisibility(View.INVISIBLE);
            iv_scale.setVisibility(View.INVISIBLE);
            iv_delete.setVisibility(View.INVISIBLE);
            iv_flip.setVisibility(View.INVISIBLE);
        } else {
            iv_border.setVisibility(View.VISIBLE);
            iv_scale.setVisibility(View.VISIBLE);
            iv_delete.setVisibility(View.VISIBLE);
            iv_flip.setVisibility(View.VISIBLE);
        }
    }

    public void touch_disable() {
        // Removes only the frame's drag listener; the scale handle keeps its own.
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

    public class image_touch implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            System.out.println("rrrrrr co]licked inner ");
            // Asks the subclass's layout helper to deselect.
            getmain().disableall();
        }
    }

    private class BorderView extends View {
        public BorderView(Context context) {
            super(context);
        }

        public BorderView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public BorderView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            FrameLayout.LayoutParams iv_border_params = (FrameLayout.LayoutParams) getLayoutParams();
            Path path = new Path();
            // The rectangle comes from the view's bounds in the parent with its margins removed.
            path.addRect(getLeft() - iv_border_params.leftMargin, getTop() - iv_border_params.topMargin, getRight() - iv_border_params.rightMargin, getBottom() - iv_border_params.bottomMargin, Path.Direction.CW);
            // Dash pattern is 10 on, 5 off, 5 on, 5 off. Adding 1 to the phase each frame moves
            // the pattern by one pixel.
            DashPathEffect effect = new DashPathEffect(new float[]{10, 5, 5, 5}, mPhase);
            borderPaint.setPathEffect(effect);
            mPhase += 1;
            canvas.drawPath(path, borderPaint);
            // Invalidating inside onDraw schedules another frame, which keeps the dashes moving
            // until setborder(false) clears continuesdraw.
            if (continuesdraw) {
                invalidate();
            }
        }

        public void setborder(boolean isSelected) {
            if (isSelected) {

                borderPaint.setColor(Color.WHITE);
                continuesdraw = true;
            } else {
                // A transparent colour hides the border, and clearing continuesdraw stops the
                // redraw loop.
                borderPaint.setColor(Color.TRANSPARENT);
                continuesdraw = false;
            }
            invalidate();
        }
    }
}
