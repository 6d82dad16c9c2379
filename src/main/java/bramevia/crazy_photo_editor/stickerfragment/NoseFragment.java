/*
 * Shows a grid of nose stickers and lets the user download more. onCreate fills the shared images
 * list with bundled drawables first, then with image files already saved in the nose folder on
 * external storage. The grid adapter reads that same list. The download button fetches a JSON
 * list, keeps only entries whose id has no saved PNG, and hands them to DownloadFileFromURL. That
 * task writes the files on a worker thread and appends them to images on the UI thread. Tapping a
 * cell stores the cell's position and finishes the host activity.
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

public class NoseFragment extends Fragment
{
    /**
     * Bound in onCreateView; its adapter is noseFragmentAdapter_2.
     */
    GridView gridView;
    /**
     * Folder paths under external storage, indexed by group number and parallel to jsonUrlsList.
     * Each entry starts with a slash so it can be appended straight to the storage root.
     */
    ArrayList<String> storageImages;
    private noseFragmentAdapter noseFragmentAdapter_2;
    /**
     * Group index used by both the JSON lookup and the download task's target folder. It stays 0
     * unless onlineStickersDownload is called with another value.
     */
    private int gropNum=0;
    private CheckNetwork checkNetwork;
    private String stickerUrl="http://www.sticker-host.example/crazy_photo_editor/stickers.json";
    private ImageButton download_nose;
    private RelativeLayout download_button_layout_nose;
    /**
     * JSON keys to read from the sticker response, one per group, in the same order as
     * storageImages.
     */
    private ArrayList<String> jsonUrlsList;
    /**
     * Reused for every response: cleared, refilled with the entries not yet saved, then passed by
     * reference to the download task.
     */
    private ArrayList<ImageEntity> entity=new ArrayList<>();
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it only exists while a download
     * task runs.
     */
    private ProgressDialog dialog;
    /**
     * Bundled sticker drawables; setPredefined adds all nine to the grid before any downloaded
     * files.
     */
    private static Integer[] nose_id = {
            R.mipmap.nose1,
            R.mipmap.nose2,
            R.mipmap.nose3,
            R.mipmap.nose4,
            R.mipmap.nose5,
            R.mipmap.nose6,
            R.mipmap.nose7,
            R.mipmap.nose8,
            R.mipmap.nose9,
    };
    /**
     * Shared with the adapter by reference, so adding to it and then calling notifyDataSetChanged
     * is enough to update the grid. Positions saved on click index into this list.
     */
    private ArrayList<MyImage> images;
    // Halves both sides until they fit into 250px, counting the steps
    private int calculate(int h,int w)
    {
        // Only ever doubles, so the result is a power of two, which is the kind of value
        // inSampleSize expects. Example: 1000x600 becomes 500x300 (result 2), then 250x150 (result
        // 4), and the loop stops, so the image is decoded at a quarter size. Inputs already within
        // 250 give 1.
        int result=1;
        while ((h>250)||(w>250))
        {
            h/=2;
            w/=2;
            result *= 2;
        }
        return result;
    }
    /**
     * Two-pass decode: the first pass reads only the dimensions, and the second decodes the file
     * scaled down by the factor from calculate.
     */
    private Bitmap iconSize(String imgName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgName, options);
        int i = calculate(options.outHeight, options.outWidth);
        options.inJustDecodeBounds = false;
        options.inSampleSize=i;
        return  BitmapFactory.decodeFile(imgName,options);
    }
    /**
     * Records the group first so that a later download task writes into that group's folder.
     * Without a connection, it only shows the styled toast.
     */
    private void onlineStickersDownload(String url,final int group_pos)
    {
        gropNum=group_pos;
        if(checkNetwork.isConnected(getActivity()))
        {
            // POSTs an empty JSON object. The response must hold an array under the group's key,
            // where each element has an "id" and a "url".
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The screen may have been left before the list arrived.
                    if (getActivity() == null) return;
                    // Cleared before checking the response, so an empty or null response still
                    // leaves no stale entries from an earlier request.
                    entity.clear();
                    if(response!=null && response.length()>0)
                    {
                        JSONArray menuItemArray = null;
                        try {
                            // For group 0 this reads the "nose" array. A missing key throws, which
                            // is only logged, so nothing is downloaded.
                            menuItemArray = response.getJSONArray(jsonUrlsList.get(group_pos));
                            try{
                                for(int i=0;i<menuItemArray.length();i++)
                                {
                                    JSONObject arrayObject = menuItemArray.getJSONObject(i);
                                    // Skips ids whose PNG already exists in the group folder. A
                                    // repeated tap therefore downloads only what is missing.
                                    if(imageExsitorNot(arrayObject.getString("id"),group_pos)==false)
                                    {
                                        ImageEntity imageEntity = new ImageEntity();
                                        imageEntity.setId(arrayObject.getString("id"));
                                        imageEntity.setUrl(arrayObject.getString("url"));
                                        entity.add(imageEntity);

                                    }
                                }

                                // AsyncTask.execute has to be called from the main thread. If
                                // every listed id is already on disk, the user only gets a toast.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {

                                        if(entity.size()>0) {
                                            new DownloadFileFromURL(entity).execute();

                                        }
                                        else
                                        {
                                            Toast.makeText(getActivity(),"All images are downloaded",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                            catch (JSONException e)
                            {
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
                    // Failures are only logged, with no message to the user and no change to the
                    // button.
                    VolleyLog.d("Funny", "Error: " + error.getMessage());
                }
            });

            // Sent through the application-wide Volley queue, which delivers the response
            // asynchronously.
            FaceChangerApplication.getInstance().addToRequestQueue(jsonObjectRequest);
        }
        else
        {
            // Sets padding and a custom background on the toast's view; the same styling appears
            // in the button handler.
            Toast toast= Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
            View view1 = toast.getView();
            view1.setPadding(30, 30, 30, 30);
            view1.setBackgroundResource(R.drawable.custom_toast);
            toast.show();
        }


    }
    /**
     * Does the same bounds-then-sample decode as iconSize, but for a drawable resource id instead
     * of a file path.
     */
    private Bitmap optionsize(int img)
    {
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeResource(getResources(),img,options);
        int i=calculate(options.outHeight,options.outWidth);
        options.inJustDecodeBounds=false;
        options.inSampleSize=i;
        return BitmapFactory.decodeResource(getResources(),img,options);
    }
    /**
     * Makes the grid re-read images after the download task has appended to it.
     */
    private void setIcons()
    {
        noseFragmentAdapter_2.notifyDataSetChanged();
    }
    /**
     * Every bundled id is wrapped as a predefined MyImage and added first. Files from group 0's
     * folder follow, so click positions below nose_id.length always mean bundled stickers.
     */
    private void setPredefined()
    {
        for (Integer aNose_id : nose_id) {
            try {
                MyImage nose = new MyImage();
                nose.setPredefined(true, aNose_id.intValue());
                images.add(nose);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectImagesFromSdcard(storageImages.get(0));
    }
    public boolean imageExsitorNot(String image_id,int group)
    {
        // Builds the same folder-plus-id-plus-.png path that the download task writes to, so this
        // check matches files saved by earlier downloads.
        return new File(Environment.getExternalStorageDirectory()+ File.separator+storageImages.get(group)+"/"+image_id+".png").exists();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkNetwork=new CheckNetwork();
        storageImages=new ArrayList<>();
        jsonUrlsList=new ArrayList<>();
        jsonUrlsList.add("nose");
        storageImages.add("/crazy_photo_editor/." + "nose");
        images = new ArrayList<>();
        setPredefined();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.nose_fragment,container,false);

        gridView=(GridView)v.findViewById(R.id.gridview);
        download_nose=(ImageButton)v.findViewById(R.id.download_nose);
        download_button_layout_nose=(RelativeLayout)v.findViewById(R.id.download_button_layout_nose);
        // Receives the fragment's own images list rather than a copy.
        noseFragmentAdapter_2=new noseFragmentAdapter(getActivity(),images);
        gridView.setAdapter(noseFragmentAdapter_2);
        gridView.setSmoothScrollbarEnabled(true);
        // Hides the download button only when the list holds exactly 18 entries; any other count
        // shows it.
        if(images.size()==18)
        {
            download_button_layout_nose.setVisibility(View.GONE);

        }
        else
        {
            download_button_layout_nose.setVisibility(View.VISIBLE);
        }
        // Always requests group gropNum from stickerUrl.
        download_nose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkNetwork.isConnected(getActivity()))
                {
                    onlineStickersDownload(stickerUrl,gropNum);
                }
                else
                {
                    Toast toast= Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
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
     * Adapter over the fragment's MyImage list. Bundled entries are decoded from resources, and
     * downloaded ones are decoded from their file path.
     */
    public class noseFragmentAdapter extends BaseAdapter{
        ArrayList<MyImage> images=new ArrayList<>();
        private Context mContext;
        ImageView imageView;
        public noseFragmentAdapter(Context con,ArrayList<MyImage> images)
        {
            mContext=con;
            this.images=images;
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

        public class ViewHolder{
            public ImageView imgView;
            public ImageView txtview;
        }
        /**
         * Reuses recycled row views through the holder tag, but looks up both image views again on
         * every call.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((Activity)mContext).getLayoutInflater().inflate( R.layout.nose_fragment_item, null);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imgView=(ImageView)convertView.findViewById(R.id.nosefragmentitem);
            holder.txtview=(ImageView)convertView.findViewById(R.id.newtag);
            // Each cell is sized to the pixel dimensions of the lips1 resource, whatever sticker
            // it shows.
            Bitmap bmp = BitmapFactory.decodeResource( getResources(),R.mipmap.lips1);
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(bmp.getWidth(),bmp.getHeight());
            holder.imgView.setLayoutParams(parms);
            MyImage image = images.get(position);
            // Bundled stickers hide the newtag view. Decodable files show it, and files that fail
            // to decode leave the cell empty.
            if(image.isPredefined())
            {
                // Decoded at full size, without the sampling that optionsize applies.
                Bitmap bmpimg = BitmapFactory.decodeResource( getResources(),image.getBackgroundResource());
                holder.imgView.setImageBitmap(bmpimg);
                holder.txtview.setVisibility(View.INVISIBLE);
            }
            else
            {
                try {
                    Bitmap myBitmap =BitmapFactory.decodeFile(image.getPath());
                    if(myBitmap!=null)
                    {
                        holder.imgView.setImageBitmap(myBitmap);
                        holder.txtview.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.imgView.setImageBitmap(null);
                        holder.txtview.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Selection is passed back through static flags and the "sticker_prefs" preferences,
            // with fragmentid 5 and the cell's position, and then the activity is closed. Both
            // puts go through one editor, so the single apply stores them together.
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainImageActivity.StickersSelected =true;
                    TextActivity.textselected=false;
                    SharedPreferences.Editor editor = mContext.getSharedPreferences("sticker_prefs", Context.MODE_PRIVATE).edit();
                    editor.putInt("fragmentid", 5);

                    editor.putInt("position", position).apply();
                    ((Activity)mContext).finish();
                }
            });


            return convertView;

        }
    }
    /**
     * The path is appended directly to the storage root string, so it must begin with a separator.
     * A missing folder makes listFiles return null, and then nothing is added.
     */
    public void selectImagesFromSdcard(String path)
    {

        File f = new File(Environment.getExternalStorageDirectory().toString()+path);
        File[] files = f.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The suffix test is case-sensitive, so ".PNG" files are left out.
                return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
            }
        });
        if (files!= null){
            for(File files_paths:files)
            {
                try {
                    MyImage images_obj = new MyImage();
                    images_obj.setPredefined(false,files_paths.getAbsolutePath());
                    images.add(images_obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * Downloads each pending sticker into the current group's folder on a worker thread. Results
     * are collected in its own list and only merged into images in onPostExecute, on the UI
     * thread.
     */
    class DownloadFileFromURL extends AsyncTask<String, Float, String>
    {
        ArrayList<ImageEntity> value;
        /** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
        ArrayList<MyImage> downloaded = new ArrayList<>();
        /** A sticker that failed leaves the download button up for another try. */
        boolean failed;
        private float total;
        DownloadFileFromURL(ArrayList<ImageEntity> v)
        {
            value = v;
        }
        /**
         * noOfURLs is set in doInBackground to the entry count.
         */
        int noOfURLs, progresUpdated;
        @Override
        protected String doInBackground(String... f_url)
        {
            // The varargs parameter is not used; the work list comes from the constructor.
            noOfURLs = value.size();
            for(int i=0;i<value.size();i++) {
                int count;
                try {
                    File myDir = null;
                    File file = null;
                    myDir = Environment.getExternalStorageDirectory();
                    // The target folder is rebuilt for each entry from gropNum, and mkdirs creates
                    // it if it does not exist.
                    myDir = new File(myDir.getAbsolutePath() + storageImages.get(gropNum) + "/");
                    myDir.mkdirs();
                    String fileName = value.get(i).getId() + ".png";
                    file = new File(myDir, fileName);
                    // An id that would resolve outside the group folder, for example one
                    // containing "../", is skipped without setting failed.
                    if (!file.getCanonicalPath().startsWith(myDir.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // A file that already existed is replaced on disk but not added again, because
                    // the folder scan already put it in images.
                    boolean exist = false;
                    if (file.exists()) {
                        file.delete();
                        exist = true;
                    }
                    // Any exception from here on, including an IOException rethrown after the
                    // partial file is deleted, marks the task as failed and moves on to the next
                    // entry.
                    URL url = new URL(value.get(i).getUrl());
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    conection.getContentLength();
                    // A failed read or write closes both streams and drops the part-written file, which
                    // imageExsitorNot would otherwise take for a finished sticker.
                    try (InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
                         OutputStream output = new FileOutputStream(file)) {
                        byte data[] = new byte[1024];
                        float totalPerCount = 0;
                        while ((count = input.read(data)) != -1) {
                            totalPerCount += count;
                            output.write(data, 0, count);
                        }
                        output.flush();
                    } catch (IOException e) {
                        file.delete();
                        throw e;
                    }
                    total = value.size();
                    // Called with the index of the entry just finished, against the maximum set in
                    // onPreExecute.
                    dialog.setProgress(i);
                    if (exist == false) {
                        try {
                            MyImage images_obj = new MyImage();
                            images_obj.setPredefined(false, file.getAbsolutePath());
                            downloaded.add(images_obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    failed = true;
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(String file_url)
        {
            // Runs on the UI thread, so growing the list that the adapter reads happens on the
            // same thread as the grid.
            images.addAll(downloaded);
            setIcons();
            dialog.dismiss();
            // The button is hidden only when no entry threw. Skipped or already-present entries do
            // not count as failures.
            if (!failed) {
                download_button_layout_nose.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The bar's maximum is the number of entries to download, so each entry is one step.
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Downloading...");
            Drawable drawable = getResources().getDrawable(R.drawable.custom_progressbar);
            dialog.setProgressDrawable(drawable);
            dialog.setMax(value.size());
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Float... progress)
        {
            // Only passes through to the base class; progress is shown by setting it on the dialog
            // directly in doInBackground.
            super.onProgressUpdate(progress);
        }
    }
}
