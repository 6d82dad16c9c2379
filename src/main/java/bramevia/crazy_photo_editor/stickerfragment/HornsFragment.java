/*
 * Shows a grid of horn stickers made from nine bundled drawables followed by any image files found
 * in the horns folder on external storage, and lets the user fetch more. The download button posts
 * to a JSON list URL through the application's Volley queue. The response's "horns" array is
 * filtered down to ids not yet saved, and an AsyncTask writes each one into that folder behind a
 * progress dialog before appending it to the image list. The fragment and its adapter share that
 * one list, so the grid redraws after notifyDataSetChanged. Picking a sticker stores its position
 * in shared preferences and closes the host activity.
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

public class HornsFragment extends Fragment {
    /**
     * Backing list for the grid. The adapter keeps this same object, so anything appended here
     * appears once setIcons notifies the adapter.
     */
    private ArrayList<MyImage> images;
    /**
     * Folder per page, relative to the external storage root, kept parallel to jsonUrlsList: index
     * 0 pairs the ".horns" folder with the "horns" JSON key.
     */
    ArrayList<String> storageImages;
    private ProgressDialog dialog;
    private ImageButton download_horns;
    private CheckNetwork checkNetwork;
    private RelativeLayout download_button_layout_horns;
    private HornsFragmentAdapter hornsFragmentAdapter;
    /**
     * Page index of the last download request; the download task reads it to pick its target
     * folder. With one entry in each page list it stays 0.
     */
    private int gropNum = 0;
    private String stickerUrl = "http://www.sticker-host.example/crazy_photo_editor/stickers.json";
    private ArrayList<String> jsonUrlsList;
    /**
     * Stickers still to fetch from the latest response; each response clears it, and the download
     * task is handed this same list object.
     */
    private ArrayList<ImageEntity> entity = new ArrayList<>();


    /**
     * Bundled stickers, shown first in the grid in this order, so their positions are 0 to 8.
     */
    private static Integer[] horns_id = {R.mipmap.horn1, R.mipmap.horn2, R.mipmap.horn3, R.mipmap.horn4, R.mipmap.horn5, R.mipmap.horn6, R.mipmap.horn7, R.mipmap.horn8
            , R.mipmap.horn9};

    /**
     * Halves both sides until neither exceeds 250 and doubles the scale per halving. For example,
     * 1000x800 becomes 500x400 (scale 2), then 250x200 (scale 4), so it returns 4. Anything already
     * within 250x250 returns 1, which means no subsampling.
     */
    private int calculate(int h, int w) {
        int scale = 1;
        while (h > 250 || w > 250) {
            h /= 2;
            w /= 2;
            scale *= 2;
        }
        return scale;
    }

    /**
     * Two-pass decode from a file path: the first pass reads only the dimensions, and the second
     * subsamples by the factor from calculate, so a 1000x800 file is decoded at 250x200.
     */
    private Bitmap iconSize(String path) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bitmapOptions);
        int scale = calculate(bitmapOptions.outWidth, bitmapOptions.outHeight);
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, bitmapOptions);

    }

    /**
     * Fetches the sticker list, keeps only entries not yet on disk and starts a
     * DownloadFileFromURL for them, or shows a toast if nothing is missing; with no connection it
     * only shows the styled toast.
     */
    private void onlineStickersDownload(String stickersURL, int pageNumber) {
        gropNum = pageNumber;
        if (checkNetwork.isConnected(getActivity())) {

            // Final copy, so the anonymous listener below can read the page index.
            final int group_pos = pageNumber;
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, stickersURL, new JSONObject(), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject json) {
                    // The screen may have been left before the list arrived.
                    if (getActivity() == null) return;
                    // Cleared first, so entries from an earlier response are not fetched a second
                    // time.
                    entity.clear();
                    if (json != null && json.length() > 0) {
                        try {
                            // The array key comes from the page, so page 0 reads "horns". Each
                            // element needs "id" and "url". A missing key throws, which ends the
                            // loop and skips the runOnUiThread call, so that response starts no
                            // download.
                            JSONArray jsonArray = json.getJSONArray(jsonUrlsList.get(group_pos));
                            try {
                                int l = jsonArray.length();
                                for (int i = 0; i < l; i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // Ids whose png already exists in the page folder are skipped,
                                    // so a repeat tap fetches only what is missing.
                                    if (!imageExsitorNot(jsonObject.getString("id"), group_pos)) {
                                        ImageEntity imageEntity = new ImageEntity();
                                        imageEntity.setId(jsonObject.getString("id"));
                                        imageEntity.setUrl(jsonObject.getString("url"));
                                        entity.add(imageEntity);
                                    }
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty list after filtering means every listed sticker
                                        // is already on disk.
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
                    // Failures are only logged; the user sees no message.
                    VolleyLog.d("Funny", "Error: " + error.getMessage());
                }
            });
            FaceChangerApplication.getInstance().addToRequestQueue(jsonObjReq);

        } else {
            // Toast with padding and a custom background, the same as the one in the button's
            // click handler.
            Toast toast;
            toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
            View view = toast.getView();
            view.setPadding(30, 30, 30, 30);
            view.setBackgroundResource(R.drawable.custom_toast);
            toast.show();
        }

    }

    /**
     * Resource counterpart of iconSize, with the same two-pass subsampling, used for the bundled
     * drawables.
     */
    private Bitmap optionsize(int photo) {
        //decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), photo, options);
        int scale = calculate(options.outWidth, options.outHeight);
        //decode with inSampleSize
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeResource(getResources(), photo, options);
    }

    /**
     * The adapter reads images directly, so it must be notified before the grid shows newly
     * appended entries.
     */
    private void setIcons() {
        //update icons
        hornsFragmentAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the bundled stickers first and then the saved files. This order fixes the positions
     * that the click handler stores.
     */
    private void setPredefined() {
        for (Integer i : horns_id) {
            try {
                MyImage image = new MyImage();
                image.setPredefined(true, i.intValue());
                images.add(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //add the images already saved on the sd card
        selectImagesFromSdcard(storageImages.get(0));
    }

    /**
     * Builds the path as root, separator, page folder, then id plus ".png", the same file name the
     * download task writes.
     */
    public boolean imageExsitorNot(String imageId, int pageNumber) {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + storageImages.get(pageNumber) + "/" + imageId + ".png");
        return file.exists();
    }

    /**
     * The page lists must be filled before setPredefined, which reads storageImages at index 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkNetwork = new CheckNetwork();
        storageImages = new ArrayList<>();
        jsonUrlsList = new ArrayList<String>();
        jsonUrlsList.add("horns");
        storageImages.add("/crazy_photo_editor/.horns");
        images = new ArrayList<>();
        setPredefined();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.horns_fragment, container, false);
        GridView gridview = (GridView) rootView.findViewById(R.id.gridviewhorns);
        download_button_layout_horns = (RelativeLayout) rootView.findViewById(R.id.download_button_layout_horns);
        hornsFragmentAdapter = new HornsFragmentAdapter(getActivity(), images);
        gridview.setAdapter(hornsFragmentAdapter);
        gridview.setSmoothScrollbarEnabled(true);
        // The button is hidden only when the list holds exactly 18 entries, for example 9 bundled
        // plus 9 saved files; any other count shows it.
        if (images.size() == 18) {
            download_button_layout_horns.setVisibility(View.GONE);
        } else {
            download_button_layout_horns.setVisibility(View.VISIBLE);
        }

        download_horns = (ImageButton) rootView.findViewById(R.id.download_horns);
        download_horns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connection is checked here and checked again inside onlineStickersDownload.
                if (checkNetwork.isConnected(getActivity())) {
                    onlineStickersDownload(stickerUrl, gropNum);
                } else {
                    Toast toast;
                    toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
                    View view = toast.getView();
                    view.setPadding(30, 30, 30, 30);
                    view.setBackgroundResource(R.drawable.custom_toast);
                    toast.show();
                }

            }
        });

        return rootView;
    }

    /**
     * Appends one file-backed entry for each .jpg, .jpeg or .png file in the folder. listFiles
     * returns null when the folder doesn't exist yet, for example before the first download, and
     * then nothing is added.
     */
    public void selectImagesFromSdcard(String imagesDirectory) {
        File f = new File(Environment.getExternalStorageDirectory().toString() + imagesDirectory);
        File[] files = f.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png"));
            }

        });
        if (files != null) {
            for (File imagefiles : files) {
                try {
                    MyImage image = new MyImage();
                    image.setPredefined(false, imagefiles.getAbsolutePath());
                    images.add(image);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Downloads each queued sticker into the page folder on a worker thread, then hands the new
     * entries to the grid and dismisses the dialog on the main thread.
     */
    class DownloadFileFromURL extends AsyncTask<String, Float, String> {
        int progresUpdated;
        int noOfURLs;
        private float ii;
        /**
         * The very list passed to the constructor, which here is the fragment's entity field.
         */
        ArrayList<ImageEntity> value;
        /** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
        ArrayList<MyImage> downloaded = new ArrayList<>();
        /** A sticker that failed leaves the download button up for another try. */
        boolean failed;

        DownloadFileFromURL(ArrayList<ImageEntity> imageentity) {
            value = imageentity;
        }

        @Override
        protected String doInBackground(String... f_url) {
            noOfURLs = value.size();
            {
                // Each file has its own try, so a failed download or write skips only that file.
                for (int j = 0; j < value.size(); j++) {
                    try {
                        boolean overwritePreviousFile = false;
                        File root = Environment.getExternalStorageDirectory();
                        // The folder is made before each file; mkdirs leaves an existing folder as
                        // it is.
                        File dir = new File(root.getAbsolutePath() + storageImages.get(gropNum) + "/");
                        dir.mkdirs();
                        String fileName = value.get(j).getId() + ".png";
                        File file = new File(dir, fileName);
                        // Compares canonical paths, so an id that resolves outside the folder, for
                        // example one containing "../", is skipped without being downloaded.
                        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        // An existing file is replaced, and the flag keeps the task from adding a
                        // second grid entry for a path that is taken to be listed already.
                        if (file.exists()) {
                            file.delete();
                            overwritePreviousFile = true;
                        }
                        URL url = new URL(value.get(j).getUrl());
                        URLConnection ucon = url.openConnection();
                        ucon.connect();
                        int lengthOfFile = ucon.getContentLength();
                        // A failed read or write closes both streams and drops the part-written file, which
                        // imageExsitorNot would otherwise take for a finished sticker.
                        try (InputStream inputStream = new BufferedInputStream(ucon.getInputStream(), 8192);
                             OutputStream outputStream = new FileOutputStream(file)) {
                            byte data[] = new byte[1024];
                            float total = 0;
                            int count;
                            while ((count = inputStream.read(data)) != -1) {
                                total += count;
                                outputStream.write(data, 0, count);
                            }
                            outputStream.flush();
                        } catch (IOException e) {
                            file.delete();
                            throw e;
                        }
                        // Progress is set to the zero-based index of the finished file, so after
                        // the third file it reads 2 against the maximum set in onPreExecute.
                        dialog.setProgress(j);
                        if (!overwritePreviousFile) {
                            try {
                                MyImage image = new MyImage();
                                image.setPredefined(false, file.getAbsolutePath());
                                downloaded.add(image);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure marks the batch as incomplete, but the loop goes on with the
                        // next file.
                        failed = true;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the main thread, where entries collected by the worker are merged into the
            // list the grid reads.
            dialog.dismiss();
            images.addAll(downloaded);
            setIcons();
            // The button is hidden only when every file arrived, so a failed one can be fetched again.
            if (!failed) {
                download_button_layout_horns.setVisibility(View.GONE);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog's maximum is the number of queued stickers, and it can't be cancelled, so
            // the user waits for the whole batch.
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Downloading...");
            Drawable draw = getResources().getDrawable(R.drawable.custom_progressbar);
            dialog.setProgressDrawable(draw);
            dialog.setMax(value.size());
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            super.onProgressUpdate(progress);
        }
    }

    /**
     * Grid adapter over the fragment's image list. It renders bundled and downloaded stickers and
     * turns a tap into a saved sticker choice.
     */
    public class HornsFragmentAdapter extends BaseAdapter {
        ArrayList<MyImage> images = new ArrayList<>();
        private Context mContext;

        public HornsFragmentAdapter(Context c, ArrayList<MyImage> images) {
            mContext = c;
            this.images = images;
        }

        @Override
        public int getCount() {
            return this.images.size();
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
         * Reuses a cell through its ViewHolder tag when one is passed in, and otherwise inflates a
         * new cell and tags it. It then fills the image and the "new" marker from the entry at
         * this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.nose_fragment_item, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imgView = (ImageView) convertView.findViewById(R.id.nosefragmentitem);
            holder.txtview = (ImageView) convertView.findViewById(R.id.newtag);
            // Each cell's image view is sized to the pixel dimensions of the lips1 drawable,
            // whatever sticker it shows.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.lips1);
            holder.imgView.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
            MyImage image = images.get(position);

            // Bundled stickers are decoded with subsampling and get no marker. File stickers are
            // decoded at full size and show the marker, and a file that fails to decode leaves the
            // cell empty.
            if (image.isPredefined()) {
                Bitmap image1 = optionsize(image.getBackgroundResource());
                holder.imgView.setImageBitmap(image1);
                holder.txtview.setVisibility(View.INVISIBLE);
            } else {
                try {
                    Bitmap bitmap1 = BitmapFactory.decodeFile(image.getPath());
                    if (bitmap1 != null) {
                        holder.imgView.setImageBitmap(bitmap1);
                        holder.txtview.setVisibility(View.VISIBLE);
                    } else {
                        holder.imgView.setImageBitmap(null);
                        holder.txtview.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the static flags, stores fragment id 9 and the tapped position in
                    // "sticker_prefs", then finishes the activity. The position follows the
                    // bundled-then-files order of the list.
                    MainImageActivity.StickersSelected = true;
                    TextActivity.textselected = false;
                    SharedPreferences.Editor editor = ((Activity) mContext).getSharedPreferences("sticker_prefs", Context.MODE_PRIVATE).edit();
                    editor.putInt("fragmentid", 9);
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
}
