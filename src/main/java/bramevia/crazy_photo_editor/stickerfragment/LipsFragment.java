/*
 * Shows a grid of lip stickers and lets the user pick one or download more. The grid's list starts
 * with nine bundled images, followed by any .jpg, .jpeg or .png files found in a folder on
 * external storage. The download button asks a server for a JSON list of stickers and keeps only
 * the entries whose PNG is not yet on disk. A background task saves those files, then adds them to
 * the same list the grid adapter holds. Tapping a sticker stores its list index in shared
 * preferences and closes the activity.
 */
package bramevia.crazy_photo_editor.stickerfragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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

public class LipsFragment extends Fragment {
	/**
	 * The nine bundled stickers; they always fill list positions 0 to 8, ahead of any stored
	 * files.
	 */
	private static Integer[] lips_id = { R.mipmap.lips1,R.mipmap.lips2, R.mipmap.lips3,
			R.mipmap.lips4,R.mipmap.lips5, R.mipmap.lips6,
			R.mipmap.lips7,R.mipmap.lips8, R.mipmap.lips9};
	private ImageButton download_lips;
	private RelativeLayout download_button_layout_lips;
	private LipsFragmentAdapter lipsFragmentAdapter;
	/**
	 * The adapter is given this same list object, so entries added here appear in the grid after
	 * notifyDataSetChanged.
	 */
	private ArrayList<MyImage> images;
	private ProgressDialog dialog;
	private String stickerUrl = "http://www.sticker-host.example/crazy_photo_editor/stickers.json";
	ArrayList<String> storageImages;
	/**
	 * Index into storageImages and jsonUrlsList; each holds one entry, so only 0 is used.
	 */
	private int gropNum;
	/**
	 * Filled by onResponse and handed to DownloadFileFromURL as its work list.
	 */
	private  ArrayList<ImageEntity> entity;
	private ArrayList<String> jsonUrlsList;
	private CheckNetwork checkNetwork;

	public LipsFragment() {
		gropNum = 0;
		entity = new ArrayList<ImageEntity>();
	}

