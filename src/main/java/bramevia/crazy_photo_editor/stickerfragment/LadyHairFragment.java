/*
 * Shows a grid of hair stickers built from nine bundled drawables and any image files found in a
 * hidden folder under external storage. onCreate fills the shared images list through
 * setPredefined and selectImagesFromSdcard, and it must run before onCreateView hands that same
 * list to the adapter. The download button posts a Volley request for a sticker JSON and keeps
 * only the ids with no file on disk yet. DownloadFileFromURL writes each of those files, appends
 * them to images on the UI thread and refreshes the grid. Tapping a cell saves the fragment id and
 * position in shared preferences and finishes the activity.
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

public class LadyHairFragment extends Fragment {
    /**
     * Bundled sticker resources; setPredefined adds them first, so grid positions 0 to 8 are these
     * entries in this order.
     */
    private static Integer[] ladyhair_id = { R.mipmap.ladyhair1, R.mipmap.ladyhair2,
            R.mipmap.ladyhair3,R.mipmap.ladyhair4,R.mipmap.ladyhair5,R.mipmap.ladyhair6,
            R.mipmap.ladyhair7,R.mipmap.ladyhair8,R.mipmap.ladyhair9
    };
    /**
     * This is the same list instance that the adapter reads. It is changed only on the UI thread:
     * in onCreate and in the task's onPostExecute.
     */
    private ArrayList<MyImage> images;
    private LadyhairFragmentAdapter ladyhairFragmentAdapter;
    /**
     * Folder paths relative to the external storage root, indexed by group number in step with
     * jsonUrlsList. Each list holds one entry, so the group number used is 0.
     */
    ArrayList<String> storageImages;
    private String stickerUrl = "http://www.sticker-host.example/crazy_photo_editor/stickers.json";
    private CheckNetwork checkNetwork;
    private ArrayList<String> jsonUrlsList;
    private ArrayList<ImageEntity> entity = new ArrayList<ImageEntity>();
    private ImageButton download_lady_hair;
    private ProgressDialog dialog;
    /**
     * Written by onlineStickersDownload and read by the download task to pick the target folder.
     * It is also what the download button passes back in as the group.
     */
    private int gropNum = 0;
    private RelativeLayout download_button_layout_ladyhair;

    // Sample size that brings both dimensions down to at most 250 px
    private int calculate(int a,int b){

        int width=a;
        int height=b;
        int insamplesize=1;
        // Each pass halves both sides, so the sample size is a power of two. Example: 1000x600
        // becomes 500x300 (size 2), then 250x150 (size 4), and the loop stops. If bounds decoding
        // fails, the sides are -1 and the size stays 1.
        while (width>250|| height>250){
            width=width/2;
            height=height/2;
            insamplesize *= 2;
        }

        return insamplesize;
    }
    /**
     * Two-pass decode of a file on disk. The first pass reads only the bounds, and the second
     * decodes with the sample size from calculate, so the bitmap is at most about 250 px per side.
     */
    private Bitmap iconSize(String str) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(str, o);
        int size = calculate(o.outWidth, o.outHeight);
        o.inJustDecodeBounds = false;
        o.inSampleSize = size;
        return BitmapFactory.decodeFile(str, o);

    }
    /**
     * Stores the group, then fetches the sticker list only when a connection is available. The
     * response callback builds entity and starts the download task.
     */
    private void onlineStickersDownload(String url_load,final int group_pos){
        this.gropNum=group_pos;
        if (checkNetwork.isConnected(getActivity())) {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    url_load, new JSONObject(), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // The screen may have been left before the list arrived.
                    if (getActivity() == null) return;
                    // Emptied first so that entity holds only this response's missing stickers,
                    // not those from an earlier tap.
                    entity.clear();
                    if(response!=null){
                        if (response.length() > 0) {
                            try {
                                // The array is looked up under the group's key. A missing key
                                // throws JSONException, which is only logged, so nothing downloads
                                // and no message is shown.
                                JSONArray stickers = response.getJSONArray(jsonUrlsList.get(group_pos));
                                try {
                                    int length = stickers.length();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject iconurl_json = stickers.getJSONObject(i);
                                        // An id whose png already exists in the group folder is
                                        // skipped, so a repeat tap fetches only new stickers.
                                        if (!imageExsitorNot(iconurl_json.getString("id"), group_pos)){
                                            ImageEntity imageEntity = new ImageEntity();
                                            imageEntity.setId(iconurl_json.getString("id"));
                                            imageEntity.setUrl(iconurl_json.getString("url"));
                                            entity.add(imageEntity);
                                        }
                                    }
                                    // The task is created and executed on the UI thread, as
                                    // AsyncTask requires.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(entity.size()>0){
                                                new DownloadFileFromURL(entity).execute();
                                            }else {
                                                Toast.makeText(getActivity(),"All images are downloaded",Toast.LENGTH_SHORT).show();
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
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("Funny","Error: " + error.getMessage());
                }
            });

            // Queued on the application-wide Volley queue. Failures reach onErrorResponse, which
            // only logs.
            FaceChangerApplication.getInstance().addToRequestQueue(jsObjRequest);
        } else{
            Toast toast=Toast.makeText(getActivity(),"No Internet Connection. Make Sure Internet Turned On,Then Try Again.",Toast.LENGTH_SHORT);
            View view = toast.getView();
            view.setPadding(30,30,30,30);
            view.setBackgroundResource(R.drawable.custom_toast);
            toast.show();
        }

    }
    /**
     * Downloads each entity to the group folder on a worker thread. onPreExecute and onPostExecute
     * run on the UI thread around it, showing and dismissing the progress dialog.
     */
    class DownloadFileFromURL extends AsyncTask<String, Float, String> {
        ArrayList<ImageEntity> value;
        /** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
        ArrayList<MyImage> downloaded = new ArrayList<>();
        /** A sticker that failed leaves the download button up for another try. */
        boolean failed;
        int noOfURLs;
        int progresUpdated;
        private float progress;
        DownloadFileFromURL(ArrayList<ImageEntity> entity){
            this.value=entity;
        }
        @Override
        protected String doInBackground(String... params) {
            noOfURLs = value.size();
            for (int k = 0; k < value.size(); k++) {

                    try {
                        File root = Environment.getExternalStorageDirectory();
                        // The folder is the external storage root plus the group's relative path,
                        // and it is created if missing.
                        File dirLoc = new File(root.getAbsolutePath() + storageImages.get(gropNum) + "/");
                        dirLoc.mkdirs();
                        File file = new File(dirLoc, value.get(k).getId() + ".png");
                        // Server ids become file names, so an id holding separators or ".." could
                        // resolve outside dirLoc. Such entries are skipped without counting as
                        // failures.
                        if (!isInsideFolder(dirLoc, file)) {
                            continue;
                        }
                        boolean previouslyExsists = false;
                        // An existing file is deleted and fetched again. The flag keeps it from
                        // being added to the grid a second time, since a file already on disk is
                        // picked up by selectImagesFromSdcard.
                        if (file.exists()) {
                            previouslyExsists = true;
                            file.delete();
                        }
                        URL url = new URL(value.get(k).getUrl());
                        URLConnection conection = url.openConnection();
                        conection.connect();
                        int lenghtOfFile = conection.getContentLength();
                        // A failed read or write closes both streams and drops the part-written file, which
                        // imageExsitorNot would otherwise take for a finished sticker.
                        try (InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
                             OutputStream output = new FileOutputStream(file)) {
                            byte data[] = new byte[1024];

                            float total = 0;
                            int count;
                            while ((count = input.read(data)) != -1) {
                                total += count;
                                output.write(data, 0, count);
                            }

                            output.flush();
                        } catch (IOException e) {
                            file.delete();
                            throw e;
                        }
                        // Progress is the loop index, against the maximum of value.size() set in
                        // onPreExecute.
                        dialog.setProgress(k);
                        if (previouslyExsists == false) {
                            try {
                                MyImage myImage = new MyImage();
                                myImage.setPredefined(false,file.getAbsolutePath());
                                downloaded.add(myImage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The loop carries on with the next sticker. The flag only keeps the
                        // download button visible afterwards.
                        failed = true;
                    }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread, so the new entries reach images only here, where the adapter
            // reads it. setIcons then redraws the grid.
            dialog.dismiss();
            images.addAll(downloaded);
            setIcons();
            if (!failed) {
                // The button is hidden only when no sticker threw. A skipped unsafe id still lets
                // it hide.
                download_button_layout_ladyhair.setVisibility(View.GONE);
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Downloading...");
            Drawable progressDrawable = getResources().getDrawable(R.drawable.custom_progressbar);
            dialog.setProgressDrawable(progressDrawable);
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
     * Same two-pass downsampling as iconSize, but for a drawable resource id. Bundled stickers are
     * drawn through this method.
     */
    private Bitmap optionsize(int abc) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), abc, options);
        int insamplesize = calculate(options.outWidth, options.outHeight);
        options.inSampleSize = insamplesize;
        options.inJustDecodeBounds = false;
        return bitmap = BitmapFactory.decodeResource(getResources(), abc, options);


    }

    private void setIcons(){
        ladyhairFragmentAdapter.notifyDataSetChanged();
    }
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps a sibling such as "/x/.ladyhair2/a.png" from matching the base "/x/.ladyhair".
     */
    private static boolean isInsideFolder(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
    /**
     * Bundled stickers go in first and then the files already in folder 0, so bundled entries
     * always take the lowest positions.
     */
    private void setPredefined(){
        for (int i = 0; i < ladyhair_id.length; i++) {

            try {
                MyImage myImage = new MyImage();
                myImage.setPredefined(true, ladyhair_id[i]);
                images.add(myImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectImagesFromSdcard(storageImages.get(0));
    }
    /**
     * Builds the same folder as the download task. The stored path starts with "/", and
     * java.io.File collapses the doubled separator.
     */
    public boolean imageExsitorNot(String imagename,int position){
        File root = Environment.getExternalStorageDirectory();
        File dirLoc = new File(root+ File.separator+storageImages.get(position)+"/"+imagename+".png");
        return dirLoc.exists();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two lists must be filled before setPredefined, which reads storageImages.get(0).
        checkNetwork = new CheckNetwork();
        storageImages = new ArrayList<>();
        jsonUrlsList = new ArrayList<>();

        jsonUrlsList.add("ladyhair");
        storageImages.add("/crazy_photo_editor/.ladyhair");
        images=new ArrayList<>();
        setPredefined();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ladyhair_fragment, container, false);
        GridView gridView = (GridView) view.findViewById(R.id.gridviewladyhair);
        download_lady_hair = (ImageButton) view.findViewById(R.id.download_lady_hair);
        // The adapter receives the fragment's own list, so later additions appear after
        // notifyDataSetChanged.
        ladyhairFragmentAdapter = new LadyhairFragmentAdapter(getActivity(),images);
        download_button_layout_ladyhair = (RelativeLayout)view.findViewById(R.id.download_button_layout_ladyhair);

        gridView.setAdapter(ladyhairFragmentAdapter);
        gridView.setSmoothScrollbarEnabled(true);

        // The button is hidden only when exactly 18 entries are present. For example, 9 bundled
        // plus 5 files on disk gives 14, so it shows.
        if(images.size()==18){
            download_button_layout_ladyhair.setVisibility(View.GONE);
        }else{
            download_button_layout_ladyhair.setVisibility(View.VISIBLE);
        }

        download_lady_hair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkNetwork.isConnected(getActivity())){
                    // Passes the current gropNum field, which is 0 unless a download set it
                    // otherwise.
                    onlineStickersDownload(stickerUrl,gropNum);
                }else{
                    Toast toast=Toast.makeText(getActivity(),"No Internet Connection. Make Sure Internet Turned On,Then Try Again.",Toast.LENGTH_SHORT);
                    View toastView = toast.getView();
                    toastView.setPadding(30,30,30,30);
                    toastView.setBackgroundResource(R.drawable.custom_toast);
                    toast.show();
                }
            }
        });

        return view;
    }
    /**
     * The path is appended directly to the storage root, so it must start with a separator.
     * listFiles returns null for a missing folder, and then nothing is added.
     */
    public void selectImagesFromSdcard(final String folderPathToOpen) {
        File f = new File(Environment.getExternalStorageDirectory().toString() + folderPathToOpen);
        File[] files = f.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The extension match is case-sensitive, so ".PNG" files are ignored.
                return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
            }
        });
        if(files!=null) {
            for (File element : files) {
                try {
                    MyImage myImage = new MyImage();
                    myImage.setPredefined(false, element.getAbsolutePath());
                    images.add(myImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
    public class LadyhairFragmentAdapter extends BaseAdapter {
        /**
         * Replaced in the constructor by the fragment's list, so this initial empty list is never
         * read.
         */
        ArrayList<MyImage> images = new ArrayList<>();

        private Context mContext;
        ImageView imageView;

        public LadyhairFragmentAdapter(Context c,ArrayList<MyImage> filepaths) {
            mContext = c;
            this.images=filepaths;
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
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // A new cell is inflated only when there is none to reuse. The holder travels with
                // the view as its tag.
                convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.nose_fragment_item, null);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imgView=(ImageView) convertView.findViewById(R.id.nosefragmentitem);
            holder.txtview=(ImageView) convertView.findViewById(R.id.newtag);
            // Decoded on every getView call only to size the cell, so every sticker cell takes the
            // width and height of this one resource.
            Bitmap bitmap=BitmapFactory.decodeResource(getResources(),R.mipmap.lips1);
            holder.imgView.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(),bitmap.getHeight()));
            MyImage myImage = images.get(position);
            // Bundled stickers are downsampled and show no tag. Downloaded files are decoded at
            // full size and show the tag image.
            if(myImage.isPredefined()){
                Bitmap bmp=optionsize(myImage.getBackgroundResource());
                holder.imgView.setImageBitmap(bmp);
                holder.txtview.setVisibility(View.INVISIBLE);
            }else{
                try {
                    Bitmap res = BitmapFactory.decodeFile(myImage.getPath());
                    if (res != null) {
                        holder.imgView.setImageBitmap(res);
                        holder.txtview.setVisibility(View.VISIBLE);
                    } else {
                        holder.imgView.setImageBitmap(null);
                        holder.txtview.setVisibility(View.INVISIBLE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainImageActivity.StickersSelected=true;
                    TextActivity.textselected=false;
                    // The choice is handed back through preferences: fragment id 10 and the
                    // position in images, with 0 to 8 for bundled entries and higher values for
                    // files. apply() is called before the activity finishes.
                    SharedPreferences.Editor editor = ((Activity) mContext).getSharedPreferences("sticker_prefs", 0).edit();
                    editor.putInt("fragmentid", 10);
                    editor.putInt("position", position).apply();
                    ((Activity) mContext).finish();
                }
            });
            return convertView;
        }
        public class ViewHolder{
            public ImageView imgView;
            public ImageView txtview;
        }
    }

}
