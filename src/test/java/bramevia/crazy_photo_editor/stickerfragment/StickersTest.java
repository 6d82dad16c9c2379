/*
 * Drives the sticker picker's 13 category tabs against a local StickerServer. A tapped tile must
 * record its category and position in "sticker_prefs" and close the picker. Pressing a download
 * button must save new stickers under hidden per-category folders, add tiles marked new and hide
 * the button, except where files are missing. Leaving early, existing ids, path-escaping ids,
 * cut-off transfers and a missing connection are also covered. Every test opens tabs through open
 * and waits with waitFor, which idles the main looper until a condition holds. Static state and
 * the HTTP proxy properties are set before and cleared after each test.
 */
package bramevia.crazy_photo_editor.stickerfragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import bramevia.crazy_photo_editor.MainImageActivity;
import bramevia.crazy_photo_editor.R;
import bramevia.crazy_photo_editor.StickersActivity;
import bramevia.crazy_photo_editor.stickerdownlaod.FaceChangerApplication;
import bramevia.crazy_photo_editor.stickerdownlaod.ImageEntity;
import bramevia.crazy_photo_editor.homepage.LaunchActivity;
import bramevia.crazy_photo_editor.stubs.StickerServer;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.ads.InterstitialAd;

@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    // tab order: hair, lips, eyes, mustaches, ears, nose, masks, spects, beards, horns, ladyhair, hats, scars
    private static final String[] KEYS = StickerServer.KEYS;
    /**
     * GRIDS, BUTTONS and LAYOUTS follow the order of KEYS, so index i in each array belongs to tab
     * i.
     */
    private static final int[] GRIDS = {R.id.gridviewhair, R.id.gridviewlips, R.id.gridvieweyes, R.id.gridviewmustache,
            R.id.gridviewears, R.id.gridview, R.id.gridviewmask, R.id.gridviewglass, R.id.gridviewbeard, R.id.gridviewhorns,
            R.id.gridviewladyhair, R.id.gridviewhats, R.id.gridviewscars};
    private static final int[] BUTTONS = {R.id.download_hair, R.id.download_lips, R.id.download_eyes, R.id.download_mustache,
            R.id.download_ears, R.id.download_nose, R.id.download_mask, R.id.download_spects, R.id.download_beard,
            R.id.download_horns, R.id.download_lady_hair, R.id.download_hats, R.id.download_scar};
    private static final int[] LAYOUTS = {R.id.download_button_layout_hair, R.id.download_button_layout_lips,
            R.id.download_button_layout_eyes, R.id.download_button_layout_mustache, R.id.download_button_layout_ears,
            R.id.download_button_layout_nose, R.id.download_button_layout_mask, R.id.download_button_layout_spects,
            R.id.download_button_layout_beard, R.id.download_button_layout_horns, R.id.download_button_layout_ladyhair,
            R.id.download_button_layout_hats, R.id.download_button_layout_scars};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stays null unless a test calls startServer, and is stopped after each test.
     */
    private StickerServer server;
    /**
     * Overwritten by every call to open, so it always controls the most recently opened picker.
     */
    private ActivityController<StickersActivity> controller;

    // the home screen, from which the editor and so the picker are reached, makes the interstitial
    @Before
    public void startedFromHome() {
        LaunchActivity.interstitial = new InterstitialAd(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Only tests that started a server have one to stop.
        if (server != null) {
            server.stop();
        }
        // Clearing the proxy keeps later tests' HTTP traffic from going to the stopped server's
        // port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // no editor here takes the picked sticker
        MainImageActivity.StickersSelected = false;
    }

    @Test
    public void tappingAStickerReturnsItsCategoryAndPosition() throws Exception {
        // Each tab is opened in a fresh activity, because a tap finishes the picker.
        for (int tab = 0; tab < KEYS.length; tab++) {
            StickersActivity activity = open(tab);
            assertEquals(13, activity.tabLayout.getTabCount());
            GridView grid = (GridView) activity.findViewById(GRIDS[tab]);
            // Before any download, each category holds nine stickers and none shows the new tag.
            assertEquals(KEYS[tab], 9, grid.getAdapter().getCount());
            for (int p = 0; p < 9; p++) {
                View tile = grid.getAdapter().getView(p, null, grid);
                assertNotNull(KEYS[tab] + p, ((ImageView) tile.findViewById(R.id.nosefragmentitem)).getDrawable());
                assertEquals(View.INVISIBLE, tile.findViewById(R.id.newtag).getVisibility());
            }
            // Taking the tab modulo the visible tile count taps a different tile in each tab; tab
            // 10 with 9 tiles taps tile 1.
            int position = tab % grid.getChildCount();
            // Reset before the click so the later assertion proves this click set the flag.
            MainImageActivity.StickersSelected = false;
            grid.getChildAt(position).findViewById(R.id.nosefragmentitem).performClick();

            SharedPreferences prefs = activity.getSharedPreferences("sticker_prefs", Context.MODE_PRIVATE);
            // The stored category id is the tab's index in the tab order.
            assertEquals(KEYS[tab], tab, prefs.getInt("fragmentid", -1));
            assertEquals(position, prefs.getInt("position", -1));
            assertTrue(MainImageActivity.StickersSelected);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void downloadAddsNewStickersInEveryCategory() throws Exception {
        File data = tmp.newFolder();
        for (String key : KEYS) {
            // The server folder holds one extra red sticker per category, at key/key_new.png.
            writePng(new File(data, key + "/" + key + "_new.png"), Color.RED);
        }
        startServer(data);
        for (int tab = 0; tab < KEYS.length; tab++) {
            StickersActivity activity = open(tab);
            final View layout = activity.findViewById(LAYOUTS[tab]);
            // The download button's layout is visible before anything is downloaded.
            assertEquals(View.VISIBLE, layout.getVisibility());
            activity.findViewById(BUTTONS[tab]).performClick();
            // The layout becoming GONE marks the end of a download that fetched every listed
            // sticker.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return layout.getVisibility() == View.GONE;
                }
            });
            // Downloads are saved under the hidden folder that stickerFile builds.
            assertTrue(KEYS[tab], stickerFile(KEYS[tab], KEYS[tab] + "_new").isFile());
            GridView grid = (GridView) activity.findViewById(GRIDS[tab]);
            assertEquals(10, grid.getAdapter().getCount());
            View tile = grid.getAdapter().getView(9, null, grid);
            // The downloaded sticker is the tenth tile, index 9, and shows the new tag.
            assertEquals(View.VISIBLE, tile.findViewById(R.id.newtag).getVisibility());

            // opened again, the button is pressed a second time
            ShadowToast.reset();
            open(tab).findViewById(BUTTONS[tab]).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "All images are downloaded".equals(ShadowToast.getTextOfLatestToast());
                }
            });
        }
    }

    @Test
    public void aMissingStickerSkipsOnlyItselfAndLeavesTheButtonInEveryCategory() throws Exception {
        File data = tmp.newFolder();
        for (String key : KEYS) {
            // listed first, but the server has no such file
            new File(data, key + "/" + key + "_gone.png").mkdirs();
            writePng(new File(data, key + "/" + key + "_new.png"), Color.RED);
        }
        startServer(data);
        for (int tab = 0; tab < KEYS.length; tab++) {
            StickersActivity activity = open(tab);
            activity.findViewById(BUTTONS[tab]).performClick();
            final GridView grid = (GridView) activity.findViewById(GRIDS[tab]);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The button layout stays visible here, so the wait is on the tile count
                    // instead.
                    return grid.getAdapter().getCount() == 10;
                }
            });
            assertTrue(KEYS[tab], stickerFile(KEYS[tab], KEYS[tab] + "_new").isFile());
            assertFalse(stickerFile(KEYS[tab], KEYS[tab] + "_gone").exists());
            // One failed sticker keeps the download button available.
            assertEquals(KEYS[tab], View.VISIBLE, activity.findViewById(LAYOUTS[tab]).getVisibility());
        }
    }

    @Test
    public void leavingBeforeTheListArrivesDropsIt() throws Exception {
        // An empty folder gives the server nothing to list.
        startServer(tmp.newFolder());
        for (int tab = 0; tab < KEYS.length; tab++) {
            open(tab).findViewById(BUTTONS[tab]).performClick();
            // The application's private request queue is read by reflection so a listener can
            // report when the list request finishes.
            Field f = FaceChangerApplication.class.getDeclaredField("mRequestQueue");
            f.setAccessible(true);
            final boolean[] answered = {false};
            ((RequestQueue) f.get(FaceChangerApplication.getInstance())).addRequestFinishedListener(
                    new RequestQueue.RequestFinishedListener<Object>() {
                        public void onRequestFinished(Request<Object> request) {
                            answered[0] = true;
                        }
                    });
            // The picker is destroyed while the list request may still be pending; any exception
            // from delivering its answer would be thrown from idle inside waitFor.
            controller.pause().stop().destroy();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return answered[0];
                }
            });
        }
    }

    @Test
    public void downloadSkipsPresentIdsAndIdsLeavingTheFolderKeepsNoPartFileAndNeedsAConnection() throws Exception {
        File data = tmp.newFolder();
        // The server has red old.png and fresh.png, while the device already holds a blue old.png.
        writePng(new File(data, "masks/old.png"), Color.RED);
        writePng(new File(data, "masks/fresh.png"), Color.RED);
        File old = stickerFile("masks", "old");
        writePng(old, Color.BLUE);
        byte[] oldBytes = Files.readAllBytes(old.toPath());
        startServer(data);

        final StickersActivity activity = open(6);
        final GridView grid = (GridView) activity.findViewById(R.id.gridviewmask);
        // Nine built-in stickers plus the existing old one make 10 tiles.
        assertEquals(10, grid.getAdapter().getCount());
        activity.findViewById(R.id.download_mask).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.download_button_layout_mask).getVisibility() == View.GONE;
            }
        });
        assertTrue(stickerFile("masks", "fresh").isFile());
        // The present id must be skipped, so the local file keeps its blue bytes.
        assertArrayEquals(oldBytes, Files.readAllBytes(old.toPath()));
        // Only fresh is added, giving 11.
        assertEquals(11, grid.getAdapter().getCount());

        ArrayList<ImageEntity> list = new ArrayList<ImageEntity>();
        ImageEntity outside = new ImageEntity();
        // Saved under .masks, this id would resolve to crazy_photo_editor/escaped.png, the path
        // checked further down.
        outside.setId("../escaped");
        // The URL points to a file the server does serve, so only the id decides what happens to
        // it.
        outside.setUrl(StickerServer.HOST + "/files/masks/fresh.png");
        list.add(outside);
        // a sticker whose connection drops after its first 10 bytes
        final ServerSocket cut = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                while (true) {
                    try (Socket s = cut.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Reads request lines until the blank line that ends the headers.
                        while (!request.readLine().isEmpty()) {
                            // the request's headers
                        }
                        // A chunked reply with one 10-byte chunk (hex a) and no closing zero
                        // chunk, so the body is cut short when the socket closes.
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
                    } catch (IOException e) {
                        // accept throws once cut is closed, which ends this thread.
                        return;
                    }
                }
            }
        }.start();
        ImageEntity broken = new ImageEntity();
        broken.setId("broken");
        broken.setUrl("http://localhost:" + cut.getLocalPort() + "/broken.png");
        list.add(broken);
        // The task is created on the live MaskFragment, so its results reach the grid on screen.
        MaskFragment.DownloadFileFromURL task = maskFragment(activity).new DownloadFileFromURL(list);
        task.execute();
        // get blocks until the background work ends, and idle then runs the results posted to the
        // main looper.
        task.get();
        idle();
        cut.close();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "crazy_photo_editor/escaped.png").exists());
        // The cut-off transfer must leave no file, partial or whole, behind.
        assertFalse(stickerFile("masks", "broken").exists());
        assertEquals(11, grid.getAdapter().getCount());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click must show the connection toast at once, without any
        // waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.download_mask).performClick();
        assertEquals("No Internet Connection. Make Sure Internet Turned On,Then Try Again.", ShadowToast.getTextOfLatestToast());
    }

    // the tabs are added when the picker's AsyncTask has run
    private StickersActivity open(int tab) throws Exception {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(StickersActivity.class).setup();
        final StickersActivity activity = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.tabLayout.getTabCount() > 0;
            }
        });
        // The tab is selected and the looper idled so its page is shown before the caller looks up
        // its views.
        activity.tabLayout.getTabAt(tab).select();
        idle();
        return activity;
    }

    /**
     * Finds the mask page among the picker's fragments and fails the test if there is none.
     */
    private static MaskFragment maskFragment(StickersActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MaskFragment) {
                return (MaskFragment) f;
            }
        }
        throw new AssertionError("no mask page");
    }

    private void startServer(File data) throws Exception {
        server = new StickerServer(data);
        // Starting on port 0 lets the server pick a free port and report it back.
        int port = server.start(0);
        // These JDK proxy properties send plain HTTP connections made through the default proxy
        // selection to the stub server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static File stickerFile(String key, String id) {
        // Stickers are stored as crazy_photo_editor/.<key>/<id>.png on external storage.
        return new File(Environment.getExternalStorageDirectory(), "crazy_photo_editor/." + key + "/" + id + ".png");
    }

    private static void writePng(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        // An 8x8 bitmap filled with one colour is enough to make a valid PNG.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Volley answers and AsyncTask results arrive on the main looper from other threads
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 200 tries, 50 ms apart, give about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
