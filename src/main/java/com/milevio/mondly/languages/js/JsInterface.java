/*
 * Backs the page's window.android object, where each @JavascriptInterface method is callable from
 * page script. Device questions go to MainActivity, and getItem, setItem and removeItem go to the
 * Storage passed in, the same preferences the install-referrer receiver writes.
 */
package com.milevio.mondly.languages.js;

import com.milevio.mondly.languages.MainActivity;

import org.crosswalk.engine.XWalkCordovaView;
import org.xwalk.core.JavascriptInterface;

/**
 * The page's window.android: device facts from the activity and the native key-value storage.
 */
public class JsInterface {

    private final MainActivity activity;
    private final Storage storage;

    public JsInterface(MainActivity activity, XWalkCordovaView view, Storage storage) {
        this.activity = activity;
        this.storage = storage;
    }

    @JavascriptInterface
    public boolean isKidsApp() {
        return activity.isKidsApp();
    }

    @JavascriptInterface
    public boolean isTabletDevice() {
        return activity.isTabletDevice();
    }

    @JavascriptInterface
    public int getVersionCode() {
        return activity.getVersionCode();
    }

    @JavascriptInterface
    public String getItem(String key) {
        // An absent key reaches the page as null.
        return storage.getItem(key);
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        storage.setItem(key, value);
    }

    @JavascriptInterface
    public void removeItem(String key) {
        storage.removeItem(key);
    }
}
