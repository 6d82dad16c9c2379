/*
 * Shows the photo named by the intent's "path" extra as the bottom child of the textsticker layer,
 * and fits it to the layer's size after the first layout pass. Stickers chosen on StickersActivity
 * come back in onResume through the static StickersSelected flag and the "sticker_prefs" values,
 * and are placed as StickerImageView2 frames above the photo. One MainLayout_touch is shared by
 * the activity, StickerTextView and every image sticker, and hides their controls. Save draws the
 * whole layer, photo and stickers, into a PNG at the layer's own pixel size.
 */
package bramevia.crazy_photo_editor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

import bramevia.crazy_photo_editor.StickerView.StickerImageView2;
import bramevia.crazy_photo_editor.StickerView.StickerTextView;
import bramevia.crazy_photo_editor.Touch_Listener.MainLayout_touch;
import bramevia.crazy_photo_editor.homepage.LaunchActivity;
import bramevia.crazy_photo_editor.stickerfragment.Constants;

/**
 * The editor: the photo in a MyView, with stickers and texts laid over it in textsticker.
 */
public class MainImageActivity extends AppCompatActivity {

    public static int ImageScale = 0;
    /**
     * onResume adds a sticker only while this is true and then sets it back to false, so each
     * selection is added once.
     */
    public static boolean StickersSelected;
    /**
     * StickerView sets this to true on each move of its scale handle.
     */
    public static boolean stickerscaled;
    public static StickerTextView stickertext;
    /**
     * Created anew in each onCreate and put at index 0 of textsticker, so every sticker added
     * later lies above it.
     */
    public static MyView mainimage;
    /**
     * Holds the photo and every sticker; save draws this view whole, so its width and height are
     * the saved image's size.
     */
    public static RelativeLayout textsticker;
    public static LinearLayout text_sticker_ok_layout;

    /**
     * Built-in stickers per fragment id (PagerAdapter's page order), in each fragment's array order.
     */
    static final int[][] stickers = {
            {R.mipmap.hair1, R.mipmap.hair2, R.mipmap.hair3, R.mipmap.hair4, R.mipmap.hair5, R.mipmap.hair6, R.mipmap.hair7, R.mipmap.hair8, R.mipmap.hair9},
            {R.mipmap.lips1, R.mipmap.lips2, R.mipmap.lips3, R.mipmap.lips4, R.mipmap.lips5, R.mipmap.lips6, R.mipmap.lips7, R.mipmap.lips8, R.mipmap.lips9},
            {R.mipmap.eyes1, R.mipmap.eyes2, R.mipmap.eyes3, R.mipmap.eyes4, R.mipmap.eyes5, R.mipmap.eyes6, R.mipmap.eyes7, R.mipmap.eyes8, R.mipmap.eyes9},
            {R.mipmap.mustache1, R.mipmap.mustache2, R.mipmap.mustache3, R.mipmap.mustache4, R.mipmap.mustache5, R.mipmap.mustache6, R.mipmap.mustache7, R.mipmap.mustache8, R.mipmap.mustache9},
            {R.mipmap.ears1, R.mipmap.ears2, R.mipmap.ears3, R.mipmap.ears4, R.mipmap.ears5, R.mipmap.ears6, R.mipmap.ears7, R.mipmap.ears8, R.mipmap.ears9},
            {R.mipmap.nose1, R.mipmap.nose2, R.mipmap.nose3, R.mipmap.nose4, R.mipmap.nose5, R.mipmap.nose6, R.mipmap.nose7, R.mipmap.nose8, R.mipmap.nose9},
            {R.mipmap.mask1, R.mipmap.mask2, R.mipmap.mask3, R.mipmap.mask4, R.mipmap.mask5, R.mipmap.mask6, R.mipmap.mask7, R.mipmap.mask8, R.mipmap.mask9},
            {R.mipmap.spects1, R.mipmap.spects2, R.mipmap.spects3, R.mipmap.spects4, R.mipmap.spects5, R.mipmap.spects6, R.mipmap.spects7, R.mipmap.spects8, R.mipmap.spects9},
            {R.mipmap.beard1, R.mipmap.beard2, R.mipmap.beard3, R.mipmap.beard4, R.mipmap.beard5, R.mipmap.beard6, R.mipmap.beard7, R.mipmap.beard8, R.mipmap.beard9},
            {R.mipmap.horn1, R.mipmap.horn2, R.mipmap.horn3, R.mipmap.horn4, R.mipmap.horn5, R.mipmap.horn6, R.mipmap.horn7, R.mipmap.horn8, R.mipmap.horn9},
            {R.mipmap.ladyhair1, R.mipmap.ladyhair2, R.mipmap.ladyhair3, R.mipmap.ladyhair4, R.mipmap.ladyhair5, R.mipmap.ladyhair6, R.mipmap.ladyhair7, R.mipmap.ladyhair8, R.mipmap.ladyhair9},
            {R.mipmap.hat1, R.mipmap.hat2, R.mipmap.hat3, R.mipmap.hat4, R.mipmap.hat5, R.mipmap.hat6, R.mipmap.hat7, R.mipmap.hat8, R.mipmap.hat9},
            {R.mipmap.scar1, R.mipmap.scar2, R.mipmap.scar3, R.mipmap.scar4, R.mipmap.scar5, R.mipmap.scar6, R.mipmap.scar7, R.mipmap.scar8, R.mipmap.scar9}};

