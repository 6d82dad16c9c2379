package bramevia.crazy_photo_editor.serviceanimations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * One particle of the live wallpaper. It falls down the canvas and comes back in at the top edge
 * when it has left at the bottom, or rises and comes back in at the bottom edge.
 */
class Particle {

	// Pixels a touched particle moves per frame, and how far from the touch it goes before it moves on.
	private static final float TOUCH_STEP = 10;
	private static final float TOUCH_ESCAPE = 200;

	private Bitmap bitmap;
	private float x, y;
	private float speed, drift;
	private int heightOfCanvas, widthOfCanvas;
	private boolean touched, rising;
	private Random rand = new Random();

	Particle(Bitmap bitmap, int height, int width, float minSpeed, float speedRange, boolean rising) {
		this.bitmap = bitmap;
		this.rising = rising;
		heightOfCanvas = height;
		widthOfCanvas = width;
		speed = minSpeed + rand.nextFloat() * speedRange;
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
	 * One frame of its path. With sway the particle also drifts sideways.
	 */
	public void handleFalling(boolean sway) {
		y += rising ? -speed : speed;
		if (sway) {
			x += drift;
		}
		wrap();
	}

	/**
	 * One step straight away from the touch point; far enough away it moves on as before.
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

	public void draw(Canvas canvas, Paint paint) {
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	/**
	 * The count changed: the particle starts again from its starting edge.
	 */
	public void setCount() {
		touched = false;
		restart();
	}

	private void restart() {
		y = rising ? heightOfCanvas : -bitmap.getHeight();
		x = rand.nextFloat() * Math.max(0, widthOfCanvas - bitmap.getWidth());
	}

	private void wrap() {
		if (rising ? y < -bitmap.getHeight() : y > heightOfCanvas) {
			restart();
		}
		if (x > widthOfCanvas) {
			x = -bitmap.getWidth();
		} else if (x < -bitmap.getWidth()) {
			x = widthOfCanvas;
		}
	}
}
