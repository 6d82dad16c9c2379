package bramevia.crazy_photo_editor.serviceanimations;

import android.graphics.Bitmap;

/**
 * One snowflake of the live wallpaper. It falls down the canvas and comes back in at the top
 * edge when it has left at the bottom.
 */
public class Snow_Particles extends Particle {

	public Snow_Particles(Bitmap bitmap, int height, int width) {
		super(bitmap, height, width, 1, 2, false);
	}
}
