/*
 * Holds one share target: an icon Drawable and a display title, plus a name and a package name.
 * All four are set only in the constructor and read back through getters.
 */
package bramevia.crazy_photo_editor.Sharing;

import android.graphics.drawable.Drawable;

public class SharingImg {

    private final String name;
    private final String packageName;
    private String title;
    private Drawable drawable;

    public SharingImg(Drawable drawable, String title, String name, String packageName) {
        this.drawable = drawable;
        this.title = title;
        this.name = name;
        this.packageName = packageName;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }
}
