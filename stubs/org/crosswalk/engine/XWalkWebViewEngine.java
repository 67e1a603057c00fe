// Stand-in for Crosswalk's Cordova engine (a renderer, not served): it hands on to Cordova's
// system web view engine, with its view an XWalkCordovaView.
package org.crosswalk.engine;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class XWalkWebViewEngine extends SystemWebViewEngine {

    /** Called by Cordova's engine loader through reflection. */
    public XWalkWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new XWalkCordovaView(context), preferences);
    }
}
