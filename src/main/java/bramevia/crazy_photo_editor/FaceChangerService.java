/*
 * Runs a live wallpaper that paints a background image and, while the symbolheart preference is
 * on, one of four particle animations over it. Surface creation and visibility changes start a
 * redraw loop by sending DRAW_MSG. Each drawPaper call grows the particle lists toward the static
 * cap FaceChangerSettingsActivity.bubblecount1, locks the canvas, draws the list that
 * animationType picks, and posts the next message after interval milliseconds. Touches pass
 * through a GestureDetector whose onDown marks nearby bubble, heart and snow particles as touched,
 * and later frames pass the touch point to them. Preference changes update the fields that the
 * next frame reads.
 */
package bramevia.crazy_photo_editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Base64;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import bramevia.crazy_photo_editor.serviceanimations.Bubble_to_up;
import bramevia.crazy_photo_editor.serviceanimations.Heart_ToUp;
import bramevia.crazy_photo_editor.serviceanimations.PhotoRain;
import bramevia.crazy_photo_editor.serviceanimations.Snow_Particles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class FaceChangerService extends WallpaperService {

	/**
	 * Turns a Base64 string, here the saved bgimage value, back into a Bitmap. A decoding
	 * exception yields null, and callers treat null as no saved image, so the packaged background
	 * is used.
	 */
	public Bitmap StringToBitMap(String encodedString) {
		try {
			byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {

		// Each call builds a new engine, so each running wallpaper instance has its own lists,
		// bitmaps and handler.
		return new WallpaperEngine();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * One engine per running wallpaper. All four particle lists keep filling while symbolheart is
	 * on, but each frame draws only the list that animationType selects.
	 */
	private class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener,
			GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
		/**
		 * This is the only message the handler acts on, and each frame schedules the next one with
		 * it.
		 */
		private static final int DRAW_MSG = 0;

		/**
		 * 0 is snow, 1 bubbles, 2 rain and 3 hearts, parsed from the Heart_direction preference.
		 * Any other value draws only the background.
		 */
		private int animationType;

		private String animationTypeString;

		private Paint paint;

		boolean showsparkle, symbolheart;

		private ArrayList<Snow_Particles> snowList;

		private Snow_Particles m_snow_particle;

		/**
		 * Delay in milliseconds before the next frame is requested, so at most about 100 frames a
		 * second.
		 */
		private long interval = 10;
		/**
		 * Frame counter, wrapped back to 0 at 10000. Spawning uses count % 5.
		 */
		private int count;

		private Bubble_to_up m_bubble_up;
		private ArrayList<Bubble_to_up> bubbleList;

		private PhotoRain m_photo_rain;
		/**
		 * Read from the bubblesize preference and passed only to new Heart_ToUp objects.
		 */
		private int bubble_size;
		private ArrayList<PhotoRain> rainList;

		private Rect src, dst;
		private Bitmap bgBitmap;
		private Bitmap bitmap10, bitmap;

		private Bitmap heartBitmap, bubbleBitmap;
		private ArrayList<Heart_ToUp> heartList;

		private Heart_ToUp m_heart_up;

		float touchX, touchY;
		Point screenSize = new Point();

		private int m_size;
		private String bgBitmaps;
		private SharedPreferences shared, pref;
		private boolean double1;

		private int widthOfCanvas;

		private Canvas canvas;

		private Random rand = new Random();

		private int heightOfCanvas;
		private GestureDetector detector;

		WallpaperEngine() {
			// Reads the display size once, when the engine is built.
			WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			screenSize.x = display.getWidth();
			screenSize.y = display.getHeight();
		}
		@SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler() {
			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case DRAW_MSG:
					try {
						drawPaper();
					} catch (NullPointerException e) {

					}
				}
			}
		};

		/**
		 * Runs when the bubblenumber preference changes and calls setCount on every particle in
		 * all four lists. The lists are not trimmed: drawPaper and onDown read only the first
		 * bubblecount1 entries, so a lower cap hides the extra particles.
		 */
		private void bubbleCount() {
			for (Iterator<Heart_ToUp> iterator = heartList.iterator(); iterator.hasNext();) {
				Heart_ToUp heart = iterator.next();
				heart.setCount();
			}
			for (Iterator<Bubble_to_up> iterator = bubbleList.iterator(); iterator.hasNext();) {
				Bubble_to_up bubble = iterator.next();
				bubble.setCount();
			}
			for (Iterator<PhotoRain> iterator = rainList.iterator(); iterator.hasNext();) {
				PhotoRain rain = iterator.next();
				rain.setCount();
			}
			for (Iterator<Snow_Particles> iterator = snowList.iterator(); iterator.hasNext();) {
				Snow_Particles particle = iterator.next();
				particle.setCount();
			}
		}

		/**
		 * The default background is drawn at its own size at the origin, then the saved image is
		 * stretched over dst. src is reset each time because bgBitmap can be replaced on surface
		 * and visibility changes. With no saved image, the default background is stretched instead.
		 */
		private void drawBackground(Canvas c) {
			Bitmap image = bgBitmap != null ? bgBitmap : bitmap;
			src.set(0, 0, image.getWidth(), image.getHeight());
			c.drawBitmap(bitmap, 0, 0, paint);
			c.drawBitmap(image, src, dst, paint);
		}

		private void drawPaper() {
			// Advances the frame counter. Bubbles, snow and rain gain at most one particle on
			// every fifth frame, while hearts gain one each frame. With the default cap of 10, the
			// heart list is full after 10 frames and the bubble list after 50, which is at least
			// half a second at the 10 ms interval.
			count++;
			if (count >= 10000) {
				count = 0;
			}

			if (symbolheart) {
				if (count % 5 == 0) {
					// The cap is read from the static field on each frame, so a new value takes
					// effect on the next frame.
					if (bubbleList.size() < FaceChangerSettingsActivity.bubblecount1) {
						Bubble_to_up tb2 = new Bubble_to_up(bubbleBitmap, heightOfCanvas, widthOfCanvas);
						bubbleList.add(tb2);
					}
				}

				if (heartList.size() < FaceChangerSettingsActivity.bubblecount1) {
					Heart_ToUp tb1 = new Heart_ToUp(heartBitmap, heightOfCanvas, widthOfCanvas, bubble_size);
					heartList.add(tb1);
				}

				if (count % 5 == 0) {
					if (snowList.size() < FaceChangerSettingsActivity.bubblecount1) {
						// The drawable is decoded again for each new snow or rain particle, so
						// each particle gets its own bitmap.
						Bitmap temp2 = BitmapFactory.decodeResource(getResources(), R.drawable.snowflake0);
						Snow_Particles ml = new Snow_Particles(temp2, heightOfCanvas, widthOfCanvas);
						snowList.add(ml);
					}
				}

				if (count % 5 == 0) {
					if (rainList.size() < FaceChangerSettingsActivity.bubblecount1) {
						Bitmap temp2 = BitmapFactory.decodeResource(getResources(), R.drawable.rainbig);
						// PhotoRain takes width before height, unlike the other three
						// constructors, which take height first.
						PhotoRain ml = new PhotoRain(temp2, widthOfCanvas, heightOfCanvas);
						rainList.add(ml);
					}
				}
			}

			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;

			try {
				holder = getSurfaceHolder();
				// If lockCanvas returns null, getWidth throws here. The finally block then schedules
				// another try, so the loop goes on once the surface is ready.
				c = holder.lockCanvas();
				dst.set(0, 0, c.getWidth(), c.getHeight());
				drawBackground(c);

				if (symbolheart) {
					switch (animationType) {
					case 0:

						// Taking the smaller of the cap and the list size keeps the index inside
						// the list and stops at the cap. For example, a cap of 5 with 10
						// snowflakes draws only the first 5.
						m_size = Math.min(FaceChangerSettingsActivity.bubblecount1, snowList.size());
						for (int i = 0; i < m_size; i++) {
							m_snow_particle = snowList.get(i);
							// A particle that onDown marked is given the last touch point on each
							// frame; the others call handleFalling.
							if (m_snow_particle.isTouched()) {
								m_snow_particle.handleTouched(touchX, touchY);
							} else {
								m_snow_particle.handleFalling(true);
							}
							m_snow_particle.draw(c, paint);
						}
						break;
					case 1:
						m_size = Math.min(FaceChangerSettingsActivity.bubblecount1, bubbleList.size());
						for (int i = 0; i < m_size; i++) {
							m_bubble_up = bubbleList.get(i);
							if (m_bubble_up.isTouched()) {
								m_bubble_up.handleTouched(touchX, touchY);
							} else {
								// Unlike the other three kinds, bubbles pass false to
								// handleFalling.
								m_bubble_up.handleFalling(false);
							}
							m_bubble_up.draw(c, paint);
						}
						break;

					case 2:
						m_size = Math.min(FaceChangerSettingsActivity.bubblecount1, rainList.size());
						for (int i = 0; i < m_size; i++) {
							m_photo_rain = rainList.get(i);
							if (m_photo_rain.isTouched()) {
								m_photo_rain.handleTouched(touchX, touchY);
							} else {
								m_photo_rain.handleFalling(true);
							}
							m_photo_rain.draw(c, paint);
						}
						break;
					case 3:
						m_size = Math.min(FaceChangerSettingsActivity.bubblecount1, heartList.size());
						for (int i = 0; i < m_size; i++) {
							m_heart_up = heartList.get(i);
							if (m_heart_up.isTouched()) {
								m_heart_up.handleTouched(touchX, touchY);
							} else {
								m_heart_up.handleFalling(true);
							}
							m_heart_up.draw(c, paint);
						}
						break;
					}

				}
			} catch (Exception e) {
				// A drawing failure is printed, and the finally block still unlocks the canvas and
				// schedules the next frame.
				e.printStackTrace();
			} finally {
				// Only a locked canvas is posted; without one, the next frame tries again.
				if (c != null) {
					try {
						holder.unlockCanvasAndPost(c);
						mHandler.sendEmptyMessageDelayed(DRAW_MSG, interval);
					} catch (IllegalArgumentException e) {
						// When unlockCanvasAndPost throws, no next frame is scheduled, and the
						// loop waits for onVisibilityChanged or onSurfaceCreated to send DRAW_MSG
						// again.
						e.printStackTrace();
					}
				} else {
					mHandler.sendEmptyMessageDelayed(DRAW_MSG, interval);
				}
			}

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			// Sets up what drawPaper and onDown read: the lists, paint, shared bitmaps, preference
			// values and saved background. Frames only start from the surface and visibility
			// callbacks, which come after this method.
			super.onCreate(surfaceHolder);
			pref = PreferenceManager.getDefaultSharedPreferences(FaceChangerService.this);
			pref.registerOnSharedPreferenceChangeListener(this);
			bubbleList = new ArrayList<Bubble_to_up>();
			snowList = new ArrayList<Snow_Particles>();
			rainList = new ArrayList<PhotoRain>();
			heartList = new ArrayList<Heart_ToUp>();
			paint = new Paint();
			heartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heartupp);
			bubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.waterbubble_2);

			// The engine is its own gesture listener, so the touches passed on in onTouchEvent
			// reach onDown and the other callbacks below.
			detector = new GestureDetector(this);
			showsparkle = pref.getBoolean("sparkle", true);
			bubble_size = pref.getInt("bubblesize", 0);
			pref.getString("wq", "0");
			double1 = pref.getBoolean("double_tap", true);
			animationTypeString = pref.getString("Heart_direction", "0");
			// parseInt throws NumberFormatException if the stored value is not a number.
			animationType = Integer.parseInt(animationTypeString);
			symbolheart = pref.getBoolean("symbolheart", true);
			// The settings screen keeps the cap in step while it runs; a fresh process takes the
			// saved count.
			FaceChangerSettingsActivity.bubblecount1 = pref.getInt("bubblenumber", 10);

			// The background image is kept as a Base64 string under bgimage in the separate
			// user_prefs file. The listener above is registered only on the default preferences,
			// so the image is read again on surface and visibility changes.
			shared = getSharedPreferences("user_prefs", 0);
			bgBitmaps = shared.getString("bgimage", "0");

			src = new Rect();
			dst = new Rect();

			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
			src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			bgBitmap = StringToBitMap(bgBitmaps);

			if (bgBitmap == null) {

			}

			// Without this call the engine receives no onTouchEvent calls.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {

			// This drops any pending frame.
			mHandler.removeMessages(DRAW_MSG);
			// Pairs with the registration in onCreate.
			PreferenceManager.getDefaultSharedPreferences(FaceChangerService.this).unregisterOnSharedPreferenceChangeListener(this);

			System.gc();
			super.onDestroy();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {

			// Marks each particle not yet touched whose bitmap centre lies in a square around the
			// touch: within 80 px each way for bubbles and snow (r + 20) and 100 px for hearts (r1
			// + 20). For example, a bubble centred at (200, 300) is marked by a touch at (270,
			// 370) but not by one at (290, 300). Rain particles are not checked here.
			touchX = e.getX();
			touchY = e.getY();
			float stepX;
			float stepY;

			float r = 60;
			int t = Math.min(FaceChangerSettingsActivity.bubblecount1, bubbleList.size());
			for (int i = 0; i < t; i++) {
				Bubble_to_up m_sup1 = bubbleList.get(i);

				stepX = m_sup1.getX() + m_sup1.getBitmap().getWidth() / 2f;
				stepY = m_sup1.getY() + m_sup1.getBitmap().getHeight() / 2f;

				if (!m_sup1.isTouched()) {
					if (Math.abs(stepX - touchX) <= (r + 20) && Math.abs(stepY - touchY) <= (r + 20)) {
						// A touch exactly on the centre's x coordinate does not mark the particle.
						if (stepX != touchX) {
							m_sup1.setTouched(true);
						}

					}
				}
			}

			float r1 = 80;
			int s = Math.min(FaceChangerSettingsActivity.bubblecount1, heartList.size());
			for (int i = 0; i < s; i++) {
				Heart_ToUp m_sup1 = heartList.get(i);

				stepX = m_sup1.getX() + m_sup1.getBitmap().getWidth() / 2f;
				stepY = m_sup1.getY() + m_sup1.getBitmap().getHeight() / 2f;

				if (!m_sup1.isTouched()) {
					if (Math.abs(stepX - touchX) <= (r1 + 20) && Math.abs(stepY - touchY) <= (r1 + 20)) {
						if (stepX != touchX) {
							m_sup1.setTouched(true);
						}

					}
				}
			}

			int z = Math.min(FaceChangerSettingsActivity.bubblecount1, snowList.size());
			for (int i = 0; i < z; i++) {
				Snow_Particles m_sup1 = snowList.get(i);

				stepX = m_sup1.getX() + m_sup1.getBitmap().getWidth() / 2f;
				stepY = m_sup1.getY() + m_sup1.getBitmap().getHeight() / 2f;

				if (!m_sup1.isTouched()) {
					if (Math.abs(stepX - touchX) <= (r + 20) && Math.abs(stepY - touchY) <= (r + 20)) {
						if (stepX != touchX) {
							m_sup1.setTouched(true);
						}
					}
				}
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		/**
		 * The new image is read, and particles made from now on take the new size. dst follows the
		 * canvas on every frame.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			widthOfCanvas = width;
			heightOfCanvas = height;

			bgBitmaps = shared.getString("bgimage", "0");
			bgBitmap = StringToBitMap(bgBitmaps);

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			super.onSurfaceCreated(surfaceHolder);
			bgBitmaps = shared.getString("bgimage", "0");
			bgBitmap = StringToBitMap(bgBitmaps);
			try {
				// Locks the canvas once only to read its size, so particles made before
				// onSurfaceChanged get real dimensions, and then starts the loop. If locking
				// fails, the exception is dropped and the loop waits for onVisibilityChanged.
				canvas = surfaceHolder.lockCanvas();
				heightOfCanvas = canvas.getHeight();
				widthOfCanvas = canvas.getWidth();
				surfaceHolder.unlockCanvasAndPost(canvas);
				mHandler.sendEmptyMessage(DRAW_MSG);
			} catch (Exception e) {

			}

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// With no surface there is nothing to draw into, so pending frames are cancelled.
			mHandler.removeMessages(DRAW_MSG);
			System.gc();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			// Hands every event to the detector, which calls onDown and the other gesture
			// callbacks.
			detector.onTouchEvent(event);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Reading the image again here lets a newly chosen background appear when the
			// wallpaper comes back into view.
			bgBitmaps = shared.getString("bgimage", "0");
			bgBitmap = StringToBitMap(bgBitmaps);
			if (visible) {
				// onSurfaceCreated may already have started the loop; one loop only.
				mHandler.removeMessages(DRAW_MSG);
				mHandler.sendEmptyMessage(DRAW_MSG);
			} else {
				System.gc();
				// While hidden, no frames run, so particles stop where they are.
				mHandler.removeMessages(DRAW_MSG);
			}
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			switch (key) {

			case "symbolheart":
				// Turning particles off empties the bubble, rain and snow lists so they refill
				// from zero later. The heart list is kept.
				symbolheart = preferences.getBoolean(key, true);

				if (!symbolheart) {
					bubbleList.removeAll(bubbleList);
					rainList.removeAll(rainList);
					snowList.removeAll(snowList);
				}
				break;

			case "sparkle":
				showsparkle = preferences.getBoolean(key, true);
				break;

			case "Heart_direction":
				animationTypeString = preferences.getString(key, "0");
				animationType = Integer.parseInt(animationTypeString);
				break;

			case "bubblenumber":
				bubbleCount();
				break;

			case "bubblesize":
				bubble_size = preferences.getInt(key, 3);
				// Hearts are dropped so the spawner rebuilds them with the new size, one per
				// frame.
				heartList.removeAll(heartList);
				break;

			case "wq":
				preferences.getString(key, "0");
				break;

			}
		}
	}
}
