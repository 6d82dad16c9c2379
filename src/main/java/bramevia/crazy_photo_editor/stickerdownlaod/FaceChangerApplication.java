/*
 * The Application object keeps a static reference to itself from onCreate. It creates its single
 * Volley queue lazily, on the first request added.
 */
package bramevia.crazy_photo_editor.stickerdownlaod;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application; holds the one Volley queue that the sticker screens send their requests to.
 */
public class FaceChangerApplication extends Application {
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static FaceChangerApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized FaceChangerApplication getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Created on first use with the application context, so the queue is not tied to any
        // activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        mRequestQueue.add(req);
    }
}
