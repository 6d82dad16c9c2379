/*
 * Shows a grid of ear stickers and downloads more of them from a remote JSON list. onCreate builds
 * one shared list of MyImage entries: the nine bundled resources first, then any image files
 * already saved in the hidden sticker folder. onCreateView hands that same list to the adapter, so
 * anything appended to it later appears after the adapter is notified. Tapping the download button
 * posts a request for the sticker list, keeps the entries not yet saved as PNG files, and runs
 * DownloadFileFromURL. That task writes the files on a worker thread, then appends them to the
 * shared list on the UI thread and refreshes the grid. Tapping a cell saves its position to shared
 * preferences and finishes the hosting activity.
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

public class EarsFragment extends Fragment {

    private ImageButton download_ears;
    private CheckNetwork checkNetwork;
    /**
     * Key names in the JSON response, indexed by group number; at each index it pairs with the
     * folder at the same index in storageImages.
     */
    private ArrayList<String> jsonUrlsList;
    /**
     * Sticker folders, relative to external storage, at the same indexes as jsonUrlsList; the
     * leading dot in the folder name makes it hidden.
     */
    ArrayList<String> storageImages;
    private String stickerUrl = "http://www.sticker-host.example/crazy_photo_editor/stickers.json";
    /**
     * Stickers from the last response that are not yet on disk; the list itself, not a copy, is
     * handed to DownloadFileFromURL.
     */
    private ArrayList<ImageEntity> entity = new ArrayList<>();
    /**
     * Group index used for both lists above; it is only ever 0 here, so it selects "ears" and its
     * folder.
     */
    private int gropNum = 0;
    private RelativeLayout download_button_layout_ears;
    /**
     * Backing list shared with the adapter; a cell's grid position is its index here.
     */
    private ArrayList<MyImage> images;
    private Bitmap sample;
    private EarsFragmentAdapter earsFragmentAdapter;
    /**
     * Bundled ear stickers, added in this order as the first nine grid entries.
     */
    private static Integer[] ears_id = {
            R.mipmap.ears1,
            R.mipmap.ears2,
            R.mipmap.ears3,
            R.mipmap.ears4,
            R.mipmap.ears5,
            R.mipmap.ears6,
            R.mipmap.ears7,
            R.mipmap.ears8,
            R.mipmap.ears9};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkNetwork = new CheckNetwork();
        storageImages = new ArrayList<>();
        jsonUrlsList = new ArrayList<>();
        // Both lists must be filled before setPredefined, which reads storageImages.get(0) to scan
        // the saved-sticker folder.
        jsonUrlsList.add("ears");
        storageImages.add("/crazy_photo_editor/." + "ears");
        images = new ArrayList<>();
        setPredefined();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View myView = inflater.inflate(R.layout.ears_fragment, container, false);
        GridView gridView = (GridView) myView.findViewById(R.id.gridviewears);
        earsFragmentAdapter = new EarsFragmentAdapter(getActivity(), images);
        gridView.setAdapter(earsFragmentAdapter);
        gridView.setSmoothScrollbarEnabled(true);
        download_ears = (ImageButton) myView.findViewById(R.id.download_ears);
        download_button_layout_ears = (RelativeLayout) myView.findViewById(R.id.download_button_layout_ears);

        // The download row is hidden only when the list holds exactly 18 entries; any other count,
        // larger or smaller, leaves it visible.
        if (images.size() == 18) {
            download_button_layout_ears.setVisibility(View.GONE);
        } else
            download_button_layout_ears.setVisibility(View.VISIBLE);
        download_ears.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isInternetPresent = checkNetwork.isConnected(getActivity());

                if (isInternetPresent) {
                    // The connection is checked again inside onlineStickersDownload, so this
                    // branch only chooses which path shows the toast.
                    onlineStickersDownload(stickerUrl, gropNum);

                } else {
                    Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.",
                            Toast.LENGTH_SHORT);
                    View view1 = toast.getView();
                    view1.setPadding(30, 30, 30, 30);
                    view1.setBackgroundResource(R.drawable.custom_toast);
                    toast.show();
                }
            }
        });
        return myView;
    }

    /**
     * Appends a non-predefined entry for each .jpg, .jpeg or .png file in the folder at path,
     * which is relative to external storage.
     */
    public void selectImagesFromSdcard(String path) {
        File f = new File(Environment.getExternalStorageDirectory().toString() + path);
        File[] files = f.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
            }
        });
        // listFiles returns null when the folder does not exist yet or cannot be read, so the
        // folder is then skipped and nothing is added.
        if (files != null) {
            for (File file : files) {
                try {
                    MyImage entity = new MyImage();
                    entity.setPredefined(false, file.getAbsolutePath());
                    images.add(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills images with the nine bundled stickers and then with the files already saved, so
     * bundled ones always take positions 0 to 8.
     */
    private void setPredefined() {
        for (int id : ears_id) {
            try {
                MyImage entity = new MyImage();
                entity.setPredefined(true, id);
                images.add(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectImagesFromSdcard(storageImages.get(0));
    }

    /**
     * Grid adapter over the fragment's shared image list; it builds every cell from
     * nose_fragment_item and the view holder.
     */
    public class EarsFragmentAdapter extends BaseAdapter {
        ArrayList<MyImage> images = new ArrayList<>();
        private Context mContext;
        ImageView imageView;

        public EarsFragmentAdapter(Context context, ArrayList<MyImage> images) {
            this.mContext = context;
            // Keeps the caller's list rather than a copy, so later additions to the fragment's
            // images list show up here after notifyDataSetChanged.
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // mContext must be an Activity, both here and in the click handler, because of the
                // casts.
                LayoutInflater inflater = ((Activity) mContext)
                        .getLayoutInflater();
                convertView = inflater.inflate(
                        R.layout.nose_fragment_item, null);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The lookups run on every call, even for recycled views, so the holder only stores
            // the latest results.
            viewHolder.imgView = (ImageView) convertView
                    .findViewById(R.id.nosefragmentitem);
            viewHolder.txtview = (ImageView) convertView
                    .findViewById(R.id.newtag);

            // Every cell is sized to the pixel width and height of the lips1 resource, whatever
            // the sticker's own size.
            Bitmap source = BitmapFactory.decodeResource(getResources(), R.mipmap.lips1);
            RelativeLayout.LayoutParams layoutParams0 = new RelativeLayout.LayoutParams(source.getWidth(), source.getHeight());
            viewHolder.imgView.setLayoutParams(layoutParams0);

            MyImage entity = images.get(position);

            if (entity.isPredefined()) {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), entity.getBackgroundResource());
                viewHolder.imgView.setImageBitmap(bmp);
                viewHolder.txtview.setVisibility(View.INVISIBLE);
            } else {
                try {
                    // A file that cannot be decoded yields null; the cell is then blanked rather
                    // than left showing a recycled view's image.
                    Bitmap bmp = BitmapFactory.decodeFile(entity.getPath());
                    if (bmp != null) {
                        viewHolder.imgView.setImageBitmap(bmp);
                        // The overlay is shown only for saved files that decode, and it stays
                        // hidden for bundled stickers.
                        viewHolder.txtview.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.imgView.setImageBitmap(null);
                        viewHolder.txtview.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            viewHolder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the pick for other screens: fragment id 4 and this cell's index in
                    // images, saved in "sticker_prefs". The hosting activity is then closed.
                    MainImageActivity.StickersSelected = true;
                    TextActivity.textselected = false;
                    SharedPreferences shar1 = ((Activity) mContext).getSharedPreferences("sticker_prefs", 0);
                    SharedPreferences.Editor editor1 = shar1.edit();
                    editor1.putInt("fragmentid", 4);
                    editor1.putInt("position", position).apply();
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
     * Posts an empty JSON object to stickerUrl and reads the array under the group's key. Each
     * item must carry "id" and "url"; items whose id.png already exists are dropped before the
     * download task starts.
     */
    private void onlineStickersDownload(String stickerUrl, final int group_pos) {
        // Stored so that DownloadFileFromURL and its folder lookup use the same group as this
        // request.
        gropNum = group_pos;

        if (checkNetwork.isConnected(getActivity())) {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, stickerUrl,
                    new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The screen may have been left before the list arrived.
                    if (getActivity() == null) return;
                    // Cleared on every response, so entity holds only this response's new
                    // stickers.
                    entity.clear();
                    if (response != null && response.length() > 0) {
                        try {
                            // A missing key or non-array value throws JSONException here, which is
                            // only logged; nothing is downloaded and no toast is shown.
                            JSONArray mJsonArray = response.getJSONArray(jsonUrlsList.get(group_pos));
                            try {
                                //removing already downloaded images
                                int len = mJsonArray.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject object = mJsonArray.getJSONObject(i);
                                    // For example, an item with id "e10" is skipped when <external
                                    // storage>/crazy_photo_editor/.ears/e10.png already exists.
                                    if (!imageExsitorNot(object.getString("id"), group_pos)) {
                                        ImageEntity imageEntity = new ImageEntity();
                                        imageEntity.setId(object.getString("id"));
                                        imageEntity.setUrl(object.getString("url"));
                                        entity.add(imageEntity);
                                    }
                                }

                                // The AsyncTask is started and the toast is shown from the UI
                                // thread.
                                getActivity().runOnUiThread(new Runnable() {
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
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and server errors are only logged; the user sees no message.
                    VolleyLog.d("Funny", "Error: " + error.getMessage());
                }
            });
            FaceChangerApplication.getInstance().addToRequestQueue(jsObjRequest);
        } else {
            Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.",
                    Toast.LENGTH_SHORT);
            View view1 = toast.getView();
            view1.setPadding(30, 30, 30, 30);
            view1.setBackgroundResource(R.drawable.custom_toast);
            toast.show();
        }
    }

    /**
     * True when the sticker is already saved as <id>.png in the group's folder; only that name and
     * extension are checked.
     */
    public boolean imageExsitorNot(String imageName, int group_pos) {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + storageImages.get(group_pos) + "/" + imageName + ".png");
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Saves each listed sticker as <id>.png in the group's folder, with a modal progress dialog
     * whose maximum is the number of stickers.
     */
    class DownloadFileFromURL extends AsyncTask<String, Float, String> {
        /**
         * The list passed in; it is read by index throughout the background loop.
         */
        ArrayList<ImageEntity> value;
        /** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
        ArrayList<MyImage> downloaded = new ArrayList<>();
        /** A sticker that failed leaves the download button up for another try. */
        boolean failed;
        int noOfURLs;
        int progresUpdated;
        private ProgressDialog dialog;
        private float progress;

        DownloadFileFromURL(ArrayList<ImageEntity> entity) {
            this.value = entity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Downloading...");
            Drawable drawable = getResources().getDrawable(R.drawable.custom_progressbar);
            dialog.setProgressDrawable(drawable);
            dialog.setCancelable(false);
            dialog.setMax(value.size());
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... f_url) {
            // Stored but not read anywhere in the shown code.
            noOfURLs = value.size();
            int count;
            for (int i = 0; i < value.size(); i++) {

                try {
                    File sdCardRoot = Environment.getExternalStorageDirectory();
                    // The folder path is the storage root plus the relative folder, which begins
                    // with a separator; mkdirs does nothing if the folder already exists.
                    File yourDir = new File(sdCardRoot.getAbsolutePath() + storageImages.get(gropNum) + "/");
                    yourDir.mkdirs();

                    String fileName = value.get(i).getId() + ".png";
                    File file = new File(yourDir, fileName);
                    // An id whose file name would resolve outside the folder, such as one
                    // containing "../", is skipped without a download.
                    if (!isInsideDir(yourDir, file)) {
                        continue;
                    }
                    // A file that exists is deleted and fetched again, but it is not added to the
                    // list a second time because it is already shown.
                    boolean isFileAlreadyPresent = false;
                    if (file.exists()) {
                        isFileAlreadyPresent = true;
                        file.delete();
                    }

                    URL url = new URL(value.get(i).getUrl());
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    // The returned length is not used, so the download copies until end of stream
                    // however long it is.
                    conection.getContentLength();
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
                    // The dialog index is zero-based, so after the last sticker it reads one less
                    // than its maximum.
                    dialog.setProgress(i);
                    if (!isFileAlreadyPresent) {
                        try {
                            MyImage entity = new MyImage();
                            entity.setPredefined(false, file.getAbsolutePath());
                            downloaded.add(entity);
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

        @Override
        protected void onPostExecute(String file_url) {
            dialog.dismiss();
            images.addAll(downloaded);
            setIcons();
            // After a full success the download row is hidden until the view is rebuilt, where
            // onCreateView applies its own count check.
            if (!failed) {
                download_button_layout_ears.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. The separator is
     * added to the base so that a sibling folder does not match: with base "/s/.ears/",
     * "/s/.ears/a.png" passes, but "/s/.earsX/a.png" fails.
     */
    private boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Doubles the sample size until the halved width and height both fit within 250. For example,
     * 1000 by 600 becomes 500 by 300 with size 2, then 250 by 150 with size 4, so 4 is returned.
     * Anything already within 250 by 250 returns 1.
     */
    private int calculate(int actualWidth, int actualHeight) {
        int reqHeight = 250;
        int reqWidth = 250;
        int inSampleSize = 1;
        while (actualWidth > reqWidth || actualHeight > reqHeight) {
            actualWidth /= 2;
            actualHeight /= 2;
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Two-pass decode: the first pass reads only the image bounds, and the second decodes the file
     * at the sample size from calculate. The result is about one side-length in every
     * inSampleSize.
     */
    private Bitmap iconSize(String path) {
        //decreases NativeAlloc size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no bitmap is allocated; only outWidth and outHeight are
        // filled.
        BitmapFactory.decodeFile(path, options);
        int ht = options.outHeight;
        int wd = options.outWidth;
        int inSamSize = calculate(wd, ht);
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSamSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Same two-pass scaled decode as iconSize, but it reads a drawable resource id instead of a
     * file path.
     */
    private Bitmap optionsize(int ImageId) {
        //decreases NativeAlloc size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(
                getResources(), ImageId, options);

        int ht = options.outHeight;
        int wd = options.outWidth;
        int inSamSize = calculate(wd, ht);
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSamSize;
        return BitmapFactory.decodeResource(
                getResources(), ImageId, options);
    }

    /**
     * Refreshes the grid from the shared list; it assumes onCreateView has already created the
     * adapter.
     */
    private void setIcons() {
        earsFragmentAdapter.notifyDataSetChanged();
    }
}
