package com.milevio.mondly.languages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.ads.conversiontracking.InstallReceiver;

/**
 * Forwards the install referrer broadcast to every receiver that needs it.
 */
public class MultipleInstallReceiver extends BroadcastReceiver {

    /**
     * Every receiver gets the same intent in turn. An exception in one of them stops the receivers
     * after it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // AdWords
        new InstallReceiver().onReceive(context, intent);

        // Adjust
        new AdjustReferrerReceiver().onReceive(context, intent);

        new SetupReferral().onReceive(context, intent);
    }
}
