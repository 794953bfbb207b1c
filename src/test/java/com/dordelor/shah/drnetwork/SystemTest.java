/*
 * Robolectric tests of the System tab. It shows build and runtime values, an uptime counter that
 * ticks each second while its view exists, and a refresh that reads the values again after one
 * second. Some tests change the JVM-wide java.vm.version property, so it is saved when each test
 * instance is made and put back after each test. Each test gets its own activity, already resumed,
 * from the controller field.
 */
package com.dordelor.shah.drnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    /**
     * Read when the test instance is created, before any test changes it.
     */
    private final String vmVersion = System.getProperty("java.vm.version");

    @After
    public void restoreVmVersion() {
        // The property belongs to the whole JVM, so without this a changed value would leak into
        // later tests.
        System.setProperty("java.vm.version", vmVersion);
    }

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    private Fragment openSystem() {
        return Launch.showTab(controller.get(), 2);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBuildAndRuntimeInfo() {
        ShadowBuild.setManufacturer("Acme");
        System.setProperty("java.vm.version", "2.1.0");
        View view = openSystem().getView();
        assertEquals("Acme", text(view, R.id.system_manufacturer));
        // The SDK version is shown as the plain number of the SDK the test runs on.
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), text(view, R.id.system_sdk_version));
        // The kernel field shows the os.name system property of the JVM running the test.
        assertEquals(System.getProperty("os.name"), text(view, R.id.system_kernel));
        // VM version 2.1.0 is shown with the ART prefix, while 1.6.0 below gets Dalvik. The prefix
        // is chosen from the version.
        assertEquals("ART 2.1.0", text(view, R.id.system_android_runtime));
    }

    @Test
    public void uptimeTicksEverySecond() {
        View view = openSystem().getView();
        // 3,722,000 ms is 3,722 s, which is 1 h 2 min 2 s, so after idling the tab shows 01:02:02.
        SystemClock.setCurrentTimeMillis(3_722_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01:02:02", text(view, R.id.system_uptime));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second of looper time moves the counter to 01:02:03.
        assertEquals("01:02:03", text(view, R.id.system_uptime));

        Launch.showTab(controller.get(), 0); // destroys the System view
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the view is destroyed, the tick must stop updating it, so the old view keeps
        // 01:02:03.
        assertEquals("01:02:03", text(view, R.id.system_uptime));
    }

    @Test
    public void refreshRereadsBuildInfoAndHidesSpinnerAfterOneSecond() {
        Fragment system = openSystem();
        SwipeRefreshLayout swipe = system.getView().findViewById(R.id.swipe_system);
        ShadowBuild.setModel("Phone 2");
        System.setProperty("java.vm.version", "1.6.0");
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) system).onRefresh();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The new model and VM version appear only once the one-second delay has passed.
        assertEquals("Phone 2", text(system.getView(), R.id.system_model));
        assertEquals("Dalvik 1.6.0", text(system.getView(), R.id.system_android_runtime));
        assertFalse(swipe.isRefreshing());

        // Leaving the app within the second
        ((SwipeRefreshLayout.OnRefreshListener) system).onRefresh();
        // The activity is destroyed while the refresh is still pending. The test passes only if
        // the delayed step then runs without throwing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
