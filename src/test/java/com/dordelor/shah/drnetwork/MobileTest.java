/*
 * Robolectric tests of the Mobile tab. Each test first sets up the shadow TelephonyManager and
 * then builds the activity, so the fragment reads those values when it is created. The tests check
 * how raw phone values become text and that, without READ_PHONE_STATE, the layout's own text
 * stays. They also check that live call, data and signal updates stop once the tab is paused. A
 * refresh is checked to keep the spinner up for one second and then listen again, unless the tab
 * has been left by then. openMobile stores the controller and phone shadow in fields for the later
 * steps of a test.
 */
package com.dordelor.shah.drnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.Collections;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MobileTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each openMobile call. Later steps use it to pause the activity or to find the pager.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The shadow of the TelephonyManager the fragment reads. Tests change it after opening to
     * imitate live phone events.
     */
    private ShadowTelephonyManager phone;

    /** Starts the app on a phone that the test sets up first, and shows the Mobile tab. */
    private Fragment openMobile(boolean granted, Consumer<ShadowTelephonyManager> setUp) {
        // The permission must be granted before setup runs, because the fragment reads the phone
        // when its view is created.
        if (granted) {
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        }
        // buildActivity creates the activity without running its lifecycle, which leaves room to
        // configure the phone first.
        controller = Robolectric.buildActivity(MainActivity.class);
        phone = shadowOf(controller.get().getSystemService(TelephonyManager.class));
        setUp.accept(phone);
        // setup() runs create, start and resume. Tab 1 is then shown, and the resumed Mobile
        // fragment is returned.
        return Launch.showTab(controller.setup().get(), 1);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static SignalStrength signal(CellSignalStrengthGsm gsm, CellSignalStrengthLte lte) {
        // Only the GSM and LTE parts vary between tests. The CDMA, WCDMA, TD-SCDMA and NR parts
        // keep their default values.
        return new SignalStrength(new CellSignalStrengthCdma(), gsm, new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), lte, new CellSignalStrengthNr());
    }

    @Test
    public void detailsWithPermission() {
        // A single active subscription is registered. Its ICC id is expected to show as the SIM
        // serial number.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Collections.singletonList(
                SubscriptionInfoBuilder.newBuilder().setIccId("89012604").buildSubscriptionInfo()));
        Fragment mobile = openMobile(true, phone -> {
            phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
            phone.setNetworkOperator("310260");
            phone.setSimOperatorName("SIM Co");
            phone.setNetworkOperatorName("Net Co");
            phone.setSimCountryIso("us");
            phone.setIsNetworkRoaming(true);
            phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
            phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        });
        assertEquals("EDGE", text(mobile, R.id.mobile_network_type));
        // The operator string 310260 is shown split: the first three characters as MCC and the
        // rest, 260, as MNC.
        assertEquals("310", text(mobile, R.id.mobile_mcc));
        assertEquals("260", text(mobile, R.id.mobile_mnc));
        assertEquals("89012604", text(mobile, R.id.mobile_sim_serial_no));
        assertEquals("SIM Co", text(mobile, R.id.mobile_sim_operator));
        assertEquals("Net Co", text(mobile, R.id.mobile_network_operator));
        assertEquals("us", text(mobile, R.id.mobile_country_code));
        // Roaming true reads On, and false reads Off below.
        assertEquals("On", text(mobile, R.id.mobile_roaming));
        assertEquals("CDMA", text(mobile, R.id.mobile_phone_type));
        assertEquals("Absent", text(mobile, R.id.mobile_sim_state));

        // A second activity is opened in the same test with different phone values. Its fragment
        // must read the current values and not keep earlier ones.
        mobile = openMobile(true, phone -> {
            phone.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
            phone.setNetworkOperator("");
            phone.setIsNetworkRoaming(false);
        });
        assertEquals("Unknown", text(mobile, R.id.mobile_network_type));
        // An empty operator leaves the layout's own MCC label.
        assertEquals("MCC", text(mobile, R.id.mobile_mcc));
        assertEquals("Off", text(mobile, R.id.mobile_roaming));
    }

    @Test
    public void detailsKeepLayoutTextWithoutPermission() {
        Fragment mobile = openMobile(false, phone -> {
            phone.setNetworkOperator("310260");
            phone.setSimOperatorName("SIM Co");
        });
        // Without the permission, every field keeps the text from the layout, even though the
        // phone has values set.
        assertEquals("MCC", text(mobile, R.id.mobile_mcc));
        assertEquals("SIM operator", text(mobile, R.id.mobile_sim_operator));
        assertEquals("Roaming", text(mobile, R.id.mobile_roaming));
        assertEquals("SIM state", text(mobile, R.id.mobile_sim_state));
    }

    @Test
    public void listenerShowsLivePhoneStateUntilPaused() {
        Fragment mobile = openMobile(true, phone -> phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE));
        // The shadow passes a call state change to the registered listener at once, so the text
        // updates without idling the looper.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("Ringing", text(mobile, R.id.mobile_call_state));
        // The shadow keeps data state and activity without calling back, so the test does as the system
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        // The shadow's listener is the one the fragment registered, so calling it stands in for
        // the system callback.
        phone.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        assertEquals("Connected", text(mobile, R.id.mobile_data_state));
        phone.setDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        phone.getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        assertEquals("Download Activity", text(mobile, R.id.mobile_data_activity));
        phone.setDataState(TelephonyManager.DATA_DISCONNECTED);
        phone.getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        // The data state is now disconnected, so the same incoming-activity callback reads No
        // Activity. The shown activity depends on the data state too.
        assertEquals("No Activity", text(mobile, R.id.mobile_data_activity));

        phone.setSignalStrength(signal(new CellSignalStrengthGsm(-89, 0, 0), new CellSignalStrengthLte()));
        // On EDGE, the first GSM value, -89, is shown in dBm.
        assertEquals("-89 dBm", text(mobile, R.id.mobile_network_strength));
        phone.setSignalStrength(signal(new CellSignalStrengthGsm(), new CellSignalStrengthLte()));
        // A default GSM part yields -1 dBm.
        assertEquals("-1 dBm", text(mobile, R.id.mobile_network_strength)); // GSM 99: unknown
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        phone.setSignalStrength(signal(new CellSignalStrengthGsm(), new CellSignalStrengthLte(-65, -95, -10, 30, 5, 1)));
        // With the network type set to LTE, the second LTE constructor argument is shown: -95
        // (RSRP), not the -65 RSSI. The value shown therefore follows the network type.
        assertEquals("-95 dBm", text(mobile, R.id.mobile_network_strength));

        // Pausing must unregister the listener. The later idle call state is then not shown, and
        // the text stays Ringing.
        controller.pause();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("Ringing", text(mobile, R.id.mobile_call_state));
    }

    @Test
    public void refreshRegistersListenerAgainAndHidesSpinnerAfterOneSecond() {
        Fragment mobile = openMobile(true, phone -> { });
        SwipeRefreshLayout swipe = mobile.getView().findViewById(R.id.swipe_mobile);
        // The spinner is set by hand, as a swipe gesture would set it, before onRefresh is called.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) mobile).onRefresh();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        // At 999 ms the spinner is still up. It goes away at exactly 1,000 ms.
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(swipe.isRefreshing());
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // After the delay the listener is registered again, so a new call state shows as Off hook.
        assertEquals("Off hook", text(mobile, R.id.mobile_call_state));

        // Leaving the tab within the second: the paused tab does not listen again
        ((SwipeRefreshLayout.OnRefreshListener) mobile).onRefresh();
        // Moving to tab 2 pauses the Mobile fragment before its delayed step runs, so the call
        // state change below must not be shown.
        Launch.showTab(controller.get(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("Off hook", text(mobile, R.id.mobile_call_state));
    }
}