    /**
     * Downloaded stickers folder of each fragment: <external>/crazy_photo_editor/.<key>
     */
    static final String[] folders = {"hair", "lips", "eyes", "mustaches", "ears", "nose", "masks", "spects",
            "beards", "horns", "ladyhair", "hats", "scars"};

    /**
     * One instance for this screen: StickerTextView gets it through its static main1 and each
     * StickerImageView2 through its constructor, so disableall and disabletext reach all of them.
     */
    MainLayout_touch main;
    String path;
    int isfrom;
    /**
     * Kept in a field so the text OK button can put the same listener back on the photo.
     */
    View.OnTouchListener imageTouch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_image);

        path = getIntent().getStringExtra("path");
        isfrom = getIntent().getIntExtra("isfrom", 0);

        textsticker = (RelativeLayout) findViewById(R.id.textsticker);
        text_sticker_ok_layout = (LinearLayout) findViewById(R.id.text_sticker_ok_layout);
        main = new MainLayout_touch(this, textsticker);
        StickerTextView.main1 = main;
        // Constants.textrs is static shared state, so it is emptied at each start of the editor.
        Constants.textrs.clear();

        mainimage = new MyView(this);
        // Index 0 with MATCH_PARENT makes the photo fill the layer underneath any later child.
        textsticker.addView(mainimage, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the photo hides the controls of all stickers and texts.
                main.disableall();
                main.disabletext();
                // false lets MyView drag and pinch the photo
                return false;
            }
        };
        mainimage.setOnTouchListener(imageTouch);

        // The photo is fitted once the layer has its size.
        textsticker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so setPhoto runs only once; later layouts, such as adding a
                // sticker, would otherwise decode and fit the photo again.
                textsticker.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setPhoto();
            }
        });

        ((Button) findViewById(R.id.stickers_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainImageActivity.this, StickersActivity.class));
            }
        });
        ((Button) findViewById(R.id.text_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainImageActivity.this, TextActivity.class));
            }
        });
        ((Button) findViewById(R.id.flip_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainimage.fliphorizontally();
            }
        });
        ((Button) findViewById(R.id.save_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        ((Button) findViewById(R.id.text_ok_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes text editing: hides the OK bar, drops every selection and reinstalls
                // imageTouch so a touch on the photo deselects again.
                text_sticker_ok_layout.setVisibility(View.GONE);
                main.disabletext();
                main.disableall();
                mainimage.setOnTouchListener(imageTouch);
            }
        });
    }

    /**
     * Decodes the photo at path, scales it to fit the layer and centres it.
     */
    void setPhoto() {
        // Called only from the layout listener, so both sizes are the laid-out ones and not 0.
        int w = textsticker.getWidth();
        int h = textsticker.getHeight();
        Bitmap photo = LaunchActivity.decodeFile(path, w, h);
        if (photo == null) {
            Toast.makeText(this, "Image not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The smaller ratio keeps the whole photo inside the layer: a 2000×1000 photo in a
        // 1080×1500 layer gives min(0.54, 1.5) = 0.54, so 1080×540.
        float scale = Math.min((float) w / photo.getWidth(), (float) h / photo.getHeight());
        // At least 1 pixel per side, since createScaledBitmap throws on a width or height of 0,
        // which rounding can give for a very thin photo.
        int pw = Math.max(1, Math.round(photo.getWidth() * scale));
        int ph = Math.max(1, Math.round(photo.getHeight() * scale));
        mainimage.setImageBitmap(Bitmap.createScaledBitmap(photo, pw, ph, true));
        // The layer's midpoint, for example 540,750 for a 1080×1500 layer.
        mainimage.setTranslate(w / 2, h / 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to this screen, including from StickersActivity and TextActivity.
        if (StickersSelected) {
            // Mode 0 is MODE_PRIVATE; if the keys are absent both default to 0, which is the first
            // hair sticker.
            SharedPreferences pref = getSharedPreferences("sticker_prefs", 0);
            Bitmap bitmap = getSticker(pref.getInt("fragmentid", 0), pref.getInt("position", 0));
            if (bitmap != null) {
                addSticker(bitmap);
            }
            StickersSelected = false;
        }
    }

    /**
     * Position 0..8 is the fragment's built-in sticker; a higher one is the downloaded file the
     * fragment listed at that position, after its nine built-ins.
     */
    Bitmap getSticker(int fragmentid, int position) {
        // For example position 11 in fragment 1 is past the nine built-ins, so it is index 2 among
        // the files of the .lips folder.
        if (position < stickers[fragmentid].length) {
            return BitmapFactory.decodeResource(getResources(), stickers[fragmentid][position]);
        }
        File dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + Constants.PROJECT_FOLDER
                + "/." + folders[fragmentid]);
        // listFiles returns null when the folder is missing or cannot be read; the filter matches
        // lowercase extensions only.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
            }
        });
        int index = position - stickers[fragmentid].length;
        // Null makes onResume add nothing.
        if (files == null || index >= files.length) {
            return null;
        }
        return BitmapFactory.decodeFile(files[index].getAbsolutePath());
    }

    /**
     * Places the sticker in the middle of the layer, at most half its width; the frame adds room
     * for the controls around the image.
     */
    void addSticker(Bitmap bitmap) {
        main.disableall();
        StickerImageView2 sticker = new StickerImageView2(this, main);
        sticker.setImageBitmap(bitmap);
        // The frame's padding: StickerView insets its main view by one 30 dp button on each side,
        // so the image keeps the size worked out here.
        int controls = (int) (30 * getResources().getDisplayMetrics().density);
        // A 800×400 bitmap in a 1080 px wide layer gives w = min(800, 540) = 540 and h = 540 × 400
        // / 800 = 270; at density 3 the frame is 720×450.
        int w = Math.min(bitmap.getWidth(), textsticker.getWidth() / 2);
        // Multiplying before dividing keeps the integer result close to the bitmap's aspect ratio.
        int h = w * bitmap.getHeight() / bitmap.getWidth();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w + 2 * controls, h + 2 * controls);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        textsticker.addView(sticker, params);
    }

    /**
     * Draws the layer without the sticker controls into <external>/crazy_photo_editor/ and returns
     * to the home screen.
     */
    void save() {
        // Must come before draw, so the borders, buttons and text controls are hidden when the
        // layer is drawn.
        main.disableall();
        main.disabletext();
        // The bitmap covers the full layer, so the blank area around a fitted photo is saved too.
        Bitmap bitmap = Bitmap.createBitmap(textsticker.getWidth(), textsticker.getHeight(), Bitmap.Config.ARGB_8888);
        textsticker.draw(new Canvas(bitmap));

        File dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + Constants.PROJECT_FOLDER);
        // If the folder cannot be made, opening the stream below fails and the catch reports it.
        dir.mkdirs();
        // The millisecond time gives each save its own name.
        File file = new File(dir, "Crazy_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Image not saved", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Saved to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
