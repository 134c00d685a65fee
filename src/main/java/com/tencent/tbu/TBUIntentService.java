/*
 * Receives intents on a worker thread. When extra a1 is connectWorkbench, it parses extra a2 as a
 * port and passes it to the connection manager singleton; the other extras are only logged.
 */
package com.tencent.tbu;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class TBUIntentService extends IntentService {

    private static final String className = "AOEService";

    public TBUIntentService () {
        // IntentService uses this name for its worker thread.
        super(className);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(className, "onHandleIntent");
        String a1 = intent.getStringExtra("a1");
        String a2 = intent.getStringExtra("a2");
        String a3 = intent.getStringExtra("a3");
        String a4 = intent.getStringExtra("a4");
        String a5 = intent.getStringExtra("a5");
        String a6 = intent.getStringExtra("a6");

        Log.d(className, "a1: " + a1);
        Log.d(className, "a2: " + a2);
        Log.d(className, "a3: " + a3);
        Log.d(className, "a4: " + a4);
        Log.d(className, "a5: " + a5);
        Log.d(className, "a6: " + a6);
        if ("connectWorkbench".equals(a1)) {
            // a2 must be a decimal int; null or other text throws NumberFormatException.
            int port = Integer.parseInt(a2);
            TBUConnectionManager.getInstance().connectWorkbench(port);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(className, "onDestroy");
        super.onDestroy();
    }
}
