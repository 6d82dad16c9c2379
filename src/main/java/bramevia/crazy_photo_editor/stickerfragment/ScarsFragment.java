/*
 * Shows a grid of scar stickers: the nine bundled drawables first, then any jpg, jpeg or png files
 * already saved in a hidden folder on external storage. Tapping a cell stores the fragment id 12
 * and the cell position in the "sticker_prefs" shared preferences and finishes the host activity.
 * The download button posts a request for a sticker-list JSON, keeps the entries whose id has no
 * saved png yet, and hands them to an AsyncTask that writes each one into the folder. The task
 * collects the new entries on its worker thread and appends them to the shared images list in
 * onPostExecute, then refreshes the adapter. gropNum indexes the parallel lists jsonUrlsList and
 * storageImages to pick the JSON key and the folder, and index 0 is the only entry filled.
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
import android.util.Log;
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

public class ScarsFragment extends Fragment {
    /**
     * setPredefined adds these before anything else, so grid positions 0 to 8 are these scars in
     * this array order.
     */
    private static Integer[] scars_id= {
            R.mipmap.scar1 ,R.mipmap.scar2,R.mipmap.scar3,
            R.mipmap.scar4 ,R.mipmap.scar5,R.mipmap.scar6,R.mipmap.scar7,R.mipmap.scar8,R.mipmap.scar9,
    };

    private ImageButton download_scars;
    private RelativeLayout download_button_layout_scars;
    private ArrayList<MyImage> images;
    private ScarsFragmentAdapter scarsFragmentAdapter;
    private ProgressDialog dialog;
    /**
     * The request posts an empty JSON object to this address and expects the sticker arrays to be
     * keyed by the names in jsonUrlsList.
     */
    private String stickerUrl="http://www.sticker-host.example/crazy_photo_editor/stickers.json";
    /**
     * Parallel to storageImages by group index: the entry here is the JSON key of a group's array,
     * and the entry there is that group's folder under the external storage root.
     */
    private ArrayList<String> jsonUrlsList;
    /**
     * Set by onlineStickersDownload before the request goes out, and read again by the download
     * task to choose the target folder.
     */
    private int gropNum = 0;
    private CheckNetwork checkNetwork;
    /**
     * Reused by every response: it is cleared and refilled, then the same list object is handed to
     * the download task.
     */
    private ArrayList<ImageEntity> entity = new ArrayList<>();
    ArrayList<String> storageImages;

    /**
     * Halves both sides until neither exceeds 250 and doubles the factor each time, which gives a
     * power-of-two inSampleSize. For example, 1000x600 becomes 500x300 (factor 2) and then 250x150
     * (factor 4), so 4 is returned. An image whose sides are both 250 or less gets 1.
     */
    private int calculate(int w, int h) {
        int ScaledSize = 1;
        while (w > 250 || h > 250) {
            w /= 2;
            h /= 2;
            ScaledSize *= 2;
        }
        return ScaledSize;

    }

    /**
     * Decodes twice: the first pass fills only outWidth and outHeight, and the second pass decodes
     * pixels using the sample size from calculate.
     */
    private Bitmap iconSize(String path) {
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bo);
        int r = calculate(bo.outWidth, bo.outHeight);
        bo.inJustDecodeBounds = false;
        bo.inSampleSize = r;
        return BitmapFactory.decodeFile(path, bo);
    }

    /**
     * Compares canonical paths, so an id that contains ".." or separators and resolves outside the
     * folder is rejected. Adding the separator keeps a sibling such as ".scars2" from passing the
     * prefix test for ".scars".
     */
    private boolean isInsideFolder(File folder, File target) throws IOException {
        String base = folder.getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    private void onlineStickersDownload(String baseUrl, final int groupNum) {
        // The group number is stored before the request, because the download task reads gropNum,
        // not this parameter, when it builds the folder path.
        gropNum = groupNum;
        if (checkNetwork.isConnected(getActivity()) == true) {
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.POST, baseUrl, new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The screen may have been left before the list arrived.
                            if (getActivity() == null) return;
                            // Without this clear, entries from an earlier response would be queued
                            // for download again.
                            entity.clear();
                            if (response != null && response.length() > 0) {
                                JSONArray jsonArray = null;
                                try {
                                    // For group 0 this reads the array under "scars". A missing
                                    // key throws and is caught below, so nothing downloads and the
                                    // user sees no message.
                                    jsonArray = response.getJSONArray(jsonUrlsList.get(groupNum));
                                    try {
                                        int size = jsonArray.length();
                                        for (int i = 0; i < size; i++) {
                                            JSONObject object = jsonArray.getJSONObject(i);
                                            // An entry whose png already exists is skipped. Once
                                            // every sticker has been saved, another tap leaves the
                                            // list empty and shows the "All images are downloaded"
                                            // toast.
                                            if (imageExsitorNot(object.getString("id"), groupNum) == false) {
                                                ImageEntity stickers = new ImageEntity();
                                                stickers.setId(object.getString("id"));
                                                stickers.setUrl(object.getString("url"));
                                                entity.add(stickers);
                                            }
                                        }
                                        // Starting the task and showing the toast go through
                                        // runOnUiThread, the thread that AsyncTask.execute and
                                        // Toast are meant to be used from.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (entity.size() > 0) {
                                                    new DownloadFileFromURL(entity).execute();
                                                }else {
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
                    // Errors are only logged: the user gets no message and the download button
                    // stays visible.
                    VolleyLog.d("Funny", "Error: " + error.getMessage());

                }
            });
            // Adding request to request queue
            FaceChangerApplication.getInstance().addToRequestQueue(jsonReq);
        } else {
            Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
            // The padding and background are set on the toast's own view, so this relies on
            // getView returning the default toast layout.
            toast.getView().setPadding(30, 30, 30, 30);
            toast.getView().setBackgroundResource(R.drawable.custom_toast);
            toast.show();
        }


    }

    /**
     * Same two-pass, sampled decode as iconSize, but it reads a drawable resource instead of a
     * file.
     */
    private Bitmap optionsize(int resId) {
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, bo);
        int r = calculate(bo.outWidth, bo.outHeight);
        bo.inJustDecodeBounds = false;
        bo.inSampleSize = r;
        return BitmapFactory.decodeResource(getResources(), resId, bo);
    }

    /**
     * Only notifies the adapter, so callers must already have changed images, as onPostExecute
     * does just before calling it.
     */
    private void setIcons(){
        scarsFragmentAdapter.notifyDataSetChanged();
    }

    /**
     * Runs from onCreate before any view exists. Bundled scars go in first, then files from group
     * 0's folder, so saved stickers follow position 8.
     */
    private void setPredefined() {
        for (Integer i : scars_id) {
            try {
                MyImage myPredefinedSticker = new MyImage();
                myPredefinedSticker.setPredefined(true, i.intValue());
                images.add(myPredefinedSticker);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
       selectImagesFromSdcard(storageImages.get(0));
    }
    public boolean imageExsitorNot(String imageId, int i) {
        // The path is the external root, group i's folder, then id.png, the same name the download
        // task writes, so the two agree on whether a sticker is present.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + storageImages.get(i) + "/" + imageId + ".png");
        if (file.exists() == true) {
            return true;
        }
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkNetwork = new CheckNetwork();
        // The lists must be filled before setPredefined, because it reads storageImages.get(0).
        storageImages = new ArrayList<>();
        jsonUrlsList = new ArrayList<>();
        jsonUrlsList.add("scars");
        storageImages.add("/crazy_photo_editor/.scars");
        images=new ArrayList<>();
        setPredefined();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View Scars = inflater.inflate(R.layout.scars_fragment, container, false);
        GridView gridViewskinFragment = (GridView) Scars.findViewById(R.id.gridviewscars);
        scarsFragmentAdapter = new ScarsFragmentAdapter(getActivity(), images);
        download_button_layout_scars=(RelativeLayout) Scars.findViewById(R.id.download_button_layout_scars);
        gridViewskinFragment.setAdapter(scarsFragmentAdapter);
        gridViewskinFragment.setSmoothScrollbarEnabled(true);
        // The button is hidden only when the list holds exactly 18 entries, that is the 9 bundled
        // scars plus 9 saved files. Any other count shows it.
        if(images.size()==18){
            download_button_layout_scars.setVisibility(View.GONE);
        }else {
            download_button_layout_scars.setVisibility(View.VISIBLE);
        }
        download_scars=(ImageButton)Scars.findViewById(R.id.download_scar);
        download_scars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNetwork.isConnected(getActivity()) == true) {
                    // Passes the current gropNum, which stays 0 unless something changes it.
                    onlineStickersDownload(stickerUrl,gropNum);
                } else {
                    Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
                    toast.getView().setPadding(30, 30, 30, 30);
                    toast.getView().setBackgroundResource(R.drawable.custom_toast);
                    toast.show();
                }
            }
        });

            return Scars;

        }

    public void selectImagesFromSdcard(String externalDirectoryPath) {
        // The given path is appended directly to the storage root, so it has to begin with a
        // separator, as "/crazy_photo_editor/.scars" does.
        File home = new File(Environment.getExternalStorageDirectory().toString() + externalDirectoryPath);
        File[] mediaFiles = home.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The suffix match is case-sensitive, so a file ending in ".PNG" is not listed.
                return (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"));
            }
        });
        // listFiles returns null when the folder is missing or cannot be read, and in that case
        // nothing is added.
        if (mediaFiles != null) {
            for (File file : mediaFiles) {
                try {
                    MyImage myPhoto = new MyImage();
                    myPhoto.setPredefined(false, file.getAbsolutePath());
                    images.add(myPhoto);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Holds the same list object as the fragment, so entries appended by onPostExecute appear once
     * notifyDataSetChanged runs.
     */
    public class ScarsFragmentAdapter extends BaseAdapter {

        ArrayList<MyImage> images = new ArrayList<MyImage>();
        private Context mContext;


        public ScarsFragmentAdapter(Context context, ArrayList<MyImage> images) {
            this.mContext = context;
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
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((Activity) mContext).getLayoutInflater().inflate(
                        R.layout.nose_fragment_item, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The holder's views are looked up again on every bind, so a recycled cell also ends
            // up with correct references.
            holder.imgView=(ImageView) convertView.findViewById(R.id.nosefragmentitem);
            holder.txtview=(ImageView) convertView.findViewById(R.id.newtag);
            // Every cell is sized to the dimensions of the lips1 resource, whatever the size of
            // the sticker it shows, and that bitmap is decoded again on each bind.
            Bitmap b=BitmapFactory.decodeResource(getResources(),R.mipmap.lips1);
            holder.imgView.setLayoutParams(new RelativeLayout.LayoutParams(b.getWidth(),b.getHeight()));
            final MyImage image = images.get(position);
            if (image.isPredefined() == true) {
                // Bundled scars are decoded at full size without sampling, and the newtag marker
                // is hidden for them.
                Bitmap imageToLoad = BitmapFactory.decodeResource(getResources(), image.getBackgroundResource());
                holder.imgView.setImageBitmap(imageToLoad);
                holder.txtview.setVisibility(View.INVISIBLE);

            }else {
                try {
                    Bitmap imageToLoad = BitmapFactory.decodeFile(image.getPath());
                    // decodeFile returns null for a missing or unreadable file; the cell is then
                    // cleared so a recycled view does not keep the old image, and the marker is
                    // hidden.
                    if (imageToLoad!=null){
                        holder.imgView.setImageBitmap(imageToLoad);
                        holder.txtview.setVisibility(View.VISIBLE);

                    } else {
                        holder.imgView.setImageBitmap(null);
                        holder.txtview.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The listener is replaced on every bind, so the saved position always matches the
            // cell currently shown.
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // These static flags on other activities record that a sticker, not text, was
                    // chosen.
                    MainImageActivity.StickersSelected=true;
                    TextActivity.textselected=false;
                    Activity activity = (Activity) mContext;
                    SharedPreferences.Editor pref =activity.getSharedPreferences("sticker_prefs",0).edit();
                    // 12 identifies this fragment in "sticker_prefs", and position is the index
                    // into images, where 0 to 8 are the bundled scars in array order.
                    pref.putInt("fragmentid",12);
                    pref.putInt("position", position).apply();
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
     * Downloads the entities one after another into the current group's folder. When one fails it
     * is logged, failed is set and the loop moves on to the next entity.
     */
    class DownloadFileFromURL extends AsyncTask<String, Float, String> {
        int noOfURLs;
        int progresUpdated;
        private float pendingProgress;
        ArrayList<ImageEntity> value;
        /** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
        ArrayList<MyImage> downloaded = new ArrayList<>();
        /** A sticker that failed leaves the download button up for another try. */
        boolean failed;

        DownloadFileFromURL(ArrayList<ImageEntity> value) {
            this.value = value;
        }

        @Override
        protected String doInBackground(String... f_url) {
            noOfURLs = value.size();
            int count;
            for (int i = 0; i < value.size(); i++) {
                try {
                    File f;
                    String fileName;
                    f = Environment.getExternalStorageDirectory();
                    // The folder comes from gropNum at run time, so it matches the group the
                    // response was parsed for.
                    File file = new File(f.getAbsolutePath() + storageImages.get(gropNum) + "/");

                    // The result of mkdirs is not checked. If the folder cannot be made, opening
                    // the output stream throws and the entity counts as failed.
                    file.mkdirs();
                    fileName = value.get(i).getId() + ".png";

                    File outputFile = new File(file, fileName);
                    // An id that escapes the folder is skipped without setting failed, so it does
                    // not keep the download button visible.
                    if (!isInsideFolder(file, outputFile)) {
                        continue;
                    }
                    // Marks a file that is being replaced, so its path is not appended to the grid
                    // a second time.
                    boolean overRiding = false;
                    if (outputFile.exists()) {
                        // Already exists.
                        outputFile.delete();
                        overRiding = true;
                    }
                    URL url = new URL(value.get(i).getUrl());
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    // The content length is read but not used, so progress is counted per file,
                    // not per byte.
                    conection.getContentLength();
                    // download the file
                    // A failed read or write closes both streams and drops the part-written file, which
                    // imageExsitorNot would otherwise take for a finished sticker.
                    try (InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
                         OutputStream output = new FileOutputStream(outputFile)) {
                        byte data[] = new byte[1024];
                        float total = 0;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // writing data to file
                            output.write(data, 0, count);
                        }
                        // flushing output
                        output.flush();
                        progresUpdated++;
                    } catch (IOException e) {
                        outputFile.delete();
                        throw e;
                    }
                    // Sets the bar to the zero-based index of the file just written: with three
                    // entities, it reads 2 of 3 after the last one.
                    dialog.setProgress(i);

                    while (pendingProgress > 0) {
                        try {
                            pendingProgress--;
                            this.publishProgress(pendingProgress);
                            Thread.sleep((int) pendingProgress);
                        } catch (Exception e) {
                            Log.d("Exception", e.toString());
                        }
                    }
                    if (overRiding == false) {
                        try {
                            MyImage myPhoto = new MyImage();
                            myPhoto.setPredefined(false, outputFile.getAbsolutePath());
                            // New paths are kept on the task and handed over in onPostExecute, so
                            // the list the grid reads is only changed on the UI thread.
                            downloaded.add(myPhoto);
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
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread: it closes the dialog, appends the new stickers after the
            // existing ones, and refreshes the grid.
            dialog.dismiss();
            images.addAll(downloaded);
            setIcons();
            // The button is hidden only when no entity failed. Otherwise it stays visible so the
            // user can tap again, and only the stickers that are still missing are requested.
            if (!failed) {
                download_button_layout_scars.setVisibility(View.GONE);
            }
        }

        /**
         * Before starting background thread Show Progress Bar Dialog
         **/
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, and its maximum is set to the number of entities,
            // which matches the indices passed to setProgress.
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Downloading...");
            Drawable drawable = getResources().getDrawable(R.drawable.custom_progressbar);
            dialog.setProgressDrawable(drawable);
            dialog.setMax(value.size());
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
        }
    }
    }
