/*
 * Immutable pair of a file path and a bitmap, letting adapters show the image and pass its path
 * onward.
 */
package bramevia.crazy_photo_editor.homepage;

import android.graphics.Bitmap;

public class MyBitmap {
	private final String path;
	private final Bitmap bit;
	
	public MyBitmap(String path, Bitmap bit) {
		this.path = path;
		this.bit = bit;
	}
	
	public Bitmap getBitmap() {
		return bit;
	}
	
	public String getPath() {
		return this.path;
	}
}
