/*
 * Tests the home screen, LaunchActivity, against files written to Robolectric's external storage:
 * camera photos under DCIM/Camera and creations under crazy_photo_editor. image and creations
 * write solid-colour PNGs with chosen modification times so the newest-first order can be checked.
 * launch builds the activity and runs the main looper. tile digs an ImageView out of a grid cell.
 * started checks the class of the next started activity and returns its path extra. The tests
 * cover the two grids' contents, what each photo tile starts, the camera permission flow, the More
 * picker, and the reload on request code 42.
 */
package bramevia.crazy_photo_editor.homepage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;


import bramevia.crazy_photo_editor.MainImageActivity;
import bramevia.crazy_photo_editor.R;
import bramevia.crazy_photo_editor.mycreations.ViewPagerCreations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /** Writes a solid-colour image file, modified at time t. */
    public static File image(String path, int color, long t) throws Exception {
        // The path is relative to external storage, and missing parent folders are created.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The time is in milliseconds, and the tests use it only to order files.
        f.setLastModified(t);
        return f;
    }

    public static File creations(int n) throws Exception {
        // The source-file folder is created empty. The later .hair image is far newer than any
        // creation, yet the tests still expect the newest creation first in the grid.
        new File(Environment.getExternalStorageDirectory(), "crazy_photo_editor/source file").mkdirs();
        image("crazy_photo_editor/.hair/1.png", Color.BLACK, 9000000);
        File newest = null;
        for (int i = 0; i < n; i++) {
            // File ci is modified at 1000000 + 1000·i, so the last one is the newest and is
            // returned. The green channel steps by 40 and stays within 255 for n up to 7.
            newest = image("crazy_photo_editor/c" + i + ".png", Color.rgb(0, 40 * i, 200), 1000000 + i * 1000);
        }
        return newest;
    }

    static LaunchActivity launch() {
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static ImageView tile(Activity a, int grid, int pos, int img) {
        // getChildAt counts on-screen children, which match adapter positions only while the grid
        // is scrolled to the top.
        return (ImageView) ((GridView) a.findViewById(grid)).getChildAt(pos).findViewById(img);
    }

    static String started(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // The assertion fails if the wrong screen started. If nothing started, i is null and the
        // call throws.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i.getStringExtra("path");
    }

    @Test
    public void homeScreenShowsCameraPhotosMoreAndCreations() throws Exception {
        File older = image("DCIM/Camera/a.jpg", Color.RED, 1000000);
        File newer = image("DCIM/Camera/b.jpg", Color.GREEN, 2000000);
        File newest = creations(5);
        LaunchActivity a = launch();

        GridView photos = (GridView) a.findViewById(R.id.photo_grid);
        // The camera tile comes first, with a bitmap but no path, then the two photos newest
        // first.
        assertEquals(4, photos.getChildCount());
        CardAdapter cards = (CardAdapter) photos.getAdapter();
        assertNotNull(cards.getItem(0).getBitmap());
        assertEquals(newer.getPath(), cards.getItem(1).getPath());
        assertEquals(older.getPath(), cards.getItem(2).getPath());
        // The pixel confirms the tile's bitmap was decoded from the green file.
        assertEquals(Color.GREEN, cards.getItem(1).getBitmap().getPixel(5, 5));

        GridView grid = (GridView) a.findViewById(R.id.creations_grid);
        // Five creations exist, but the grid shows only four tiles, newest first, and the fourth
        // carries the More image.
        assertEquals(4, grid.getChildCount());
        assertEquals(newest.getPath(), ((MyBitmap) grid.getAdapter().getItem(0)).getPath());
        assertNotNull(tile(a, R.id.creations_grid, 3, R.id.more).getDrawable());
        // the More tile, recycled for the second creation, opens that one
        View recycled = grid.getChildAt(3);
        // This rebinds the fourth tile's view to position 1, and the tap that follows must open
        // that creation, not act as More.
        grid.getAdapter().getView(1, recycled, grid);
        recycled.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        recycled.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        started(a, ViewPagerCreations.class);
        // CreationsImageAdapter.value is the position the creations pager opens at.
        assertEquals(1, CreationsImageAdapter.value);
        // Photo tiles are a third of the screen width.
        assertEquals(a.getResources().getDisplayMetrics().widthPixels / 3, tile(a, R.id.photo_grid, 1, R.id.img).getLayoutParams().width);
    }

    @Test
    public void photoTileOpensEditorWithItsPath() throws Exception {
        File photo = image("DCIM/Camera/a.jpg", Color.RED, 1000000);
        LaunchActivity a = launch();
        tile(a, R.id.photo_grid, 1, R.id.img).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainImageActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(photo.getPath(), r.intent.getStringExtra("path"));
        // Request code 42 is the one whose result reloads the creations grid.
        assertEquals(42, r.requestCode);
    }

    @Test
    public void cameraTileCapturesThenOpensEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With a camera and all three permissions granted, the camera tile goes straight to the
        // capture intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // the host's part: Android hands a targetSdk<30 capture's file:// output to the media scanner
        ContentProvider media = new ContentProvider() {
            // Only call() answers. It returns a Bundle holding a file Uri for the path argument,
            // and the other methods return null or 0.
            public Bundle call(String method, String path, Bundle extras) {
                Bundle out = new Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                return out;
            }
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(app, info);
        // Registered under MediaStore's authority, so the activity's media calls reach this stub.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        LaunchActivity a = launch();
        tile(a, R.id.photo_grid, 0, R.id.img).performClick();
        Intent capture = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A picture is written into the source-file folder before the result arrives. The editor
        // is then expected to open on the capture's output path.
        image("crazy_photo_editor/source file/temp_funny_face.jpg", Color.BLUE, 5000000);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(shot.getPath(), started(a, MainImageActivity.class));
    }

    @Test
    public void cameraTileWithoutPermissionAsksForIt() {
        LaunchActivity a = launch();
        tile(a, R.id.photo_grid, 0, R.id.img).performClick();
        // Without a grant the tap only requests permissions, and CAMERA is the third of those
        // requested.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[2]);
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivity().getAction());

        // after a refusal, the explanation dialog; its Continue asks again
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Clearing the recorded intents keeps the first tap's intents out of the second check.
        shadowOf(a).clearNextStartedActivities();
        tile(a, R.id.photo_grid, 0, R.id.img).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.continue1).performClick();
        assertFalse(d.isShowing());
        // Continue closes the dialog and requests the same three permissions again.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void moreTilePicksAndEditsACopy() throws Exception {
        File picked = image("Pictures/p.png", Color.YELLOW, 1000000);
        LaunchActivity a = launch();
        tile(a, R.id.photo_grid, 1, R.id.img).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Request code 429 is the one for the picker; an empty result on it starts nothing, as the
        // last test shows.
        assertEquals(429, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String copy = started(a, MainImageActivity.class);
        assertTrue(copy.contains("/crazy_photo_editor/source file/"));
        // The editor gets a byte-for-byte copy in the source-file folder, not the picked file
        // itself.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void creationsShowNewestFourAndMoreOnlyBeyondFourReloadOn42() throws Exception {
        creations(4);
        // A non-image file among the creations does not add a tile; the count stays 4.
        new File(Environment.getExternalStorageDirectory(), "crazy_photo_editor/notes.txt").createNewFile();
        LaunchActivity a = launch();
        GridView grid = (GridView) a.findViewById(R.id.creations_grid);
        assertEquals(4, grid.getAdapter().getCount());
        // With exactly four creations, the fourth tile has no More image.
        assertNull(tile(a, R.id.creations_grid, 3, R.id.more).getDrawable());

        // cancelled camera and empty pick start nothing; 42 reloads the grid
        a.onActivityResult(1, Activity.RESULT_CANCELED, null);
        a.onActivityResult(429, Activity.RESULT_OK, null);
        assertNull(shadowOf(a).getNextStartedActivity());
        File fifth = image("crazy_photo_editor/new.jpg", Color.MAGENTA, 8000000);
        // Code 42 reloads the grid even with RESULT_CANCELED.
        a.onActivityResult(42, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fifth.getPath(), ((MyBitmap) grid.getAdapter().getItem(0)).getPath());
        // The fifth creation, newest by time, is listed first, and with more than four the More
        // image appears.
        assertNotNull(tile(a, R.id.creations_grid, 3, R.id.more).getDrawable());
    }
}
