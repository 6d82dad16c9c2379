/*
 * Shows a grid of eye stickers: the nine bundled drawables come first, followed by image files
 * found in a folder on external storage. The download button posts to a server and reads the JSON
 * array under the current group key. It keeps only the ids with no saved png and hands them to a
 * background task, which writes each one into the group folder and appends it to the grid. The
 * images list is shared by the fragment, its adapter and the task. onCreate must fill the group
 * lists before setPredefined reads the folder.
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

public class EyesFragment extends Fragment {

/**
 * Endpoint the download button posts to; its reply is one JSON object whose keys name groups, each
 * holding an array of objects with id and url fields.
 */
private String stickerUrl="http://www.sticker-host.example/crazy_photo_editor/stickers.json";
    private CheckNetwork checkNetwork;
    /**
     * Bundled stickers in grid order, so positions 0 to 8 are always these, whatever files follow.
     */
    private static Integer[] eyes_id = {
            R.mipmap.eyes1,R.mipmap.eyes2,R.mipmap.eyes3,R.mipmap.eyes4,R.mipmap.eyes5,
            R.mipmap.eyes6,R.mipmap.eyes7,R.mipmap.eyes8,R.mipmap.eyes9
    };
    private EyesFragmentAdapter eyesFragmentAdapter;
    private ArrayList<MyImage> images;
    /**
     * Group index into jsonUrlsList and storageImages; onlineStickersDownload sets it and the
     * download task reads it to pick the target folder. onCreate fills only index 0.
     */
    private int gropNum=0;
    private ProgressDialog dialog;

    private RelativeLayout download_button_layout_eyes;

    private ImageButton download_eyes;
    private float mProgressStatus;

    /**
     * Stickers still to fetch for the current response; cleared and rebuilt on every reply, then
     * handed to the download task.
     */
    private ArrayList<ImageEntity>entity=new ArrayList<>();
    /**
     * Parallel lists indexed by group: the JSON key and the folder under external storage for that
     * group.
     */
    private ArrayList<String> jsonUrlsList;
    ArrayList<String> storageImages;


    /**
     * Halves both sides until neither exceeds 250 and returns the matching power-of-two sample
     * size. For example, 1000x600 becomes 500x300 (2), then 250x150 (4), and the loop stops
     * because 250 is not over 250, so it returns 4. A zero or negative size returns 1.
     */
    private int calculate(int h,int w)
    {
        int inSampleSize=1;
        while(h>250 || w>250){
            h/=2;
            w/=2;
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
    /**
     * Decodes twice: the first pass with inJustDecodeBounds reads only the dimensions, and the
     * second loads pixels at the reduced sample size so a large file is not fully decoded.
     */
    private Bitmap iconSize(String filepath){
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(filepath,options);
        int imageheight=options.outHeight;
        int imagewidth=options.outWidth;
        int inSampleSize=calculate(imageheight,imagewidth);
        options.inJustDecodeBounds=false;
        options.inSampleSize=inSampleSize;
        return BitmapFactory.decodeFile(filepath,options);
    }
    /**
     * Records the group, then queues a Volley request; all filtering and the download start happen
     * later in the response callback, not in this call.
     */
    private void onlineStickersDownload(String url, final int group_pos) {
        gropNum = group_pos;
        if(checkNetwork.isConnected(getActivity())){
            // POST with an empty JSON body. Volley calls the listener with the parsed object, or
            // calls the error listener, which only logs.
            JsonObjectRequest jsArray = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The screen may have been left before the list arrived.
                            if (getActivity() == null) return;
                            // Clears the leftovers of a previous reply so that only this
                            // response's missing stickers are downloaded.
                            entity.clear();
                            if(response!=null && response.length()>0) {
                                try
                                {
                                    // Looks up the array by the group's key; for group 0 that is
                                    // the "eyes" array. A missing key throws JSONException, which
                                    // the outer catch logs, and nothing is downloaded.
                                    JSONArray f = response.getJSONArray(jsonUrlsList.get(group_pos));
                                    try {
                                        int n=f.length();

                                        for (int i = 0; i < n; ++i) {
                                            final JSONObject sticker = f.getJSONObject(i);
                                            // Skips any id whose png already exists in the group
                                            // folder, so pressing the button again fetches only
                                            // what is new.
                                            if (!imageExsitorNot(sticker.getString("id"),group_pos))
                                            {
                                                ImageEntity enti=new ImageEntity();
                                                enti.setId(sticker.getString("id"));
                                                enti.setUrl(sticker.getString("url"));
                                                entity.add(enti);
                                            }

                                        }

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // With nothing left to fetch it only shows a toast;
                                                // otherwise the task gets the whole entity list.
                                                if(entity.size() > 0) {
                                                    new DownloadFileFromURL(entity).execute();
                                                }
                                                else
                                                {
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
                    VolleyLog.d("Funny", "Error: " + error.getMessage());
                }
            });
            // Added to the request queue held by the application singleton, which sends it and
            // delivers the reply.
            FaceChangerApplication.getInstance().addToRequestQueue(jsArray);
        }
        else {
            // Same styled no-connection toast as the button's own check, with padding and a custom
            // background.
            Toast toast=Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
            View view = toast.getView();
            view.setPadding(30, 30, 30, 30);
            view.setBackgroundResource(R.drawable.custom_toast);
            toast.show();
        }

    }

    /**
     * Same two-pass decode as iconSize, but it reads a drawable resource instead of a file path.
     */
    private Bitmap optionsize(int resorid) {
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeResource(getResources(), resorid,options);
        int imageheight=options.outHeight;
        int imagewidth=options.outWidth;
        int inSampleSize=calculate(imageheight,imagewidth);
        options.inJustDecodeBounds=false;
        options.inSampleSize=inSampleSize;
        return BitmapFactory.decodeResource(getResources(), resorid, options);
    }

    /**
     * Only tells the grid that images changed; callers must add entries to images first.
     */
    private void setIcons(){
        eyesFragmentAdapter.notifyDataSetChanged();
    }
    /**
     * Fills images with the bundled entries and then the files from group 0's folder. This builds
     * the combined list whose index the adapter saves on a tap.
     */
    private void setPredefined() {
        for (Integer res : eyes_id) {
            try {
                MyImage myImage = new MyImage();
                myImage.setPredefined(true, res.intValue());
                images.add(myImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectImagesFromSdcard(storageImages.get(0));
    }
    /**
     * Reports whether a sticker id was already saved. For example, id e5 in group 0 checks for
     * e5.png inside the group's folder under external storage.
     */
    public boolean imageExsitorNot(String id,int group_post)
    {
        File f_n = new File(Environment.getExternalStorageDirectory() + File.separator + storageImages.get(group_post) + "/" + id+".png");
        return f_n.exists();     // True if file path exists
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lists are built here, before any view exists, so images already holds its full contents
        // when onCreateView hands it to the adapter.
        checkNetwork=new CheckNetwork();
        storageImages = new ArrayList<>();
        jsonUrlsList = new ArrayList<>();
        jsonUrlsList.add("eyes");
        storageImages.add("/crazy_photo_editor/.eyes");
        images = new ArrayList<>();
        // Must follow the two add calls above, because setPredefined reads storageImages.get(0).
        setPredefined();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.eyes_fragment, container, false);

        GridView grid=(GridView)v.findViewById(R.id.gridvieweyes);
        // The adapter gets the same list object, so entries appended later by the download task
        // show up after notifyDataSetChanged.
        eyesFragmentAdapter=new EyesFragmentAdapter(getActivity(),images);
        grid.setAdapter(eyesFragmentAdapter);
        grid.setSmoothScrollbarEnabled(true);

        download_eyes=(ImageButton)v.findViewById(R.id.download_eyes);
        download_button_layout_eyes=(RelativeLayout)v.findViewById(R.id.download_button_layout_eyes);


        // Visibility is set only from the list size when the view is built; after a download,
        // onPostExecute hides the layout instead.
        if(images.size()==22){
            download_button_layout_eyes.setVisibility(View.GONE);
        }else {
            download_button_layout_eyes.setVisibility(View.VISIBLE);
        }

        download_eyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(checkNetwork.isConnected(getActivity())){
                    // Passes the current group, which is 0 unless an earlier call changed it.
                    onlineStickersDownload(stickerUrl, gropNum);

                }
                else {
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
    /**
     * Grid adapter over the shared images list; item ids are simply positions.
     */
    public class EyesFragmentAdapter extends BaseAdapter
    {
        private  Context mContext;
        ArrayList<MyImage> images=new ArrayList<MyImage>();
        public EyesFragmentAdapter(Context c,ArrayList<MyImage> images)
        {
            mContext=c;
            this.images=images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int i) {
            return images.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            // Reuses a recycled row view and its holder when the grid offers one; only a new row
            // is inflated and tagged.
            if (view == null) {
                holder = new ViewHolder();
                view = ((Activity) mContext).getLayoutInflater()
                        .inflate(R.layout.nose_fragment_item, null);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.imgView = (ImageView) view
                    .findViewById(R.id.nosefragmentitem);

            holder.txtview = (ImageView) view
                    .findViewById(R.id.newtag);

            // Every cell is sized to the pixel dimensions of this bundled drawable, decoded again
            // on each call, so bundled and downloaded stickers take the same space.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.lips1);

            holder.imgView
                    .setLayoutParams(new RelativeLayout.LayoutParams(
                            bitmap.getWidth(),
                            bitmap.getHeight()));

            MyImage img = images.get(position);

            // Bundled entries hide the tag image; file entries show it only when the file decodes.
            // An unreadable file clears the cell so a recycled view does not keep the previous
            // sticker.
            if(img.isPredefined()){
                Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), img.getBackgroundResource());
                holder.imgView.setImageBitmap(bitmap1);
                holder.txtview.setVisibility(View.INVISIBLE);
            }
            else {
                try{
                    Bitmap bitmap2 = BitmapFactory.decodeFile(img.getPath());

                    if(bitmap2!=null) {
                        holder.imgView.setImageBitmap(bitmap2);
                        holder.txtview.setVisibility(View.VISIBLE);
                    } else {
                        holder.imgView.setImageBitmap(null);
                        holder.txtview.setVisibility(View.INVISIBLE);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }

            }


            // A tap sets the static sticker and text flags, saves fragment id 2 and the tapped
            // position in the "sticker_prefs" preferences, and closes the host activity, which
            // reads them back.
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainImageActivity.StickersSelected=true;
                    TextActivity.textselected=false;
                    SharedPreferences.Editor editor = ((Activity)mContext).getSharedPreferences("sticker_prefs", 0).edit();
                    editor.putInt("fragmentid",2);
                    editor.putInt("position",position).apply();
                    ((Activity)mContext).finish();
                }
            });

            return view;

        }
        public class ViewHolder{
            public ImageView imgView;
            public ImageView txtview;
        }
    }
    /**
     * The directory path is appended straight to the external storage path, so it must begin with
     * a separator, as the value in storageImages does.
     */
    public void selectImagesFromSdcard(String targetDirectoryPath){
        File targetDirectory = new File(Environment.getExternalStorageDirectory()
                .toString() + targetDirectoryPath);

        // Accepts only names ending in .jpg, .jpeg or .png, and the check is case-sensitive.
        // listFiles gives no ordering guarantee, so file stickers may appear in any order.
        File[] files = targetDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg") || name.endsWith(".jpeg")
                        || name.endsWith(".png");
            }

        });

        // listFiles returns null when the folder does not exist or cannot be read, and then no
        // file stickers are added.
        if(files!=null){
            for (File file : files) {
                try {
                    MyImage myImage = new MyImage();
                    myImage.setPredefined(false, file.getAbsolutePath());
                    images.add(myImage);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Downloads each entity to the group folder off the main thread. The callbacks before and
     * after the work run on the main thread, where they create and dismiss the dialog and update
     * the grid.
     */
    class DownloadFileFromURL extends AsyncTask<String, Float , String> {
        ArrayList<ImageEntity> value;
        /** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
        ArrayList<MyImage> downloaded = new ArrayList<>();
        /** A sticker that failed leaves the download button up for another try. */
        boolean failed;

        /**
         * Set to the sticker count at the start of the work; progresUpdated counts the files
         * written completely.
         */
        int noOfURLs;

        int progresUpdated;
        DownloadFileFromURL(ArrayList<ImageEntity> value) {
            this.value = value;
        }
        /**
         * Compares canonical paths, so the check holds only when the file truly resolves under the
         * folder. For example, id "../a" resolves outside root and fails, and the loop then skips
         * that sticker.
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        private float progress;
        @Override
        protected String doInBackground(String... f_url) {
            /* Keeps the reference to the number of files to download */
            noOfURLs = value.size();
            int count;

            for(int i=0; i<value.size(); i++) {
                try {


                    File mainDir = Environment.getExternalStorageDirectory();
                    File root =
                            new File(mainDir.getAbsolutePath() + storageImages.get(gropNum) + "/");

                    // Creates the group folder on first use; the result is ignored because the
                    // folder may already exist.
                    root.mkdirs();
                    boolean exists = false;
                    String imageName = value.get(i).getId()+".png";


                    File file = new File(root, imageName);
                    if(!isInsideFolder(root, file)){
                        continue;
                    }
                    // An existing file is replaced. The exists flag keeps it from being added to
                    // the grid a second time, since it is already listed.
                    if(file.exists()){
                        file.delete();
                        exists=true;
                    }

                    URL url = new URL(value.get(i).getUrl());
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    conection.getContentLength();


                    // A failed read or write closes both streams and drops the part-written file, which
                    // imageExsitorNot would otherwise take for a finished sticker.
                    try (InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
                         OutputStream output = new FileOutputStream(file)) {
                        byte data[] = new byte[1024];

                        float total = 0;

                        // Copies the body in 1 KB chunks until read returns -1 at the end of the
                        // stream.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                        }


                        output.flush();

                        progresUpdated ++;
                    } catch (IOException e) {
                        // Rethrown so that the outer catch sets failed and the loop moves on to
                        // the next sticker.
                        file.delete();
                        throw e;
                    }
                    // Moves the bar to the index of the sticker just finished; the maximum was set
                    // to the sticker count in onPreExecute.
                    dialog.setProgress(i);
                    if(!exists){
                        try{
                            MyImage myImage = new MyImage();
                            myImage.setPredefined(false,file.getAbsolutePath());
                            downloaded.add(myImage);
                        } catch(Exception e){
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
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the main thread, so it can touch images and the adapter here. The new
            // entries go after the current ones, so earlier positions stay the same.
            dialog.dismiss();
            images.addAll(downloaded);
            setIcons();
            // The button stays visible after any failure so that a retry can fetch the stickers
            // that are still missing.
            if (!failed) {
                download_button_layout_eyes.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Downloading...");
            Drawable drawable = getResources().getDrawable(R.drawable.custom_progressbar);
            dialog.setProgressDrawable(drawable);
            // Not cancelable, so the user waits for the whole batch; setMax uses the number of
            // stickers queued.
            dialog.setCancelable(false);
            dialog.setMax(value.size());
            dialog.show();
        }
    }
}
