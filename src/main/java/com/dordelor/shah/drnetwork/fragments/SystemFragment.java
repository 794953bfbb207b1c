/*
 * Shows device and build details, plus an uptime clock that ticks once a second. Build constants
 * and system properties are read by getDeviceInfo, once on view creation and again 1,000 ms after
 * each pull to refresh. The uptime clock is a runnable that posts itself again on the same Handler
 * as the refresh task. That shared Handler is why clearing it in onDestroyView stops both before
 * their views go away.
 */
package com.dordelor.shah.drnetwork.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordelor.shah.drnetwork.R;

import java.util.concurrent.TimeUnit;

public class SystemFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {
    private TextView tv_manufacturer, tv_model, tv_device, tv_android_id, tv_system_release, tv_sdk_version, tv_uptime, tv_board, tv_architecture,
            tv_hardware, tv_bootloader, tv_fingerprint, tv_kernel, tv_kernel_version, tv_android_runtime;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Created on the main thread in onCreateView, so every task posted to it runs there and may
     * update views.
     */
    private Handler updateHandler;


    public SystemFragment() {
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
        View rootView = inflater.inflate(R.layout.fragment_system, container, false);
        tv_manufacturer = (TextView) rootView.findViewById(R.id.system_manufacturer);
        tv_model = (TextView) rootView.findViewById(R.id.system_model);
        tv_device = (TextView) rootView.findViewById(R.id.system_device);
        tv_android_id = (TextView) rootView.findViewById(R.id.system_android_id);
        tv_system_release = (TextView) rootView.findViewById(R.id.system_release);
        tv_sdk_version = (TextView) rootView.findViewById(R.id.system_sdk_version);
        tv_uptime = (TextView) rootView.findViewById(R.id.system_uptime);
        tv_board = (TextView) rootView.findViewById(R.id.system_board);
        tv_architecture = (TextView) rootView.findViewById(R.id.system_architecture);
        tv_hardware = (TextView) rootView.findViewById(R.id.system_hardware);
        tv_bootloader = (TextView) rootView.findViewById(R.id.system_bootloader);
        tv_kernel = (TextView) rootView.findViewById(R.id.system_kernel);
        tv_kernel_version = (TextView) rootView.findViewById(R.id.system_kernel_version);
        tv_android_runtime = (TextView) rootView.findViewById(R.id.system_android_runtime);
        tv_fingerprint = (TextView) rootView.findViewById(R.id.system_fingerprint);

        // The long build fingerprint needs selected, single-line and MARQUEE together to scroll in
        // one line.
        tv_fingerprint.setSelected(true);
        tv_fingerprint.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv_fingerprint.setSingleLine(true);

        updateHandler = new Handler();

        // The single call that starts the self-reposting uptime clock.
        updateUptimes();
        getDeviceInfo();

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_system);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        return rootView;
    }

    @Override
    public void onRefresh() {
        // Only the device details are redrawn; the uptime keeps itself current without the
        // refresh.
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDeviceInfo();

                swipeLayout.setRefreshing(false);
            }
        }, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the uptime clock and a pending refresh with the view they update
        updateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Copies Build fields and JVM system properties into the text views. These values are fixed
     * for the running process, so a refresh writes the same text again.
     */
    public void getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        tv_manufacturer.setText(manufacturer);

        String model = Build.MODEL;
        tv_model.setText(model);


        String device = Build.DEVICE;
        tv_device.setText(device);

        String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        tv_android_id.setText(android_id);


        String release = Build.VERSION.RELEASE;
        tv_system_release.setText(release);


        String sdk = Integer.toString(Build.VERSION.SDK_INT);
        tv_sdk_version.setText(sdk);

        String board = Build.BOARD;
        tv_board.setText(board);


        String hardware = Build.HARDWARE;
        tv_hardware.setText(hardware);


        String bootloader = Build.BOOTLOADER;
        tv_bootloader.setText(bootloader);


        String fingerprint = Build.FINGERPRINT;
        tv_fingerprint.setText(fingerprint);


        // os.name, os.version and os.arch are the JVM's standard properties for the OS name, its
        // version and the CPU architecture.
        String kernel_name = System.getProperty("os.name");
        tv_kernel.setText(kernel_name);


        String os_version = System.getProperty("os.version");
        tv_kernel_version.setText(os_version);


        String architecture = System.getProperty("os.arch");
        tv_architecture.setText(architecture);

        String vm_version = System.getProperty("java.vm.version");
        String runtime = "Dalvik";

        // A VM version starting with 2 is treated as ART
        if(vm_version!=null&&vm_version.startsWith("2"))
            runtime = "ART";

        // For example, "2.1.0" shows as "ART 2.1.0" and "1.6.0" as "Dalvik 1.6.0". A null version
        // is concatenated as the text "null".
        tv_android_runtime.setText(runtime+" "+vm_version);

    }

    /**
     * Shows the time since boot as hours:minutes:seconds. elapsedRealtime keeps counting while the
     * device sleeps.
     */
    private void updateUptimes() {
        long uptime = SystemClock.elapsedRealtime();
        // Minutes and seconds are the remainders after whole hours and whole minutes. For example,
        // 3,723,000 ms gives 1 hour, 62-60 = 2 minutes and 3723-3720 = 3 seconds, so "01:02:03".
        // Hours do not wrap, so 90,000,000 ms shows "25:00:00".
        String uptimeString = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(uptime),
                TimeUnit.MILLISECONDS.toMinutes(uptime) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(uptime)),
                TimeUnit.MILLISECONDS.toSeconds(uptime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(uptime)));

        tv_uptime.setText(uptimeString);

        // Reposts itself every 1,000 ms, so the single call from onCreateView keeps the clock
        // ticking until onDestroyView.
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUptimes();
            }
        }, 1000);

    }

}
