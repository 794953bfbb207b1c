package com.dordelor.shah.drnetwork;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Started by the Boost switch and by the repeating alarm: logs the current signal strength.
 */
public class MyIntentService1 extends IntentService {

    public MyIntentService1() {
        super("MyIntentService1");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager gives the current signal strength from API 28 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.i("MyIntentService1", "Signal strength: " + tm.getSignalStrength());
        }
    }
}
