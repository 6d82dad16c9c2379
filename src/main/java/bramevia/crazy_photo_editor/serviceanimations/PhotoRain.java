package bramevia.crazy_photo_editor.serviceanimations;

import android.graphics.Bitmap;

/**
 * One raindrop of the live wallpaper. It falls fast down the canvas and comes back in at the top
 * edge when it has left at the bottom.
 */
public class PhotoRain extends Particle {

	public PhotoRain(Bitmap bitmap, int width, int height) {
		super(bitmap, height, width, 8, 6, false);
	}
}
