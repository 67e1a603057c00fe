/*
 * Checks MainActivity as Robolectric's setup() builds it: the launch page and user agent in the
 * Crosswalk view, the window.android interface, page requests answered from bundled assets, and
 * the install-referrer broadcast. Before each test the install-service action is declared
 * unbindable and the activity is built; after each test it is destroyed. view() takes the web view
 * as the first child of the content view, and android() reads the object registered on it under
 * the name android.
 */
package com.milevio.mondly.languages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.adjust.sdk.SharedPreferencesManager;
import com.milevio.mondly.languages.js.JsInterface;
import com.milevio.mondly.languages.js.Storage;

import org.crosswalk.engine.XWalkCordovaView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // The install service cannot bind here, so the shadow application is told before the
        // activity is built.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private static XWalkCordovaView view(ActivityController<MainActivity> controller) {
        return (XWalkCordovaView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private JsInterface android() {
        return (JsInterface) shadowOf(view(controller)).getJavascriptInterface("android");
    }

    @Test
    public void startLoadsLaunchPageInCrosswalkWithUserAgentAndClearsCacheOnlyAfterUpdate() {
        XWalkCordovaView view = view(controller);
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getUserAgentString()
                .endsWith(" PackageName/com.milevio.mondly.languages AppVersion/7.9.0"));
        // The first start clears the web view cache. A second activity built in the same app, with
        // no update in between, does not.
        assertTrue(shadowOf(view).wasClearCacheCalled());

        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(shadowOf(view(next)).wasClearCacheCalled());
        next.destroy();
    }

    @Test
    public void windowAndroidKeepsValuesAndTellsTheDevice() {
        // Values set through the page interface land in the same preferences a new Storage reads.
        android().setItem("course", "fr");
        assertEquals("fr", new Storage(controller.get()).getItem("course"));
        android().removeItem("course");
        assertNull(android().getItem("course"));

        assertEquals(6100, android().getVersionCode());
        assertFalse(android().isKidsApp());
        assertFalse(android().isTabletDevice());
        // Tablet detection depends on density as well as size: xlarge at mdpi counts as a tablet,
        // xlarge at xxhdpi does not.
        RuntimeEnvironment.setQualifiers("xlarge-mdpi");
        assertTrue(android().isTabletDevice());
        RuntimeEnvironment.setQualifiers("xlarge-xxhdpi");
        assertFalse(android().isTabletDevice());
    }

    private WebResourceResponse request(String url) {
        WebView view = view(controller);
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
    }

    @Test
    public void pageRequestsForBundledContentAreAnsweredFromAssets() throws Exception {
        // The expected bytes are read straight from the bundled asset.
        byte[] bundled = controller.get().getAssets().open("cache/cdn.example.com/lesson.json").readAllBytes();
        assertArrayEquals(bundled, request("https://cdn.example.com/lesson.json").getData().readAllBytes());
        // A missing asset and a non-http scheme are both refused: a response comes back, but with
        // no data.
        assertNull(request("https://cdn.example.com/missing.json").getData());
        assertNull(request("ftp://cdn.example.com/lesson.json").getData());
    }

    @Test
    public void installReferrerReachesAdjustAndThePage() throws Exception {
        // Adjust keeps the referrer from an AsyncTask: run it on this thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(controller.get().getPackageName());
        // The extra goes on a copy, so intent itself stays without a referrer for the second
        // broadcast.
        controller.get().sendBroadcast(new Intent(intent).putExtra("referrer", "utm_source=ads"));
        ShadowLooper.idleMainLooper();
        assertEquals("utm_source=ads", android().getItem("referrer"));
        // Adjust's stored raw referrers hold the same value, so both receivers got the broadcast.
        assertEquals("utm_source=ads", new SharedPreferencesManager(controller.get())
                .getRawReferrerArray().getJSONArray(0).getString(0));

        // A broadcast with no referrer extra leaves the stored value in place.
        controller.get().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        assertEquals("utm_source=ads", android().getItem("referrer"));
    }
}
