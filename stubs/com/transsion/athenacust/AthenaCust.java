/*
 * Stand-in for the outside analytics client, which no reachable registry serves: submit() records
 * the event to logcat (tag "AthenaCust") as its name, tid and bundle.
 */
package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

public class AthenaCust {

    public static final String TAG = "AthenaCust";

    private final String eventName;
    private final long tid;
    private Bundle bundle;

    public AthenaCust(String eventName, long tid) {
        this.eventName = eventName;
        this.tid = tid;
    }

    public AthenaCust trackCommon(Bundle bundle, Object extra) {
        this.bundle = bundle;
        return this;
    }

    public void submit() {
        Log.i(TAG, eventName + " tid=" + tid + " " + bundle);
    }
}
