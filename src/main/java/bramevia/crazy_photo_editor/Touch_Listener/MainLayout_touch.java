/*
 * Forwards bulk commands to the sticker views inside a wrapped RelativeLayout. Each method walks
 * that layout's children by index, checks each child's runtime type, and calls the matching
 * StickerView or StickerText method on every match. The class keeps no state beyond the wrapped
 * layout and context, which only the (Context, RelativeLayout) constructor sets.
 */
package bramevia.crazy_photo_editor.Touch_Listener;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import bramevia.crazy_photo_editor.StickerView.StickerText;
import bramevia.crazy_photo_editor.StickerView.StickerView;

public class MainLayout_touch extends RelativeLayout {

    private Context context;
    /**
     * Only the (Context, RelativeLayout) constructor assigns this layout, and every method below
     * reads it.
     */
    private RelativeLayout mainlayout;

    public MainLayout_touch(Context context) {
        super(context);
    }

    public MainLayout_touch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainLayout_touch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Use this constructor when calling the bulk methods, because the other three leave mainlayout
     * null.
     */
    public MainLayout_touch(Context context, RelativeLayout mainlayout) {
        super(context);
        this.context = context;
        this.mainlayout = mainlayout;
    }

    public void disableall() {
        for (int i = 0; i < mainlayout.getChildCount(); i++) {

            // Children of other types, such as the photo view, are skipped.
            if (mainlayout.getChildAt(i) instanceof StickerView) {

                ((StickerView) mainlayout.getChildAt(i)).disableAll();
            }
        }
    }


    public void disableimage() {
        for (int i = 1; i < mainlayout.getChildCount(); i++) {

            // Child 0 is the photo; the stickers follow it.
            if (mainlayout.getChildAt(i) instanceof StickerView) {

                ((StickerView) mainlayout.getChildAt(i)).disableimage();
            }
        }
    }

    public void disabletext() {
        for (int i = 0; i < mainlayout.getChildCount(); i++) {

            // This loop targets StickerText children rather than StickerView, though it calls a
            // method of the same name.
            if (mainlayout.getChildAt(i) instanceof StickerText) {

                ((StickerText) mainlayout.getChildAt(i)).disableAll();
            }
        }
    }


    public void disabletouch() {
        for (int i = 0; i < mainlayout.getChildCount(); i++) {

            if (mainlayout.getChildAt(i) instanceof StickerView) {

                ((StickerView) mainlayout.getChildAt(i)).touch_disable();
            }
        }
    }

    public void visibleall() {
        for (int i = 0; i < mainlayout.getChildCount(); i++) {

            if (mainlayout.getChildAt(i) instanceof StickerView) {

                ((StickerView) mainlayout.getChildAt(i)).visiball();
            }
        }
    }

    public void visibleimage() {


        // Starting at 1 skips child 0, the same as disableimage, so both methods cover the same
        // set of children.
        for (int i = 1; i < mainlayout.getChildCount(); i++) {

            if (mainlayout.getChildAt(i) instanceof StickerView) {

                ((StickerView) mainlayout.getChildAt(i)).visibleimage();
            }
        }


    }

}
