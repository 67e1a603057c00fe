// Stand-in for Crosswalk's Cordova view (a renderer, not served): Cordova's system web view.
package org.crosswalk.engine;

import android.content.Context;

import org.apache.cordova.engine.SystemWebView;

public class XWalkCordovaView extends SystemWebView {

    public XWalkCordovaView(Context context) {
        super(context);
    }
}
