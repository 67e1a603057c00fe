/*
 * Bridges page scripts to Firebase Analytics as a Cordova plugin. execute routes four action names
 * to helpers, reading arguments by position, and returns false for any other name. Event logging,
 * user ID and user property calls run on the Cordova thread pool and answer through the callback
 * from there; each reaches the analytics object through getAnalytics, which creates it on first
 * use. init initialises the Firebase app on the calling thread.
 */
package com.milevio.mondlyFirebase;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MondlyFirebase extends CordovaPlugin {
    public static final String TAG = "MondlyFirebase";

    /**
     * Null until the first getAnalytics call; set once and reused afterwards.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private static final String ACTION_INIT = "init";
    private static final String ACTION_LOG_EVENT = "logEvent";
    private static final String ACTION_SET_USER_ID = "setUserId";
    private static final String ACTION_SET_USER_PROPERTY = "setUserProperty";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(ACTION_INIT)) {
            this.initialize(callbackContext);

        } else if (action.equals(ACTION_LOG_EVENT)) {
            // Expects [eventName, paramsObject]; a missing or wrongly typed argument throws
            // JSONException out of execute.
            this.logEvent(callbackContext, args.getString(0), args.getJSONObject(1));

        } else if (action.equals(ACTION_SET_USER_ID)) {
            this.setUserId(callbackContext, args.getString(0));

        } else if (action.equals(ACTION_SET_USER_PROPERTY)) {
            // Expects [propertyName, value], both read as strings.
            this.setUserProperty(callbackContext, args.getString(0), args.getString(1));

        } else {
            return false;
        }

        return true;
    }

    private void initialize(CallbackContext callbackContext) {
        try {
            FirebaseApp.initializeApp(cordova.getActivity().getApplicationContext());
        } catch(IllegalStateException e){
            Log.e(TAG, "Failed to initialize firebase");
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    private void logEvent(final CallbackContext callbackContext, final String name, final JSONObject params) throws JSONException {
        // The bundle is filled on the calling thread, before the background task is queued.
        final Bundle bundle = new Bundle();
        Iterator<String> iter = params.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = params.get(key);

            // Integer and Double become floats and everything else its string form: {"score": 3,
            // "lang": "en", "done": true} gives score 3.0f, lang "en" and done "true"; a Long, as
            // JSONObject uses for numbers too big for an int, ends up as a string.
            if (value instanceof Integer || value instanceof Double) {
                bundle.putFloat(key, ((Number) value).floatValue());
            } else {
                bundle.putString(key, value.toString());
            }
        }

        cordova.getThreadPool().execute(
                new Runnable() {
                    public void run() {
                        try {
                            // Any exception here is logged, sent to Crashlytics and reported to
                            // the page as the callback error.
                            getAnalytics().logEvent(name, bundle);
                            callbackContext.success();

                        } catch (Exception e) {
                            Log.e(TAG, "Failed to log event");
                            Crashlytics.logException(e);
                            callbackContext.error(e.getMessage());
                        }
                    }
                }
        );
    }

    private void setUserId(final CallbackContext callbackContext, final String id) {
        cordova.getThreadPool().execute(
                new Runnable() {
                    public void run() {
                        try {
                            getAnalytics().setUserId(id);
                            callbackContext.success();

                        } catch (Exception e) {
                            Log.e(TAG, "Failed to set user ID");
                            Crashlytics.logException(e);
                            callbackContext.error(e.getMessage());
                        }
                    }
                }
        );

    }

    private void setUserProperty(final CallbackContext callbackContext, final String name, final String value) {
        cordova.getThreadPool().execute(
                new Runnable() {
                    public void run() {
                        try {
                            getAnalytics().setUserProperty(name, value);
                            callbackContext.success();

                        } catch (Exception e) {
                            Log.e(TAG, "Failed to set user property");
                            Crashlytics.logException(e);
                            callbackContext.error(e.getMessage());
                        }
                    }
                }
        );
    }

    /**
     * Lazily creates the instance from the application context and turns collection on, which
     * stays on for later calls.
     */
    private FirebaseAnalytics getAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(cordova.getActivity().getApplicationContext());
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        }

        return mFirebaseAnalytics;
    }

}
