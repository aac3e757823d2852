package com.dalrivio.callcontrolforbroadworks;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Shows the intro slides. Leaving through the button, or through Back on the first page, clears
 * the show-intro preference.
 */
public class IntroSlidesActivity extends FragmentActivity {
    String TAG = "ccbw.IntroSlidesActivity";
    /** The number of pages to show. */
    private static final int NUM_PAGES = 2;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next pages.
     */
    private ViewPager mViewPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private IntroSlidePagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_slides);

        // Instantiate a ViewPager and a PagerAdapter.
        mViewPager = (ViewPager)this.findViewById(R.id.intro_slides_view_pager);
        // The state adapter may destroy off-screen fragments but keeps their saved state.
        mAdapter = new IntroSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected(), position: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // With two pages, a limit of 1 keeps both fragments alive the whole time.
        mViewPager.setOffscreenPageLimit(1);
        TabLayout tabLayout = (TabLayout)this.findViewById(R.id.intro_slides_dots);
        // Passing true also refreshes the dots whenever the adapter's data changes.
        tabLayout.setupWithViewPager(mViewPager,true);
    }

    /**
     * Clears the show-intro flag before closing.
     */
    public void button_click(View view){
        Log.d(TAG, "button_click(), close");
        Preferences.getInstance().setShouldShowIntroSliders(false);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back only leaves from page 0, and only that exit clears the flag. On any later page it
        // steps back one page and the flag stays set.
        if (mViewPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first page, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            Preferences.getInstance().setShouldShowIntroSliders(false);
            super.onBackPressed();
        } else {
            // Otherwise, select the previous page.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }
    /**
     * A simple pager adapter that represents NUM_PAGES IntroSlidePageFragment objects, in
     * sequence.
     */
    private class IntroSlidePagerAdapter extends FragmentStatePagerAdapter {
        public IntroSlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "Fragment getItem(), position: " + position);
            // The position is passed through unchanged as the page number, so position 0 is the
            // first slide.
            return IntroSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

}
