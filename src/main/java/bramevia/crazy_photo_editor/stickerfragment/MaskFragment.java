/*
 * Shows a grid of mask stickers: the nine bundled resource images first, then any .png, .jpg or
 * .jpeg files found in a folder on external storage. Tapping a cell saves its position and a
 * fragment id in shared preferences, sets static sticker flags and finishes the host activity. The
 * download button posts to a JSON sticker list, keeps entries with no file on disk yet, and hands
 * them to an AsyncTask that writes each one into that folder. When the task ends, the new files
 * are appended to images, which the adapter holds by the same reference, so notifyDataSetChanged
 * shows them.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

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

public class MaskFragment extends Fragment {
    /**
     * Bundled masks; setPredefined adds them in this order, so grid positions 0 to 8 are these
     * resources.
     */
    private static Integer[] mask_ids = {R.mipmap.mask1, R.mipmap.mask2, R.mipmap.mask3, R.mipmap.mask4, R.mipmap.mask5, R.mipmap.mask6, R.mipmap.mask7, R.mipmap.mask8, R.mipmap.mask9};
    private ImageButton download_hats;      // button for online stickers..
    private RelativeLayout download_button_layout_mask;     //relative layout..
    private Bitmap bitmap;
    ArrayList<String> storageImages;
    /**
     * Index into both storageImages and jsonUrlsList; it starts at 0 and the only caller passes it
     * back in, so it stays 0 here.
     */
    private int gropNum = 0;
    private CheckNetwork checkNetwork;      // checks for network connection..
    private ProgressDialog dialog;         // progress dialog box..

    //downloads the image from url...
    class DownloadFileFromURL extends AsyncTask<String, Float, String> {
        /**
         * The entries to fetch, each with an id that names the saved file and a URL to read it
         * from.
         */
        ArrayList<ImageEntity> value;
        /** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
        ArrayList<MyImage> downloaded = new ArrayList<>();
        /** A sticker that failed leaves the download button up for another try. */
        boolean failed;
        int noOfURLs;
        int progresUpdated;
        private float progress;

        // constructor....
        DownloadFileFromURL(ArrayList<ImageEntity> value) {
            this.value = value;
        }

        //do in background Processing...
        @Override
        protected String doInBackground(String... f_url) {
            noOfURLs = value.size();//array size
            // Each entry has its own try, so a failure skips only that entry and leaves the
            // download button up.
            for (int i = 0; i < value.size(); i++) {
                try {
                    int count;
                    File folderToStoreImages = Environment.getExternalStorageDirectory();

                    // Builds external storage root + "/crazy_photo_editor/.masks" + "/", the same
                    // folder that imageExsitorNot and setPredefined read.
                    File file = new File(folderToStoreImages.getAbsolutePath() + storageImages.get(gropNum) + "/");
                    boolean mkdirs = file.mkdirs();
                    boolean present = false;
                    // Naming the file id + ".png" matches imageExsitorNot, so once a sticker is
                    // written it is filtered out of the next list fetch.
                    String fileName = value.get(i).getId() + ".png";
                    File desti = new File(file, fileName);
                    // An id such as "../x" resolves outside the folder after canonicalisation and
                    // is skipped without writing anything.
                    if (!isInsideFolder(file, desti)) {
                        continue;
                    }
                    // A file already on disk is overwritten, and present keeps it from being
                    // appended to images a second time.
                    if (desti.exists()) {
                        desti.delete();
                        present = true;
                    }
                    URL url;
                    url = new URL(value.get(i).getUrl());

                    URLConnection connection = url.openConnection();
                    connection.connect();

                    connection.getContentLength();

                    // A failed read or write closes both streams and drops the part-written file, which
                    // imageExsitorNot would otherwise take for a finished sticker.
                    try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                         OutputStream output = new FileOutputStream(desti)) {
                        byte data[] = new byte[1024];

                        float total = 0;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                        }
                        output.flush();
                    } catch (IOException e) {
                        desti.delete();
                        throw e;
                    }

                    // Advances the bar, whose maximum onPreExecute set to the number of entries.
                    dialog.setProgress(i);
                    // Only files that were new on disk become grid items; they wait in downloaded
                    // until onPostExecute.
                    if (present == false) {
                        try {
                            MyImage image = new MyImage();
                            image.setPredefined(false, desti.getAbsolutePath());

                            downloaded.add(image);

                        } catch (Exception e) {

                            e.printStackTrace();

                        }
                    }
                } catch (Exception e) {
                    // Errors from opening the URL, from the stream or from the canonical path
                    // check all land here and mark the run as failed.
                    e.printStackTrace();
                    failed = true;
                }
            }
            return null;
        }

        //on Post Execute activity..
        @Override
        protected void onPostExecute(String file_url) {
            // This runs whatever the download results were; the button stays up if some files failed.
            dialog.dismiss();
            // Runs on the UI thread after doInBackground returns, so the shared list is only
            // changed on that thread before the adapter is notified.
            images.addAll(downloaded);
            setIcons();
            // make download button gone(hide)
            if (!failed) {
                download_button_layout_mask.setVisibility(View.GONE);
            }
        }

        //on pre execute..
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created here on the UI thread before the worker starts, because doInBackground and
            // onPostExecute both use this field.
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Downloading...");
            Resources res = getResources();
            Drawable drawable = res.getDrawable(R.drawable.custom_progressbar);
            dialog.setProgressDrawable(drawable);
            dialog.setMax(value.size());
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Float... values) {

            super.onProgressUpdate(values);
        }
    }

    private String stickerUrl = "http://www.sticker-host.example/crazy_photo_editor/stickers.json";//url of the sticker list..
    /**
     * Holds the key of the JSON array in the server response for each group; index 0 is "masks".
     */
    private ArrayList<String> jsonUrlsList;     // arraylist for json files urls for every api
    private ArrayList<MyImage> images;    // array list for images
    /**
     * Cleared at each response and then handed to DownloadFileFromURL as its list of entries to
     * fetch.
     */
    private ArrayList<ImageEntity> entity = new ArrayList<ImageEntity>();       //array list for image entity
    private MaskFragmentAdapter maskFragmentAdapter;

    // online stickers download activity..
    private void onlineStickersDownload(String url, final int groupPos) {
        // Remembers the group so the download task writes into the matching storageImages folder.
        gropNum = groupPos;
        if (checkNetwork.isConnected(getActivity())) {

            // Sends a POST with an empty JSON body; the reply is an object whose array under the
            // group key holds objects with "id" and "url".
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The screen may have been left before the list arrived.
                    if (getActivity() == null) return;
                    // Clearing first keeps entries from an earlier reply out of this download.
                    entity.clear();
                    // check for response length..
                    if (response != null && response.length() > 0) {
                        // A missing key or a non-array value throws a JSONException, which is
                        // logged and nothing is downloaded.
                        JSONArray array = null;
                        try {
                            // get the jsonarray from jsonobject..
                            array = response.getJSONArray(jsonUrlsList.get(groupPos));
                            try {
                                JSONObject o;

                                int length = array.length();
                                for (int i = 0; i < length; i++) {
                                    o = array.getJSONObject(i);       //getJsonObject
                                    // Entries whose PNG already exists in the group folder are
                                    // skipped, so only missing stickers are fetched.
                                    if (!imageExsitorNot(o.getString("id"), groupPos)) {
                                        ImageEntity en = new ImageEntity();
                                        en.setId(o.getString("id"));
                                        en.setUrl(o.getString("url"));
                                        entity.add(en);
                                    }
                                }
                                // run in UI thread
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty list means every listed sticker is already on
                                        // disk, so the user gets a toast and no task is started.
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
                    // Request failures are only logged; the user sees no message and the button
                    // stays as it was.
                    VolleyLog.d("Funny", "Error: " + error.getMessage());
                }
            });
            // The request goes on the application's shared Volley queue; the listeners above run
            // when it completes.
            FaceChangerApplication.getInstance().addToRequestQueue(jsonObjectRequest);

        } else {

            // A padded toast with a custom background tells the user to turn on the network.
            Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
            View view = toast.getView();
            view.setPadding(30, 30, 30, 30);
            view.setBackgroundResource(R.drawable.custom_toast);
            toast.show();


        }
    }

    //calculate sample size for decoding...
    private int calculate(int w, int h) {
        // Each pass halves both sides and doubles the sample, so 1000x800 gives 500x400 (2), then
        // 250x200 (4) and returns 4. Sides of 250 or less, including the -1 from a failed bounds
        // decode, return 1.
        int value = 1;
        while (w > 250 || h > 250) {
            w = w / 2;
            h = h / 2;
            value *= 2;
        }
        return value;
    }

    private Bitmap iconSize(String path) {
        // Two-pass decode: the first pass reads only the size, the second decodes with a
        // power-of-two sample from calculate.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int value = calculate(imageWidth, imageHeight);
        options.inJustDecodeBounds = false;
        // A sample of 4 makes the decoder return about a quarter of each side, e.g. 1000x800 comes
        // back near 250x200.
        options.inSampleSize = value;
        return BitmapFactory.decodeFile(path, options);

    }

    //  decodes a downsampled resource image...
    private Bitmap optionsize(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two-pass scheme as iconSize but reads a bundled resource; getView uses it for the
        // predefined masks.
        BitmapFactory.decodeResource(getResources(), id, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int value = calculate(imageWidth, imageHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = value;
        return BitmapFactory.decodeResource(getResources(), id, options);

    }

    // checks that the target file lies directly within the given folder...
    private boolean isInsideFolder(File folder, File target) throws IOException {
        // The trailing separator stops a sibling folder from passing the prefix test: for folder
        // /x/.masks, target /x/.masks2/a.png does not start with "/x/.masks/". Canonical paths
        // resolve ".." first, so any depth below the folder passes.
        String base = folder.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(base);
    }

    //notify the adapter...
    private void setIcons() {
        // Needs maskFragmentAdapter, which onCreateView builds, so it must not run before the view
        // exists.
        maskFragmentAdapter.notifyDataSetChanged();
    }

    // set predefined...
    private void setPredefined() {
        // Resource masks are added before the disk files, so a saved position below 9 always means
        // a bundled mask.
        for (int id : mask_ids) {

            try {
                MyImage image = new MyImage();
                image.setPredefined(true, id);

                images.add(image);

            } catch (Exception e) {

                e.printStackTrace();

            }
        }

        // Appends the files already stored in the first group's folder after the bundled masks.
        selectImagesFromSdcard(storageImages.get(0));//selectImages

    }

    // Adapter class for mask images...
    public class MaskFragmentAdapter extends BaseAdapter {
        /**
         * Replaced in the constructor by the fragment's own list, so both see every addition.
         */
        ArrayList<MyImage> images = new ArrayList<MyImage>();
        private Context mContext;

        public MaskFragmentAdapter(Context c, ArrayList<MyImage> images) {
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

        /**
         * Called by the GridView for each visible cell; recycled views reuse the holder stored in
         * their tag.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                // Inflated with a null parent, so root layout parameters from the XML are not
                // applied.
                convertView = inflater.inflate(R.layout.nose_fragment_item, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The child views are looked up on every call, including for recycled cells.
            holder.imgView = (ImageView) convertView.findViewById(R.id.nosefragmentitem);
            holder.txtview = (ImageView) convertView.findViewById(R.id.newtag);
            // Each cell's image view takes the pixel width and height of R.mipmap.lips1, decoded
            // on each call.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.lips1);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            holder.imgView.setLayoutParams(params2);

            MyImage image = images.get(position);

            // check for predefined images..
            if (image.isPredefined()) {
                // Bundled masks are downsampled with optionsize; neither side ends up much above
                // 250 pixels.
                Bitmap bitmap1 = optionsize(image.getBackgroundResource());
                holder.imgView.setImageBitmap(bitmap1);
                holder.txtview.setVisibility(View.INVISIBLE);
            } else {

                try {
                    // Downloaded files are decoded at full size; a null result clears the image
                    // and hides the tag view.
                    Bitmap bitmap1 = BitmapFactory.decodeFile(image.getPath());
                    if (bitmap1 != null) {
                        holder.imgView.setImageBitmap(bitmap1);
                        // The tag view is shown only on downloaded stickers that decoded.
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
                    // These static flags tell other screens that a sticker, not text, was picked.
                    MainImageActivity.StickersSelected = true;
                    TextActivity.textselected = false;

                    SharedPreferences.Editor editor = ((Activity) mContext).getSharedPreferences("sticker_prefs", Activity.MODE_PRIVATE).edit();
                    // Fragment id 6 and the grid position are written together and saved with
                    // apply before the activity closes.
                    editor.putInt("fragmentid", 6);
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

    // checks whether the image file already exists on external storage..
    public boolean imageExsitorNot(String imageId, int pos) {

        File sdCard = Environment.getExternalStorageDirectory();
        // The path is built the same way as in the download task, so the two agree on where a
        // sticker with this id lives.
        File file = new File(sdCard + File.separator + storageImages.get(pos) + "/" + imageId + ".png");

        return file.exists();
    }

    //on create...
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These lists must be filled before setPredefined, which reads storageImages.get(0).
        checkNetwork = new CheckNetwork();
        storageImages = new ArrayList<String>();
        jsonUrlsList = new ArrayList<String>();
        // Index 0 here pairs with storageImages index 0 through gropNum.
        jsonUrlsList.add("masks");

        storageImages.add("/crazy_photo_editor/.masks");
        images = new ArrayList<MyImage>();
        setPredefined();
        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.lips1);

    }

    //on CreateView...
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.mask_fragment, container, false);

        GridView gridView = (GridView) v.findViewById(R.id.gridviewmask);
        download_hats = (ImageButton) v.findViewById(R.id.download_mask);
        // The adapter gets the same images list that onCreate filled and the download task appends
        // to.
        maskFragmentAdapter = new MaskFragmentAdapter(getActivity(), images);
        gridView.setAdapter(maskFragmentAdapter);
        gridView.setSmoothScrollbarEnabled(true);

        download_button_layout_mask = (RelativeLayout) v.findViewById(R.id.download_button_layout_mask);
        // if all masks are present then the download option is hidden...
        if (images.size() == 18) {
            download_button_layout_mask.setVisibility(View.GONE);
        } else {
            download_button_layout_mask.setVisibility(View.VISIBLE);
        }

        // download the masks from the server..
        download_hats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNetwork.isConnected(getActivity())) {
                    // Always passes gropNum, so the group chosen at the last download is reused.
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
        return v;
    }

    // select images from sdcard...
    public void selectImagesFromSdcard(String s) {
        // s starts with a slash, so it is joined straight onto the storage root path.
        File file = new File(Environment.getExternalStorageDirectory().toString() + s);

        // Only names ending in .jpg, .jpeg or .png are kept; listFiles makes no promise about
        // their order.
        File[] files1 = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
            }
        });

        // listFiles returns null when the folder does not exist or cannot be read, and then
        // nothing is added.
        if (files1 != null) {
            for (File f : files1) {

                try {
                    MyImage i = new MyImage();
                    i.setPredefined(false, f.getAbsolutePath());
                    images.add(i);

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }
        }

    }

}
