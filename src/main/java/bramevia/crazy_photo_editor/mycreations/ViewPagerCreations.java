/*
 * Pages through the saved creations one full-screen image at a time. The share and wallpaper
 * buttons act on the page shown. The file list is read once, from LaunchActivity.creationFiles, in
 * the same newest-first order as the home grid, so the index tapped there opens the same file.
 * Pages are decoded at screen size when the pager asks for them and removed when it drops them.
 * Sharing builds a dialog of apps that accept images. The wallpaper button stores the shown image
 * in preferences, then opens FaceChangerSettingsActivity.
 */
package bramevia.crazy_photo_editor.mycreations;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bramevia.crazy_photo_editor.FaceChangerSettingsActivity;
import bramevia.crazy_photo_editor.R;
import bramevia.crazy_photo_editor.Sharing.SharingImg;
import bramevia.crazy_photo_editor.homepage.CreationsImageAdapter;
import bramevia.crazy_photo_editor.homepage.LaunchActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Swipes through all creations, starting at the one tapped on the home screen; shares the shown
 * one or sets it as the live wallpaper's image.
 */
public class ViewPagerCreations extends AppCompatActivity {

	private ViewPager pager;
	/**
	 * Fixed at onCreate; pages and both buttons index it by pager position.
	 */
	private File[] creations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager_creations);

		// The order matches the home grid, so a position from there names the same file as long as
		// the folder hasn't changed since.
		creations = LaunchActivity.creationFiles();
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		pager = (ViewPager) findViewById(R.id.creations_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// Zero creations give no pages; both buttons check for that case.
				return creations.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is its ImageView itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView img = new ImageView(ViewPagerCreations.this);
				// The image is decoded at least screen size on each side. A failed decode leaves
				// an empty ImageView.
				img.setImageBitmap(LaunchActivity.decodeFile(creations[position].getAbsolutePath(), dm.widthPixels, dm.heightPixels));
				container.addView(img);
				return img;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the view when the pager drops the page lets its bitmap be freed.
				container.removeView((View) object);
			}
		});
		// ViewPager clamps an out-of-range index to the first or last page.
		pager.setCurrentItem(CreationsImageAdapter.value);

		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards the empty list, where getCurrentItem is 0 and indexing would fail.
				if (creations.length > 0) {
					share(creations[pager.getCurrentItem()]);
				}
			}
		});

		findViewById(R.id.set_wallpaper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (creations.length == 0) {
					return;
				}
				// On a 1080x1920 screen, a 4000x3000 file keeps sample 1, since 1500 is less than
				// 1920. It is decoded whole, then scaled.
				Bitmap b = LaunchActivity.decodeFile(creations[pager.getCurrentItem()].getAbsolutePath(), dm.widthPixels, dm.heightPixels);
				if (b == null) {
					return;
				}
				// Scales to exactly the screen size, ignoring the aspect ratio.
				Bitmap scaled = Bitmap.createScaledBitmap(b, dm.widthPixels, dm.heightPixels, true);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				scaled.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
				SharedPreferences.Editor editor = getSharedPreferences("user_prefs", 0).edit();
				// SharedPreferences holds strings, not byte arrays, so the JPEG bytes are stored
				// as Base64 text under "bgimage".
				editor.putString("bgimage", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
				// commit writes before returning, so the value is saved before the settings screen
				// starts.
				editor.commit();
				Toast.makeText(ViewPagerCreations.this, "Image set for the live wallpaper", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(ViewPagerCreations.this, FaceChangerSettingsActivity.class));
			}
		});
	}

	/** Lists the apps that take an image; the chosen one gets the file. */
	private void share(final File file) {
		PackageManager pm = getPackageManager();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/*");
		List<ResolveInfo> infos = pm.queryIntentActivities(send, 0);
		final ArrayList<SharingImg> apps = new ArrayList<SharingImg>();
		for (ResolveInfo ri : infos) {
			// activityInfo.name is the activity class name; together with packageName it makes the
			// ComponentName used later.
			apps.add(new SharingImg(ri.loadIcon(pm), ri.loadLabel(pm).toString(), ri.activityInfo.name, ri.activityInfo.packageName));
		}
		if (apps.isEmpty()) {
			Toast.makeText(this, "No app to share with", Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayAdapter<SharingImg> adapter = new ArrayAdapter<SharingImg>(this, R.layout.share_row, apps) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused; only the icon and title change.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.share_row, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.share_icon)).setImageDrawable(getItem(position).getDrawable());
				((TextView) convertView.findViewById(R.id.share_title)).setText(getItem(position).getTitle());
				return convertView;
			}
		};
		new AlertDialog.Builder(this).setTitle("Share via").setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharingImg app = apps.get(which);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("image/*");
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				i.setComponent(new ComponentName(app.getPackageName(), app.getName()));
				startActivity(i);
			}
		}).show();
	}
}
