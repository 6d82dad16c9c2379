/*
 * Lets the user type a caption, style it, and turn it into a movable text sticker placed on the
 * main editing screen. Three buttons open panels that sit in the same area: the size slider, the
 * shadow slider and the font list. Opening one hides the others, and each button shows a toast
 * instead when the text box is empty. The fields mFont, textsize, shadowprogress and
 * textstylecolor carry the chosen settings from those controls to the OK handler, which copies the
 * edit box's look into a StickerTextView. That handler then adds the sticker to
 * MainImageActivity's static container and to Constants.textrs, and finishes the activity.
 */
package bramevia.crazy_photo_editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import bramevia.crazy_photo_editor.StickerView.StickerTextView;
import bramevia.crazy_photo_editor.colorpicker.HSVColorPickerDialog;
import bramevia.crazy_photo_editor.multitouch.MultiTouchListener_text;
import bramevia.crazy_photo_editor.stickerfragment.Constants;

/**
 * Editor screen reached from the main image screen; the static textselected flag reports whether
 * it is active.
 */
public class TextActivity extends ActionBarActivity {

    /**
     * Face shared by the font list handlers and the OK handler; starts as the font8 asset loaded
     * in onCreate.
     */
    Typeface mFont;
    EditText alerttextview;
    Button alertcolor, alertview, alertstyle, shadow, alertsize;
    ImageView okButton;
    /**
     * Latest contents of the edit box, read again by each button so the empty-text check is
     * current.
     */
    String sometext = "";
    ListView list1;
    RelativeLayout.LayoutParams lParams;
    /**
     * Labels for the font list, one per row; a row's index picks both its label and the asset it
     * is drawn in.
     */
    String[] fontValues = {"font1", "font2", "font3", "font4", "font5", "font6", "font7", "font8",};
    private SeekBar text_seekbar;
    TextView main_text;
    /**
     * Size last chosen on the size slider, used by the OK handler's Paint when measuring the text;
     * 50 until the slider moves.
     */
    int textsize = 50;
    /**
     * Static so other screens can check it: true from onCreate and on OK, false once Back or Up
     * leaves this screen.
     */
    public static boolean textselected;
    private LinearLayout seekbarlayout, text_seekbar_layout;
    private SeekBar seekbarshadow;
    private SharedPreferences pref;
    int i = 2;
    /**
     * Colour the picker dialog opens on; after each pick it holds the colour just chosen.
     */
    private int textstylecolor = Color.LTGRAY;
    /**
     * Shadow blur radius from the shadow slider, reused whenever the shadow is reapplied after a
     * colour change and on the sticker.
     */
    private int shadowprogress = 0;
private int count;
    LinearLayout listlinear;


