package bramevia.crazy_photo_editor.stickerdownlaod;

/**
 * One item of the sticker server's list: the sticker's id (its file name) and where to fetch it.
 */
public class ImageEntity {
    private String id;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
