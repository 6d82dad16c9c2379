/*
 * Settings screen for the wallpaper, built from the wallpaper_setting XML, with a toolbar whose
 * back arrow closes it. It listens to the default preferences and shows the animation-type and
 * particle-count entries in the love_key category only while symbolheart is checked. It adds or
 * removes those entries as the checkbox changes. Clicking defbg opens the system screen for this
 * wallpaper service, or on older platforms the general live-wallpaper chooser with a custom toast.
 */
package bramevia.crazy_photo_editor;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import bramevia.crazy_photo_editor.serviceanimations.ImageListPreference;
import bramevia.crazy_photo_editor.serviceanimations.SeekBarDialogPreference;

public class FaceChangerSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Toolbar.OnMenuItemClickListener, Html.ImageGetter {
	/**
	 * Particle cap per list, shared with the wallpaper engine through this static field. The
	 * engine sets it from bubblenumber when it starts and reads it on every frame and touch. Being
	 * static, it is shared only within one process.
	 */
	public static int bubblecount1 = 10;

	SharedPreferences pref;

	CheckBoxPreference animation;
	SeekBarDialogPreference hcount;
	ImageView image;
	PreferenceCategory heart;
	public Handler h;

	private ImageListPreference animationtype;

	private void setLeafFallingSpeedSummary(String s) {
	}

	private void setLeafNumberSummary(String s) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@SuppressWarnings("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wallpaper_setting);
		setContentView(R.layout.preference_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Settings");
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener stays registered until onDestroy removes it.
		pref.registerOnSharedPreferenceChangeListener(this);
		setLeafNumberSummary(Integer.toString(pref.getInt("fishnumber", 30)));
		setLeafFallingSpeedSummary(Integer.toString(pref.getInt("fishspeed", 20)));

		animation = (CheckBoxPreference) findPreference("symbolheart");

		animationtype = (ImageListPreference) findPreference("Heart_direction");

		hcount = (SeekBarDialogPreference) findPreference("bubblenumber");

		heart = (PreferenceCategory) findPreference("love_key");
		defbg = findPreference("defbg");
		defbg.setOnPreferenceClickListener(this);

		// Makes the visible entries match the saved checkbox state at start. Later changes arrive
		// through onSharedPreferenceChanged.
		if (pref.getBoolean("symbolheart", true)) {
			heart.addPreference(animationtype);
			heart.addPreference(hcount);
		} else {
			heart.removePreference(animationtype);
			heart.removePreference(hcount);
		}
	}

	@Override
	protected void onDestroy() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(FaceChangerSettingsActivity.this);
		p.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home id is the toolbar's up button, and it is handled as a back press.
		case android.R.id.home: {
			onBackPressed();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private Preference defbg;

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Above ICE_CREAM_SANDWICH_MR1, the intent names FaceChangerService by package and
		// canonical class name, so the system opens that wallpaper directly. Older versions get
		// the general chooser, with the toast shown before it opens.
		if (preference == defbg) {

			Intent intent = new Intent();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				String packageLwp = FaceChangerService.class.getPackage().getName();
				String classLwp = FaceChangerService.class.getCanonicalName();
				intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(packageLwp, classLwp));
			} else {
				intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				LayoutInflater inflater = getLayoutInflater();
				View nLayout = inflater.inflate(R.layout.my_toast, (ViewGroup) findViewById(R.id.custom_toast_layout));
				Toast toast = new Toast(getApplicationContext());
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setView(nLayout);
				toast.show();
			}
			// Request code 0; onActivityResult does nothing with the result.
			startActivityForResult(intent, 0);

		}
		// Returns true for every preference, which marks the click as handled.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		boolean symb;

		// Only symbolheart is handled, and any exception while adding or removing the entries is
		// dropped.
		if (key.equals("symbolheart")) {
			try {
				symb = sharedPreferences.getBoolean("symbolheart", true);
				if (symb) {

					heart.addPreference(animationtype);
					heart.addPreference(hcount);
				} else {

					heart.removePreference(animationtype);
					heart.removePreference(hcount);
				}
			} catch (Exception e) {

			}
		}
	}

	@Override
	public Drawable getDrawable(String source) {
		return null;
	}
}
