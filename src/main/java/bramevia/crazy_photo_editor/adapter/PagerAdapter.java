package bramevia.crazy_photo_editor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import bramevia.crazy_photo_editor.stickerfragment.BeardFragment;
import bramevia.crazy_photo_editor.stickerfragment.EarsFragment;
import bramevia.crazy_photo_editor.stickerfragment.EyesFragment;
import bramevia.crazy_photo_editor.stickerfragment.GlassFragment;
import bramevia.crazy_photo_editor.stickerfragment.HairFragment;
import bramevia.crazy_photo_editor.stickerfragment.HatsFragment;
import bramevia.crazy_photo_editor.stickerfragment.HornsFragment;
import bramevia.crazy_photo_editor.stickerfragment.LadyHairFragment;
import bramevia.crazy_photo_editor.stickerfragment.LipsFragment;
import bramevia.crazy_photo_editor.stickerfragment.MaskFragment;
import bramevia.crazy_photo_editor.stickerfragment.MustacheFragment;
import bramevia.crazy_photo_editor.stickerfragment.NoseFragment;
import bramevia.crazy_photo_editor.stickerfragment.ScarsFragment;

public class PagerAdapter extends FragmentStatePagerAdapter {

    int mNumOfTabs;

    /**
     * getCount returns NumOfTabs, so it should be at most 13. Any higher position falls to the
     * default branch and gets null.
     */
    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    /**
     * The case order fixes which sticker category each page position shows, so reordering the
     * cases reorders the pages.
     */
    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on every call, and this adapter keeps no reference to it.
        switch (position) {
            case 0:
                HairFragment hair = new HairFragment();
                return hair;
            case 1:
                LipsFragment lips = new LipsFragment();
                return lips;
            case 2:
                EyesFragment eyes = new EyesFragment();
                return eyes;
            case 3:
                MustacheFragment stash = new MustacheFragment();
                return stash;
            case 4:
                EarsFragment ears = new EarsFragment();
                return ears;
            case 5:
                NoseFragment nose = new NoseFragment();
                return nose;
            case 6:
                MaskFragment mask = new MaskFragment();
                return mask;
            case 7:
                GlassFragment glass = new GlassFragment();
                return glass;
            case 8:
                BeardFragment beard = new BeardFragment();
                return beard;
            case 9:
                HornsFragment horn = new HornsFragment();
                return horn;
            case 10:
                LadyHairFragment ladyhair = new LadyHairFragment();
                return ladyhair;
            case 11:
                HatsFragment hat = new HatsFragment();
                return hat;
            case 12:
                ScarsFragment scar = new ScarsFragment();
                return scar;
            // Only positions 0 to 12 have a page, and any other position has no fragment.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

}
