/*
 * Checks that the launcher intent of the package opens MainActivity. It then checks that the pager
 * has three pages, titled Boost, Mobile and System in that order. Showing each page in turn must
 * resume a fragment of the matching class whose view is on screen. The page index ties the
 * expected titles and fragment classes together.
 */
package com.dordelor.shah.drnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dordelor.shah.drnetwork.fragments.BoostFragment;
import com.dordelor.shah.drnetwork.fragments.MobileFragment;
import com.dordelor.shah.drnetwork.fragments.SystemFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensThreeTabsEachShowingItsFragment() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The launch intent comes from the manifest's launcher entry, so this fails if another
        // activity becomes the launcher.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(packageName).getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = {"Boost", "Mobile", "System"};
        // Index i of both arrays describes page i, so the two arrays must keep the same order as
        // MainActivity.
        Class<?>[] fragments = {BoostFragment.class, MobileFragment.class, SystemFragment.class};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            // showTab returns the only resumed fragment, which under the adapter's behaviour is
            // the page on screen.
            Fragment fragment = Launch.showTab(activity, i);
            assertEquals(fragments[i], fragment.getClass());
            // isShown is true only when the view and all its ancestors are attached and visible.
            assertTrue(fragment.getView().isShown());
        }
    }
}
