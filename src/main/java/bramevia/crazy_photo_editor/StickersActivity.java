/*
 * Sets up the sticker picker screen: a toolbar with an up button, one tab per sticker category,
 * and a ViewPager whose adapter gets the tab count. Selecting a tab switches the page and may show
 * the shared interstitial ad kept in LaunchActivity. Leaving the screen clears the selection flags
 * in MainImageActivity and TextActivity.
 */
package bramevia.crazy_photo_editor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import bramevia.crazy_photo_editor.adapter.PagerAdapter;
import bramevia.crazy_photo_editor.homepage.LaunchActivity;

public class StickersActivity extends AppCompatActivity {

    public TabLayout tabLayout;
    /**
     * Parallel to names: entry j of each array gives tab j its icon and label, so both must keep
     * the same order and length.
     */
    int normalicons[] =
            {
                    R.mipmap.hairicon,
                    R.mipmap.lipsicon,
                    R.mipmap.eyeicon,
                    R.mipmap.mustacheicon,
                    R.mipmap.earicon,
                    R.mipmap.noseicon,
                    R.mipmap.maskicon,
                    R.mipmap.spectsicon,
                    R.mipmap.beardicon,
                    R.mipmap.hornicon,
                    R.mipmap.ladyhairicon,
                    R.mipmap.haticon,
                    R.mipmap.scaricon,
            };

    String names[] =
            {
                    "Hair",
                    "Lips",
                    "Eyes",
                    "Mustache",
                    "Ears",
                    "Nose",
                    "Mask",
                    "Spects",
                    "Beards",
                    "Horns",
                    "Lady Hair",
                    "Hats",
                    "Scars"
            };

    private ViewPager viewPager;

    private void setToolbar() {
        setContentView(R.layout.stickers_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Shows the home icon, the up arrow and the title together.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);
    }

    public void StickerImg() {
        // The background step does nothing; the work is in onPostExecute, which runs on the main
        // thread where views may be changed.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // Loops over the icon count and reads names with the same index, so names needs at
                // least as many entries.
                for (int j = 0; j < normalicons.length; j++) {
                    tabLayout.addTab(tabLayout.newTab()
                            .setText(names[j])
                            .setIcon(normalicons[j]));
                }
                // Created after all tabs are added, so getTabCount gives the full number of
                // category pages.
                PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
                viewPager.setAdapter(adapter);
                // Keeps the highlighted tab in step when the user swipes between pages.
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                        // The ad shows only when the interstitial is loaded and either the launch
                        // timer has not finished and no ad has been counted yet, or the timer has
                        // finished and at least one ad has been counted.
                        if (((!LaunchActivity.timeCompleted && LaunchActivity.adCount == 0) || (LaunchActivity.timeCompleted && LaunchActivity.adCount > 0))
                                && LaunchActivity.interstitial.isLoaded()) {
                            LaunchActivity.interstitial.show();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
                super.onPostExecute(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute();
    }

    @Override
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cleared after the activity closes, so the editor screens no longer treat stickers or
        // text as selected.
        MainImageActivity.StickersSelected = false;
        TextActivity.textselected=false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stickers_layout);
        setToolbar();
        setTitle("Select Stickers");
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        StickerImg();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like the back key, so the same flags are cleared.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

}
