package bramevia.crazy_photo_editor.stickerfragment;

import java.util.ArrayList;

import bramevia.crazy_photo_editor.StickerView.StickerTextView;

/**
 * Values shared by the home screen, the editor and the sticker screens.
 */
public class Constants {
    // Folder under external storage that holds creations, source photos and downloaded stickers.
    public static final String PROJECT_FOLDER = "crazy_photo_editor";
    // Side in px of one tile of the home screen's 3-column grids; LaunchActivity sets it.
    public static int image_w;
    // The text stickers placed in the editor.
    public static ArrayList<StickerTextView> textrs = new ArrayList<StickerTextView>();
}
