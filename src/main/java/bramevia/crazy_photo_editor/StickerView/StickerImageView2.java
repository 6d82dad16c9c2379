/*
 * Image sticker that gives the StickerView base an ImageView as its main view. The setImageBitmap
 * overloads show the given bitmap and keep a separate mutable ARGB_8888 copy in the inherited
 * source field. The seek setters store per-channel values in red, green and blue. The layout
 * helper sits in a static field, so constructing a sticker through the activity constructor
 * replaces it for every instance.
 */
package bramevia.crazy_photo_editor.StickerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bramevia.crazy_photo_editor.MainImageActivity;
import bramevia.crazy_photo_editor.Touch_Listener.MainLayout_touch;

public class StickerImageView2 extends StickerView {
    /**
     * Static, so the last value passed to the activity constructor is what every instance's
     * getmain returns, including instances built with the other constructors.
     */
    public static MainLayout_touch main;
    public float brightness;
    public int position;
    public boolean imageview;
    /**
     * Channel multipliers start at 1.0, meaning unchanged. In this class only setSeekR, setSeekG
     * and setSeekB write them.
     */
    public float red = 1.0f, green = 1.0f, blue = 1.0f;
    public int type;
    public int opacity = 1;
    ImageView iv_main;
    private String owner_id;

    public StickerImageView2(Context context) {
        super(context);
    }

    public StickerImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StickerImageView2(MainImageActivity mainImageActivity, MainLayout_touch main2) {
        super(mainImageActivity);
        main = main2;

    }

    public Bitmap getImageBitmap() {
        // Works only while the shown drawable is a BitmapDrawable. A drawable set through
        // setImageResource or setImageDrawable that is not a bitmap makes the cast throw.
        return ((BitmapDrawable) iv_main.getDrawable()).getBitmap();

    }

    @Override
    public View getMainView() {
        // Created on the first call and reused afterwards, so every caller gets the same
        // ImageView. FIT_XY stretches the bitmap to the view's bounds without keeping its aspect
        // ratio.
        if (iv_main == null) {
            iv_main = new ImageView(getContext());
            iv_main.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        return iv_main;
    }

    // get Owner'userid
    public String getOwnerId() {
        return owner_id;
    }

    @Override
    protected MainLayout_touch getmain() {
        return main;
    }

    public void setImageBitmap(Bitmap bm) {

        // Bitmap.copy makes a new mutable bitmap, so later changes to source leave the displayed
        // bitmap alone. A null bm throws here.
        source = bm.copy(Bitmap.Config.ARGB_8888, true);
        iv_main.setImageBitmap(bm);
        // Only this overload sets the activity-wide stickerscaled flag; the two-argument overload
        // leaves it unchanged.
        MainImageActivity.stickerscaled = true;
    }

    public void setImageBitmap(Bitmap bm, FrameLayout.LayoutParams iv_main_params) {
        source = bm.copy(Bitmap.Config.ARGB_8888, true);
        iv_main.setImageBitmap(bm);
        // The params go to the sticker itself, not to iv_main.
        setLayoutParams(iv_main_params);
    }

    public void setImageDrawable(Drawable drawable) {
        iv_main.setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        iv_main.setImageResource(resId);
    }

    public void setOwnerId(String userid) {
        this.owner_id = userid;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {

    }

    public void setSeekB(float progress) {
        // Stored as given, with no range check.
        blue = progress;
    }

    public void setSeekG(float progress) {
        green = progress;
    }

    public void setSeekR(float progress) {
        red = progress;
    }

    public void setnewrelative(FrameLayout relativeLayout, StickerImageView2 stickerImageView2) {

        // Adds the sticker that is passed in, which need not be this one.
        relativeLayout.addView(stickerImageView2);
    }
}
