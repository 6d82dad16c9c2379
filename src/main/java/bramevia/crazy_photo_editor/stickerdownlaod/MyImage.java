package bramevia.crazy_photo_editor.stickerdownlaod;

/**
 * One tile of a sticker grid: a built-in sticker (a mipmap id) or a downloaded one (a file path).
 */
public class MyImage {
    private boolean predefined;
    private int backgroundResource;
    private String path;

    public void setPredefined(boolean predefined, int backgroundResource) {
        this.predefined = predefined;
        this.backgroundResource = backgroundResource;
    }

    public void setPredefined(boolean predefined, String path) {
        this.predefined = predefined;
        this.path = path;
    }

    public boolean isPredefined() {
        return predefined;
    }

    public int getBackgroundResource() {
        return backgroundResource;
    }

    public String getPath() {
        return path;
    }
}
