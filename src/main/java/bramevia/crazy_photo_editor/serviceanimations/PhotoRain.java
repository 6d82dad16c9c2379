package bramevia.crazy_photo_editor.serviceanimations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * One raindrop of the live wallpaper. It falls fast down the canvas and comes back in at the top
 * edge when it has left at the bottom.
 */
public class PhotoRain {

	// Pixels a touched drop moves per frame, and how far from the touch it goes before it falls on.
	private static final float TOUCH_STEP = 10;
	private static final float TOUCH_ESCAPE = 200;

	private Bitmap bitmap;
	private float x, y;
	private float speed, drift;
	private int heightOfCanvas, widthOfCanvas;
	private boolean touched;
	private Random rand = new Random();

	public PhotoRain(Bitmap bitmap, int width, int height) {
		this.bitmap = bitmap;
		heightOfCanvas = height;
		widthOfCanvas = width;
		speed = 8 + rand.nextFloat() * 6;
		drift = rand.nextFloat() * 2 - 1;
		x = rand.nextFloat() * Math.max(0, width - bitmap.getWidth());
		y = rand.nextFloat() * Math.max(0, height - bitmap.getHeight());
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}

	/**
	 * One frame of falling. With sway the drop also drifts sideways.
	 */
	public void handleFalling(boolean sway) {
		y += speed;
		if (sway) {
			x += drift;
		}
		wrap();
	}

	/**
	 * One step straight away from the touch point; far enough away it falls on as before.
	 */
	public void handleTouched(float touchX, float touchY) {
		float dx = x + bitmap.getWidth() / 2f - touchX;
		float dy = y + bitmap.getHeight() / 2f - touchY;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		if (d >= TOUCH_ESCAPE) {
			touched = false;
			return;
		}
		if (d == 0) {
			dy = -1;
			d = 1;
		}
		x += dx / d * TOUCH_STEP;
		y += dy / d * TOUCH_STEP;
		wrap();
	}

	public void drawLeaf(Canvas canvas, Paint paint) {
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	/**
	 * The count changed: the drop starts again from the top edge.
	 */
	public void setCount() {
		touched = false;
		y = -bitmap.getHeight();
		x = rand.nextFloat() * Math.max(0, widthOfCanvas - bitmap.getWidth());
	}

	private void wrap() {
		if (y > heightOfCanvas) {
			y = -bitmap.getHeight();
			x = rand.nextFloat() * Math.max(0, widthOfCanvas - bitmap.getWidth());
		}
		if (x > widthOfCanvas) {
			x = -bitmap.getWidth();
		} else if (x < -bitmap.getWidth()) {
			x = widthOfCanvas;
		}
	}
}
