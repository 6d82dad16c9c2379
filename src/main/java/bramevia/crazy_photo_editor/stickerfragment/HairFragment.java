/*
 * Shows a grid of hair stickers and lets the user pick one or fetch more. The list starts with
 * nine built-in drawables, followed by any .jpg, .jpeg or .png files already in the hair folder on
 * external storage. The download button posts to a sticker list URL with Volley and keeps only the
 * ids that have no matching .png on disk. It hands those to an AsyncTask that saves each file and
 * appends the new ones to the same list the grid adapter reads. Tapping a cell saves its position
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

public class HairFragment extends Fragment {
    /**
     * Decoded once in onCreate only for its size: every grid cell's image view is given this
     * bitmap's width and height.
     */
    private Bitmap bitmap;
    /**
     * Folder paths below the external storage root, indexed by group number. Index 0 is the hair
     * folder, and each path begins with a separator so it can be appended to the root.
     */
    ArrayList<String> storageImages;
    /**
     * Built-in stickers, which fill grid positions 0 to 8 ahead of any stored files.
     */
    private static Integer [] hair_id={R.mipmap.hair1,R.mipmap.hair2,R.mipmap.hair3,
                                                  R.mipmap.hair4,R.mipmap.hair5,R.mipmap.hair6,R.mipmap.hair7,
                                                  R.mipmap.hair8,R.mipmap.hair9};
    private HairFragmentAdapter hairFragmentAdapter;
    private ImageButton download_hair;
    private RelativeLayout  download_button_layout_hair;
    private ProgressDialog dialog;
    private String stickerUrl="http://www.sticker-host.example/crazy_photo_editor/stickers.json";
    /**
     * JSON keys, one per group, naming the array to read from the sticker list response; parallel
     * to storageImages.
     */
    private ArrayList<String> jsonUrlsList;
    /**
     * Group index shared by the download request and the download task. It stays 0 here, since the
     * click handler passes this same field back in.
     */
    private int gropNum=0;
    private CheckNetwork checkNetwork;
    /**
     * Stickers still to download. The list is refilled on each sticker list response and passed to
     * the download task by reference.
     */
    private ArrayList<ImageEntity> entity = new ArrayList<ImageEntity>();
    /**
     * Grid contents, shared with the adapter by reference, so appending here and then calling
     * setIcons updates the grid.
     */
    private ArrayList<MyImage> images;
    private GridView gridView;
    // Increases the sample size until both sides fall below 300 px
    private int calculate(int imageWidth,int imageHeight){
        int sampleSize = 1;
        while ((imageWidth >= 300 || imageHeight >= 300)) {
            imageWidth /= 1.5f;
            imageHeight /= 1.5f;
            sampleSize *= 2;
        }
        return sampleSize;
    }
    private static boolean isInsideFolder(File dir, File file) throws IOException {
        // Canonical paths resolve segments such as .. and symbolic links first. The trailing
        // separator stops a sibling folder whose name merely starts with the same text from
        // counting as inside.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
    /**
     * Decodes a file in two passes: the first reads only its bounds, and the second decodes it
     * downsampled by the factor from calculate.
     */
    private Bitmap iconSize(String path){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path,options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        int sampleSize = calculate(imageWidth,imageHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
    /**
     * The request is a POST with an empty JSON body. The response must hold an array under the
     * group's key, and each item must carry id and url strings.
     */
    private void onlineStickersDownload(String url, final int group_pos) {
        gropNum = group_pos;
        if (checkNetwork.isConnected(getActivity())) {

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The screen may have been left before the list arrived.
                    if (getActivity() == null) return;
                    // Cleared first so entries from an earlier response are not carried into this
                    // download.
                    entity.clear();
                    if (response != null) {
                        if (response.length() > 0) {
                            try {
                                // A missing key, or an item without id or url, throws a
                                // JSONException that is only printed. No download starts and the
                                // user sees nothing.
                                JSONArray jArray = response.getJSONArray(jsonUrlsList.get(group_pos));
                                try {
                                    int length = jArray.length();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject jsonObject = jArray.getJSONObject(i);
                                        // Ids whose .png already exists in the group folder are
                                        // skipped, so a second tap only fetches stickers not yet
                                        // stored.
                                        if (!imageExsitorNot(jsonObject.getString("id"), group_pos)) {
                                            ImageEntity im = new ImageEntity();
                                            im.setId(jsonObject.getString("id"));
                                            im.setUrl(jsonObject.getString("url"));
                                            entity.add(im);
                                        }
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // An empty list means every listed sticker is already
                                            // on disk.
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

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and server errors are only logged; the user gets no message and the
                    // download button stays visible.
                    VolleyLog.d("Funny", "Error: " + error.getMessage());
                }
            }
            );
            FaceChangerApplication.getInstance().addToRequestQueue(jsObjRequest);
        } else {
            // Offline: a toast with custom padding and background is shown, and no request is
            // queued.
            Toast toast=Toast.makeText(getActivity(),
                    "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
            View view = toast.getView();
            view.setPadding(30, 30,30, 30);
            view.setBackgroundResource(R.drawable.custom_toast);
            toast.show();
        }
    }
    /**
     * Resource counterpart of iconSize: reads the drawable's bounds, then decodes it downsampled
     * by calculate. It runs for each built-in cell on every getView call.
     */
    private Bitmap optionsize(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), id, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int sampleSize = calculate(imageWidth, imageHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        return BitmapFactory.decodeResource(getResources(), id,
                options);
    }
    private void setIcons() {
        // This is enough to refresh the grid because the adapter reads the same images list.
        hairFragmentAdapter.notifyDataSetChanged() ;
        }
    /**
     * Builds the initial list: the nine built-in entries first, then the files found in the folder
     * at storageImages index 0, which must already be filled.
     */
    private void setPredefined() {
        for (int id : hair_id) {
            try {
                MyImage i = new MyImage();
                i.setPredefined(true, id);
                images.add(i);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectImagesFromSdcard(storageImages.get(0));
    }
    public boolean imageExsitorNot(String filename,int gropNum){
        // Only a .png with the exact id counts, so a .jpg of the same name, though shown in the
        // grid, would not stop a new download.
        File file=new File(Environment.getExternalStorageDirectory()+File.separator+storageImages.get(gropNum)+"/"+filename+".png");
        return file.exists();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The group lists must be filled before setPredefined reads them. Building images here
        // rather than in onCreateView keeps the list when only the view is recreated.
        super.onCreate(savedInstanceState);
        checkNetwork=new CheckNetwork();
        storageImages=new ArrayList<String>();
        jsonUrlsList=new ArrayList<String>();

        jsonUrlsList.add("hair");

        storageImages.add("/crazy_photo_editor/.hair");

        images=new ArrayList<MyImage>();
        setPredefined();
        // lips1 is decoded only for its dimensions, which size every grid cell.
        bitmap=BitmapFactory.decodeResource(getResources(),R.mipmap.lips1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.hair_fragment, container, false);
        gridView = (GridView) view.findViewById(R.id.gridviewhair);
        download_hair=(ImageButton)view.findViewById(R.id.download_hair);
        hairFragmentAdapter = new HairFragmentAdapter(getActivity(), images);
        download_button_layout_hair=(RelativeLayout)view.findViewById(R.id.download_button_layout_hair);
        gridView.setAdapter(hairFragmentAdapter);
        gridView.setSmoothScrollbarEnabled(true);

        // 18 entries means the 9 built-in stickers plus 9 stored ones; any other count leaves the
        // download button showing.
        if(images.size()==18) {
            download_button_layout_hair.setVisibility(View.GONE);
        }else {
            download_button_layout_hair.setVisibility(View.VISIBLE);
        }
        download_hair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked here and again inside onlineStickersDownload.
                if (checkNetwork.isConnected(getActivity())) {
                    onlineStickersDownload(stickerUrl, gropNum);
                } else {
                    Toast toast=Toast.makeText(getActivity(),
                            "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
                    View view = toast.getView();
                    view.setPadding(30, 30,30, 30);
                    view.setBackgroundResource(R.drawable.custom_toast);
                    toast.show();
                }
            }
        });


        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves each listed sticker into the group folder on a worker thread and advances the progress
     * dialog per file. It then hands the new entries to the grid on the main thread.
     */
    class DownloadFileFromURL extends AsyncTask<String, Float, String> {
        int noOfURLs;
        int progresUpdated;
        private float progress;
        ArrayList<ImageEntity> value = new ArrayList<ImageEntity>();
        /** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
        ArrayList<MyImage> downloaded = new ArrayList<>();
        /** A sticker that failed leaves the download button up for another try. */
        boolean failed;
        DownloadFileFromURL(ArrayList<ImageEntity> value){
            this.value=value;

        }
        /**
         * The varargs URLs are ignored; ids and urls come from the list given to the constructor.
         */
        @Override
        protected String doInBackground(String... given_url) {
            noOfURLs=value.size();
            int count;
            for (int i = 0; i < noOfURLs; i++) {

                try {

                    File sdCard = Environment.getExternalStorageDirectory();
                    File dir = new File(sdCard.getAbsolutePath() + storageImages.get(gropNum)+"/");
                    dir.mkdirs();
                    String filename = value.get(i).getId() + ".png";
                    File file = new File(dir, filename);
                    // Skips ids that would place the file outside the folder, such as ones holding
                    // .. segments.
                    if (!isInsideFolder(dir, file)) {
                        continue;
                    }
                    boolean exits=false;
                    // An existing file is replaced, but it was already listed at startup, so it is
                    // not added to the grid again.
                    if (file.exists()) {
                        file.delete();
                        exits=true;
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
                        long total = 0;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                        }
                        output.flush();
                    } catch (IOException e) {
                        file.delete();
                        throw e;
                    }
                    // Records the zero-based index of the finished file, so with three files the
                    // bar reads 0, 1 and 2 of 3 before closing.
                    dialog.setProgress(i);
                    if(exits!=true){
                        try {
                            MyImage im = new MyImage();
                            im.setPredefined(false, file.getAbsolutePath());
                            downloaded.add(im);
                        } catch (Exception e) {
                            e.printStackTrace();


                        }
                    }
                } catch (Exception e) {
                    // A failure on one sticker is printed and marks the run as failed, and the
                    // loop moves on, so the remaining stickers still download.
                    e.printStackTrace();
                    failed = true;
                }
            }

            return null;
        }
        /**
         * Dismisses the dialog, appends the new stickers after the existing ones and refreshes the
         * grid. The button hides only when no sticker in the run failed; ids skipped as outside
         * the folder do not count as failures.
         */
        protected void onPostExecute(String file_url) {
            dialog.dismiss();
            images.addAll(downloaded);
            setIcons();


            if (!failed) {
                download_button_layout_hair.setVisibility(View.GONE);
            }

        }
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // A new dialog is made for each run, with its maximum set to the number of entries. It
            // cannot be cancelled, so it stays up until onPostExecute.
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Downloading...");
            Drawable dr=getResources().getDrawable(R.drawable.custom_progressbar);
            dialog.setProgressDrawable(dr);
            dialog.setCancelable(false);
            dialog.setMax(value.size());
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
        }
    }


    /**
     * Appends every .jpg, .jpeg or .png in the given folder as a non-built-in sticker. The
     * extension match is case-sensitive, and listFiles returns files in no set order. A missing
     * folder returns null and adds nothing.
     */
    public void selectImagesFromSdcard(String sticker_path){
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + sticker_path);
        File[] files= myDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
            }
        });

        if(files!=null) {
            for (File file : files) {
                try {
                    MyImage im = new MyImage();
                    im.setPredefined(false, file.getAbsolutePath());
                    images.add(im);
                } catch (Exception e) {
                    e.printStackTrace();


                }
            }
        }
    }


    /**
     * Maps the shared images list to grid cells. Its images field shadows the fragment's list but
     * holds the same object.
     */
    public class HairFragmentAdapter extends BaseAdapter {
        private Context mContext;
        ArrayList<MyImage> images = new ArrayList<MyImage>();
        public HairFragmentAdapter(Context c,ArrayList<MyImage> mList) {
            mContext=c;
            images=mList;

        }

        @Override
        public int getCount() {

            return images.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the sticker; the click handler also works from the
            // position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        public class ViewHolder{
            public ImageView imgView,txtview;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View grid_item;
            // The holder is reused, but its views are still looked up on every call.
            if(convertView==null){

                viewHolder=new ViewHolder();
                LayoutInflater inflater2 = ((Activity) mContext).getLayoutInflater();
                grid_item=inflater2.inflate(R.layout.nose_fragment_item,null);
                grid_item.setTag(viewHolder);
            }else{
                grid_item=convertView;
                viewHolder=(ViewHolder)grid_item.getTag();
            }

            viewHolder.imgView=(ImageView)grid_item.findViewById(R.id.nosefragmentitem);
            viewHolder.txtview=(ImageView)grid_item.findViewById(R.id.newtag);
            final MyImage i = images.get(position);


            // Every cell takes the size of the lips1 bitmap, whatever the sticker's own size.
            viewHolder.imgView.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));


            // Built-in drawables are decoded downsampled and show no tag. Stored files are decoded
            // at full size and show the tag, or give a blank cell with no tag if decoding returns
            // null.
            if (i.isPredefined()) {
               Bitmap bmap = optionsize(i.getBackgroundResource());
                viewHolder.imgView.setImageBitmap(bmap);
                viewHolder. txtview.setVisibility(View.INVISIBLE);
            }
else {
                try {

                    //Here path is the bitmap image path.
                    Bitmap bmap = BitmapFactory.decodeFile(i.getPath());

                    if(bmap!= null) {
                        viewHolder.imgView.setImageBitmap(bmap);
                        viewHolder. txtview.setVisibility(View.VISIBLE);

                    } else {
                        viewHolder.imgView.setImageBitmap(null);
                        viewHolder. txtview.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



            viewHolder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the static selection flags, stores fragment id 0 and the cell position
                    // under sticker_prefs, and closes the activity; apply writes asynchronously.
                    // Positions 0 to 8 are built-in stickers, and higher values index stored files
                    // in list order.
                    MainImageActivity.StickersSelected = true;
                    TextActivity.textselected=false;

                    Activity activity = (Activity) mContext;
                    SharedPreferences pref = activity.getSharedPreferences("sticker_prefs", 0);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("fragmentid", 0);
                    editor.putInt("position", position).apply();
                    ((Activity) mContext).finish();

                }
            });
            return grid_item;
        }
    }
}
