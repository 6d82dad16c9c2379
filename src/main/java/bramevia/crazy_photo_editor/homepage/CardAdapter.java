/*
 * Backs the home-screen grid of LaunchActivity. Tile 0 is a camera tile, the last tile is a More
 * tile that opens the system gallery picker, and each tile between shows a MyBitmap and opens
 * MainImageActivity with its path. getView picks each tile's role by position and draws the camera
 * and More tiles onto fresh image_w-square bitmaps. Every launch goes through
 * context.startActivityForResult, so results come back to LaunchActivity with request code 1, 42
 * or 429. Before opening the camera, the code checks permissions and, if any is missing, goes
 * through requestPermission, which either asks the system directly or first shows an explanatory
 * dialog.
 */
package bramevia.crazy_photo_editor.homepage;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bramevia.crazy_photo_editor.MainImageActivity;
import bramevia.crazy_photo_editor.R;
import bramevia.crazy_photo_editor.stickerfragment.Constants;

import java.io.File;
import java.util.ArrayList;

import static bramevia.crazy_photo_editor.homepage.LaunchActivity.adCount;
import static bramevia.crazy_photo_editor.homepage.LaunchActivity.interstitial;
import static bramevia.crazy_photo_editor.homepage.LaunchActivity.timeCompleted;
import static bramevia.crazy_photo_editor.stickerfragment.Constants.image_w;

