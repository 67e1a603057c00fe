// Stand-in for Crosswalk's preferences (a renderer, not served): remote debugging is handed on to
// the system web view.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    public static void setValue(String key, boolean enabled) {
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
