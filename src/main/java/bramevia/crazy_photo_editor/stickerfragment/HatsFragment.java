/*
 * Shows a grid of hat stickers made of nine bundled resource images followed by image files found
 * in a folder on external storage, and lets the user download more. Tapping a cell stores its grid
 * position in shared preferences and finishes the hosting activity. The download button posts to a
 * JSON endpoint, keeps the entries whose id has no matching .png file yet, and hands them to an
 * AsyncTask that writes each file into the folder and then appends the new entries to the images
 * list the adapter reads. onCreate must fill storageImages and images before onCreateView builds
 * the adapter over that same list.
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

public class HatsFragment extends Fragment {

    /**
     * Created in onCreateView over the fragment's own images list object, so setIcons only has to
     * notify it after the list grows.
     */
    private HatsFragmentAdapter hatsFragmentAdapter;
    private CheckNetwork checkNetwork;
    /**
     * Shared by the download task: built in onPreExecute, advanced in doInBackground and dismissed
     * in onPostExecute.
     */
    private ProgressDialog dialog;
    /**
     * Grid model in display order: the nine predefined hats first, then files from the folder,
     * then downloads; a tapped cell's index into this list is what gets saved.
     */
    private ArrayList<MyImage> images;
    private String stickerUrl = "http://www.sticker-host.example/crazy_photo_editor/stickers.json";
    /**
     * Folder per group, relative to the external storage root; each entry starts with "/" so it is
     * concatenated directly after the root path.
     */
    ArrayList<String> storageImages;

    /**
     * Key of each group's array in the response JSON, at the same index as its folder in
     * storageImages.
     */
    private ArrayList<String> jsonUrlsList;
    /**
     * Group of the latest download request; the task reads it to pick the target folder, so it is
     * set before any request is sent.
     */
    private int gropNum = 0;

    /**
     * Stickers from the last response that are not yet on disk; cleared and refilled on each
     * response and handed to the task as this same list object.
     */
    private ArrayList<ImageEntity> entity = new ArrayList<ImageEntity>();
    private ImageButton download_hats;
    RelativeLayout download_button_layout_hats;

    /**
     * The order of these ids fixes grid positions 0 to 8.
     */
    Integer[] hats_id = {R.mipmap.hat1, R.mipmap.hat2, R.mipmap.hat3, R.mipmap.hat4, R.mipmap.hat5, R.mipmap.hat6,
            R.mipmap.hat7, R.mipmap.hat8, R.mipmap.hat9};

    /**
     * Finds a power-of-two sample size by halving both sides until neither exceeds 250; for
     * 1000x600 it goes 500x300 then 250x150 and returns 4. If the bounds are zero or -1 the loop
     * never runs and it returns 1.
     */
    private int calculate(int width, int height) {
        int temp_w = width;
        int temp_h = height;
        int count = 1;
        while (temp_w > 250 || temp_h > 250) {
            temp_w = temp_w / 2;
            temp_h = temp_h / 2;
            count *= 2;
        }
        return count;
    }

    private Bitmap iconSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight without allocating pixels; the second
        // decodes at the reduced size and yields null for an unreadable file.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int size = calculate(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = size;
        Bitmap btm = BitmapFactory.decodeFile(path, options);
        return btm;
    }


    private void onlineStickersDownload(String url, final int group_pos) {
        gropNum = group_pos;
        if (checkNetwork.isConnected(getActivity())) {
            // Sends a POST with an empty JSON object as body; the listeners run later, when the
            // shared queue completes the request.
            JsonObjectRequest jsonReq = new JsonObjectRequest(
                    Request.Method.POST,
                    url, new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The screen may have been left before the list arrived.
                            if (getActivity() == null) return;
                            // Cleared first so stickers from an earlier response are not
                            // downloaded again.
                            entity.clear();
                            if (response != null && response.length() > 0) {
                                try {
                                    // A response without this group's key throws here and lands in
                                    // the outer catch, so nothing is downloaded and no message is
                                    // shown.
                                    JSONArray array = response.getJSONArray(jsonUrlsList.get(group_pos));

                                    try {

                                        int size = array.length();
                                        for (int i = 0; i < size; i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            // Skips ids whose .png already exists; an entry
                                            // missing "id" or "url" throws and ends the loop, so
                                            // no task starts even for entries already collected.
                                            if (!imageExsitorNot(object.getString("id"), group_pos)) {
                                                ImageEntity e = new ImageEntity();
                                                e.setId(object.getString("id"));
                                                e.setUrl(object.getString("url"));
                                                entity.add(e);
                                            }
                                        }

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (entity.size() > 0) {
                                                    // The task keeps this list object itself, not a
                                                    // copy.
                                                    new DownloadFileFromURL(entity).execute();
                                                } else {
                                                    // Also shown when the group's array is empty.
                                                    Toast.makeText(getActivity(), "All images are downloaded", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request is only logged; the user sees no message and can tap the
                    // button again.
                    VolleyLog.d("Funny", "Error: " + error.getMessage());
                }
            });


            FaceChangerApplication.getInstance().addToRequestQueue(jsonReq);

        } else {

            // The toast's own view gets padding and a custom background before it is shown; the
            // same styling is repeated in the click handler.
            Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
            View view = toast.getView();
            view.setPadding(30, 30, 30, 30);
            view.setBackgroundResource(R.drawable.custom_toast);
            toast.show();
        }
    }

    /**
     * Same two-pass scaled decode as iconSize, but from an app resource.
     */
    private Bitmap optionsize(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);

        int size = calculate(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = size;
        Bitmap btm = BitmapFactory.decodeResource(getResources(), resId, options);

        return btm;
    }


    /**
     * Redraws the grid after images has grown.
     */
    private void setIcons() {
        hatsFragmentAdapter.notifyDataSetChanged();
    }


    /**
     * Adds the nine resource entries, then scans the group 0 folder so files follow them in the
     * list.
     */
    private void setPredefined() {
        for (Integer id : hats_id) {
            try {
                MyImage image1 = new MyImage();
                image1.setPredefined(true, id.intValue());
                images.add(image1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectImagesFromSdcard(storageImages.get(0));

    }

    /**
     * Canonical paths resolve ".." and links; appending the separator stops a sibling such as
     * ".hats2" from matching ".hats" by prefix. An id like "../x" resolves to the parent folder
     * and returns false.
     */
    private boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Checks only for an exact id + ".png" file in the group's folder, the same name the task
     * writes.
     */
    public boolean imageExsitorNot(String id, int group_pos) {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + storageImages.get(group_pos) + "/" + id + ".png");
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only one group exists, at index 0: the "hats" key and its folder.
        checkNetwork = new CheckNetwork();
        storageImages = new ArrayList<String>();
        jsonUrlsList = new ArrayList<String>();

        jsonUrlsList.add("hats");

        storageImages.add("/crazy_photo_editor/." + "hats");
        images = new ArrayList<MyImage>();
        // Needs storageImages and images, so it must run after both are created.
        setPredefined();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.hats_fragment, container, false);
        final GridView gridView = (GridView) rootView.findViewById(R.id.gridviewhats);
        hatsFragmentAdapter = new HatsFragmentAdapter(getActivity(), images);
        download_button_layout_hats = (RelativeLayout)rootView.findViewById(R.id.download_button_layout_hats);
        gridView.setAdapter(hatsFragmentAdapter);
        gridView.setSmoothScrollbarEnabled(true);

        // The download button is hidden only when the list holds exactly 18 entries; this check
        // runs only when the view is created, and the task hides it after a download with no
        // failures.
        if (images.size() == 18) {
            download_button_layout_hats.setVisibility(View.GONE);
        } else {
            download_button_layout_hats.setVisibility(View.VISIBLE);
        }

        download_hats = (ImageButton) rootView.findViewById(R.id.download_hats);
        download_hats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Connectivity is checked here and again inside onlineStickersDownload.
                if (checkNetwork.isConnected(getActivity())) {
                    // gropNum starts at 0, the only group.
                    onlineStickersDownload(stickerUrl, gropNum);
                } else {

                    Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
                    View view = toast.getView();
                    view.setPadding(30, 30, 30, 30);
                    view.setBackgroundResource(R.drawable.custom_toast);
                    toast.show();
                }
            }
        });

        return rootView;
    }

    public void selectImagesFromSdcard(String foldernameId) {
        // Resolves to the external root plus "/crazy_photo_editor/.hats" for group 0.
        File file = new File(Environment.getExternalStorageDirectory().toString() + foldernameId);
        // listFiles returns null when the folder does not exist, which the null check below covers
        // before the first download creates it.
        File[] files = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Suffix match is case-sensitive, so a file ending in ".PNG" is not listed.
                return filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png");
            }
        });

        if (files != null) {
            // listFiles gives no guaranteed order, so the order of file entries, and the positions
            // they save, can differ between runs.
            for (File f : files) {
                try {
                    MyImage image1 = new MyImage();
                    image1.setPredefined(false, f.getAbsolutePath());
                    images.add(image1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class HatsFragmentAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * Replaced by the constructor with the fragment's list, so additions to that list appear
         * after notifyDataSetChanged.
         */
        ArrayList<MyImage> images = new ArrayList<MyImage>();

        public HatsFragmentAdapter(Context c, ArrayList<MyImage> images) {
            mContext = c;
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
        public View getView(final int position, View rowView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when the grid has no view to recycle; its holder rides along
            // as the view's tag.
            if (rowView == null) {
                holder = new ViewHolder();
                rowView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.nose_fragment_item, null);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            holder.imgView = (ImageView) rowView.findViewById(R.id.nosefragmentitem);
            holder.txtview = (ImageView) rowView.findViewById(R.id.newtag);

            // Every cell is sized to the pixel dimensions of the lips1 resource, whatever the hat
            // image's size.
            Bitmap image = BitmapFactory.decodeResource(getResources(), R.mipmap.lips1);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(image.getWidth(), image.getHeight());
            holder.imgView.setLayoutParams(params);

            MyImage image1 = images.get(position);

            // Bundled hats decode from their resource id and hide the newtag marker; downloaded
            // files show it when they decode.
            if (image1.isPredefined()) {
                Bitmap bm = optionsize(image1.getBackgroundResource());
                holder.imgView.setImageBitmap(bm);
                holder.txtview.setVisibility(View.INVISIBLE);

            } else {
                try {
                    Bitmap image11 = iconSize(image1.getPath());
                    if (image11 != null) {
                        holder.imgView.setImageBitmap(image11);
                        holder.txtview.setVisibility(View.VISIBLE);
                    } else {
                        // A file that fails to decode clears the image so a recycled cell does not
                        // keep the previous sticker.
                        holder.imgView.setImageBitmap(null);
                        holder.txtview.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reattached on every bind so the listener captures this cell's current position.
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets static flags on the other activities before this activity finishes.
                    MainImageActivity.StickersSelected = true;
                    TextActivity.textselected = false;
                    SharedPreferences.Editor editor = ((Activity) mContext).getSharedPreferences(
                            "sticker_prefs", 0).edit();
                    // Stores the constant 11 and the grid index; apply writes asynchronously, then
                    // the activity finishes.
                    editor.putInt("fragmentid", 11);
                    editor.putInt("position", position).apply();
                    ((Activity)mContext).finish();
                }
            });
            return rowView;
        }

        public class ViewHolder {
            public ImageView imgView;
            public ImageView txtview;
        }
    }


    /**
     * Downloads each ImageEntity into the group's folder and reports the new files back to the
     * grid.
     */
    class DownloadFileFromURL extends AsyncTask<String, Float, String> {


        int noOfURLs;
        ArrayList<ImageEntity> value;
        /** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
        ArrayList<MyImage> downloaded = new ArrayList<>();
        /** A sticker that failed leaves the download button up for another try. */
        boolean failed;
        int progresUpdated;
        private float progress;

        DownloadFileFromURL(ArrayList<ImageEntity> value) {
            this.value = value;


        }

        @Override
        protected String doInBackground(String... f_url) {


            // Loops over the list handed in by onlineStickersDownload, the same object as the
            // fragment's entity field.
            noOfURLs = value.size();
            for (int i = 0; i < value.size(); i++) {
                try {
                    boolean flag = false;

                    File myDirectory = Environment.getExternalStorageDirectory();
                    // The folder comes from gropNum at the time each sticker is written; mkdirs
                    // creates it on the first download.
                    File newFolder = new File(myDirectory.getAbsolutePath() + storageImages.get(gropNum) + "/");
                    newFolder.mkdirs();
                    String filenameNew = value.get(i).getId() + ".png";
                    File myNewFile = new File(newFolder, filenameNew);
                    // A file that would land outside the folder is skipped without marking the run
                    // as failed.
                    if (!isInsideFolder(newFolder, myNewFile)) {
                        continue;
                    }
                    // an existing file is replaced, but not added to the list again
                    if (myNewFile.exists()) {

                        myNewFile.delete();
                        // flag keeps a replaced file from being added to the grid a second time;
                        // the ids were filtered for missing files, so this only happens if the
                        // file appeared after the response.
                        flag = true;

                    }
                    int count;
                    String File_URL = value.get(i).getUrl();
                    URL url = new URL(File_URL);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    // getting file length
                    conection.getContentLength();

                    // input stream to read file - with 8k buffer
                    // A failed read or write closes both streams and drops the part-written file, which
                    // imageExsitorNot would otherwise take for a finished sticker.
                    try (InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
                         OutputStream output = new FileOutputStream(myNewFile)) {

                        // The file is copied in 1 KB chunks until read returns -1 at end of
                        // stream.
                        byte data[] = new byte[1024];

                        float total = 0;

                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // writing data to file
                            output.write(data, 0, count);
                        }
                        // flushing output
                        output.flush();
                    } catch (IOException e) {
                        // After the partial file is removed, the exception is rethrown to the
                        // outer catch, which marks the run failed.
                        myNewFile.delete();
                        throw e;
                    }
                    // Called from the worker thread with the zero-based index of the sticker just
                    // written.
                    dialog.setProgress(i);
                    // Only files that did not exist before go into downloaded.
                    if (flag == false) {
                        try {
                            MyImage image1 = new MyImage();
                            image1.setPredefined(false, myNewFile.getAbsolutePath());
                            downloaded.add(image1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure for one sticker is recorded and the loop continues with the next
                    // one.
                    failed = true;
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {

            super.onProgressUpdate(progress);


        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was download

            dialog.dismiss();
            // Appended on the main thread after all downloads end, so the grid never sees a
            // half-filled list.
            images.addAll(downloaded);
            setIcons();
            // The button stays visible after any failure so the user can retry; retried ids are
            // filtered again by imageExsitorNot.
            if (!failed) {
                download_button_layout_hats.setVisibility(View.GONE);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Runs on the main thread before doInBackground; the bar's max is the number of
            // stickers and the dialog cannot be dismissed by the user.
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Downloading...");
            Drawable drawable = getResources().getDrawable(R.drawable.custom_progressbar);
            dialog.setProgressDrawable(drawable);
            dialog.setMax(value.size());
            dialog.setCancelable(false);
            dialog.show();
        }


    }
}
