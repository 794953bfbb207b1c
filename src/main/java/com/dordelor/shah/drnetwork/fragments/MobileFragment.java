/*
 * Shows mobile network details in two ways. Fixed details such as network type, operators, SIM
 * serial, roaming, MCC/MNC and SIM state are read once, when the view is created. Live values
 * (signal strength, data state and activity, and call state when READ_PHONE_STATE is granted)
 * arrive through one PhoneStateListener. That listener is registered in onResume and unregistered
 * in onPause and onStop. Its callbacks write straight into the text views that onCreateView binds,
 * so registration must come after the view exists, which the resume order ensures.
 */
package com.dordelor.shah.drnetwork.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordelor.shah.drnetwork.R;

import java.util.List;

public class MobileFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bound once in onCreateView; getNetworkType, getMoreInfo and the listener callbacks all write
     * into these.
     */
    private TextView tv_mobile_call_state, tv_mobile_data_state, tv_mobile_data_activity, tv_mobile_network_type,
            tv_mobile_sim_serial_no, tv_mobile_sim_operator, tv_mobile_network_operator, tv_mobile_android_id,
            tv_mobile_sim_country_code, tv_mobile_roaming, tv_mobile_mnc, tv_mobile_mcc, tv_mobile_lac,
            tv_mobile_phone_type, tv_mobile_signal_strength, tv_mobile_sim_state;
    private SwipeRefreshLayout swipeLayout;
    // Kept so that the same listener can be unregistered again
    private CustomPhoneStateListener phoneStateListener;

    public MobileFragment() {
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
        View rootView = inflater.inflate(R.layout.fragment_mobile, container, false);

        tv_mobile_call_state = (TextView) rootView.findViewById(R.id.mobile_call_state);
        tv_mobile_data_state = (TextView) rootView.findViewById(R.id.mobile_data_state);
        tv_mobile_data_activity = (TextView) rootView.findViewById(R.id.mobile_data_activity);
        tv_mobile_network_type = (TextView) rootView.findViewById(R.id.mobile_network_type);
        tv_mobile_sim_serial_no = (TextView) rootView.findViewById(R.id.mobile_sim_serial_no);
        tv_mobile_sim_operator = (TextView) rootView.findViewById(R.id.mobile_sim_operator);
        tv_mobile_network_operator = (TextView) rootView.findViewById(R.id.mobile_network_operator);
        tv_mobile_android_id = (TextView) rootView.findViewById(R.id.mobile_android_id);
        tv_mobile_sim_country_code = (TextView) rootView.findViewById(R.id.mobile_country_code);
        tv_mobile_roaming = (TextView) rootView.findViewById(R.id.mobile_roaming);
        tv_mobile_mnc = (TextView) rootView.findViewById(R.id.mobile_mnc);
        tv_mobile_mcc = (TextView) rootView.findViewById(R.id.mobile_mcc);
        tv_mobile_lac = (TextView) rootView.findViewById(R.id.mobile_lac);
        tv_mobile_phone_type = (TextView) rootView.findViewById(R.id.mobile_phone_type);
        tv_mobile_signal_strength = (TextView) rootView.findViewById(R.id.mobile_network_strength);
        tv_mobile_sim_state = (TextView) rootView.findViewById(R.id.mobile_sim_state);

        // Marquee scrolling needs the view selected, single-line and ellipsized as MARQUEE, so the
        // long SIM serial scrolls instead of wrapping.
        tv_mobile_sim_serial_no.setSelected(true);
        tv_mobile_sim_serial_no.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv_mobile_sim_serial_no.setSingleLine(true);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_mobile);
        swipeLayout.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colours in order.
        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        // Both run only here, so their fields reflect the moment the view was built.
        getNetworkType();
        getMoreInfo();
        return rootView;
    }

    @Override
    public void onRefresh() {
        // A Handler made on the main thread runs the delayed task there, where the views may be
        // updated.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the listener-driven fields refresh here. getNetworkType and getMoreInfo are
                // not rerun, so those fields keep the values from view creation. The spinner is
                // hidden 1,000 ms after the pull. A tab left in that second registers on resume.
                if (isResumed()) {
                    startSignalLevelListener();
                }

                swipeLayout.setRefreshing(false);
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop always follows onPause, so this second call repeats the unregister for the same
        // listener object.
        stopListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on each resume, after onCreateView has bound the views that the callbacks
        // write to.
        startSignalLevelListener();
    }

    /**
     * Registers the one listener, creating it on first use and reusing it afterwards, so
     * stopListener always unregisters the same object that was registered. Calling listen again
     * with that listener replaces its event mask rather than adding a second registration.
     */
    private void startSignalLevelListener() {
        Log.i("startSignalLevelListener", "<<------START------>>");
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneStateListener == null) {
            phoneStateListener = new CustomPhoneStateListener(this);
        }
        // Call state and call forwarding need READ_PHONE_STATE; without it they are not asked for
        boolean granted = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_DATA_ACTIVITY | (granted ? PhoneStateListener.LISTEN_CALL_STATE : 0)
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | (granted ? PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR : 0)
                | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    private void stopListener() {
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneStateListener != null) {
            // LISTEN_NONE stops every callback for this listener. If it was never created there is
            // nothing to stop.
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * An inner class, so the callbacks reach the outer fragment's text views and getString
     * directly. The fragment field is stored but the callbacks shown do not read it.
     */
    private class CustomPhoneStateListener extends PhoneStateListener {
        MobileFragment fragment;

        /**
         * Set when the listener is built, from the activity attached at that moment. Since the
         * listener is reused, this stays the same object for its whole life.
         */
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        public CustomPhoneStateListener(MobileFragment update) {
            fragment = update;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Any state outside the three listed cases shows the "unknown" string.
            int callState = R.string.unknown;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    callState = R.string.call_state_idle;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = R.string.call_state_ringing;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callState = R.string.call_state_offhook;
                    break;
            }
            tv_mobile_call_state.setText(getString(callState));
            super.onCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
            // The state parameter is not used; the current state is read again from the
            // TelephonyManager, and values outside the four cases show "unknown".
            int dataState = tm.getDataState();
            int dataStateValue = R.string.unknown;
            switch (dataState) {
                case TelephonyManager.DATA_DISCONNECTED:
                    dataStateValue = R.string.data_disconnected;
                    break;
                case TelephonyManager.DATA_CONNECTING:
                    dataStateValue = R.string.data_connecting;
                    break;
                case TelephonyManager.DATA_CONNECTED:
                    dataStateValue = R.string.data_connected;
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    dataStateValue = R.string.data_suspended;
                    break;
            }

            tv_mobile_data_state.setText(getString(dataStateValue));
        }

        @Override
        public void onDataActivity(int direction) {
            super.onDataActivity(direction);
            String dataActivity = null;
            // The direction argument is ignored in favour of a fresh query. Every branch also
            // requires a state other than DISCONNECTED, so while disconnected any activity value
            // falls through to "No Activity". For example, DATA_ACTIVITY_IN while DATA_CONNECTED
            // gives "Download Activity".
            int dataActivityValue = tm.getDataActivity();
            int dataState = tm.getDataState();
            if (dataActivityValue == TelephonyManager.DATA_ACTIVITY_NONE && dataState != TelephonyManager.DATA_DISCONNECTED) {
                dataActivity = "No traffic";
            } else if (dataActivityValue == TelephonyManager.DATA_ACTIVITY_IN && dataState != TelephonyManager.DATA_DISCONNECTED) {
                dataActivity = "Download Activity";
            } else if (dataActivityValue == TelephonyManager.DATA_ACTIVITY_OUT && dataState != TelephonyManager.DATA_DISCONNECTED) {
                dataActivity = "Upload Activity";
            } else if (dataActivityValue == TelephonyManager.DATA_ACTIVITY_INOUT && dataState != TelephonyManager.DATA_DISCONNECTED) {
                dataActivity = "Upload + Download";
            } else if (dataActivityValue == TelephonyManager.DATA_ACTIVITY_DORMANT && dataState != TelephonyManager.DATA_DISCONNECTED) {
                dataActivity = "Dormant";
            } else {
                dataActivity = "No Activity";
            }
            tv_mobile_data_activity.setText(dataActivity);
        }

        /**
         * Holds the last GSM value computed in dBm. Only the GSM branch writes it.
         */
        int dBm;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int strength;
            // The checks run in order: an LTE network type first, then a GSM signal, then CDMA,
            // then EVDO_0. When none match, the text keeps its previous value.
            if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                String signalString = signalStrength.toString();
                // The signal's text form is split on spaces and each token is checked on its own.
                String[] parts = signalString.split(" ");
                // The LTE part carries its signal as "rsrp=-95"
                for (String part : parts) {
                    if (part.startsWith("rsrp=")) {
                        // Keeps the text after the five characters of "rsrp=". If several tokens
                        // match, the last one wins; if none does, the text is left unchanged.
                        tv_mobile_signal_strength.setText(part.substring(5) + " dBm");
                    }
                }
            } else if (signalStrength.isGsm()) {
                strength = signalStrength.getGsmSignalStrength();

                if (strength == 99)
                    strength = -1;

                // Worked values: 20 gives 2*20-113 = -73 dBm, 0 gives -113 and 31 gives -51.
                if (strength != -1) {
                    // Valid values are 0-31; 99 means the signal strength is unknown
                    dBm = (2 * strength) - 113; // -> dBm
                    tv_mobile_signal_strength.setText(dBm + " dBm");
                } else {
                    // Reached only for the unknown case, so the text reads "-1 dBm".
                    tv_mobile_signal_strength.setText(strength + " dBm");
                }
            } else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
                // The CDMA and EVDO readings are already in dBm and are shown as they are.
                strength = signalStrength.getCdmaDbm();
                tv_mobile_signal_strength.setText(strength + " dBm");
            } else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_0) {
                strength = signalStrength.getEvdoDbm();
                tv_mobile_signal_strength.setText(strength + " dBm");
            }
        }
    }

    /**
     * Maps the current network type constant to a short label. Any value not listed, including an
     * unknown type, stays "Unknown". It runs only from onCreateView, so a later change of network
     * type is not shown.
     */
    public void getNetworkType() {
        int networkType = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
        String nt = "Unknown";
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                nt = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                nt = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                nt = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                nt = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                nt = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                nt = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                nt = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                nt = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                nt = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                nt = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                nt = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                nt = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                nt = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                nt = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                nt = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                nt = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                nt = "TD_SCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                nt = "IWLAN";
                break;
        }
        tv_mobile_network_type.setText(nt);
    }

    /**
     * Fills the SIM and operator fields once. Without READ_PHONE_STATE it returns before touching
     * any of them, so they keep their layout text.
     */
    public void getMoreInfo() {
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without the phone state permission the details cannot be read
            return;
        }
        // The subscription API exists from API 22 on; on older devices the SIM serial field is not
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager;
            subscriptionManager = (SubscriptionManager) getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            List<SubscriptionInfo> subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            if (subInfoList != null) {
                String iccId;
                // Each active subscription overwrites the same field, so with two SIMs the last
                // one in the list is shown.
                for (SubscriptionInfo subscriptionInfo : subInfoList) {
                    if (subscriptionInfo != null) {
                        iccId = subscriptionInfo.getIccId();
                        tv_mobile_sim_serial_no.setText(iccId);
                    }
                }
            }
        }

        String simOperator = tm.getSimOperatorName();
        tv_mobile_sim_operator.setText(simOperator);


        String networkOperator = tm.getNetworkOperatorName();
        tv_mobile_network_operator.setText(networkOperator);


        String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        tv_mobile_android_id.setText(android_id);


        int phone_type = tm.getPhoneType();
        // "SIP" is the starting value, so a phone type outside the four checks also shows as SIP.
        String phoneType = "SIP";
        if (phone_type == TelephonyManager.PHONE_TYPE_GSM) {
            phoneType = "GSM";
        } else if (phone_type == TelephonyManager.PHONE_TYPE_CDMA) {
            phoneType = "CDMA";
        } else if (phone_type == TelephonyManager.PHONE_TYPE_SIP) {
            phoneType = "SIP";
        } else if (phone_type == TelephonyManager.PHONE_TYPE_NONE) {
            phoneType = "None";
        }
        tv_mobile_phone_type.setText(phoneType);


        String countryCode = tm.getSimCountryIso();
        tv_mobile_sim_country_code.setText(countryCode);

        // Shown as "On" or "Off".
        boolean roaming = tm.isNetworkRoaming();
        if (roaming) {
            tv_mobile_roaming.setText("On");
        } else {
            tv_mobile_roaming.setText("Off");
        }


        String operatorCode = tm.getNetworkOperator();
        // An empty operator string leaves MCC and MNC unset. Otherwise, e.g. "310260" gives MCC
        // 310 and MNC 260, and "23401" MNC 01: the MNC is shown as given. A string shorter than
        // three characters, or with non-digits, throws here.
        if (!operatorCode.isEmpty()) {
            // The operator code is MCC (first three digits) followed by MNC
            int mcc = Integer.parseInt(operatorCode.substring(0, 3));
            int mnc = Integer.parseInt(operatorCode.substring(3));

            // The MCC goes through an int, so leading zeros are dropped: "001" would show as 1.
            String stringMcc = Integer.toString(mcc);
            String stringMnc = operatorCode.substring(3);


            tv_mobile_mnc.setText(stringMnc);
            tv_mobile_mcc.setText(stringMcc);
        }

        // Maps the SIM state to a string resource. States not listed keep the "unknown" default.
        int sim_state = tm.getSimState();
        int simStatus = R.string.unknown;
        switch (sim_state) {
            case TelephonyManager.SIM_STATE_READY:
                simStatus = R.string.sim_state_ready;
                break;
            case TelephonyManager.SIM_STATE_ABSENT:
                simStatus = R.string.sim_state_absent;
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                simStatus = R.string.sim_state_network_locked;
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                simStatus = R.string.sim_state_pin_required;
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                simStatus = R.string.sim_state_puk_required;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                simStatus = R.string.unknown;
                break;
        }
        tv_mobile_sim_state.setText(getString(simStatus));
    }

}
