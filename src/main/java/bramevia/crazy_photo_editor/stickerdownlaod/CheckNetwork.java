/*
 * Reports whether ConnectivityManager's active network exists and is connected; no active network
 * counts as not connected.
 */
package bramevia.crazy_photo_editor.stickerdownlaod;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetwork {

    // true when the active network is connected
    public boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
