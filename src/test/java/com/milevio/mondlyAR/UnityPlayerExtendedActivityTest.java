/*
 * Robolectric tests that start UnityPlayerExtendedActivity with a JSON config and learning-unit
 * extras. They drive it with CORDOVA2UNITY broadcasts sent by fromCordova() and check each
 * UNITY2CORDOVA broadcast it sends, collected in toCordova. Broadcasts are delivered on the main
 * looper, so every send is followed by idleMainLooper before the list is read. The receiver stays
 * registered for the whole test, so the indexes into toCordova keep counting across the two
 * activities in the first test.
 */
package com.milevio.mondlyAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExtendedActivityTest {

    /**
     * The messages are kept in the order they arrive, so an index is the message's position in the
     * sequence.
     */
    private final List<String> toCordova = new ArrayList<>();
    private Context app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        // Registered before any activity starts, so no message the activity sends is missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toCordova.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("UNITY2CORDOVA_MESSAGE_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
    }

    private ActivityController<UnityPlayerExtendedActivity> start(String config) {
        // learningUnitId 12 and resourcesVersion 3 are put as int extras, and the assertions below
        // compare them as ints.
        Intent intent = new Intent(app, UnityPlayerExtendedActivity.class).putExtra("config", config)
                .putExtra("learningUnitType", "lesson").putExtra("learningUnitId", 12).putExtra("resourcesVersion", 3);
        return Robolectric.buildActivity(UnityPlayerExtendedActivity.class, intent).setup();
    }

    private void fromCordova(String message) {
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent("CORDOVA2UNITY_MESSAGE_BROADCAST").setPackage(app.getPackageName())
                .putExtra("message", message));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lessonIsConfiguredReportsToCordovaAndIsFinishedOrRefreshed() throws Exception {
        ActivityController<UnityPlayerExtendedActivity> controller =
                start("{\"motherLang\":\"en\",\"targetLang\":\"fr\",\"hasPremium\":true,\"localizations\":{\"next\":\"Suivant\"}}");
        UnityPlayerExtendedActivity unity = controller.get();
        assertEquals("en", unity.motherLang);
        assertEquals("fr", unity.targetLang);
        assertTrue(unity.hasPremium);
        assertEquals("lesson", unity.learningUnitType);
        assertEquals(12, unity.learningUnitId);
        assertEquals("Suivant", unity.getLocalization("next"));

        // With learningUnitVersion 7, the message also carries resourcesVersion 3 from the intent
        // extra and the analytics string parsed into an object.
        unity.sendCompleteMessage("lesson", 12, 7, "{\"score\":5}");
        ShadowLooper.idleMainLooper();
        JSONObject complete = new JSONObject(toCordova.get(0));
        assertEquals("complete", complete.getString("eventType"));
        assertEquals(7, complete.getInt("learningUnitVersion"));
        assertEquals(3, complete.getInt("resourcesVersion"));
        assertEquals(5, complete.getJSONObject("analytics").getInt("score"));

        // A one-element array, so the lambda can change the count.
        final int[] refreshes = {0};
        unity.setNativeCommunicationCallback(() -> refreshes[0]++);
        // A pause and resume before any Cordova message must not call the callback.
        controller.pause().resume();
        assertEquals(0, refreshes[0]);
        fromCordova("stop");
        assertTrue(unity.isFinishing());
        // "stop" is expected to come back as an action message with code 0 and to finish the
        // activity.
        assertEquals("{\"eventType\":\"action\",\"name\":\"stop\",\"code\":0}", toCordova.get(1));
        controller.pause().resume();
        controller.pause().resume();
        // Two pause-resume cycles after the stop give exactly one refresh.
        assertEquals(1, refreshes[0]);
        controller.destroy();

        // An empty config still handles "finish". Its message is the third in the shared list, at
        // index 2.
        UnityPlayerExtendedActivity other = start("{}").get();
        fromCordova("finish");
        assertTrue(other.isFinishing());
        assertEquals("finish", new JSONObject(toCordova.get(2)).getString("name"));
    }

    @Test
    public void badJsonKeepsFieldsAndSendsNoAnalytics() throws Exception {
        ActivityController<UnityPlayerExtendedActivity> controller = start("{\"motherLang\":\"en\"}");
        UnityPlayerExtendedActivity unity = controller.get();
        // The config is replaced with invalid JSON before resuming. The fields from the first
        // parse are expected to stay.
        unity.getIntent().putExtra("config", "{not json");
        controller.pause().resume();
        assertEquals("en", unity.motherLang);
        // A localization key that is not present is expected to give an empty string, not null.
        assertEquals("", unity.getLocalization("next"));

        // Analytics that do not parse as JSON send nothing at all.
        unity.sendAnalyticsMessage(2, "not json");
        ShadowLooper.idleMainLooper();
        assertTrue(toCordova.isEmpty());
        unity.sendAnalyticsMessage(2, "{\"x\":1}");
        ShadowLooper.idleMainLooper();
        // analyticsType carries the first argument, 2.
        assertEquals(2, new JSONObject(toCordova.get(0)).getInt("analyticsType"));
        assertFalse(unity.isFinishing());
        controller.destroy();
    }
}
