/*
 * Robolectric tests of PermissionManager over a plain activity. Its callback, answers::add,
 * records each grant result in order. A request that needs a system permission opens Robolectric's
 * permission dialog as an activity started for result, and answer() replies to it the way the user
 * would. Types with no system permission name are answered at once, without a dialog.
 */
package com.milevio.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private final List<Boolean> answers = new ArrayList<>();
    private Activity activity;
    private PermissionManager permissions;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        permissions = new PermissionManager(activity, answers::add);
        // Lets anything the constructor posted to the main looper run before the tests start.
        ShadowLooper.idleMainLooper();
    }

    /** Answers the system dialog the request opened, as the user would. */
    private void answer(int result) {
        // The dialog intent lists the requested permission names. The reply echoes those names
        // with a single result, which fits the one permission per request made here.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void requestsReachTheCallbackAndSettingsOpen() {
        // Permission types are passed as their ordinal ints.
        assertFalse(permissions.isPermissionGranted(PermissionType.Camera.ordinal()));
        permissions.requestPermission(PermissionType.Camera.ordinal());
        answer(PackageManager.PERMISSION_GRANTED);
        permissions.requestPermission(PermissionType.Microphone.ordinal());
        answer(PackageManager.PERMISSION_DENIED);
        // One answer per request, in the order made: granted, then denied.
        assertEquals(List.of(true, false), answers);

        permissions.openSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this app, through a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void typesWithoutSystemNameAreGrantedAtOnce() {
        int speech = PermissionType.SpeechRecognition.ordinal();
        assertTrue(permissions.isPermissionGranted(speech));
        // shouldShowRational is also true for these types.
        assertTrue(permissions.shouldShowRational(speech));
        permissions.requestPermission(speech);
        assertEquals(List.of(true), answers);
        // The callback already got true with no dialog started, so nothing is waiting for a
        // result.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
