/*
 * Robolectric tests drive the live wallpaper engine by hand and check the pixels it draws, plus
 * its settings screen and home-screen widget. startWallpaper can first store the red creation as a
 * Base64 PNG under "bgimage" in "user_prefs". It then creates the engine, swaps its private
 * surface holder for a BitmapHolder, runs the host callbacks and advances the main looper. The
 * tests change default shared preferences, advance the looper with frames, and compare the
 * holder's bitmap with a frame rebuilt in assertFrame. That frame is built from shown and the
 * engine's private particle lists, which are read and drawn through reflection.
 */
package bramevia.crazy_photo_editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;
import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import bramevia.crazy_photo_editor.homepage.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {

	/** The host's part: a surface that draws into a bitmap. */
	static class BitmapHolder extends BaseSurfaceHolder {
		/**
		 * Sized to match onSurfaceChanged, so the frame needs no scaling to be compared.
		 */
		final Bitmap frame = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
		public void onUpdateSurface() {}
		public void onRelayoutContainer() {}
		public boolean onAllowLockCanvas() { return true; }
		public boolean isCreating() { return false; }
		public void setKeepScreenOn(boolean on) {}
		/**
		 * Each lock wraps the same bitmap and unlockCanvasAndPost does nothing, so frame keeps
		 * whatever was drawn last.
		 */
		public Canvas lockCanvas() { return new Canvas(frame); }
		public void unlockCanvasAndPost(Canvas c) {}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Half the surface's size on each side, so assertFrame stretches it by 2 to fill 240 x 400.
	 */
	private final Bitmap creation = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
	/** What the frames must show under the particles: the saved creation, or the default background. */
	private Bitmap shown = creation;
	private WallpaperService.Engine engine;
	private BitmapHolder holder;

	private void startWallpaper(boolean withCreation) throws Exception {
		if (withCreation) {
			creation.eraseColor(Color.RED);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG at quality 100 is lossless, so the engine decodes exactly the pixels that
			// assertFrame draws from creation.
			creation.compress(Bitmap.CompressFormat.PNG, 100, out);
			app.getSharedPreferences("user_prefs", 0).edit()
					.putString("bgimage", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)).commit();
		}
		engine = Robolectric.setupService(FaceChangerService.class).onCreateEngine();
		holder = new BitmapHolder();
		// Setting the engine's private mSurfaceHolder makes its getSurfaceHolder return the
		// BitmapHolder, so its drawing lands in frame.
		Field f = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
		f.setAccessible(true);
		f.set(engine, holder);
		// Same order as a host: create, surface created, size, then visible.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, 240, 400);
		engine.onVisibilityChanged(true);
		// 600 ms of main-looper time lets the draw loop run; the first test counts the frames from
		// this.
		frames(600);
	}

	/**
	 * The paused Robolectric main looper runs only the tasks that fall due within ms, so delayed
	 * draw posts fire one interval at a time.
	 */
	private void frames(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@SuppressWarnings("unchecked")
	private List<Object> particles(String list) throws Exception {
		Field f = engine.getClass().getDeclaredField(list);
		f.setAccessible(true);
		return (List<Object>) f.get(engine);
	}

	/**
	 * getMethod finds public no-argument methods only, inherited ones included.
	 */
	private static Object call(Object o, String name) throws Exception {
		Method m = o.getClass().getMethod(name);
		return m.invoke(o);
	}

	/** The last frame must be the shown image stretched over the surface with the first n particles drawn on it. */
	private void assertFrame(String list, int n) throws Exception {
		Bitmap expected = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(expected);
		Paint paint = new Paint();
		c.drawBitmap(shown, new Rect(0, 0, shown.getWidth(), shown.getHeight()), new Rect(0, 0, 240, 400), paint);
		for (Object p : particles(list).subList(0, n)) {
			p.getClass().getMethod("draw", Canvas.class, Paint.class).invoke(p, c, paint);
		}
		// sameAs needs equal size, config and every pixel; the list name labels the failure.
		assertTrue(list, expected.sameAs(holder.frame));
	}

	@Test
	public void wallpaperDrawsTheCreationWithEachTypeAndTouchesPushParticles() throws Exception {
		// a count saved earlier, as after a restart of the app
		pref.edit().putInt("bubblenumber", 6).commit();
		startWallpaper(true);
		// 600 ms at one frame per 10 ms gives 60 frames, plus the first one at once: 61.
		Field count = engine.getClass().getDeclaredField("count");
		count.setAccessible(true);
		// one frame at once and one each 10 ms, though both the surface and the visibility start the loop
		assertEquals(61, count.get(engine));
		String[] lists = {"snowList", "bubbleList", "rainList", "heartList"};
		for (int type = 0; type < 4; type++) {
			// Values "0" to "3" select the lists in the order of lists; one 10 ms frame later the
			// 6 saved particles of that type lie over the creation.
			pref.edit().putString("Heart_direction", String.valueOf(type)).commit();
			frames(10);
			assertEquals(6, particles(lists[type]).size());
			assertFrame(lists[type], 6);
		}

		pref.edit().putString("Heart_direction", "1").commit();
		Object bubble = particles("bubbleList").get(0);
		// The reference point is 20 px right of and below the bubble's getX and getY; the touch
		// lands 5 px further right.
		float x = (Float) call(bubble, "getX") + 20, y = (Float) call(bubble, "getY") + 20;
		long t = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + 5, y, 0));
		assertEquals(true, call(bubble, "isTouched"));
		frames(30);
		// After 30 ms getX + 20 < x - 20, so getX has dropped by more than 20 px: the touched
		// bubble moved left, away from the touch.
		assertTrue((Float) call(bubble, "getX") + 20 < x - 20);

		pref.edit().putBoolean("symbolheart", false).commit();
		// The three other lists are emptied at once, before any frame runs.
		assertEquals(0, particles("bubbleList").size() + particles("rainList").size() + particles("snowList").size());
		frames(10);
		// With n = 0 the expected frame is the creation alone, so no particle is drawn.
		assertFrame("heartList", 0);
	}

	@Test
	public void withNoSavedImageFramesShowTheDefaultBackgroundWithParticles() throws Exception {
		// Set before startWallpaper, since with no "bgimage" stored the frames must show this
		// drawable under 10 snow particles.
		shown = BitmapFactory.decodeResource(app.getResources(), R.drawable.background);
		startWallpaper(false);
		assertEquals(10, particles("snowList").size());
		assertFrame("snowList", 10);
	}

	/**
	 * Returns the adapter position of the preference with key, or -1 when that row is not listed.
	 */
	private static int row(ListView list, String key) {
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				return i;
			}
		}
		return -1;
	}

	private static void click(ListView list, int i) {
		// Builds a fresh row view for the click, then idles so posted work such as showing a
		// dialog runs.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsSwitchTypeAndCountAndSetTheWallpaper() throws Exception {
		startWallpaper(true);
		FaceChangerSettingsActivity activity = Robolectric.buildActivity(FaceChangerSettingsActivity.class).setup().get();
		ListView list = activity.getListView();
		click(list, row(list, "symbolheart"));
		// Indices are -1 or more, so the sum is -1 only when both rows return -1: turning
		// symbolheart off hides them.
		assertEquals(-1, row(list, "Heart_direction") + row(list, "bubblenumber") + 1);
		click(list, row(list, "symbolheart"));
		assertTrue(row(list, "Heart_direction") > 0 && row(list, "bubblenumber") > 0);

		click(list, row(list, "Heart_direction"));
		ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Picks the fourth entry, which is stored as "3" (hearts).
		types.performItemClick(types.getAdapter().getView(3, null, types), 3, 3);
		click(list, row(list, "bubblenumber"));
		// SeekBar progress 3 is saved as 4, so the stored count is progress + 1.
		AlertDialog count = (AlertDialog) ((DialogPreference) activity.findPreference("bubblenumber")).getDialog();
		((SeekBar) count.findViewById(R.id.seekbar_dialog_bar)).setProgress(3);
		count.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", pref.getString("Heart_direction", null));
		assertEquals(4, pref.getInt("bubblenumber", 0));
		frames(10);
		// One frame later 4 hearts lie over the creation.
		assertFrame("heartList", 4);

		// The defbg row must open the system live wallpaper chooser preset to this service.
		click(list, row(list, "defbg"));
		Intent change = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, change.getAction());
		assertEquals(new ComponentName(activity, FaceChangerService.class),
				change.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
	}

	@Test
	public void widgetImageOpensTheHomeScreen() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The widget's image view must start the home screen when clicked.
		int id = widgets.createWidget(Face_changer_live_wallpaperwidget.class, R.layout.cake_live_wallpaper_widget);
		widgets.getViewFor(id).findViewById(R.id.image).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, LaunchActivity.class), started.getComponent());
	}
}
