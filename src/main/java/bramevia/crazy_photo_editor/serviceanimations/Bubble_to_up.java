package bramevia.crazy_photo_editor.serviceanimations;

import android.graphics.Bitmap;

/**
 * One bubble of the live wallpaper. It rises up the canvas and comes back in at the bottom
 * edge when it has left at the top.
 */
public class Bubble_to_up extends Particle {

	public Bubble_to_up(Bitmap bitmap, int height, int width) {
		super(bitmap, height, width, 1, 2, true);
	}
}
