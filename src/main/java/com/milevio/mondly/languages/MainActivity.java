/*
 * Hosts the app's Cordova page in a Crosswalk web view and adjusts how it is set up. onCreate
 * appends a package-based user agent, ties remote debugging to the build's debug flag, loads the
 * launch page and then attaches a request cache to the web view. While the engine is built,
 * makeWebViewEngine clears the web cache when isAppUpdate sees a new version code, and exposes a
 * JsInterface to page scripts. isAppUpdate stores the current version code on each successful
 * lookup, so it reports an update only once per version change.
 */
package com.milevio.mondly.languages;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.milevio.mondly.languages.cordova.RequestCache;
import com.milevio.mondly.languages.js.JsInterface;
import com.milevio.mondly.languages.js.Storage;
import com.google.ar.core.ArCoreApk;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.LOG;
import org.crosswalk.engine.XWalkCordovaView;
import org.crosswalk.engine.XWalkWebViewEngine;
import org.xwalk.core.XWalkPreferences;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned availability is discarded; MondlyAR queries it again when the page asks.
        ArCoreApk.getInstance().checkAvailability(getApplicationContext());

        Bundle extras = getIntent().getExtras();
        // A launcher can pass cdvStartInBackground to keep the app out of the foreground;
        // moveTaskToBack(true) sends the whole task behind other apps.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Set before loadUrl so the appended agent, "PackageName/com.milevio.mondly.languages"
        // plus the string resource suffix, is in place when the page loads.
        preferences.set("AppendUserAgent", getCustomUserAgent());

        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, BuildConfig.DEBUG);
        loadUrl(launchUrl);

        // Initialize request cache plugin
        initializeRequestCache();
    }

    protected void initializeRequestCache() {
        // The web view may not have been set up yet
        if (appView == null) {
            init();
        }
        RequestCache cache = new RequestCache(appView, getAssets());
        cache.createCachePlugin();
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        CordovaWebViewEngine engine = super.makeWebViewEngine();

        // Both casts require Crosswalk to be the configured engine; any other engine makes them
        // throw ClassCastException.
        XWalkWebViewEngine xwalkEngine = (XWalkWebViewEngine)engine;
        XWalkCordovaView view = (XWalkCordovaView) xwalkEngine.getView();

        if (view != null) {
            if(isAppUpdate()) {
                LOG.d(TAG, "Clearing cache ..");
                view.clearCache(true);
            }

            Storage storage = new Storage(this);
            // Page scripts reach the JsInterface methods through the global name "android".
            view.addJavascriptInterface(new JsInterface(this, view, storage), "android");
        }

        return engine;
    }

    private String getCustomUserAgent() {
        String cordovaUserAgent = "PackageName/" + getPackageName();
        String appUserAgent = getString(R.string.user_agent_suffix);
        return cordovaUserAgent + " " + appUserAgent;
    }

    public boolean isAppUpdate() {

        // getPreferences is scoped to this activity, so the stored code is seen only by this
        // activity's calls.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        Integer appVersionCode = preferences.getInt("appVersionCode", 0);
        Integer currentVersionCode = getVersionCode();
        // A failed lookup returns false without touching the stored value.
        if (currentVersionCode == 0)
            return false;

        LOG.d(TAG, "Saving appVersionCode: " + currentVersionCode);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("appVersionCode", currentVersionCode);
        editor.apply();
        LOG.d(TAG, "Comparing version " + appVersionCode + " with current version " + currentVersionCode);

        // On first install the default 0 differs from, say, 6100, so this returns true once; the
        // next call compares 6100 with 6100 and returns false.
        return !appVersionCode.equals(currentVersionCode);
    }

    public Integer getVersionCode() {
        Integer versionCode = 0;

        try {
            PackageInfo p = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            versionCode = p.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.d(TAG, "Version code not found.");
        }

        return versionCode;
    }

    public boolean isKidsApp() {
        String packageName = getPackageName();
        // Any occurrence of "kids" anywhere in the package name counts.
        if (packageName.contains("kids")) {
            return true;
        }
        return false;
    }

    public boolean isTabletDevice() {
        boolean device_large = ((getApplicationContext().getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        if (device_large) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // A large or extra-large screen counts only at these four densities; for example a
            // large screen at 480 dpi (xxhigh) returns false.
            if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
        }
        return false;
    }
}
