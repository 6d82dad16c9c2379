/*
 * Shows a grid of mustache stickers: the built-in mipmap images first, then image files found in a
 * folder on external storage, and lets the user fetch more from a remote JSON list. onCreate must
 * fill the image list before onCreateView wraps it in the adapter. Tapping a cell stores fragment
 * id 3 and the cell's position in the "sticker_prefs" preferences and finishes the hosting
 * activity. The download button sends a Volley request, keeps the entries that have no file yet,
 * and hands them to an AsyncTask that saves each one and adds the new images to the grid on the UI
 * thread. gropNum indexes both jsonUrlsList and storageImages, so one group number picks both the
 * JSON key and the folder.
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

public class MustacheFragment extends Fragment {

    /**
     * The nine built-in stickers, added in this order at the front of images, so grid positions 0
     * to 8 are always these resources.
     */
    private static Integer[] mustache_id = {R.mipmap.mustache1, R.mipmap.mustache2,
            R.mipmap.mustache3, R.mipmap.mustache4, R.mipmap.mustache5,
            R.mipmap.mustache6, R.mipmap.mustache7, R.mipmap.mustache8,
            R.mipmap.mustache9};
    private RelativeLayout download_button_layout_mustache;
    private ImageButton download_mustache;
    private CheckNetwork checkNetwork;
    /**
     * Folders under the external storage root, indexed by group number; onCreate fills only index
     * 0, and each entry starts with a separator because it is appended straight to the root path.
     */
    ArrayList<String> storageImages;
    /**
     * The remote list is expected to be a JSON object whose keys are the jsonUrlsList entries,
     * each holding an array of objects with "id" and "url".
     */
    private String stickerUrl = "http://www.sticker-host.example/crazy_photo_editor/stickers.json";
    private ProgressDialog dialog;
    /**
     * Entries from the latest response that have no file yet; cleared at the start of each
     * response and handed to DownloadFileFromURL.
     */
    private ArrayList<ImageEntity> entity = new ArrayList<ImageEntity>();
    private float mProgressStatus;
    private ArrayList<String> jsonUrlsList;
    /**
     * The group index shared by the request and the download task; onlineStickersDownload sets it,
     * and doInBackground reads it to pick the folder.
     */
    private int gropNum = 0;
    /**
     * The grid's backing list, passed to the adapter by reference, so additions show after
     * notifyDataSetChanged; its order is built-in, then stored files, then new downloads.
     */
    private ArrayList<MyImage> images;
    private MustacheFragmentAdapter mustacheFragmentAdapter;
    /**
     * Halves both sides until neither exceeds 250 and doubles the scale each time, giving a
     * power-of-two inSampleSize; for 1000x600: 500x300 gives 2, then 250x150 gives 4. Sizes
     * already at or below 250, or zero or negative sizes, return 1.
     */
    private int calculate(int imageWidth, int imageHeight) {
        int scale = 1;
        while (imageWidth > 250 || imageHeight > 250) {
            imageWidth /= 2;
            imageHeight /= 2;
            scale *= 2;

        }
        return scale;
    }

    /**
     * Two-pass decode: the first pass with inJustDecodeBounds only fills outWidth and outHeight,
     * and the second decodes pixels at the sample size from calculate.
     */
    private Bitmap iconSize( String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculate(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Same two-pass decode as iconSize, reading a drawable resource instead of a file.
     */
    private Bitmap optionsize(int res) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), res, options);
        options.inSampleSize = calculate(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(getResources(), res, options);
    }
    private void setIcons(){
        mustacheFragmentAdapter.notifyDataSetChanged();
    }
    /**
     * group_pos is saved in gropNum before the request, so the download task started from the
     * response saves into the matching folder.
     */
    private void onlineStickersDownload(String strUrl,final int group_pos){
        gropNum = group_pos;
        System.out.println("hiii ");
        if(checkNetwork.isConnected(getActivity())){
            System.out.println("hiii hello");
            // 1 is the POST request method
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,strUrl,new JSONObject(),new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // The screen may have been left before the list arrived.
                    if (getActivity() == null) return;
                    // Cleared first so entries left from an earlier response are not downloaded a
                    // second time.
                    entity.clear();
                    if (response!= null){
                        int jsonObjectLength = response.length();
                        System.out.println("json object "+jsonObjectLength);
                        if(jsonObjectLength>0){
                            try {
                                // Takes the array stored under this group's key; a missing key
                                // throws JSONException, which is caught and logged, and nothing is
                                // downloaded.
                                JSONArray jsonArray = response.getJSONArray(jsonUrlsList.get(group_pos));

                                try {
                                    int arrayLength = jsonArray.length();
                                    System.out.println("array object "+arrayLength);
                                    for (int i = 0; i < arrayLength; i++) {
                                        JSONObject objects = jsonArray.getJSONObject(i);
                                        // Skips ids that already have a PNG in the group folder,
                                        // so pressing the button again only fetches missing
                                        // stickers; the id becomes the file name.
                                        if(!imageExsitorNot(objects.getString("id"),group_pos)){
                                            ImageEntity imageEntity = new ImageEntity();
                                            imageEntity.setId(objects.getString("id"));
                                            imageEntity.setUrl(objects.getString("url"));
                                            entity.add(imageEntity);
                                            System.out.println("entity number "+entity.size());
                                        }
                                    }
                                    // The task is started, or the toast shown, from the UI thread,
                                    // where AsyncTask must be executed and toasts shown.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // An empty list means every listed id already exists
                                            // locally, so no task or dialog is created.
                                            if(entity.size()>0){
                                                new DownloadFileFromURL(entity).execute();
                                            }else{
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
                    }else{
                        System.out.println("object null");
                    }
                }
            },new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or parse failures are only logged; the user sees no message and the
                    // button stays visible.
                    VolleyLog.d("Funny" , "Error: " + error.getMessage());
                }
            });


            // Sent through the application-wide queue held by FaceChangerApplication.
            FaceChangerApplication.getInstance().addToRequestQueue(jsonObjectRequest);
        }else{
            // Same styled no-connection toast as the button handler, shown if the connection drops
            // between the tap and this check.
            Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
            View toastview = toast.getView();
            toastview.setPadding(30, 30, 30, 30);
            toastview.setBackgroundResource(R.drawable.custom_toast);
            toast.show();

        }
    }
    /**
     * Builds external root + group folder + "/" + name + ".png"; only the .png name is checked,
     * although selectImagesFromSdcard also lists .jpg and .jpeg files.
     */
    public boolean imageExsitorNot(String name,int pos){
        File imagePath = new File(Environment.getExternalStorageDirectory()+File.separator+storageImages.get(pos)+"/"+name+".png");
        return imagePath.exists();
    }
    /**
     * Each resource becomes a predefined MyImage; a failure on one is logged and the loop
     * continues, then the files in folder 0 are appended after the built-in images.
     */
    private void setPredefined(){
        for(Integer resources : mustache_id) {
            try {
                MyImage e = new MyImage();
                e.setPredefined(true, resources.intValue());
                images.add(e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectImagesFromSdcard(storageImages.get(0));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkNetwork = new CheckNetwork();
        storageImages = new ArrayList<String>();
        jsonUrlsList = new ArrayList<String>();
        jsonUrlsList.add("mustaches");
        storageImages.add("/crazy_photo_editor/.mustaches");
        images = new ArrayList<MyImage>();
        setPredefined();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mustache_fragment, container, false);
        GridView gridview = (GridView) view.findViewById(R.id.gridviewmustache);
        download_mustache = (ImageButton) view.findViewById(R.id.download_mustache);

        mustacheFragmentAdapter = new MustacheFragmentAdapter(getActivity(), images);
        gridview.setAdapter(mustacheFragmentAdapter);
        gridview.setSmoothScrollbarEnabled(true);
        download_button_layout_mustache = (RelativeLayout) view.findViewById(R.id.download_button_layout_mustache);
        // The download area is hidden only when the list holds exactly 18 images; any other count,
        // including more than 18, leaves it visible.
        if(images.size()==18){
            download_button_layout_mustache.setVisibility(View.GONE);
        }else{
            download_button_layout_mustache.setVisibility(View.VISIBLE);
        }
        download_mustache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked here and again inside onlineStickersDownload, which
                // always uses the current gropNum.
                if(checkNetwork.isConnected(getActivity())){
                    onlineStickersDownload(stickerUrl, gropNum);
                }else{
                    Toast toast = Toast.makeText(getActivity(), "No Internet Connection. Make Sure Internet Turned On,Then Try Again.", Toast.LENGTH_SHORT);
                    View toastview = toast.getView();
                    toastview.setPadding(30, 30, 30, 30);
                    toastview.setBackgroundResource(R.drawable.custom_toast);
                    toast.show();

                }
            }
        });

        return view;
    }

    /**
     * Renders each MyImage in a cell and turns a tap into a stored selection; it reads the
     * fragment's list directly, so new entries appear after notifyDataSetChanged.
     */
    public class MustacheFragmentAdapter extends BaseAdapter {

        private Context mContext;
        ArrayList<MyImage> images;
        public class ViewHolder {
            public ImageView imgView;
            public ImageView txtview;
        }
        public MustacheFragmentAdapter(Context mcontext, ArrayList<MyImage> mir){
            this.mContext = mcontext;
            this.images = mir;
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
            // The list position doubles as the item id.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View vi=convertView;
            ViewHolder holder;

            // A new holder is tagged onto fresh views only; recycled views reuse theirs, and both
            // image views are looked up again below on every call.
            if(convertView==null){
                holder = new ViewHolder();
                vi = ((Activity)mContext).getLayoutInflater().inflate(R.layout.nose_fragment_item, null);
                vi.setTag( holder);
            }
            else {
                holder=(ViewHolder)vi.getTag();
            }
            holder.imgView = (ImageView) vi.findViewById(R.id.nosefragmentitem);
            holder.txtview = (ImageView) vi.findViewById(R.id.newtag);
            // The lips1 resource is decoded only to read its size, and every cell's image view is
            // given that same width and height.
            Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.mipmap.lips1);

            holder.imgView.setLayoutParams(new RelativeLayout.LayoutParams(bitmapOrg.getWidth(), bitmapOrg.getHeight()));

            MyImage image = images.get(position);
            // Built-in stickers decode from resources without sampling. Stored files decode from
            // their path, and a null result, as for a missing or unreadable file, clears the image
            // and hides the tag.
            if(image.isPredefined()){
                Bitmap noseBitmap = BitmapFactory.decodeResource(getResources(), image.getBackgroundResource());
                holder.imgView.setImageBitmap(noseBitmap);
                holder.txtview.setVisibility(View.INVISIBLE);
            }else{
                try {
                    Bitmap noseBitmap = BitmapFactory.decodeFile(image.getPath());
                    if(noseBitmap!=null){
                        holder.imgView.setImageBitmap(noseBitmap);
                        // The newtag view is shown only on stickers loaded from storage.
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
                @Override
                public void onClick(View v) {
                    // These static flags put the main screen into sticker mode instead of text
                    // mode.
                    MainImageActivity.StickersSelected = true;
                    TextActivity.textselected = false;
                    // position is Array Position of images array
                    // use it to retrieve your desired Image from array
                    System.out.println("mustache bitmap: "+images.get(position));
                    // Fragment id 3 marks this sticker group and position indexes into images;
                    // apply is called before finish, so the values are already in memory when the
                    // next screen reads them.
                    SharedPreferences.Editor prefeditor=((Activity) mContext).getSharedPreferences("sticker_prefs",Context.MODE_PRIVATE).edit();
                    prefeditor.putInt("fragmentid", 3);
                    prefeditor.putInt("position",position).apply();
                    ((Activity) mContext).finish();
                }
            });

            return vi;
        }
    }
    /**
     * Takes a path relative to the external storage root and appends image files to images.
     * listFiles returns null for a missing folder, so nothing is added then, and the order of
     * listed files is not guaranteed.
     */
    public void selectImagesFromSdcard(String path) {
        File f = new File(Environment.getExternalStorageDirectory().toString()+path);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
            }
        };
        File[] matchingFiles = f.listFiles(filter);
        if(matchingFiles!=null){
            for (File file : matchingFiles) {
                try {
                    MyImage e = new MyImage();
                    e.setPredefined(false, file.getAbsolutePath());
                    images.add(e);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Fetches each entity in value into the current group folder, collects the new files in
     * downloaded, and publishes them in onPostExecute.
     */
    class DownloadFileFromURL extends AsyncTask<String, Float, String> {
        private float progressValue;
        ArrayList<ImageEntity> value;
        /** Filled on this worker thread; onPostExecute moves it into images, which the grid reads. */
        ArrayList<MyImage> downloaded = new ArrayList<>();
        /** A sticker that failed leaves the download button up for another try. */
        boolean failed;
        DownloadFileFromURL(ArrayList<ImageEntity> value) {
            this.value = value;
        }
        int noOfURLs;
        int progresUpdated;
        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressStatus = 0;
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Downloading...");
            Drawable drawable = getResources().getDrawable(R.drawable.custom_progressbar);
            dialog.setProgressDrawable(drawable);
            dialog.setCancelable(false);
            // The bar's maximum is the number of entries, and each finished file sets progress to
            // its index, so the last file shows max minus one.
            dialog.setMax(value.size());
            dialog.show();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            noOfURLs = value.size();
            System.out.println("size of the " + value.size());
            System.out.println("images of the " + images.size());
            for (int i = 0; i < value.size(); i++) {
                try {
                    File sdCard = Environment.getExternalStorageDirectory();
                    // Created on every pass; mkdirs does nothing when the folder already exists.
                    File filePath = new File(sdCard.getAbsolutePath() + storageImages.get(gropNum) + "/");
                    filePath.mkdirs();
                    String imageFIleName = value.get(i).getId() + ".png";
                    final File outputFile = new File(filePath, imageFIleName);
                    // The canonical parent must equal the group folder. An id such as "../x"
                    // resolves elsewhere, so the entry is skipped without setting failed.
                    File outputParent = outputFile.getCanonicalFile().getParentFile();
                    if (outputParent == null || !outputParent.equals(filePath.getCanonicalFile())) {
                        continue;
                    }
                    boolean fileAlreadyExist = false;

                    // An existing file is deleted and downloaded again. The flag keeps it out of
                    // downloaded so the grid doesn't list the same path twice.
                    if (outputFile.exists()) {
                        outputFile.delete();
                        fileAlreadyExist = true;
                    }
                    URL url = new URL(value.get(i).getUrl());
                    URLConnection conection = url.openConnection();
                    conection.connect();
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
                            output.write(data, 0, count);
                        }
                        output.flush();
                    } catch (IOException e) {
                        outputFile.delete();
                        throw e;
                    }

                    // Progress is only moved after the file has been fully written and closed.
                    dialog.setProgress(i);
                    if(!fileAlreadyExist){
                        try {
                            MyImage e = new MyImage();
                            e.setPredefined(false, outputFile.getAbsolutePath());
                            downloaded.add(e);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    System.out.println("size of the " + images.size());
                } catch (Exception e) {
                    e.printStackTrace();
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
         */
        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread, so the grid list is changed only here, never from the worker.
            // If any entry failed, the button stays visible so the missing stickers can be fetched
            // again.
            dialog.dismiss();
            images.addAll(downloaded);
            setIcons();
            if (!failed) {
                download_button_layout_mustache.setVisibility(View.GONE);
            }
        }

    }

}
