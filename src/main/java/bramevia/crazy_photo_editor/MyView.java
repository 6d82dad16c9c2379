/*
 * Shows one bitmap layer that the user moves and resizes with touch, drawn through an image matrix
 * instead of a fixed scale type. onTouchEvent turns a one-finger drag into a translation and a
 * two-finger pinch into a scale, both applied to savedMatrix, the matrix as it was when the
 * gesture began, so offsets never pile up. setImageBitmap must be called first, since it stores
 * the bitmap and the width and height that the centering, flip and export methods read. getBitmap
 * and getBuildImage turn the current matrix back into new bitmaps.
 */
package bramevia.crazy_photo_editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyView extends ImageView {

    public boolean imageview = false;
    public int position = -1;
    /**
     * Live transform shown on screen; savedMatrix keeps its value at the start of the gesture, and
     * backupMatrix keeps the result of the last drag move.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    Matrix backupMatrix = new Matrix();
    public int type;
    public float brightness;


    protected int colorValue = Color.WHITE;
    protected float red = 1.0f;
    protected float green = 1.0f;
    protected float blue = 1.0f;
    protected boolean text = false;
    protected Bitmap bitmap;
    private Paint fillPaint, strokePaint;
    private Typeface mFont;
    private int paintStorke;
    private boolean continuesdraw;
    private boolean enabled = true;
    private int startX;
    private int startY;
    private int height, width;

    /**
     * Gesture modes: DRAG after one finger goes down, ZOOM after a second, NONE once a finger
     * lifts.
     */
    final int NONE = 0;
    final int DRAG = 1;
    final int ZOOM = 2;
    float d = 0f;
    int mode = NONE;
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger distance when the pinch began; each move divides the new distance by it to get the
     * scale factor.
     */
    float oldDist = 1f;
    float[] lastEvent = null;
    float newRot = 0;
    public int opacity = 1;
    private float alpha = 1.0f;

    public MyView(Context context) {
        super(context);
        setFocusable(true);
        mat = new float[9];
        mat1 = new float[9];
        // With the MATRIX scale type the view draws the image through the matrix passed to
        // setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        setEnabled(true);
        createBorderPaint(context);

    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createBorderPaint(context);
    }

    public MyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        createBorderPaint(context);
    }

    public MyView(Context context, Bitmap bmap) {
        super(context);
        setFocusable(true);
        createBorderPaint(context);
        invalidate();


    }


    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    @Override
    public void buildDrawingCache() {
        super.buildDrawingCache();
    }

    /**
     * Straight-line distance between the first two pointers, by Pythagoras: pointers at (0,0) and
     * (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Writes the halfway point of the first two pointers into point, which pinch scaling then uses
     * as its fixed pivot.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public void setSeekR(float f) {
        red = f;
    }

    public void setSeekG(float f) {
        green = f;
    }

    public void setSeekB(float f) {
        blue = f;
    }

    /**
     * The paints read mFont, textColor, shadowcolor, boardercolor and paintStorke, which are
     * declared at the end of the class; field initializers run before any constructor body, so
     * they already hold their set values here.
     */
    void createBorderPaint(Context context) {

        setAlpha(alpha);

        fillPaint = new Paint();


        fillPaint.setTypeface(mFont);
        fillPaint.setColor(textColor);
        fillPaint.setTextSize(100);
        fillPaint.setShadowLayer(0, 0.0f, 0.0f, shadowcolor);

        strokePaint = new Paint();

        strokePaint.setTypeface(mFont);
        strokePaint.setTextSize(100);
        strokePaint.setColor(boardercolor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(paintStorke);
        strokePaint.setShadowLayer(0, 0.0f, 0.0f, shadowcolor);

    }

    /**
     * Type 1 mirrors top to bottom and type 2 mirrors left to right; any other type returns null
     * with no bitmap made. The result is a new bitmap of the same size.
     */
    public Bitmap flipImage(Bitmap src, int type) {
        // create new matrix for transformation
        Matrix matrix = new Matrix();
        // if vertical
        if (type == 1) {
            // y = y * -1
            matrix.preScale(1.0f, -1.0f);
        }
        // if horizonal
        else if (type == 2) {
            // x = x * -1
            matrix.preScale(-1.0f, 1.0f);
            // unknown type
        } else {
            return null;
        }

        // return transformed image
        System.gc();
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                src.getHeight(), matrix, true);
    }

    public void fliphorizontally() {
        // Needs a bitmap already set, because flipImage reads its width and height.
        bitmap = flipImage(bitmap, 2);
        setImageBitmap(bitmap);
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
    }


    @Override
    public Bitmap getDrawingCache() {
        return super.getDrawingCache();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // handle touch events here
        boolean bl = true;
        super.onTouchEvent(event);

        // Masking drops the pointer index bits, so a second finger arriving or lifting matches the
        // POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                // A new gesture starts here, so the drag offset is measured from this point.
                lastEvent = null;

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                break;

            // Lifting either finger of a pinch ends all movement, so the finger still down cannot
            // drag from a start point that no longer applies.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                lastEvent = null;
                break;

            case MotionEvent.ACTION_MOVE:

                // The drag rebuilds from savedMatrix plus the full offset from start: down at
                // (100,100) then a move to (130,90) translates by (30,-10).
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY()
                            - start.y);
                    backupMatrix.set(matrix);
                } else if (mode == ZOOM && event.getPointerCount() == 2) {

                    float newDist = spacing(event);
                    matrix.set(savedMatrix);
                    // Below 10 pixels apart the pinch only restores savedMatrix. Otherwise, with
                    // oldDist 200 and newDist 300, the scale is 1.5 about mid. ImageScale 1 scales
                    // only x and 2 only y.
                    if (newDist > 10f) {
                        float scale = newDist / oldDist;
                        if (MainImageActivity.ImageScale == 0)
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        else if (MainImageActivity.ImageScale == 1) {
                            matrix.postScale(scale, 1, mid.x, mid.y);
                        } else if (MainImageActivity.ImageScale == 2) {
                            matrix.postScale(1, scale, mid.x, mid.y);
                        }
                    }
                    break;
                }

                break;
        }
        // The matrix is applied even when the view is disabled; only the redraw and the return
        // value depend on enabled.
        setImageMatrix(matrix);
        if (enabled == true) {
            invalidate();
        } else {
            bl = false;
        }
        // Returning false tells Android the event was not consumed.
        return bl;

    }

    void resetMatrix() {
        matrix.reset();

        savedMatrix.reset();
        // Reapplies the last centre given to setTranslate(int, int), so the layer returns to that
        // spot at scale 1.
        setTranslate(startX, startY);

    }

    public void resetMatrixandmoveto0() {
        matrix.reset();
        savedMatrix.reset();
        setImageMatrix(matrix);

    }


    public void resetRotation() {
        // Goes back to where the last drag left the matrix, so any later zoom or rotate is
        // dropped.
        matrix.set(backupMatrix);
        setImageMatrix(matrix);
    }

    /**
     * Rotates about the view's centre, using integer halves of its measured size. It does not call
     * setImageMatrix itself.
     */
    public void rotate(float angle) {
        matrix.postRotate(angle, getMeasuredWidth() / 2,
                getMeasuredHeight() / 2);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only stores the flag that onTouchEvent reads, and does not pass it to ImageView.
        this.enabled = enabled;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bitmap);

        // bm must not be null; these sizes feed the centering in setTranslate.
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTranslate() {
        // Centres the bitmap on the stored start point. With integer halves, a 200x100 bitmap at
        // (300,400) is translated by (200,350).
        matrix.setTranslate(startX - width / 2, startY - height / 2);
        setImageMatrix(matrix);
    }

    void setTranslate(int x, int y) {
        matrix.setTranslate(x - width / 2, y - height / 2);
        startX = x;
        startY = y;
        setImageMatrix(matrix);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    Bitmap getBitmap() {

        matrix.getValues(mat);
        // The output size is the bitmap size times the matrix scale entries, so 200x100 at scale
        // 1.5 gives 300x150. A product below 1 truncates to 0, and createBitmap throws on a zero
        // size.
        Bitmap bitmap = Bitmap.createBitmap((int) (this.bitmap.getWidth() * mat[Matrix.MSCALE_X]),
                (int) (this.bitmap.getHeight() * mat[Matrix.MSCALE_Y]), Bitmap.Config.ARGB_8888);


        Canvas canvas = new Canvas(bitmap);
        // Drawn at the current scale with the translation taken out, then put back.
        matrix.postTranslate(-mat[Matrix.MTRANS_X], -mat[Matrix.MTRANS_Y]);
        canvas.setMatrix(matrix);

        canvas.drawBitmap(this.bitmap, 0, 0, null);
        // Undoes the temporary shift so the on-screen matrix ends where it began.
        matrix.postTranslate(mat[Matrix.MTRANS_X], mat[Matrix.MTRANS_Y]);
        return bitmap;

    }

    /**
     * Draws the bitmap with its full on-screen matrix onto a w-by-h canvas, so its position within
     * that area is kept.
     */
    Bitmap getBuildImage(int w, int h) {

        Bitmap bitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);


        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(this.bitmap, matrix, null);

        return bitmap;

    }

    /**
     * Sets both scale entries back to 1 and takes the translation from savedMatrix, the position
     * when the last gesture began. The skew and perspective entries stay as they are.
     */
    void setScaleReset() {

        savedMatrix.getValues(mat1);
        matrix.getValues(mat);

        mat[Matrix.MSCALE_X] = 1;
        mat[Matrix.MSCALE_Y] = 1;
        mat[Matrix.MTRANS_X] = mat1[Matrix.MTRANS_X];
        mat[Matrix.MTRANS_Y] = mat1[Matrix.MTRANS_Y];

        matrix.setValues(mat);
        setImageMatrix(matrix);

    }


    /**
     * Scratch arrays for Matrix.getValues, in its nine-entry row-major layout.
     */
    private float[] mat1 = new float[9];
    private float[] mat = new float[9];
    private int shadowcolor = 0;
    private int textColor = Color.WHITE;
    private int boardercolor = 1;

}
