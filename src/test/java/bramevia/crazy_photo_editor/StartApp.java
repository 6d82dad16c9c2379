/*
 * Starts the app the way a home screen would and reports what its first screen shows. start
 * resolves the launcher activity from the package's launch intent, then builds it, makes it
 * visible and passes its decor view to printGrids. printGrids walks the view tree depth first and
 * lists the tiles of every MyGridView it meets. Finally the whole window is drawn into a bitmap
 * and saved as a PNG.
 */
package bramevia.crazy_photo_editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import bramevia.crazy_photo_editor.homepage.MyBitmap;
import bramevia.crazy_photo_editor.homepage.MyGridView;

/**
 * The start: does the launcher's part (mvn test -Dtest=StartApp). Opens the launcher activity, prints the tiles of
 * its grids and writes a picture of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher comes from the manifest's launch entry, so the activity class is never
        // named here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the component is not an Activity, so the test
        // fails here rather than at build time.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches and lays out the window. Without it the decor view's width and height
        // stay 0, and Bitmap.createBitmap below rejects a zero size.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        View window = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.getName());
        printGrids(window);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        FileOutputStream out = new FileOutputStream("target/start.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Wrote target/start.png");
    }

    private void printGrids(View view) {
        // A MyGridView is printed and not searched further, so grids nested inside a grid's tiles
        // are not visited.
        if (view instanceof MyGridView) {
            ListAdapter adapter = ((MyGridView) view).getAdapter();
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + adapter.getCount() + " tiles");
            for (int i = 0; i < adapter.getCount(); i++) {
                String path = ((MyBitmap) adapter.getItem(i)).getPath();
                // A null path marks a tile with no photo behind it: at index 0 it is printed as
                // the camera tile, and at any other index as More.
                System.out.println("  " + (path != null ? path : i == 0 ? "[camera]" : "[More]"));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printGrids(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
