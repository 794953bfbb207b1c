/*
 * Shows three swipeable pages in one ViewPager, built by an anonymous FragmentPagerAdapter whose
 * page count and titles come from TITLES. Position 0 is the Boost page and 1 the Mobile page;
 * every other position is the System page. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the
 * page on screen is resumed.
 */
package com.dordelor.shah.drnetwork;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordelor.shah.drnetwork.fragments.BoostFragment;
import com.dordelor.shah.drnetwork.fragments.MobileFragment;
import com.dordelor.shah.drnetwork.fragments.SystemFragment;

/**
 * Pages the Boost, Mobile and System fragments as tabs.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The array length sets the page count, so its order must stay in step with the switch in
     * getItem.
     */
    private static final String[] TITLES = {"Boost", "Mobile", "System"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // Because of this flag, the other pages stop at started. The tests find the visible page
        // by looking for the one resumed fragment.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new BoostFragment();
                    case 1:
                        return new MobileFragment();
                    // Positions 2 and above all fall here. getCount keeps the pager from asking
                    // for more than 2.
                    default:
                        return new SystemFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The position is used as an index without a check. It stays in range only because
                // the pager asks for positions below getCount.
                return TITLES[position];
            }
        });
    }
}