public class CardAdapter extends BaseAdapter implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * The hosting activity: it inflates views, starts activities for results and is passed to
	 * every permission request.
	 */
	private final LaunchActivity context;
	private final ArrayList<MyBitmap> images;
	/**
	 * Explanation dialog from requestPermission, kept as a field so its click listeners can
	 * dismiss it.
	 */
	private Dialog dialog;
    /**
     * Sets the dialog wording and whether Not now shows a toast: 0 gives the save-and-get text
     * with no toast, 1 gives the get-only text plus the toast, and any other value gives the
     * get-only text with no toast.
     */
    int permissionval=0;

	public CardAdapter(LaunchActivity context, ArrayList<MyBitmap> images) {
		super();
		this.context = context;
		this.images = images;

	}

    /**
     * When no rationale is due for any of the three permissions, as on a first request, the system
     * prompt appears at once. Otherwise the custom dialog explains the need, and its Continue
     * button makes the same request with code 0.
     */
    private void requestPermission() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 0);
        } else {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.permissions_dialog);
            TextView dialog_notnow = (TextView) dialog.findViewById(R.id.notnow);
            TextView dialog_text = (TextView) dialog.findViewById(R.id.dialogtext);
            if (permissionval == 0) {
                dialog_text.setText("To Save images and get Photos on your device, allow Crazy Photo Editor to Access photos");
            } else {
                dialog_text.setText("To Get Photos from your device, allow Crazy Photo Editor to Access photos");
            }
            TextView dialog_continue = (TextView) dialog.findViewById(R.id.continue1);
            dialog_notnow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (permissionval == 1) {
                        Toast.makeText(context, "Sorry.. Images cannot be retrieved, please allow storage permission in app settings, to see images", Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            });
            dialog_continue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 0);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public MyBitmap getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates only for a new row and caches its ImageView in the tag, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.image_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The size is reapplied on every bind, recycled or not, making each tile an image_w by
		// image_w square centered in its parent.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				image_w, image_w);
		params.gravity = Gravity.CENTER;
		holder.img.setLayoutParams(params);

		final MyBitmap item = getItem(position);
		Bitmap bitmap;
		// A null item leaves the view as inflated or recycled, without rebinding its image or
		// click listener.
		if (item != null) {

			// Position 0 is always the camera tile, even when it is also the last one, so a
			// one-item list shows no More tile.
			switch (position) {
			case 0:

				// The item's bitmap is shrunk into a centered square of side 2 * image_w / 5 on a
				// transparent canvas. With image_w 480 it fills 144..336 on both axes, and CENTER
				// keeps the result unscaled.
				bitmap = Bitmap.createBitmap(image_w, image_w,
						Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Bitmap temp = item.getBitmap();
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setAntiAlias(true);

				if (temp != null) {
					canvas.drawBitmap(temp, new Rect(0, 0, temp.getWidth(),
							temp.getHeight()), new Rect(canvas.getWidth() / 2
							- image_w / 5, canvas.getHeight() / 2 - image_w
							/ 5, canvas.getWidth() / 2 + image_w / 5,
							canvas.getHeight() / 2 + image_w / 5), paint);
				}

				holder.img.setImageBitmap(bitmap);
				holder.img.setScaleType(ScaleType.CENTER);

				holder.img.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
                        // Only write-storage and camera are checked here. If either is missing,
                        // the prompt or dialog appears and this tap ends without opening the
                        // camera.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermission();
                            return;
                        }
                        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                            // If building the output file throws, the stack trace is printed and
                            // the camera still starts, only without EXTRA_OUTPUT.
                            try {
                                File dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + Constants.PROJECT_FOLDER + "/source file");
                                dir.mkdirs();
                                // The capture goes to one fixed file name in the project's source
                                // folder, so each new shot replaces the last.
                                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, "temp_funny_face.jpg")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The result arrives in LaunchActivity.onActivityResult with request
                            // code 1.
                            context.startActivityForResult(i, 1);
                        } else {
                            // Reached when the package manager reports no camera feature.
                            Toast.makeText(context, "camera has been used by some other applications please close them ", Toast.LENGTH_LONG).show();
                        }
					}
				});
                break;
			default:
				// Middle positions show the stored bitmap cropped to fill the square, and only the
				// last position becomes the More tile.
				if (position < getCount() - 1) {
					holder.img.setImageBitmap(item.getBitmap());
					holder.img.setScaleType(ScaleType.CENTER_CROP);
					holder.img.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(context,MainImageActivity.class);
							// The editor gets the item's path under "path" and isfrom set to 1,
							// and its result returns with request code 42.
							i.putExtra("path",item.getPath());
                            i.putExtra("isfrom",1);
							context.startActivityForResult(i, 42);
							// Show the interstitial only at the allowed ad slots
							if ((!timeCompleted && adCount == 0)
									|| (timeCompleted && adCount > 0)) {
								// If the ad has not finished loading, nothing is shown and the
								// editor still opens.
								if (interstitial.isLoaded()) {
									interstitial.show();
								}
							}
						}
					});
				} else {
					Bitmap logo = BitmapFactory.decodeResource(
							context.getResources(), R.mipmap.moreapps_fc);
					Bitmap bit = Bitmap.createBitmap(image_w, image_w,
							Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(bit);
					if (logo != null) {
						// The logo box is 2 * image_w / 5 wide but ends image_w / 6 below center,
						// so it is shorter than it is wide. With image_w 480 it spans x 144..336
						// and y 144..320.
						c.drawBitmap(
								logo,
								new Rect(0, 0, logo.getWidth(), logo.getHeight()),
								new Rect(c.getWidth() / 2 - image_w / 5, c
										.getHeight() / 2 - image_w / 5, c.getWidth() / 2
										+ image_w / 5, c.getHeight() / 2
										+ image_w / 6), null);
					}
					Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
					p.setColor(Color.WHITE);
					// Text size scales with tile width: 48 at image_w 480. Integer division rounds
					// down, so image_w 300 gives 30.
					p.setTextSize(image_w * 16 * 3 / 480);
					p.setTextAlign(Align.CENTER);
					// Centered horizontally, with the baseline image_w / 4 below center (360 at
					// image_w 480), below the logo.
					c.drawText("More", c.getWidth() / 2, c.getHeight() / 2
							+ image_w / 4, p);
					holder.img.setImageBitmap(bit);
					holder.img.setScaleType(ScaleType.CENTER);
					holder.img.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent pickIntent = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							// Opens the system image picker, and the chosen image returns with
							// request code 429.
							context.startActivityForResult(pickIntent, 429);

						}
					});
				}
				break;

			}

		}
		return convertView;
	}

	static class ViewHolder {
		public ImageView img;
	}
}
