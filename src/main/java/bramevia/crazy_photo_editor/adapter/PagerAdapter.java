/*
 * Supplies the sticker-category pages of a ViewPager. The pager asks getCount for the number of
 * pages and calls getItem for each position it needs, which builds a new fragment for that
 * category. FragmentStatePagerAdapter can destroy pages that are off screen and call getItem again
 * later, so each call returns a fresh instance.
 */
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

    /**
     * This is the page count reported to the pager, taken as given. Only positions 0 to 12 map to
     * a fragment, so a value above 13 yields null pages.
     */
    int mNumOfTabs;

    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // The position sets the category. For example, position 7 builds GlassFragment, and
        // position 12, the highest handled, builds ScarsFragment.
        switch (position) {
            case 0:
                return new HairFragment();
            case 1:
                return new LipsFragment();
            case 2:
                return new EyesFragment();
            case 3:
                return new MustacheFragment();
            case 4:
                return new EarsFragment();
            case 5:
                return new NoseFragment();
            case 6:
                return new MaskFragment();
            case 7:
                return new GlassFragment();
            case 8:
                return new BeardFragment();
            case 9:
                return new HornsFragment();
            case 10:
                return new LadyHairFragment();
            case 11:
                return new HatsFragment();
            case 12:
                return new ScarsFragment();
            // Any position outside 0 to 12 gets no fragment, for example when mNumOfTabs exceeds
            // 13.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // The value comes from the constructor and is not checked against the thirteen cases
        // above.
        return mNumOfTabs;
    }

}
