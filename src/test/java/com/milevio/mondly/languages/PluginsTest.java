/*
 * Robolectric tests that start MainActivity, take the Cordova web view out of its content frame,
 * and run plugin actions through that view's PluginManager, as the page would. Each action goes
 * through call(), which hands the plugin a CallbackContext that completes a future with the first
 * result sent. call() returns null when execute reports the action as unhandled. Every test gets a
 * fresh activity from start() and destroys it in stop(), so no plugin state carries from one test
 * to the next.
 */
package com.milevio.mondly.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.google.ar.core.ArCoreApk;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The plugins config.xml registers, called as the page calls them: through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private ActivityController<MainActivity> controller;
    private CordovaWebView appView;

    @Before
    public void start() {
        // This must run before setup(). From then on, binding a service for the Play Core install
        // action returns false under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The Cordova view is taken to be the first child of the content frame. The cast also
        // holds for XWalkCordovaView, since it extends SystemWebView.
        appView = ((SystemWebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0))
                .getCordovaWebView();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    /** Runs the action and returns the first result the plugin sends, or null when not handled. */
    private PluginResult call(String service, String action, String args) throws Exception {
        final CompletableFuture<PluginResult> result = new CompletableFuture<>();
        // CompletableFuture.complete only takes the first value, so any later results the plugin
        // sends are dropped.
        CallbackContext callback = new CallbackContext("test", appView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result.complete(pluginResult);
            }
        };
        // execute returns false for an action the plugin does not know, and that becomes null
        // here.
        if (!appView.getPluginManager().getPlugin(service).execute(action, new JSONArray(args), callback)) {
            return null;
        }
        // The plugin may answer from another thread. If no result arrives within 10 seconds, get
        // throws TimeoutException and the test fails.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void arAvailabilityIsArCoresAnswer() throws Exception {
        PluginResult result = call("MondlyAR", "checkAvailability", "[]");
        // The expected value comes from the same ArCoreApk call, so the test holds whatever
        // Robolectric reports as availability.
        ArCoreApk.Availability expected = ArCoreApk.getInstance().checkAvailability(controller.get());
        // getStatus gives an int, so the status is compared by ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(expected.toString(), new JSONObject(result.getMessage()).getString("availability"));
        assertEquals(null, call("MondlyAR", "install", "[]"));
    }

    @Test
    public void analyticsGetsEventsUserIdAndProperties() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), call("MondlyFirebase", "init", "[]").getStatus());
        // Clearing the log makes the indexes below count from this point.
        ShadowLog.clear();
        call("MondlyFirebase", "logEvent", "[\"lesson_done\", {\"count\": 16777217, \"score\": 0.5,"
                + " \"big\": 3000000000, \"premium\": true, \"unit\": \"u1\"}]");
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg;
        assertTrue(logged, logged.startsWith("logEvent lesson_done"));
        // 16777217 is 2^24 + 1, which a float cannot hold. It rounds to 16777216, which prints as
        // 1.6777216E7, so whole numbers are expected to arrive as Float.
        assertTrue(logged, logged.contains("count=1.6777216E7 (Float)"));
        assertTrue(logged, logged.contains("score=0.5 (Float)"));
        // 3000000000 is above the int maximum of 2147483647, and the test expects such a value to
        // be sent as a String instead.
        assertTrue(logged, logged.contains("big=3000000000 (String)"));
        assertTrue(logged, logged.contains("premium=true (String)"));
        assertTrue(logged, logged.contains("unit=u1 (String)"));

        assertEquals(PluginResult.Status.OK.ordinal(), call("MondlyFirebase", "setUserId", "[\"42\"]").getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(),
                call("MondlyFirebase", "setUserProperty", "[\"level\", \"A1\"]").getStatus());
        // The entry at index 3 counts from the clear: index 1 is the logEvent line, so the two
        // calls above are expected to add the entries at 2 and 3.
        assertEquals("setUserProperty level=A1", ShadowLog.getLogsForTag("FirebaseAnalytics").get(3).msg);

        // When the value is missing, execute throws JSONException instead of sending an error
        // result.
        assertThrows(JSONException.class, () -> call("MondlyFirebase", "setUserProperty", "[\"level\"]"));
        assertFalse(appView.getPluginManager().getPlugin("MondlyFirebase")
                .execute("logScreen", new JSONArray(), new CallbackContext("test", appView)));
    }
}
