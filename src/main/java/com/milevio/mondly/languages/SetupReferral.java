package com.milevio.mondly.languages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.milevio.mondly.languages.js.Storage;

/**
 * Keeps the install referrer for the page, which reads it through window.android.getItem("referrer").
 */
public class SetupReferral extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            new Storage(context).setItem("referrer", referrer);
        }
    }
}
