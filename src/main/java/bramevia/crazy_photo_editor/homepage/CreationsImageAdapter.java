/*
 * Binds the user's saved creations into LaunchActivity's grid as image_w squares. Tapping a tile
 * stores its position in the static value, keeping positions 0 to 3 and turning any other into 0.
 * It then opens ViewPagerCreations with request code 42 and may show the interstitial. When
 * show_more is set, the last tile also gets an overlaid More image, drawn on a solid fill, that
 * opens the same screen with value 0.
 */
package bramevia.crazy_photo_editor.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import bramevia.crazy_photo_editor.R;
import bramevia.crazy_photo_editor.mycreations.ViewPagerCreations;

import java.util.ArrayList;

import static bramevia.crazy_photo_editor.homepage.LaunchActivity.adCount;
import static bramevia.crazy_photo_editor.homepage.LaunchActivity.interstitial;
import static bramevia.crazy_photo_editor.homepage.LaunchActivity.timeCompleted;
import static bramevia.crazy_photo_editor.stickerfragment.Constants.image_w;

public class CreationsImageAdapter extends BaseAdapter {
	private LaunchActivity mContext;
	ArrayList<MyBitmap> mMobileValues;
	/**
	 * Fixed at construction. When false, this adapter never touches the more view, so it keeps
	 * whatever visibility the layout gives it.
	 */
	private final boolean show_more;
	/**
	 * Shared by all instances and readable from other classes. Each tap writes it just before the
	 * creations screen starts.
	 */
	public static int value;
	public CreationsImageAdapter(LaunchActivity context,
			ArrayList<MyBitmap> items, boolean shw_more) {
		mContext = context;
		mMobileValues = items;
		show_more = shw_more;
	}

	@Override
	public int getCount() {
		return mMobileValues.size();
	}

	@Override
	public MyBitmap getItem(int position) {
		return mMobileValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// New rows inflate creation_item against parent without attaching it, and cache both image
		// views in the tag.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.creation_item, parent,
					false);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.creation_img);
			holder.more = (ImageView) convertView.findViewById(R.id.more);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MyBitmap item = getItem(position);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				image_w, image_w);
		// Both views share one params object sized image_w square, so the More image covers the
		// creation beneath it exactly.
		holder.img.setLayoutParams(params);
		holder.more.setLayoutParams(params);
		holder.img.setImageBitmap(item.getBitmap());
		holder.img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Positions 0 to 3 map to themselves and any later position maps to 0. Position 5,
				// for example, opens with value 0.
				switch (position) {
				case 0:
					value = 0;
					break;
				case 1:
					value = 1;
					break;
				case 2:
					value = 2;
					break;
				case 3:
					value = 3;
					break;

				default:
					value = 0;
					break;

				}
				Intent i = new Intent(mContext, ViewPagerCreations.class);
				mContext.startActivityForResult(i, 42);
				// Show the interstitial only at the allowed ad slots
				if ((!timeCompleted && adCount == 0)
						|| (timeCompleted && adCount > 0)) {
					if (interstitial.isLoaded()) {
						interstitial.show();
					}
				}
			}
		});

		
		if (show_more) {
			// Only the final position draws the More image. When show_more is false, recycled
			// views never reach this block.
			if (position == getCount() - 1) {
				Bitmap bit = Bitmap.createBitmap(image_w, image_w,
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bit);
				// The opaque fill hides the creation drawn in img behind it.
				c.drawColor(Color.argb(255, 48, 60, 179));
				Bitmap logo = BitmapFactory.decodeResource(
						mContext.getResources(), R.mipmap.moreapps_fc);
				if (logo != null) {
					// The logo box is 2 * image_w / 5 wide and runs from image_w / 5 above center
					// to image_w / 6 below it.
					c.drawBitmap(
							logo,
							new Rect(0, 0, logo.getWidth(), logo.getHeight()),
							new Rect(c.getWidth() / 2 - image_w / 5, c.getHeight() / 2
									- image_w / 5, c.getWidth() / 2 + image_w / 5,
									c.getHeight() / 2 + image_w / 6), null);
				}
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setColor(Color.WHITE);
				// 48 at image_w 480, rounded down by integer division.
				p.setTextSize(image_w * 16 * 3 / 480);
				p.setTextAlign(Align.CENTER);
				c.drawText("More", c.getWidth() / 2, c.getHeight() / 2 + image_w
						/ 4, p);
				holder.more.setImageBitmap(bit);
				holder.more.setVisibility(View.VISIBLE);
				holder.more.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Always resets value to 0 before opening, unlike the per-position mapping
						// on img.
						value = 0;
						Intent i = new Intent(mContext, ViewPagerCreations.class);
						mContext.startActivityForResult(i, 42);
						if ((!timeCompleted && adCount == 0)
								|| (timeCompleted && adCount > 0)) {
							if (interstitial.isLoaded()) {
								interstitial.show();
							}
						}
					}
				});
			} else {
				// A recycled last tile hides its More image, so taps reach img again.
				holder.more.setVisibility(View.GONE);
			}

		}
		return convertView;
	}

	static class ViewHolder {
		ImageView more;
		ImageView img;
	}

}
