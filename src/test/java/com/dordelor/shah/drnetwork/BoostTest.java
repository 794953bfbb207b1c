/*
 * Robolectric tests of the Boost tab, driven through a real MainActivity. Turning the switch on
 * starts MyIntentService1, shows a toast, posts an ongoing notification under id 123 and stores
 * true in shared preferences. Turning it off reverses each of these. A newly created Boost view
 * reads the stored flag back and, while it is on, keeps exactly one one-minute wake-up alarm that
 * starts the service. JUnit makes a new instance for each test, so each test gets its own activity
 * from the field initializers.
 */
package com.dordelor.shah.drnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoostTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() takes the activity through create, start and resume, so the pager and its first page
     * already exist.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Switch boostSwitch() {
        // Looked up anew on each call, because leaving the tab can destroy the old view and its
        // switch.
        return Launch.showTab(activity, 0).getView().findViewById(R.id.switch1);
    }

    private boolean storedState() {
        // The preferences file and key are the ones the switch writes. The default false stands
        // for a flag that was never stored.
        return app.getSharedPreferences("com.example.sample.materialtabs", 0).getBoolean("test", false);
    }

    private Notification notification() {
        // Returns null once the notification with id 123 is cancelled, which the off step checks.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(123);
    }

    @Test
    public void switchOnStartsMonitoringAndOffStopsIt() {
        Switch boost = boostSwitch();
        assertFalse(boost.isChecked());

        boost.performClick();
        assertEquals(MyIntentService1.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Monitoring signal strength", ShadowToast.getTextOfLatestToast());
        Notification notification = notification();
        assertEquals("DR Network", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Monitoring the signal strength.", notification.extras.getString(Notification.EXTRA_TEXT));
        // A non-zero masked value means the ongoing flag is set, so the user cannot swipe the
        // notification away.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // The sound is an android.resource URI built from the package name and the raw resource
        // id.
        assertEquals(Uri.parse("android.resource://com.dordelor.shah.drnetwork/" + R.raw.priority_high), notification.sound);
        assertTrue(storedState());

        // A second click turns the switch off, and each on-effect is checked for its reverse.
        boost.performClick();
        assertEquals(MyIntentService1.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Network Monitoring Stopped?", ShadowToast.getTextOfLatestToast());
        assertNull(notification());
        assertFalse(storedState());
    }

    @Test
    public void newBoostViewShowsStoredState() {
        boostSwitch().performClick();
        // Showing tab 2 and coming back forces onCreateView to run again, so the checked state
        // must come from the stored flag and not from the old view.
        Launch.showTab(activity, 2); // the Boost view is destroyed two tabs away
        assertTrue(boostSwitch().isChecked());
    }

    @Test
    public void eachBoostViewReplacesTheMinuteAlarmThatStartsTheServiceWhileOn() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertTrue(alarms.isEmpty());
        boostSwitch().performClick();
        Launch.showTab(activity, 2);
        Launch.showTab(activity, 0);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Two Boost views have been created, but there is still only one alarm. Each view replaces
        // the alarm instead of adding another.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        // 60,000 ms is one minute between starts.
        assertEquals(60_000, alarms.get(0).getIntervalMs());
        ShadowPendingIntent operation = shadowOf(alarms.get(0).operation);
        assertTrue(operation.isServiceIntent());
        assertEquals(MyIntentService1.class.getName(), operation.getSavedIntent().getComponent().getClassName());

        boostSwitch().performClick();
        Launch.showTab(activity, 2);
        Launch.showTab(activity, 0);
        // After switching off, the next new view leaves no alarm behind.
        assertTrue(shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void serviceLogsTheCurrentSignalStrength() {
        boostSwitch().performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built with the intent the switch sent, and onHandleIntent is then called
        // directly instead of going through the worker thread.
        MyIntentService1 service = Robolectric.buildService(MyIntentService1.class, started).create().get();
        SignalStrength signal = new SignalStrength();
        shadowOf(service.getSystemService(TelephonyManager.class)).setSignalStrength(signal);

        service.onHandleIntent(started);
        // The service logs only from API 28 on, so this entry exists only when the test SDK is 28
        // or higher.
        assertEquals("Signal strength: " + signal, ShadowLog.getLogsForTag("MyIntentService1").get(0).msg);
    }

    @Test
    public void notificationOpensMainActivity() throws Exception {
        boostSwitch().performClick();
        // Firing the notification's pending intent must start MainActivity.
        notification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
