/*
 * Checks that a creation tapped on the home screen opens in the pager viewer, and that the
 * viewer's share and wallpaper buttons act on the creation it shows. Each test first calls
 * LaunchActivityTest.creations with a count, then uses open to build the home activity, tap one
 * grid tile and build the viewer from the intent that tap started. The main looper is run idle
 * after each build so posted work finishes before the next step. The tests then check drawn
 * pixels, the share dialog, started intents, stored preferences and toasts.
 */
package bramevia.crazy_photo_editor.mycreations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;

import bramevia.crazy_photo_editor.FaceChangerService;
import bramevia.crazy_photo_editor.FaceChangerSettingsActivity;
import bramevia.crazy_photo_editor.R;
import bramevia.crazy_photo_editor.Sharing.SharingImg;
import bramevia.crazy_photo_editor.homepage.LaunchActivity;
import bramevia.crazy_photo_editor.homepage.LaunchActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerCreationsTest {

    /** Taps the creation at pos on the home screen and opens the viewer it starts. */
    static ViewPagerCreations open(int pos) {
        LaunchActivity home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Work the home activity posted to the main looper has to run before the grid's children
        // are looked up by index.
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) home.findViewById(R.id.creations_grid)).getChildAt(pos).findViewById(R.id.creation_img).performClick();
        // Robolectric records the started intent instead of launching it, so the viewer is built
        // here from that same intent.
        Intent i = shadowOf(home).getNextStartedActivity();
        ViewPagerCreations v = Robolectric.buildActivity(ViewPagerCreations.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    @Test
    public void tappedCreationOpensInTheViewer() throws Exception {
        LaunchActivityTest.creations(3);
        ViewPagerCreations v = open(2);
        View pager = v.findViewById(R.id.creations_pager);
        // The pager must open on the tapped index, 2, not on its first page.
        assertEquals(2, ((android.support.v4.view.ViewPager) pager).getCurrentItem());
        Bitmap screen = Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888);
        pager.draw(new Canvas(screen));
        // The pager is drawn into a bitmap, and its centre pixel must be exactly rgb(0, 0, 200)
        // for the third creation.
        assertEquals(Color.rgb(0, 0, 200), screen.getPixel(pager.getWidth() / 2, pager.getHeight() / 2));
    }

    @Test
    public void shareListsImageAppsAndSendsTheFile() throws Exception {
        File newest = LaunchActivityTest.creations(2);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.chat";
        ri.activityInfo.name = "com.example.chat.ShareActivity";
        ri.nonLocalizedLabel = "Chat";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), ri);
        ViewPagerCreations v = open(0);
        v.findViewById(R.id.share).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, d.getListView().getCount());
        assertEquals("Chat", ((SharingImg) d.getListView().getItemAtPosition(0)).getTitle());
        // Choosing entry 0 must start the fake app's activity and pass the file returned by
        // creations as EXTRA_STREAM.
        d.getListView().performItemClick(null, 0, 0);
        Intent sent = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.chat.ShareActivity", sent.getComponent().getClassName());
        assertEquals(Uri.fromFile(newest), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsWallpaperStoresTheImageTheServiceDraws() throws Exception {
        LaunchActivityTest.creations(2);
        ViewPagerCreations v = open(1);
        v.findViewById(R.id.set_wallpaper).performClick();
        // The "0" default is only returned when nothing was stored under "bgimage".
        String stored = v.getSharedPreferences("user_prefs", 0).getString("bgimage", "0");
        // The stored string is decoded by the service's own StringToBitMap, so the test checks the
        // image the service would draw.
        Bitmap bg = Robolectric.setupService(FaceChangerService.class).StringToBitMap(stored);
        DisplayMetrics dm = v.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, bg.getWidth());
        assertEquals(dm.heightPixels, bg.getHeight());
        int c = bg.getPixel(bg.getWidth() / 2, bg.getHeight() / 2);
        // The centre colour is checked against a range, blue above 190 and green below 10, not an
        // exact value.
        assertTrue(Color.blue(c) > 190 && Color.green(c) < 10);
        // After storing, the viewer must start the settings activity and show a toast.
        assertEquals(FaceChangerSettingsActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
