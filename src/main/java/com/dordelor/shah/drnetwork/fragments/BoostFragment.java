/*
 * Lets the user switch periodic signal monitoring on and off, and keeps that choice across views.
 * The switch state is stored under the "test" key in a private preferences file. Each time the
 * view is built, the saved state is restored and any repeating wake-up alarm for MyIntentService1
 * is cancelled, then armed again only if the switch is on. Turning the switch on starts the
 * service, shows an ongoing notification with id 123 and arms a one-minute alarm. Turning it off
 * stops the service, removes that notification and cancels the alarm.
 */
package com.dordelor.shah.drnetwork.fragments;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

import com.dordelor.shah.drnetwork.MainActivity;
import com.dordelor.shah.drnetwork.MyIntentService1;
import com.dordelor.shah.drnetwork.R;

public class BoostFragment extends Fragment {

    /**
     * Its checked state mirrors the "test" boolean in preferences; the listener keeps the two in
     * step.
     */
    private Switch switch1;

    public BoostFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_boost, container, false);

        switch1 = (Switch) rootView.findViewById(R.id.switch1);

        // The file name and the "test" key are repeated in both branches of the listener below, so
        // all three places must change together.
        SharedPreferences preferences = getActivity().getSharedPreferences("com.example.sample.materialtabs", Context.MODE_PRIVATE);
        // The listener is attached only later, so restoring the saved state here does not start
        // the service or write the preference again.
        switch1.setChecked(preferences.getBoolean("test",false));


        final Intent serviceIntent = new Intent(getActivity(), MyIntentService1.class);

        // With request code 0 and an equal service intent, getService hands back a matching
        // PendingIntent each time, which is what lets cancel() here and in the listener remove an
        // alarm set by an earlier view.
        final PendingIntent pendingIntent = PendingIntent.getService(getActivity(),
                0, serviceIntent, 0);

        final AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            // Clearing first means that with the switch off no alarm survives from an earlier
            // view.
            alarmManager.cancel(pendingIntent);
            // Fires at once and then every 60,000 ms (1000 * 60 * 1), waking the device, while the
            // switch is on. Turning the switch on sets it again, turning it off cancels it.
            if (switch1.isChecked()) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis(),
                        1000 * 60 * 1, pendingIntent);
            }
        }

        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked==true){
                    //Start Network State Service
                    getActivity().startService(serviceIntent);
                    Toast.makeText(getActivity(),"Monitoring signal strength",Toast.LENGTH_SHORT).show();
                    // Posts the ongoing notification with id 123, which the off branch removes
                    // through stopNotification.
                    createNotification();
                    // The service was just started, so the alarm first fires a minute from now
                    if (alarmManager != null) {
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + 1000 * 60 * 1, 1000 * 60 * 1, pendingIntent);
                    }

                    // Saved so the next onCreateView restores the switch and arms the alarm again.
                    SharedPreferences.Editor preferences = getActivity().getSharedPreferences("com.example.sample.materialtabs", Context.MODE_PRIVATE).edit();
                    preferences.putBoolean("test",true);
                    preferences.apply();

                    switch1.setChecked(true);
                }
                else {
                    //Stop Network State Service
                    getActivity().stopService(serviceIntent);
                    Toast.makeText(getActivity(),"Network Monitoring Stopped?",Toast.LENGTH_SHORT).show();
                    stopNotification();
                    if (alarmManager != null) {
                        alarmManager.cancel(pendingIntent);
                    }
                    SharedPreferences.Editor preferences = getActivity().getSharedPreferences("com.example.sample.materialtabs", Context.MODE_PRIVATE).edit();
                    preferences.putBoolean("test",false);
                    preferences.apply();

                    switch1.setChecked(false);
                }
            }
        });

        return rootView;

    }

    /**
     * Builds the monitoring notification and posts it under id 123. Tapping it opens MainActivity
     * with its parent back stack. stopNotification cancels the same id.
     */
    public void createNotification() {
        // Prepare intent which is triggered if the
        // notification is selected
        Intent intent = new Intent(getActivity(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
        // Adds the parent activities declared for MainActivity in the manifest, so Back from the
        // opened screen walks up that stack.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras instead of creating a second one.
        PendingIntent pIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification n = null;
        // Build notification

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Ongoing keeps the notification from being swiped away, so it stays until
            // stopNotification cancels it.
            n = new Notification.Builder(getActivity())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Monitoring the signal strength.")
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pIntent)
                    .build();

            // The sound is set on the built notification through its field, as a resource URI made
            // of the package name and the raw resource id.
            n.sound = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.priority_high);
        }

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(123, n);
    }


    /**
     * Removes the notification posted by createNotification, matched by the shared id 123.
     */
    public void stopNotification() {
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(123);
        }

    }

}
