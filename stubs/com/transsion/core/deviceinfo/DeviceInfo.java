/*
 * Stand-in for the outside device-info library, which no reachable registry serves: reads the SIM
 * operator from the running application's TelephonyManager.
 */
package com.transsion.core.deviceinfo;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    public static String getSimOperator() {
        TelephonyManager manager = (TelephonyManager) ActivityThread.currentApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getSimOperator();
    }
}
