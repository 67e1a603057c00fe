// Stand-in for AdWords conversion tracking (an ad service, not rebuilt): it logs the referrer.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("InstallReceiver", "referrer " + intent.getStringExtra("referrer"));
    }
}
