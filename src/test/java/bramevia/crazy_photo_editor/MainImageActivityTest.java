/*
 * Robolectric tests run the photo editor through its real screens, checking geometry and output by
 * rendering views to bitmaps. writePhoto puts a 400 x 300 PNG, red on the left and blue on the
 * right, in external storage before each test. open starts the home screen, clicks the photo's
 * tile and builds MainImageActivity from the started intent. pickSticker and addText follow one
 * pattern: click an editor button, take the started intent, pause the editor, build the other
 * activity from it, act, then resume the editor and return the last child of the static
 * textsticker layer. open sets home and started; the save test later feeds its result back to
 * home.
 */
package bramevia.crazy_photo_editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import bramevia.crazy_photo_editor.StickerView.StickerImageView2;
import bramevia.crazy_photo_editor.StickerView.StickerTextView;
import bramevia.crazy_photo_editor.homepage.LaunchActivity;
import bramevia.crazy_photo_editor.homepage.MyBitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainImageActivityTest {
    /**
     * Written before every test; open checks that the home tile passes this path.
     */
    File photoFile;
    LaunchActivity home;
    Intent started;

    @Before
    public void writePhoto() throws Exception {
        // 400 x 300: left half red, right half blue
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.RED);
        // The clip limits the second fill to x 200 to 400, so only the right half turns blue.
        c.clipRect(200, 0, 400, 300);
        c.drawColor(Color.BLUE);
        photoFile = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.png");
        photoFile.getParentFile().mkdirs();
        write(b, photoFile);
    }

    @Test
    public void photoFitsDragsPinchesAndFlips() {
        // Scale 320 / 400 = 0.8 gives 320 x 240, and (415 - 240) / 2 = 87.5 puts the top at 87.
        open();
        // The static layer that holds the photo and stickers and receives the touches.
        View layer = MainImageActivity.textsticker;
        // 400 x 300 fitted to the 320 x 415 layer, centred
        assertEquals(new Rect(0, 87, 320, 327), photoBox());
        // A (30, 40) drag gives left 30, top 127 and bottom 367; the right edge, 350, is cut to
        // the layer's 320.
        touch(layer, MotionEvent.ACTION_DOWN, 100, 200);
        touch(layer, MotionEvent.ACTION_MOVE, 130, 240);
        touch(layer, MotionEvent.ACTION_UP, 130, 240);
        assertEquals(new Rect(30, 127, 320, 367), photoBox());
        // two fingers 200 px apart come to 100 px: half size about their midpoint (200, 200)
        touch(layer, MotionEvent.ACTION_DOWN, 100, 200);
        // ACTION_POINTER_DOWN with pointer index 1 in the action bits adds the second finger.
        touch(layer, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200);
        touch(layer, MotionEvent.ACTION_MOVE, 150, 200, 250, 200);
        Rect box = photoBox();
        // Scale 0.5 about x = 200 turns 320 x 240 into 160 x 120, with left 200 + (30 - 200) * 0.5
        // = 115; the delta 1 allows rounding.
        assertEquals(160, box.width(), 1);
        assertEquals(120, box.height(), 1);
        assertEquals(115, box.left, 1);
        // 5 px in from the left edge lies in the red half; after the flip button the same spot
        // shows blue, the photo's right half.
        assertEquals(Color.RED, render(layer).getPixel(box.left + 5, box.centerY()));
        MainImageActivity.mainimage.getRootView().findViewById(R.id.flip_button).performClick();
        assertEquals(Color.BLUE, render(layer).getPixel(box.left + 5, box.centerY()));
    }

    @Test
    public void photoViewFromALayoutDragsZoomsAndGivesItsBitmapAtTheZoom() {
        // built as a layout builds it
        MyView view = new MyView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        Bitmap photo = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        view.setImageBitmap(photo);
        // The down is sent straight to onTouchEvent, which must consume it; the later events go
        // through dispatchTouchEvent.
        assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        // fingers 100 px apart spread to 200 px: twice the size about (50, 0)
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0);
        // A spread from 100 to 200 px gives scale 2 about x = 50, so the translation is 50 - 2 *
        // 50 = -50.
        touch(view, MotionEvent.ACTION_MOVE, 0, 0, 200, 0);
        Bitmap zoomed = view.getBitmap();
        assertEquals(200, zoomed.getWidth());
        // At scale 2 the 100 x 50 photo becomes 200 x 100, so (199, 99) is its last pixel and
        // still red.
        assertEquals(Color.RED, zoomed.getPixel(199, 99));
        float[] m = new float[9];
        view.matrix.getValues(m);
        assertEquals(2, m[Matrix.MSCALE_X], 0.001f);
        assertEquals(-50, m[Matrix.MTRANS_X], 0.001f);
        view.setScaleReset();
        view.matrix.getValues(m);
        assertEquals(1, m[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void stickerPickedInStickersActivityIsPlaced() throws Exception {
        Bitmap green = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // A file in the ".hair" folder makes the first download, right after the built-in tiles,
        // at position 9 of the hair tab.
        write(green, stickerFile("hair", "new1.png"));
        ActivityController<MainImageActivity> c = open();
        StickerImageView2 hair3 = pickSticker(c, 0, 2);
        assertTrue(hair3.getImageBitmap().sameAs(BitmapFactory.decodeResource(c.get().getResources(), R.mipmap.hair3)));
        // The flag is expected false again once the sticker has been placed.
        assertEquals(false, MainImageActivity.StickersSelected);
        StickerImageView2 downloaded = pickSticker(c, 0, 9);
        assertEquals(Color.GREEN, downloaded.getImageBitmap().getPixel(20, 20));
        assertEquals(3, MainImageActivity.textsticker.getChildCount());
        // the new sticker is the selected one; a touch on the photo deselects it
        assertEquals(View.GONE, hair3.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, downloaded.getChildAt(2).getVisibility());
        // A touch at (10, 100) on the layer, away from the stickers, hides the selected sticker's
        // controls.
        touch(MainImageActivity.textsticker, MotionEvent.ACTION_DOWN, 10, 100);
        assertEquals(View.GONE, downloaded.getChildAt(2).getVisibility());
    }

    @Test
    public void textFromTextActivityIsPlacedUntilOk() {
        ActivityController<MainImageActivity> c = open();
        Bitmap before = render(MainImageActivity.textsticker);
        StickerTextView text = addText(c, "Hi");
        assertEquals("Hi", text.getText());
        assertEquals(View.VISIBLE, MainImageActivity.text_sticker_ok_layout.getVisibility());
        // While a new text waits for OK, the photo view has no touch listener; OK sets one again.
        assertEquals(null, shadowOf(MainImageActivity.mainimage).getOnTouchListener());
        // More than 20 pixels of the text's own area must change, so the text is drawn on the
        // layer.
        assertTrue(differing(before, render(MainImageActivity.textsticker), mainRect(text)) > 20);
        assertEquals(View.VISIBLE, text.getChildAt(2).getVisibility());
        c.get().findViewById(R.id.text_ok_button).performClick();
        assertEquals(View.GONE, MainImageActivity.text_sticker_ok_layout.getVisibility());
        assertEquals(View.GONE, text.getChildAt(2).getVisibility());
        assertTrue(shadowOf(MainImageActivity.mainimage).getOnTouchListener() != null);
    }

    @Test
    public void saveWritesTheEditedPictureWithoutControlsAndHomeShowsIt() throws Exception {
        ActivityController<MainImageActivity> c = open();
        View layer = MainImageActivity.textsticker;
        StickerImageView2 sticker = pickSticker(c, 0, 2);
        // dragged below the text
        touch(sticker, MotionEvent.ACTION_DOWN, 78, 78);
        touch(sticker, MotionEvent.ACTION_MOVE, 78, 198);
        StickerTextView text = addText(c, "Hi");
        c.get().findViewById(R.id.save_button).performClick();

        // The first creation file is taken as the one just saved; the toast must name its path.
        File saved = LaunchActivity.creationFiles()[0];
        assertEquals("Saved to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        Bitmap picture = BitmapFactory.decodeFile(saved.getAbsolutePath());
        // Hiding the sticker and text renders the photo alone as a reference for the saved
        // picture.
        sticker.setVisibility(View.INVISIBLE);
        text.setVisibility(View.INVISIBLE);
        Bitmap photo = render(layer);
        // against the photo alone, only the sticker's and the text's own areas differ: no controls
        Rect s = mainRect(sticker), t = mainRect(text);
        assertTrue(s.top > t.bottom);
        assertTrue(differing(photo, picture, s) > 1000);
        assertTrue(differing(photo, picture, t) > 20);
        // All differing pixels of the whole layer must lie in the two main areas, so nothing else,
        // such as sticker controls, went into the saved picture.
        assertEquals(differing(photo, picture, s) + differing(photo, picture, t),
                differing(photo, picture, new Rect(0, 0, layer.getWidth(), layer.getHeight())));

        // Feeding the OK result to the home screen must put the new file first in its creations
        // grid.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, null);
        GridView creations = (GridView) home.findViewById(R.id.creations_grid);
        assertEquals(saved.getAbsolutePath(), ((MyBitmap) creations.getAdapter().getItem(0)).getPath());
    }

    /** Every tab's fragment names the sticker the editor places: its 9th built-in and its first download. */
    @Test
    public void fragmentIdAndPositionNameTheSticker() throws Exception {
        // Mipmap names and folder keys differ for some tabs; for id 3 the tile at position 8 is
        // mipmap "mustache9" and the download comes from ".mustaches" in rgb(30, 100, 200).
        String[] builtin = {"hair", "lips", "eyes", "mustache", "ears", "nose", "mask", "spects", "beard", "horn",
                "ladyhair", "hat", "scar"};
        String[] keys = {"hair", "lips", "eyes", "mustaches", "ears", "nose", "masks", "spects", "beards", "horns",
                "ladyhair", "hats", "scars"};
        // Each tab's folder gets one 30 x 30 PNG whose red channel is id * 10, so every download
        // colour is distinct.
        for (int id = 0; id < 13; id++) {
            Bitmap b = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.rgb(id * 10, 100, 200));
            write(b, stickerFile(keys[id], "a" + id + ".png"));
        }
        ActivityController<MainImageActivity> c = open();
        android.content.res.Resources res = c.get().getResources();
        for (int id = 0; id < 13; id++) {
            int mipmap = res.getIdentifier(builtin[id] + "9", "mipmap", c.get().getPackageName());
            assertTrue(builtin[id], pickSticker(c, id, 8).getImageBitmap().sameAs(BitmapFactory.decodeResource(res, mipmap)));
            assertEquals(keys[id], Color.rgb(id * 10, 100, 200), pickSticker(c, id, 9).getImageBitmap().getPixel(5, 5));
        }
    }

    /** Stickers button, then a tap on the tile at position in the tab of fragment id, then back to the editor. */
    StickerImageView2 pickSticker(ActivityController<MainImageActivity> c, int id, int position) throws Exception {
        c.get().findViewById(R.id.stickers_button).performClick();
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(StickersActivity.class.getName(), intent.getComponent().getClassName());
        // The editor is paused before the picker is built, and resumed after it finishes.
        c.pause();
        StickersActivity picker = Robolectric.buildActivity(StickersActivity.class, intent).setup().get();
        // the tabs come from the picker's AsyncTask, on another thread
        for (int i = 0; i < 200 && picker.tabLayout.getTabCount() == 0; i++) {
            idle();
            Thread.sleep(50);
        }
        picker.tabLayout.getTabAt(id).select();
        idle();
        ViewPager pager = (ViewPager) picker.findViewById(R.id.viewpager);
        // instantiateItem returns the fragment of tab id, whose view holds the sticker grid.
        Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, id);
        GridView grid = find(tab.getView(), GridView.class);
        // A fresh tile view is built for position, and its first view with a click listener is
        // clicked.
        clickable(grid.getAdapter().getView(position, null, grid)).performClick();
        assertTrue(picker.isFinishing());
        c.resume();
        idle();
        ViewGroup layer = MainImageActivity.textsticker;
        // The sticker just placed is taken to be the layer's last child.
        return (StickerImageView2) layer.getChildAt(layer.getChildCount() - 1);
    }

    StickerTextView addText(ActivityController<MainImageActivity> c, String s) {
        c.get().findViewById(R.id.text_button).performClick();
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        c.pause();
        TextActivity t = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        ((EditText) t.findViewById(R.id.textalertview)).setText(s);
        View ok = t.findViewById(R.id.oktextn);
        // The OK view is sent a down and an up touch rather than a click.
        touch(ok, MotionEvent.ACTION_DOWN, 1, 1);
        touch(ok, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(t.isFinishing());
        c.resume();
        idle();
        ViewGroup layer = MainImageActivity.textsticker;
        return (StickerTextView) layer.getChildAt(layer.getChildCount() - 1);
    }

    /**
     * Depth-first, parent before children; returns the first view of type, or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Depth-first, returns the first view with a click listener, or null.
     */
    static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clickable(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    static File stickerFile(String key, String name) {
        // A hidden folder "." + key under the project folder; mkdirs creates it if needed.
        File dir = new File(Environment.getExternalStorageDirectory(), "crazy_photo_editor/." + key);
        dir.mkdirs();
        return new File(dir, name);
    }

    /** The sticker's own image or text area in the layer (child 0 of the sticker frame). */
    static Rect mainRect(ViewGroup sticker) {
        View main = sticker.getChildAt(0);
        // getX and getY include any translation, so the rectangle follows a dragged sticker.
        int x = (int) sticker.getX(), y = (int) sticker.getY();
        return new Rect(x + main.getLeft(), y + main.getTop(), x + main.getRight(), y + main.getBottom());
    }

    /**
     * Counts unequal pixels inside r, clipped to a's bounds; b must cover the same clipped area.
     */
    static int differing(Bitmap a, Bitmap b, Rect r) {
        int n = 0;
        for (int y = Math.max(r.top, 0); y < Math.min(r.bottom, a.getHeight()); y++)
            for (int x = Math.max(r.left, 0); x < Math.min(r.right, a.getWidth()); x++)
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    static void touch(View v, int action, float... xy) {
        // Coordinates come in (x, y) pairs, one per pointer with ids 0 to n - 1; an odd last value
        // is dropped.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Time 0, no meta or button state, precision 1 and device, edge, source and flag values
        // all 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The home screen's tile of the photo opens the editor. */
    ActivityController<MainImageActivity> open() {
        home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        GridView photos = (GridView) home.findViewById(R.id.photo_grid);
        // The tile for the photo sits at grid child 1.
        photos.getChildAt(1).findViewById(R.id.img).performClick();
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(photoFile.getAbsolutePath(), started.getStringExtra("path"));
        ActivityController<MainImageActivity> c = Robolectric.buildActivity(MainImageActivity.class, started).setup();
        // Idles so work the editor posts during setup runs before the test continues.
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap render(View v) {
        // Uses the view's current laid-out size, so it must run after layout.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Bounds of the photo's (non-black) pixels in the layer. */
    static Rect photoBox() {
        Bitmap b = render(MainImageActivity.textsticker);
        // Starts as an empty, inverted rectangle; union on an empty Rect replaces it, and with no
        // coloured pixel it is returned as is.
        Rect r = new Rect(b.getWidth(), b.getHeight(), 0, 0);
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if ((b.getPixel(x, y) & 0xffffff) != 0) r.union(x, y, x + 1, y + 1);
        return r;
    }

    static void write(Bitmap b, File f) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        // PNG at quality 100 is lossless, so reading the file back gives the same pixels.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