	/**
	 * Decodes a file in two passes: the first reads only its size, and the second decodes it at
	 * the sample size that calculate picks.
	 */
	private Bitmap iconSize(String imageSource) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageSource, options);
		int scale = calculate(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		Bitmap imagesBitmap = BitmapFactory.decodeFile(imageSource, options);
		return imagesBitmap;
	}

	/**
	 * Same two-pass decode as iconSize, but for a drawable resource id.
	 */
	private Bitmap optionsize(int imageSource) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), imageSource, options);
		int scale = calculate(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		Bitmap imagesBitmap = BitmapFactory.decodeResource(getResources(),imageSource, options);
		return imagesBitmap;
	}

	/**
	 * Compares canonical paths, so a name holding ".." that resolves outside dir gives false. The
	 * added separator keeps a sibling such as ".lips2" from matching ".lips".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Doubles the sample size until both sides fit in 250. For example, 1000x600 becomes 500x300
	 * at scale 2, then 250x150 at scale 4, so it returns 4. A 250x250 or smaller image returns 1.
	 */
	private int calculate(int outWidth, int outHeight) {
		int inscale = 1;
		while (outWidth > 250 || outHeight > 250) {
			inscale *= 2;
			outWidth = outWidth / 2;
			outHeight = outHeight / 2;
		}
		return inscale;
	}

	public class LipsFragmentAdapter extends BaseAdapter {
		ArrayList<MyImage> images = new ArrayList<MyImage>();
		private Context mContext;

		public LipsFragmentAdapter(Context appCtx, ArrayList<MyImage> images) {
			mContext = appCtx;
			this.images = images;
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The holder's views are looked up again on every call, whether the row is new or
		 * recycled.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = ((Activity) mContext)
						.getLayoutInflater();
				convertView = inflater.inflate(
						R.layout.nose_fragment_item, null);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imgView = (ImageView) convertView
					.findViewById(R.id.nosefragmentitem);
			holder.txtview = (ImageView)convertView.findViewById(R.id.newtag);
			// Every cell takes the pixel size of the first bundled sticker, whatever image it
			// shows.
			Bitmap bt = BitmapFactory.decodeResource(getResources(),R.mipmap.lips1);
			RelativeLayout.LayoutParams imageLayPrams = new RelativeLayout.LayoutParams(bt.getWidth(),bt.getHeight());
			holder.imgView.setLayoutParams(imageLayPrams);
			MyImage image = images.get(position);
			// Bundled stickers hide the "new" tag. Files that decode show it, and files that fail
			// to decode leave the cell blank with no tag.
			if (image.isPredefined()) {
				Bitmap bt1 = BitmapFactory.decodeResource(getResources(),image.getBackgroundResource());
				holder.imgView.setImageBitmap(bt1);
				holder.txtview.setVisibility(View.INVISIBLE);
			} else {
				try {
					Bitmap bt2 = BitmapFactory.decodeFile(image.getPath());
					if (bt2 != null) {
						holder.imgView.setImageBitmap(bt2);
						holder.txtview.setVisibility(View.VISIBLE);
					} else {
						holder.imgView.setImageBitmap(null);
						holder.txtview.setVisibility(View.INVISIBLE);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Saves fragment id 1 and this grid position to "sticker_prefs". Both puts go to the
			// same editor, so apply writes them together. The position counts bundled stickers
			// first, then files in list order.
			holder.imgView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainImageActivity.StickersSelected = true;
					TextActivity.textselected = false;
					SharedPreferences.Editor txtEditer = ((Activity) mContext)
							.getSharedPreferences("sticker_prefs", 0).edit();
					txtEditer.putInt("fragmentid", 1);
					txtEditer.putInt("position", position).apply();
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

	/**
	 * Adds the nine bundled stickers, then the files found in the first storage folder.
	 * storageImages must already be filled before this runs.
	 */
	private void setPredefined() {

		for (Integer id : lips_id) {
			try {
				MyImage image = new MyImage();
				image.setPredefined(true, id);
				images.add(image);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		selectImagesFromSdcard(storageImages.get(0));
	}

	/**
	 * storageImages and jsonUrlsList have to be filled before setPredefined, which reads
	 * storageImages.get(0). Index 0 pairs the local folder with the JSON key "lips".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkNetwork = new CheckNetwork();
		storageImages = new ArrayList<String>();
		jsonUrlsList = new ArrayList<String>();
		jsonUrlsList.add("lips");
		storageImages.add("/crazy_photo_editor/.lips");
		images = new ArrayList<MyImage>();
		setPredefined();
	}

	private void setIcons() {
		lipsFragmentAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lips_fragment, container, false);
		GridView gridView = (GridView) view.findViewById(R.id.gridviewlips);
		download_lips = (ImageButton) view.findViewById(R.id.download_lips);
		lipsFragmentAdapter = new LipsFragmentAdapter(getActivity(), images);
		download_button_layout_lips = (RelativeLayout) view.findViewById(R.id.download_button_layout_lips);
		gridView.setAdapter(lipsFragmentAdapter);
		gridView.setSmoothScrollbarEnabled(true);
		// The download area is hidden only when the list holds exactly 20 entries.
		if (images.size() == 20 ) {
			download_button_layout_lips.setVisibility(View.GONE);
		} else {
			download_button_layout_lips.setVisibility(View.VISIBLE);
		}


		download_lips.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Sends the request only when CheckNetwork reports a connection; otherwise it
				// shows a padded toast with a custom background.
				if(checkNetwork.isConnected(getActivity())){
				onlineStickersDownload(stickerUrl,gropNum);}
				else{
					Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
					View view1 = toast.getView();
					view1.setPadding(30, 30, 30, 30);
					view1.setBackgroundResource(R.drawable.custom_toast);
					toast.show();

				}

			}
		});

		return view;
	}

	/**
	 * The path is the external storage root joined with imageLocation, which begins with "/". If
	 * the folder is missing, listFiles returns null and nothing is added. The suffix test is
	 * case-sensitive, so ".PNG" files are skipped.
	 */
	public void selectImagesFromSdcard(String imageLocation) {
		String ExternalStorageDirectoryPath = Environment
				.getExternalStorageDirectory().toString() + imageLocation;
		File targetDirector = new File(ExternalStorageDirectoryPath);
		File[] files = targetDirector.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
			}
		});
		if(files != null) {for (File file : files) {
			try {
				MyImage image = new MyImage();
				image.setPredefined(false, file.getAbsolutePath());
				images.add(image);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}}
	}

	/**
	 * Returns true when <storage root>/<folder for groupIndex>/<name>.png exists. onResponse uses
	 * this to skip stickers already on disk.
	 */
	public boolean imageExsitorNot(String name,int groupIndex) {
		boolean res = false;
		File file = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + storageImages.get(groupIndex) + "/" + name + ".png");
		if (file.exists()){
			res = true;
		}

		return res;
	}

	/**
	 * Runs the downloads off the UI thread. The progress dialog has one step per entry in value.
	 */
	class DownloadFileFromURL extends AsyncTask<String, Float, String> {
		int noOfURLs;
		int progresUpdated;
		ArrayList<ImageEntity> value;
		/** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
		ArrayList<MyImage> downloaded = new ArrayList<>();
		/** A sticker that failed leaves the download button up for another try. */
		boolean failed;
		private float ii;

		DownloadFileFromURL(ArrayList<ImageEntity> value) {
			super();
			this.value = value;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage("Downloading...");
			Drawable progDraw = (Drawable) getResources().getDrawable(R.drawable.custom_progressbar);
			dialog.setProgressDrawable(progDraw);
			dialog.setMax(value.size());
			dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected String doInBackground(String... arg0) {
			noOfURLs = value.size();
			// Each sticker has its own try block, so one failure sets failed and the loop moves on
			// to the next one.
			for (int m = 0; m < value.size(); m++) {
				try {
					File root = android.os.Environment.getExternalStorageDirectory();
					File dir = new File(root.getAbsolutePath() + storageImages.get(gropNum) + "/");
					File lipsfiles;
					dir.mkdirs();
					boolean fileAlreadyExist = false;
					// The file name comes from the server's id. Files that would land outside dir
					// are skipped without counting as a failure.
					String name = value.get(m).getId() + ".png";
					lipsfiles = new File(dir, name);
					if (!isInsideDirectory(dir, lipsfiles)) {
						continue;
					}
					// An existing file is deleted and downloaded again. Because it is already in
					// the grid list, it is not added a second time.
					if (lipsfiles.exists()) {
						lipsfiles.delete();
						fileAlreadyExist = true;
					}
					URL url = new URL(value.get(m).getUrl());
					URLConnection conection = url.openConnection();
					conection.connect();
					conection.getContentLength();
					// A failed read or write closes both streams and drops the part-written file, which
					// imageExsitorNot would otherwise take for a finished sticker.
					try (InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
							OutputStream output = new FileOutputStream(lipsfiles)) {
						ii = 0;
						byte data[] = new byte[1024];
						int count;

						// Copies the body in chunks of up to 1024 bytes; ii holds the running byte
						// count.
						while ((count = input.read(data)) != -1) {
							ii += count;
							output.write(data, 0, count);
						}
						output.flush();
						progresUpdated++;
					} catch (IOException e) {
						// Rethrowing passes the error to the outer catch, which sets failed.
						lipsfiles.delete();
						throw e;
					}
					dialog.setProgress(m);

					if (fileAlreadyExist == false) {
						try {
							MyImage image = new MyImage();
							image.setPredefined(false, lipsfiles.getAbsolutePath());
							downloaded.add(image);
						} catch (Exception ex) {
							ex.printStackTrace();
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
		 * Runs on the UI thread. Merges the new stickers into the grid's list and refreshes it.
		 * The button is hidden only when no sticker failed.
		 */
		@Override
		protected void onPostExecute(String file_url) {
			dialog.dismiss();
			images.addAll(downloaded);
			setIcons();
			if (!failed) {
				download_button_layout_lips.setVisibility(View.GONE);
			}
		}

	}
	/**
	 * Posts an empty JSON object to jsonUrl through the application's Volley queue. A network
	 * error is only logged.
	 */
	private void onlineStickersDownload(String jsonUrl, final int groupPosition) {
		gropNum = groupPosition;
		if (checkNetwork.isConnected(getActivity())) {
			JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
					jsonUrl, new JSONObject(),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// The screen may have been left before the list arrived.
							if (getActivity() == null) return;
							// Reuses the shared list, dropping entries left over from an earlier
							// response.
							entity.clear();

							if(response!=null && response.length()>0) {
								try {
									// Reads the array under this group's key ("lips" for group 0).
									// A missing key throws JSONException, and the response is then
									// ignored apart from the stack trace.
									JSONArray jsonArray = response.getJSONArray(jsonUrlsList.get(groupPosition));
									JSONObject innerJsonObject = null;
									try {
										int length = jsonArray.length();

										for (int j = 0; j < length; j++) {
											innerJsonObject = jsonArray.getJSONObject(j);

											if (!imageExsitorNot(innerJsonObject.getString("id"), groupPosition)) {
												ImageEntity ie = new ImageEntity();
												ie.setId(innerJsonObject.getString("id"));
												ie.setUrl(innerJsonObject.getString("url"));
												entity.add(ie);
											}
										}


										// Starts the download task when some stickers are missing
										// from disk; otherwise it tells the user all are already
										// downloaded.
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												if (entity.size() > 0)
													new DownloadFileFromURL(entity).execute();
												else
													Toast.makeText(getActivity(), "All images are downloaded", Toast.LENGTH_SHORT).show();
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

					}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					VolleyLog.d("Funny", "Error: " + error.getMessage());
				}
			});

			FaceChangerApplication.getInstance().addToRequestQueue(jsonObjReq);
		}else{

			// Same padded, custom-background toast as the button's offline case.
			Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
			View view1 = toast.getView();
			view1.setPadding(30, 30, 30, 30);
			view1.setBackgroundResource(R.drawable.custom_toast);
			toast.show();
		}

	}
}