    /**
     * Inflates the layout and installs the Toolbar as the support action bar, with home-as-up,
     * home and title shown so the Up arrow reaches onOptionsItemSelected.
     */
    private void setToolbar() {
        setContentView(R.layout.activity_text);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);

    }

    /**
     * Decodes a Base64 string to a Bitmap; any decoding exception yields null, so callers must
     * handle a null result.
     */
    public Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;

        }
    }

    /**
     * Both support action bar accessors go through the AppCompat delegate, which owns the Toolbar
     * installed in setToolbar.
     */
    @Override
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Runs super first so the activity finishes, then clears the active flag and plays the reverse
     * slide transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        textselected = false;
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    /**
     * Order matters here: setToolbar must run before getSupportActionBar is used for the custom OK
     * view below, and every view must be found before its listener is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setToolbar();
        textselected = true;
        setTitle("Enter Text");
        overridePendingTransition(R.anim.bottom_in, R.anim.top_in);
        pref = this.getSharedPreferences("swathi", Context.MODE_PRIVATE);
        pref.edit();

        alerttextview = (EditText) findViewById(R.id.textalertview);
        alertcolor = (Button) findViewById(R.id.coloralert);
        shadow = (Button) findViewById(R.id.textshadow);
        alertstyle = (Button) findViewById(R.id.stylealert);
        listlinear = (LinearLayout) findViewById(R.id.listlinear);
        alertsize = (Button) findViewById(R.id.textsize);
        text_seekbar_layout = (LinearLayout) findViewById(R.id.text_seekbar_layout);
        text_seekbar = (SeekBar) findViewById(R.id.text_seekbar);
        // The size button closes the font list and the shadow panel, then toggles the size panel
        // with a slide animation, but only when there is text.
        alertsize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sometext = alerttextview.getText().toString();
                Animation downtoup = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.layout_up);
                Animation uptodown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.layout_down);
                if (list1.getVisibility() == View.VISIBLE) {
                    list1.setVisibility(View.INVISIBLE);
                }
                if (seekbarlayout.getVisibility() == View.VISIBLE) {
                    seekbarlayout.setVisibility(View.INVISIBLE);
                    seekbarlayout.startAnimation(uptodown);
                }

                if (sometext.equals("")) {
                    Toast.makeText(TextActivity.this, "No Text Found", Toast.LENGTH_SHORT).show();
                } else if (!sometext.equals("")) {

                    if (text_seekbar_layout.getVisibility() == View.VISIBLE) {
                        text_seekbar_layout.setVisibility(View.INVISIBLE);
                        text_seekbar_layout.startAnimation(uptodown);
                    } else {
                        text_seekbar_layout.setVisibility(View.VISIBLE);
                        text_seekbar_layout.startAnimation(downtoup);
                    }
                }
            }
        });
        // Each slider move resizes the edit box (TextView.setTextSize takes sp), records the value
        // for measurement and saves it under the key seek with a synchronous commit.
        text_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                alerttextview.setTextSize(progress);
                textsize = progress;
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("seek", progress);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        list1 = (ListView) findViewById(R.id.listview);
        seekbarlayout = (LinearLayout) findViewById(R.id.seekbarlayout);
        seekbarshadow = (SeekBar) findViewById(R.id.seekbarshadow);
        LayoutInflater mInflater = LayoutInflater.from(this);
        // The custom action bar view holds the OK image, so okButton is looked up inside it and
        // not in the activity layout.
        View mCustomView = mInflater.inflate(R.layout.cust_action, null);
        getSupportActionBar().setCustomView(mCustomView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        mFont = Typeface.createFromAsset(getAssets(), "fonts/font8.ttf");
        alerttextview.setTypeface(mFont);
        okButton = (ImageView) mCustomView.findViewById(R.id.oktextn);
        // A touch listener rather than a click listener, so the OK image can show a pressed look
        // while the finger is down.
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    // Darkens the icon with a translucent black filter; returning true here is
                    // what makes the later UP or CANCEL event reach this listener.
                    case MotionEvent.ACTION_DOWN:
                        okButton.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                        return true;
                    // Both branches of UP fall through into the CANCEL case, so the pressed tint
                    // is cleared whether the text was empty or a sticker was made.
                    case MotionEvent.ACTION_UP:
                        sometext = alerttextview.getText().toString();
                        if (sometext.equals("")) {
                            Toast.makeText(TextActivity.this, "Please enter some text", Toast.LENGTH_SHORT).show();

                        } else if (!sometext.equals("")) {
                            textselected = true;
                            alerttextview.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            Paint paint = new Paint();
                            paint.setTypeface(mFont);
                            paint.setTextSize(textsize);
                            // Adding 0.5 before the int cast rounds to the nearest pixel; a
                            // measured width of 123.4 becomes 123 and 123.6 becomes 124.
                            // At size 0 the text measures 0, which Bitmap.createBitmap rejects.
                            int bitmap_width = Math.max(1, (int) (paint.measureText(sometext) + 0.5f)); // round
                            // Rounds the ascent to whole pixels and keeps it positive, so drawing
                            // at y = ascent puts the tops of the glyphs at row 0. For example,
                            // ascent -40.3 gives 40.8, cast to 40.
                            float ascent = (int) (-paint.ascent() + 0.5f);
                            // With ascent 40 and descent 10.2 the sum plus 0.5 is 50.7, giving
                            // height 50; the floor of 1 guards against a zero size.
                            int bitmap_height = Math.max(1, (int) (ascent + paint.descent() + 0.5f));


                            // This frame is 50 pixels taller than the tight bitmap: 40 + 10.2 + 50
                            // = 100.2, cast to 100.
                            Bitmap frame = Bitmap.createBitmap(bitmap_width,
                                    (int) (ascent + paint.descent() + 50), Bitmap.Config.ARGB_8888);
                            Bitmap bitmap = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(frame);
                            canvas.drawText(sometext, 0, ascent, paint);
                            Canvas canvas2 = new Canvas(bitmap);
                            canvas2.drawText(sometext, 0, ascent, paint);
                            ImageView sticker = new ImageView(getApplicationContext());
                            sticker.setImageBitmap(bitmap);
                            final StickerTextView textSticker = new StickerTextView(getApplicationContext());
                            // The sticker starts in a fixed 500 by 300 pixel box inside the main
                            // screen's FrameLayout container.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(500, 300);
                            textSticker.setLayoutParams(params);
                            // The sticker copies the edit box's current text, colour, face and
                            // shadow, so whatever the panels last applied is what gets placed.
                            textSticker.setText(alerttextview.getText().toString());
                            // getTextSize is in pixels and the sticker's setTextSize takes sp.
                            textSticker.setTextSize(StickerTextView.pixelsToSp(getApplicationContext(), alerttextview.getTextSize()));
                            textSticker.setTextColor(alerttextview.getCurrentTextColor());
                            textSticker.setTypeface(alerttextview.getTypeface());
                            // The shadow uses the same radius as the edit box, a 2 by 2 pixel
                            // offset, and the text colour itself as the shadow colour.
                            textSticker.setShadowLayer(shadowprogress, 2, 2, alerttextview.getCurrentTextColor());//(radius, dx ,dy,color)
                            textSticker.setOnTouchListener(new MultiTouchListener_text(getApplicationContext()));
                            // MainImageActivity's static views must already exist; the confirm
                            // layout is shown so the user can accept the placed sticker.
                            MainImageActivity.text_sticker_ok_layout.setVisibility(View.VISIBLE);

                            MainImageActivity.textsticker.addView(textSticker);

                            // Also records the sticker in the shared Constants.textrs list, so
                            // other code can reach every text sticker added.
                            Constants.textrs.add(textSticker);
                            // Removes the main image's touch listener, so touches go to the new
                            // sticker and not the image underneath.
                            MainImageActivity.mainimage.setOnTouchListener(null);
                            finish();
                        }
                    case MotionEvent.ACTION_CANCEL:
                        okButton.getDrawable().clearColorFilter();
                        break;
                }
                return true;
            }
        });

        // Built once here and kept in a field: full width, height wrapping the content.
        lParams = new RelativeLayout.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        // The shadow button closes the size panel, then toggles the shadow panel and hides the
        // font list, but only when there is text.
        shadow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                sometext = alerttextview.getText().toString();
                Animation downtoup = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.layout_up);
                Animation uptodown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.layout_down);
                if (text_seekbar_layout.getVisibility() == View.VISIBLE) {
                    text_seekbar_layout.setVisibility(View.INVISIBLE);
                    text_seekbar_layout.startAnimation(uptodown);
                }
                if (sometext.equals("")) {
                    Toast.makeText(TextActivity.this, "No Text Found", Toast.LENGTH_SHORT).show();
                } else if (!sometext.equals("")) {
                    if (list1.getVisibility() == View.VISIBLE) {
                        list1.setVisibility(View.INVISIBLE);
                    }
                    if (seekbarlayout.getVisibility() == View.INVISIBLE) {
                        seekbarlayout.setVisibility(View.VISIBLE);
                        seekbarlayout.startAnimation(downtoup);
                    } else {
                        seekbarlayout.setVisibility(View.INVISIBLE);
                        seekbarlayout.startAnimation(uptodown);
                    }
                }
            }
        });

        // Slider progress becomes the shadow radius, applied at once with a 2 by 2 offset in the
        // current text colour; progress 0 removes the shadow.
        seekbarshadow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (alerttextview != null) {
                    shadowprogress = progress;
                    alerttextview.setShadowLayer(shadowprogress, 2, 2, alerttextview.getCurrentTextColor());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The style button toggles the font list, closes both slider panels, and on every click
        // builds a new adapter and item listener for the list.
        alertstyle.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                sometext = alerttextview.getText().toString();
                Animation downtoup = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.layout_up);
                Animation uptodown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.layout_down);

                if (sometext.equals("")) {
                    Toast.makeText(TextActivity.this, "No Text Found", Toast.LENGTH_SHORT).show();
                } else if (!sometext.equals("")) {
                    if (list1.getVisibility() == View.INVISIBLE) {
                        list1.setVisibility(View.VISIBLE);

                    } else {
                        list1.setVisibility(View.INVISIBLE);

                    }
                    if (seekbarlayout.getVisibility() == View.VISIBLE) {
                        seekbarlayout.setVisibility(View.INVISIBLE);
                        seekbarlayout.startAnimation(uptodown);
                    }
                    if (text_seekbar_layout.getVisibility() == View.VISIBLE) {
                        text_seekbar_layout.setVisibility(View.INVISIBLE);
                        text_seekbar_layout.startAnimation(uptodown);
                    }

                    // Rows use the custom style_layout from the inner adapter; the
                    // simple_list_item_single_choice resource only goes to the superclass
                    // constructor.
                    final ArrayAdapter<String> adapter = new MyAdapter_For_Font_Style(TextActivity.this, android.R.layout.simple_list_item_single_choice, fontValues);
                    list1.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Maps a list position to a font asset; the position order matches the
                            // switch in MyAdapter_For_Font_Style, so a row applies the face it was
                            // drawn in.
                            switch (i) {
                                case 0: {
                                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font8.ttf");

                                    break;
                                }
                                case 1: {
                                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font2.ttf");
                                    ((TextView) view.findViewById(R.id.check1)).setTypeface(mFont);

                                    break;
                                }
                                case 2: {
                                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font3.ttf");

                                    break;
                                }
                                case 3: {
                                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font4.ttf");

                                    break;
                                }
                                case 4: {
                                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font105.ttf");

                                    break;
                                }
                                case 5: {
                                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font7.ttf");

                                    break;
                                }
                                case 6: {
                                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font1.ttf");

                                    break;
                                }
                                case 7: {
                                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font9.ttf");

                                    break;
                                }

                                default: {
                                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font1.ttf");
                                    break;
                                }
                            }
                            // The chosen face goes onto the edit box, and the OK handler copies it
                            // to the sticker from there.
                            alerttextview.setTypeface(mFont);
                        }
                    });
                }
            }
        });
        // The colour button opens the HSV picker on the last chosen colour, but only when there is
        // text.
        alertcolor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sometext = alerttextview.getText().toString();
                if (sometext.equals("")) {
                    Toast.makeText(TextActivity.this, "No Text Found", Toast.LENGTH_SHORT).show();
                } else if (!sometext.equals("")) {

                    HSVColorPickerDialog cpd = new HSVColorPickerDialog(TextActivity.this, textstylecolor, new HSVColorPickerDialog.OnColorSelectedListener() {

                        @Override
                        public void colorSelected(Integer color) {
                            // Clearing the paint's shader makes the plain colour show. The shadow
                            // is reapplied because its colour follows the text colour and would
                            // otherwise keep the old one.
                            alerttextview.setTextColor(color);
                            alerttextview.getPaint().setShader(null);
                            alerttextview.setShadowLayer(shadowprogress, 2, 2, alerttextview.getCurrentTextColor());
                            textstylecolor = color;

                        }
                    });
                    cpd.setTitle("Pick a Color");
                    cpd.show();
                }
            }
        });


    }

    /**
     * Up/Home goes through onBackPressed, so it clears textselected and plays the same exit
     * animation as the Back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * Font list adapter whose rows show each entry of fontValues drawn in its own face, with a
     * radio button that marks the chosen row.
     */
    public class MyAdapter_For_Font_Style extends ArrayAdapter {


        /**
         * Index of the checked row; each rebuild checks the radio only where the position equals
         * this value, so at most one row appears checked.
         */
        int selectedPosition = 0;
        private Context context;
        private TableRow click;


        public MyAdapter_For_Font_Style(Context context, int resource, String[] str) {
            super(context, resource, str);
            this.context = context;

        }

        /**
         * The drop-down and the normal list both get the same custom row.
         */
        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a new row on every call instead of reusing convertView. The activity's
         * main_text field is pointed at this row's label, and its tag and text come from
         * fontValues at the same position.
         */
        public View getCustomView(final int position, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            final View row = inflater.inflate(R.layout.style_layout, parent, false);
            main_text = (TextView) row.findViewById(R.id.check1);
            main_text.setTextColor(Color.WHITE);
            click = (TableRow) row.findViewById(R.id.click);
            final RadioButton rb = (RadioButton) row.findViewById(R.id.radiobutton);
            rb.setChecked(position == selectedPosition);
            rb.setTag(fontValues[position]);
            main_text.setText(fontValues[position]);
            list1.invalidate();
            // Loads the face for this position and draws the row's label in it, so each entry
            // previews its own font; the same face is assigned to mFont along the way.
            switch (position) {
                case 0: {
                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font8.ttf");
                    main_text.setTypeface(mFont);
                    break;
                }
                case 1: {
                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font2.ttf");
                    main_text.setTypeface(mFont);
                    break;
                }
                case 2: {
                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font3.ttf");
                    main_text.setTypeface(mFont);

                    break;
                }
                case 3: {
                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font4.ttf");
                    main_text.setTypeface(mFont);

                    break;
                }
                case 4: {
                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font105.ttf");
                    main_text.setTypeface(mFont);
                    break;
                }
                case 5: {
                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font7.ttf");
                    main_text.setTypeface(mFont);
                    break;
                }
                case 6: {
                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font1.ttf");
                    main_text.setTypeface(mFont);
                    break;
                }
                case 7: {
                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font9.ttf");
                    main_text.setTypeface(mFont);
                    break;
                }
                default: {
                    mFont = Typeface.createFromAsset(getAssets(), "fonts/font8.ttf");
                    main_text.setTypeface(mFont);
                    break;
                }
            }
            // Tapping the label unchecks then checks the radio, so the checked branch runs. It
            // records the position, applies that face to the edit box and rebuilds the list so
            // only this radio stays checked.
            main_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    rb.setChecked(false);
                    rb.setChecked(true);
                    if (rb.isChecked()) {
                        selectedPosition = position;
                        switch (position) {
                            case 0: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font8.ttf");
                                break;
                            }
                            case 1: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font2.ttf");
                                break;
                            }
                            case 2: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font3.ttf");
                                ((TextView) row.findViewById(R.id.check1)).setTypeface(mFont);
                                break;
                            }
                            case 3: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font4.ttf");
                                break;
                            }
                            case 4: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font105.ttf");
                                break;
                            }
                            case 5: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font7.ttf");
                                break;
                            }
                            case 6: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font1.ttf");
                                break;
                            }
                            case 7: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font9.ttf");
                                break;
                            }
                            default: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font8.ttf");
                                break;
                            }
                        }
                        alerttextview.setTypeface(mFont);
                    } else {
                        selectedPosition = 0;
                    }
                    notifyDataSetChanged();
                }
            });
            // Giving the TableRow a listener makes it clickable; a tap on it does nothing.
            click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // A RadioButton is already checked by the time its click listener runs, so a tap
            // records the position, loads the matching face and applies it to the edit box.
            rb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (rb.isChecked()) {
                        selectedPosition = position;
                        switch (position) {
                            case 0: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font8.ttf");
                                break;
                            }
                            case 1: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font2.ttf");
                                break;
                            }
                            case 2: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font3.ttf");
                                ((TextView) row.findViewById(R.id.check1)).setTypeface(mFont);

                                break;
                            }
                            case 3: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font4.ttf");
                                break;
                            }
                            case 4: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font105.ttf");
                                break;
                            }
                            case 5: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font7.ttf");
                                break;
                            }
                            case 6: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font1.ttf");
                                break;
                            }
                            case 7: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font9.ttf");
                                break;
                            }
                            default: {
                                mFont = Typeface.createFromAsset(getAssets(), "fonts/font8.ttf");
                                break;
                            }
                        }
                        alerttextview.setTypeface(mFont);

                    } else {
                        selectedPosition = 0;
                    }
                    // Rebuilding the rows makes every radio reflect selectedPosition, which
                    // unchecks any row chosen before.
                    notifyDataSetChanged();
                }
            });

            return row;
        }


    }
}
