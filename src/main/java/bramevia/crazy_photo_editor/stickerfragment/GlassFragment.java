/*
 * Shows a grid of glasses stickers and lets the user pick one or download more. Nine built-in
 * drawables are listed first, then any image files already saved in the sticker folder on external
 * storage. The download button asks a JSON endpoint for the sticker list, keeps only ids with no
 * saved file yet, and hands them to an AsyncTask that writes each one to the folder and adds it to
 * the shared list that the grid adapter reads. Tapping a sticker stores its group id and grid
 * position in shared preferences and closes the hosting activity.
 */
package bramevia.crazy_photo_editor.stickerfragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import bramevia.crazy_photo_editor.MainImageActivity;
import bramevia.crazy_photo_editor.R;
import bramevia.crazy_photo_editor.TextActivity;
import bramevia.crazy_photo_editor.stickerdownlaod.CheckNetwork;
import bramevia.crazy_photo_editor.stickerdownlaod.FaceChangerApplication;
import bramevia.crazy_photo_editor.stickerdownlaod.ImageEntity;
import bramevia.crazy_photo_editor.stickerdownlaod.MyImage;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlassFragment extends Fragment {
	/**
	 * JSON array keys, indexed by group position in step with storageImages; only index 0 is
	 * filled, so gropNum stays 0.
	 */
	private ArrayList<String> jsonUrlsList;
	private ProgressDialog dialog;
	private ImageButton download_spects;

	private GlassesFragmentAdapter glassFragmentAdapter;
	private RelativeLayout download_button_layout_spects;

	/**
	 * Nine built-in stickers; they always take grid positions 0 to 8, ahead of any saved files.
	 */
	private static Integer[] glasses_id = { R.mipmap.spects1, R.mipmap.spects2, R.mipmap.spects3, R.mipmap.spects4, R.mipmap.spects5, R.mipmap.spects6, R.mipmap.spects7,
			R.mipmap.spects8, R.mipmap.spects9 };

	private ArrayList<MyImage> images;
	private CheckNetwork checkNetwork;
	private String stickerUrl = "http://www.sticker-host.example/crazy_photo_editor/stickers.json";
	/**
	 * Group whose JSON key and folder are used; onlineStickersDownload sets it and the download
	 * task reads it to pick the target folder.
	 */
	private int gropNum = 0;
	/**
	 * Reused for every request: cleared on each response and then passed by reference to the
	 * download task.
	 */
	private ArrayList<ImageEntity> entity = new ArrayList<ImageEntity>();
	/**
	 * Folder paths relative to the external storage root, each starting with a slash so plain
	 * concatenation forms the full path.
	 */
	ArrayList<String> storageImages;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkNetwork = new CheckNetwork();
		// The json files names
		storageImages = new ArrayList<String>();
		jsonUrlsList = new ArrayList<String>();
		jsonUrlsList.add("spects");

		// The folder names
		storageImages.add("/crazy_photo_editor/.spects");

		images = new ArrayList<MyImage>();
		// Must run after both lists are filled, since it reads storageImages.get(0) to load saved
		// files.
		setPredefined();

	}

	/**
	 * This function centrally means,finding the image sampling bitmap size.
	 * 
	 * @param imgWidth
	 *            Width of the current image
	 * @param imgHeight
	 *            Height of the current image.
	 * @return sample size of that perticular image.
	 */
	private int calculate(int imgWidth, int imgHeight) {
		final int stickerWidth = 250;
		final int stickerHeight = 250;
		int sample = 1;
		int heightRatio = 0, widthRatio = 0;
		// Initially sample value will be 1 for any image as both of its width &
		// height is not less than required.
		while ((imgWidth > stickerWidth) || (imgHeight > stickerHeight)) {
			widthRatio = imgWidth / 2;
			heightRatio = imgHeight / 2;
			sample *= 2;
			imgWidth = widthRatio;
			imgHeight = heightRatio;
		}
		return sample;
	}

	private Bitmap iconSize(String imgpath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only reads the image bounds into options, so no pixels are loaded
		// before the sample size is known.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgpath, options);
		int inSampleSize = calculate(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(imgpath, options);
	}

	private void onlineStickersDownload(String url, final int group_pos) {
		gropNum = group_pos;
		if (checkNetwork.isConnected(getActivity())) {
			// Posts an empty JSON body; the reply is expected to map each key in jsonUrlsList to
			// an array of objects with "id" and "url".
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(), new Response.Listener<JSONObject>(){
				@Override public void onResponse(JSONObject response) {
					// The screen may have been left before the list arrived.
					if (getActivity() == null) return;
					entity.clear();
					if (response != null && response.length() > 0) {
						try {
							// A missing key or a non-array value throws JSONException, which is
							// only printed, so no download starts.
							JSONArray values1 = response.getJSONArray(jsonUrlsList.get(group_pos));
							try {
								for (int i = 0, count = values1.length(); i < count; i++) {
									JSONObject jsonObject = values1.getJSONObject(i);
									// Skips ids whose png already sits in the group folder, so
									// only new stickers are fetched.
									if (!imageExsitorNot(jsonObject.getString("id"), group_pos)) {
										ImageEntity entityy = new ImageEntity();
										entityy.setId(jsonObject.getString("id"));
										entityy.setUrl(jsonObject.getString("url"));
										entity.add(entityy);

									}
								}
								// Starts the task from the UI thread, because AsyncTask.execute
								// and the progress dialog both need it.
								getActivity().runOnUiThread(new Runnable(){
									public void run() {
										if (entity.size() > 0) {
											new DownloadFileFromURL(entity).execute();
										} else {
											Toast.makeText(getActivity(), "All images are downloaded", Toast.LENGTH_SHORT).show();

										}

									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			}, new Response.ErrorListener(){
				@Override public void onErrorResponse(VolleyError error) {
					VolleyLog.d("Funny", "Error: " + error.getMessage());

				}
			});
			FaceChangerApplication.getInstance().addToRequestQueue(request);
		} else {
			// The padding and background give this toast the same look as the one in the button
			// handler.
			Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);

			View view1 = toast.getView();
			view1.setPadding(30, 30, 30, 30);
			view1.setBackgroundResource(R.drawable.custom_toast);
			toast.show();
		}
	}

	/**
	 * Same two-pass sampled decode as iconSize, but it reads from an app resource instead of a
	 * file.
	 */
	private Bitmap optionsize(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resId, options);
		int inSampleSize = calculate(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeResource(getResources(), resId, options);
	}

	class DownloadFileFromURL extends AsyncTask<String, Float, String> {
		/**
		 * Progress and byte counters are kept here, but only the dialog's setProgress call in the
		 * loop reports progress.
		 */
		private float ii;
		ArrayList<ImageEntity> value;
		/** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
		ArrayList<MyImage> downloaded = new ArrayList<>();
		/** A sticker that failed leaves the download button up for another try. */
		boolean failed;
		int noOfURLs;
		int progresUpdated;

		DownloadFileFromURL(ArrayList<ImageEntity> value) {
			this.value = value;
		}

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage("Downloading...");
			Resources res = getResources();
			Drawable drawable = res.getDrawable(R.drawable.custom_progressbar);
			dialog.setProgressDrawable(drawable);
			dialog.setCancelable(false);
			dialog.setMax(value.size());

			dialog.show();

		}

		@Override protected String doInBackground(String... f_url) {
			// Each entry is handled alone: an exception marks failed and the loop moves on to the
			// next sticker.
			noOfURLs = value.size();
			for (int i = 0; i < value.size(); i++) {
				int count;

				try {
					File sdCard = Environment.getExternalStorageDirectory();
					File dir = new File(sdCard.getAbsolutePath() + storageImages.get(gropNum) + "/");
					dir.mkdirs();

					String fileName = value.get(i).getId() + ".png";
					boolean isExists = false;
					File file = new File(dir, fileName);
					// Drops any id whose file would resolve outside the folder, for example one
					// containing "../".
					if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
						continue;
					}
					// An existing file is rewritten, but isExists stops it from being added to the
					// grid a second time, since it was already listed.
					if (file.exists()) {
						file.delete();
						isExists = true;
					}

					URL url = new URL(value.get(i).getUrl());

					URLConnection conection = url.openConnection();
					conection.connect();
					// The returned length is not used; the loop reads until end of stream instead.
					conection.getContentLength();

					// download the file
					// A failed read or write closes both streams and drops the part-written file, which
					// imageExsitorNot would otherwise take for a finished sticker.
					try (InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
							OutputStream output = new FileOutputStream(file)) {

						byte data[] = new byte[1024];

						float total = 0;

						while ((count = input.read(data)) != -1) {
							total += count;
							output.write(data, 0, count);
						}
						output.flush();
					} catch (IOException e) {
						file.delete();
						throw e;
					}
					// Progress is the zero-based index of the sticker just saved.
					dialog.setProgress(i);
					if (!isExists) {
						try {
							MyImage myImg = new MyImage();
							myImg.setPredefined(false, file.getAbsolutePath());
							downloaded.add(myImg);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				}
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override protected void onPostExecute(String file_url) {
			// Runs on the UI thread, so the worker's list is only merged into images here, right
			// before the adapter is told.
			dialog.dismiss();
			images.addAll(downloaded);
			setIcons();
			if (!failed) {
				// If any sticker failed, the button stays visible so the user can try again.
				download_button_layout_spects.setVisibility(View.GONE);
			}

		}

		@Override protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);

		}

	}

	private void setIcons() {
		// The adapter holds the same list object as images, so this redraws the grid with the
		// merged entries.
		glassFragmentAdapter.notifyDataSetChanged();
	}

	private void setPredefined() {

		for (Integer i : glasses_id) {
			try {
				MyImage myImg = new MyImage();
				myImg.setPredefined(true, i.intValue());
				images.add(myImg);
			}catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Saved files are appended after the built-ins; listFiles gives no guaranteed order, so
		// their positions follow whatever the file system returns.
		selectImagesFromSdcard(storageImages.get(0));

	}

	/**
	 * This function checks whether the image exists in the folder of the given group.
	 * 
	 * @param id
	 *            The id of the image
	 * @param groupPos
	 *            Position of the group whose folder is checked
	 * @return true if the image file exists, else false
	 */
	public boolean imageExsitorNot(String id, int groupPos) {
		boolean isExists = false;
		String fileName = id + ".png";
		// Only the .png name is checked, matching the names the download task writes.
		File file = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + storageImages.get(groupPos) + "/" + fileName);
		if (file.exists()) {
			isExists = true;
		}
		return isExists;

	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.glass_fragment, container, false);
		GridView gridGlass = (GridView) v.findViewById(R.id.gridviewglass);
		glassFragmentAdapter = new GlassesFragmentAdapter(getActivity(), images);
		gridGlass.setAdapter(glassFragmentAdapter);
		gridGlass.setSmoothScrollbarEnabled(true);
		download_button_layout_spects = (RelativeLayout) v.findViewById(R.id.download_button_layout_spects);
		// 18 means the nine built-ins plus nine saved files; only that exact count hides the
		// download button.
		if (images.size() == 18) {
			download_button_layout_spects.setVisibility(View.GONE);
		} else {
			download_button_layout_spects.setVisibility(View.VISIBLE);

		}

		download_spects = (ImageButton) v.findViewById(R.id.download_spects);
		download_spects.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				if (checkNetwork.isConnected(getActivity())) {
					// Passes gropNum, which is 0 unless a download has changed it.
					onlineStickersDownload(stickerUrl, gropNum);

				} else {
					Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);

					View view1 = toast.getView();
					view1.setPadding(30, 30, 30, 30);
					view1.setBackgroundResource(R.drawable.custom_toast);
					toast.show();

				}

			}
		});

		return v;
	}

	public class GlassesFragmentAdapter extends BaseAdapter {
		/**
		 * The constructor replaces this empty list with the fragment's own list, so later
		 * additions show up after notifyDataSetChanged.
		 */
		ArrayList<MyImage> images = new ArrayList<MyImage>();

		/** The context for accessing resource object. */
		private Context mContext;

		public GlassesFragmentAdapter(Context c, ArrayList<MyImage> images) {
			mContext = c;
			this.images = images;
		}

		public int getCount() {
			return images.size();
		}

		public Object getItem(int position) {
			return images.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are reused through the holder; the views are still looked up again on every
			// call.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.nose_fragment_item, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.imgView = (ImageView) convertView.findViewById(R.id.nosefragmentitem);
			holder.txtview = (ImageView) convertView.findViewById(R.id.newtag);
			// Decodes the lips1 resource on every call only to take its size, which becomes the
			// size of every cell.
			Bitmap imgBG = BitmapFactory.decodeResource(getResources(), R.mipmap.lips1);
			holder.imgView.setLayoutParams(new RelativeLayout.LayoutParams(imgBG.getWidth(), imgBG.getHeight()));

			MyImage model = images.get(position);
			// Built-ins load from their resource id; downloaded files load from their path and
			// show the "new" marker.
			if (model.isPredefined()) {
				Bitmap collageselected = BitmapFactory.decodeResource(getResources(), model.getBackgroundResource());
				holder.imgView.setImageBitmap(collageselected);
				holder.txtview.setVisibility(View.INVISIBLE);
			} else {
				try {
					Bitmap stickerLoadBitmap = BitmapFactory.decodeFile(model.getPath());
					// A file that no longer decodes gives null, so the cell is cleared rather than
					// keeping a recycled image.
					if (stickerLoadBitmap != null) {
						holder.imgView.setImageBitmap(stickerLoadBitmap);
						holder.txtview.setVisibility(View.VISIBLE);
					} else {
						holder.imgView.setImageBitmap(null);
						holder.txtview.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			holder.imgView.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(View v) {
					MainImageActivity.StickersSelected = true;
					TextActivity.textselected = false;
					// The editor saves fragment id 7 and the grid position, so the activity that
					// opened this one can tell which sticker was picked. The position counts the
					// built-ins first.
					android.content.SharedPreferences.Editor editor = ((Activity) mContext).getSharedPreferences("sticker_prefs", Context.MODE_PRIVATE).edit();
					editor.putInt("fragmentid", 7);
					editor.putInt("position", position).apply();
					((Activity) mContext).finish();

				}
			});
			return convertView;
		}

		public class ViewHolder {
			public ImageView imgView;
			public ImageView txtview;
		}
	}

	public void selectImagesFromSdcard(String sele) {
		File mediaStorage;
		mediaStorage = new File(Environment.getExternalStorageDirectory().toString() + sele);
		File[] fileNames = mediaStorage.listFiles(new FilenameFilter(){
			@Override public boolean accept(File dir, String filename) {
				// The extension check is case-sensitive, so a file named with ".PNG" is skipped.
				if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png")) {
					return true;
				} else {
					return false;
				}
			}
		});
		// listFiles returns null when the folder does not exist yet, leaving only the built-ins.
		if (fileNames != null) {
			for (File picsName : fileNames) {
				try {
					MyImage myImg = new MyImage();
					myImg.setPredefined(false, picsName.getAbsolutePath());
					images.add(myImg);
				}catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

}
