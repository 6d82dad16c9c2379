/*
 * Builds the home screen from two image folders. onCreate sets the thumbnail side to a third of
 * the screen width, resets the one-minute flag and its timer, and fills both grids. The photo grid
 * holds a camera tile, the newest camera photos and an empty closing tile. The creations grid
 * holds the newest saved creations. Both lists come from newestImages and are shrunk by thumbnail,
 * which uses decodeFile. onActivityResult sends a camera shot or a picked image to the editor, and
 * reloads the creations when the editor returns.
 */
package bramevia.crazy_photo_editor.homepage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

import bramevia.crazy_photo_editor.MainImageActivity;
import bramevia.crazy_photo_editor.R;
import bramevia.crazy_photo_editor.stickerfragment.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Home screen: the photo grid (camera tile, recent camera photos, "More") and the creations grid.
 */
public class LaunchActivity extends AppCompatActivity {

	/**
	 * Each onCreate sets this false and posts a runnable that sets it true 60000 ms later. Being
	 * static, it is shared by everything that reads it.
	 */
	public static boolean timeCompleted;
	public static int adCount;
	public static InterstitialAd interstitial;

	/**
	 * Cap on camera photos, so the photo grid has at most nine tiles: the camera tile, seven
	 * photos and the closing tile.
	 */
	static final int MAX_PHOTOS = 7;
	/**
	 * Cap on creation tiles; when there are more files than this, the adapter is told so.
	 */
	static final int MAX_CREATIONS = 4;

	private MyGridView photoGrid, creationsGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);

		// Square thumbnail side; a 1080-pixel-wide screen gives 360. It must be set before
		// loadPhotos and loadCreations, because thumbnail reads it.
		Constants.image_w = getResources().getDisplayMetrics().widthPixels / 3;
		interstitial = new InterstitialAd(this);
		timeCompleted = false;
		// The Handler is created on the main thread, so the runnable runs there. Every onCreate
		// posts a new one-minute runnable.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				timeCompleted = true;
			}
		}, 60000);

		photoGrid = (MyGridView) findViewById(R.id.photo_grid);
		creationsGrid = (MyGridView) findViewById(R.id.creations_grid);
		// The grids must be found before loading, since both loaders set an adapter on them.
		loadPhotos();
		loadCreations();
	}

	private void loadPhotos() {
		ArrayList<MyBitmap> list = new ArrayList<MyBitmap>();
		// The camera tile has no path, which sets it apart from the photo tiles.
		list.add(new MyBitmap(null, BitmapFactory.decodeResource(getResources(), R.mipmap.camera)));
		// The list is newest first, so the loop keeps the seven most recent photos. A missing
		// folder gives an empty array, which leaves only the camera tile and the closing tile.
		File[] photos = newestImages(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"));
		for (int i = 0; i < photos.length && i < MAX_PHOTOS; i++) {
			list.add(new MyBitmap(photos[i].getAbsolutePath(), thumbnail(photos[i].getAbsolutePath())));
		}
		// A tile with neither path nor bitmap closes the list after the photos.
		list.add(new MyBitmap(null, null));
		photoGrid.setAdapter(new CardAdapter(this, list));
	}

	private void loadCreations() {
		File[] creations = creationFiles();
		ArrayList<MyBitmap> list = new ArrayList<MyBitmap>();
		for (int i = 0; i < creations.length && i < MAX_CREATIONS; i++) {
			list.add(new MyBitmap(creations[i].getAbsolutePath(), thumbnail(creations[i].getAbsolutePath())));
		}
		// The flag is true only past four files; six creations give four tiles and true.
		creationsGrid.setAdapter(new CreationsImageAdapter(this, list, creations.length > MAX_CREATIONS));
	}

	/** The saved creations, newest first; ViewPagerCreations pages through them in this order. */
	public static File[] creationFiles() {
		return newestImages(new File(Environment.getExternalStorageDirectory(), Constants.PROJECT_FOLDER));
	}

	/** Image files (not folders) of dir, newest first. */
	static File[] newestImages(File dir) {
		// listFiles returns null when the folder is missing or can't be listed; that case becomes
		// an empty array.
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		ArrayList<File> images = new ArrayList<File>();
		for (File f : files) {
			// The name is lowercased so that ".JPG" or ".PNG" also match.
			String name = f.getName().toLowerCase();
			if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
				images.add(f);
			}
		}
		File[] sorted = images.toArray(new File[images.size()]);
		Arrays.sort(sorted, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Arguments are reversed for descending lastModified, newest first; Long.compare
				// avoids the overflow a subtraction could give.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return sorted;
	}

	/** Decodes path at about w x h, never below it (inSampleSize a power of two). */
	public static Bitmap decodeFile(String path, int w, int h) {
		// Decodes in two passes: first the bounds only, then the pixels. inSampleSize doubles
		// while both halved sides still reach the target. For 4000x3000 and 360x360 it goes 2, 4,
		// 8 (500x375), then stops, since 250 is less than 360.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inSampleSize = 1;
		while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h) {
			o.inSampleSize *= 2;
		}
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, o);
	}

	private Bitmap thumbnail(String path) {
		// The decode is at least image_w on each side, then center-cropped to an exact square. A
		// file that can't be decoded gives a null bitmap for its tile.
		Bitmap b = decodeFile(path, Constants.image_w, Constants.image_w);
		if (b == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(b, Constants.image_w, Constants.image_w);
	}

	private void openEditor(String path, int isfrom) {
		Intent i = new Intent(this, MainImageActivity.class);
		i.putExtra("path", path);
		i.putExtra("isfrom", isfrom);
		// Request code 42 makes onActivityResult reload the creations when the editor returns,
		// whatever its result code.
		startActivityForResult(i, 42);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The working copies that the editor opens live in this folder under the project folder.
		File sourceDir = new File(Environment.getExternalStorageDirectory(), Constants.PROJECT_FOLDER + "/source file");
		// Code 1 with OK opens the editor on temp_funny_face.jpg in the source folder, with isfrom
		// 0.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			openEditor(new File(sourceDir, "temp_funny_face.jpg").getAbsolutePath(), 0);
		} else if (requestCode == 429 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				// The folder must exist before the copy is written.
				sourceDir.mkdirs();
				File copy = new File(sourceDir, "temp_gallery_image.jpg");
				// The picked content URI is copied to a file because the editor takes a path. Each
				// pick overwrites the previous copy.
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(copy);
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				out.close();
				openEditor(copy.getAbsolutePath(), 2);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Could not open the picked image", Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 42) {
			loadCreations();
		}
	}
}
