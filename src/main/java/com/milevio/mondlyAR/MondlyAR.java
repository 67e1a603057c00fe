/*
 * Cordova plugin that answers the checkAvailability action with ARCore's availability for this
 * device. The check runs on the Cordova thread pool and replies with an OK result such as
 * {"availability": "SUPPORTED_INSTALLED"}; execute returns true at once to claim the action and
 * false for any other name.
 */
package com.milevio.mondlyAR;

import com.google.ar.core.ArCoreApk;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MondlyAR extends CordovaPlugin {

    public static final String tag = "MondlyAR";
    public static final String ACTION_CHECK_AVAILABILITY = "checkAvailability";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals(ACTION_CHECK_AVAILABILITY)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(cordova.getActivity().getApplicationContext());

                    JSONObject result = new JSONObject();
                    try {
                        // A JSONException from put is swallowed, leaving an empty object in the
                        // reply.
                        result.put("availability", availability.toString());
                    } catch (JSONException e) { /* ignored */ }

                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));

                }
            });

            return true;
        }

        return false;
    }

}
