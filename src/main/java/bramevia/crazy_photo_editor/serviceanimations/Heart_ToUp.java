package bramevia.crazy_photo_editor.serviceanimations;

import android.graphics.Bitmap;

/**
 * One heart of the live wallpaper, scaled by size. It rises up the canvas and comes back in at
 * the bottom edge when it has left at the top.
 */
public class Heart_ToUp extends Particle {

	/**
	 * size 0 keeps the bitmap's own size; each step up adds a quarter of it.
	 */
	public Heart_ToUp(Bitmap bitmap, int height, int width, int size) {
		super(size > 0 ? Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * (4 + size) / 4,
				bitmap.getHeight() * (4 + size) / 4, true) : bitmap, height, width, 1.5f, 2, true);
	}
}
