/*
 * Extends UnityPlayerActivity with a two-way channel of in-app broadcasts. Launch settings arrive
 * as Intent extras, mostly a JSON "config" string, and setProperties copies them into public
 * fields on each create and resume. Broadcasts on CORDOVA2UNITY_MESSAGE_BROADCAST reach a static
 * receiver, which looks up the live activity through the static instance and asks it to finish or
 * stop. Outgoing events are built as JSON objects and sent as UNITY2CORDOVA_MESSAGE_BROADCAST,
 * restricted to this package. stopUnity marks the activity hidden, and the next onResume then asks
 * the registered NativeCommunicationCallback to refresh the lesson.
 */
package com.milevio.mondlyAR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.milevio.mondly.ar.languages.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerExtendedActivity extends UnityPlayerActivity {
    
    /**
     * Callers read these fields directly. A field keeps its last value when its key or extra is
     * absent.
     */
    public String authKey;
    public String motherLang;
    public String targetLang;
    public boolean isIntroDone;
    public boolean hasPremium;
    public boolean isPhoneticActive;
    public String learningUnitType;
    public int learningUnitId;
    public int resourcesVersion;
    public int sourceID;

    public String userAgent;
    public JSONObject localizations;

    /**
     * Both the receiver and its registered flag belong to each activity instance, so each instance
     * registers and unregisters its own receiver.
     */
    private final CordovaToUnityBroadcastReceiver broadcastReceiver = new CordovaToUnityBroadcastReceiver();
    private Boolean receiverRegistered = false;

    private Boolean isHidden = false;

    /**
     * Set at the end of onCreate and read by the static receiver; null until the first onCreate
     * finishes, and again once that activity is destroyed.
     */
    private static UnityPlayerExtendedActivity instance = null;

    public static UnityPlayerExtendedActivity getInstance(){
        return instance;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        if (!receiverRegistered){
            IntentFilter filter = new IntentFilter("CORDOVA2UNITY_MESSAGE_BROADCAST");
            // On Android 13 and later, RECEIVER_NOT_EXPORTED lets only broadcasts from this app
            // reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcastReceiver, filter);
            }
            receiverRegistered = true;
            Log.d("MondlyAR", "Registered cordova receiver.");
        }

        // Properties are read before super.onCreate, so the fields are already filled when the
        // superclass's creation code runs.
        setProperties();
        super.onCreate(savedInstanceState);
        // Set last, so while the first activity is being created, getInstance returns null and the
        // receiver drops incoming messages.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        try{
            // unregisterReceiver throws if the receiver is not registered. The catch only logs, so
            // super.onDestroy still runs.
            if (receiverRegistered){
                unregisterReceiver(broadcastReceiver);
                Log.d("MondlyAR", "Unregistered cordova receiver.");
            }
        }catch (Exception e){
            Log.e("MondlyAR", "Unable to unregister cordova receiver: " + e.getMessage());
        }
        // Cleared only if it still points here, so a newer activity that has already set instance
        // keeps it when an older one is destroyed later.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d("MondlyAR", "Resume activity!");
        setProperties();
        super.onResume();
        // isHidden is true only after stopUnity, so the refresh happens on the first resume after
        // a stop, and only if a callback was set.
        if (myNativeComm != null && isHidden){
            Log.d("MondlyAR", "Refreshing lesson");
            myNativeComm.refreshLesson();
        }
        isHidden = false;
    }

    //get arguments
    private void setProperties(){
        Intent intent = getIntent();
        if (intent.hasExtra("config")){
            try{
                // A malformed config string throws here, before any field is changed. Missing keys
                // give "" for strings, false or 0 for the defaults shown, and null for
                // localizations.
                JSONObject jsonObj = new JSONObject(intent.getStringExtra("config"));
                authKey = jsonObj.optString("authKey");
                motherLang = jsonObj.optString("motherLang");
                targetLang = jsonObj.optString("targetLang");
                isIntroDone = jsonObj.optBoolean("isIntroDone", false);
                hasPremium = jsonObj.optBoolean("hasPremium", false);
                isPhoneticActive = jsonObj.optBoolean("isPhoneticActive", false);
                localizations = jsonObj.optJSONObject("localizations");
                sourceID = jsonObj.optInt("sourceID", 0);
                userAgent = jsonObj.optString("userAgent");
            }
            catch (JSONException e){
                Log.e("MondlyAR", "Failed to set properties");
            }
        }
        if (intent.hasExtra("learningUnitType")){
            learningUnitType = intent.getStringExtra("learningUnitType");
        }
        if (intent.hasExtra("learningUnitId")){
            // Because hasExtra is checked first, the default 0 applies only when the extra exists
            // with a non-int type. The same holds for the default 1 below.
            learningUnitId = intent.getIntExtra("learningUnitId", 0);
        }
        if (intent.hasExtra("resourcesVersion")){
            resourcesVersion = intent.getIntExtra("resourcesVersion", 1);
        }

        // The auth key itself is never logged, only whether it is set.
        Log.d("MondlyAR", "Auth key: " + (authKey != null && authKey.length() != 0 ? "<set>" : "<empty>"));
        Log.d("MondlyAR", "Mother: " + motherLang);
        Log.d("MondlyAR", "Target: " + targetLang);
        Log.d("MondlyAR", "Is intro done: " + isIntroDone);
        Log.d("MondlyAR", "Has Premium: " + hasPremium);
        Log.d("MondlyAR", "Type: " + learningUnitType);
        Log.d("MondlyAR", "Id: " + learningUnitId);
        Log.d("MondlyAR", "Resources version: " + resourcesVersion);
        Log.d("MondlyAR", "Source ID: " + sourceID);
        Log.d("MondlyAR", "User agent: " + userAgent);
        if (localizations != null){
            Log.d("MondlyAR", "Localizations: " + localizations.toString());
        }
        else{
            Log.d("MondlyAR", "No localizations found");
        }
    }

    //send message to cordova
    private void sendMessage(String message){
        Log.w("MondlyAR", "Sending message to cordova.");
        // An empty message is not broadcast. setPackage limits delivery to receivers in this app's
        // own package.
        if (message.length() != 0){
            Log.d("MondlyAR", "Message to send: " + message);
            Intent messageIntent = new Intent("UNITY2CORDOVA_MESSAGE_BROADCAST");
            messageIntent.setPackage(getPackageName());
            messageIntent.putExtra(  "message", message);
            sendBroadcast(messageIntent);
        }
        else{
            Log.w("MondlyAR", "Message for Cordova is null.");
        }
    }
    //receive message from cordova to close activity
    public static class CordovaToUnityBroadcastReceiver extends BroadcastReceiver{//Broadcast receiver to receive events on Cordova side
        @Override
        public void onReceive(Context context, Intent intent){
            Log.d("MondlyAR", "Message received from cordova");
            if (intent.hasExtra("message")){
                if (intent.getStringExtra("message").equals("finish")){
                    UnityPlayerExtendedActivity instance = UnityPlayerExtendedActivity.getInstance();
                    if (instance != null){
                        instance.finishUnity(0);
                    }
                }
                else if (intent.getStringExtra("message").equals("stop")){
                    UnityPlayerExtendedActivity instance = UnityPlayerExtendedActivity.getInstance();
                    if (instance != null){
                        instance.stopUnity(0, "");
                    }
                }
            }
        }
    }

    /**
     * analytics must parse as a JSON object, and eventType and analyticsType overwrite any keys of
     * the same name. For example, {"score":3} with type 2 sends score, eventType "analytics" and
     * analyticsType 2. If parsing fails, nothing is sent.
     */
    public void sendAnalyticsMessage(int analyticsType, String analytics){

        JSONObject obj = null;
        try{
            obj = new JSONObject(analytics);
            obj.put("eventType", "analytics");
            obj.put("analyticsType", analyticsType);
        }
        catch (JSONException e){
            Log.e("MondlyAR", "Failed to create json object: " + e.getMessage());
        }
        if (obj != null){
            sendMessage(obj.toString());
        }
    }

    /**
     * learningUnitVersion comes from the argument, while resourcesVersion comes from the launch
     * Intent. If analytics fails to parse, the message is still sent, with the earlier keys but no
     * "analytics" key.
     */
    public void sendCompleteMessage(String type, int id, int mondlyResourcesVersion, String analytics){
        JSONObject obj = new JSONObject();
        try{
            obj.put("eventType", "complete");
            obj.put("learningUnitType", type);
            obj.put("learningUnitId", id);
            obj.put("learningUnitVersion", mondlyResourcesVersion);
            obj.put("resourcesVersion", resourcesVersion);
            
            JSONObject objAnalytics = new JSONObject(analytics);
            obj.put("analytics", objAnalytics);
        }
        catch (JSONException e){
            Log.e("MondlyAR", "Failed to create json object: " + e.getMessage());
        }
        sendMessage(obj.toString());
    }

    /**
     * For example, stopUnity(0, "") sends {"eventType":"action","name":"stop","code":0}.
     */
    public void sendActionMessage(String name, int code){
        JSONObject obj = new JSONObject();
        try{
            obj.put("eventType", "action");
            obj.put("name", name);
            obj.put("code", code);
        }
        catch (JSONException e){
            Log.e("MondlyAR", "Failed to create json object: " + e.getMessage());
        }
        sendMessage(obj.toString());
    }

    /**
     * Returns "" both when no localizations were supplied and when the key is absent.
     */
    public String getLocalization(String key){
        if (localizations == null){
            return "";
        }
        return localizations.optString(key);
    }

    private NativeCommunicationCallback myNativeComm;

    public interface NativeCommunicationCallback{
        void refreshLesson();
    }

    /**
     * Only the first non-null callback is kept, and later calls are ignored.
     */
    public void setNativeCommunicationCallback(NativeCommunicationCallback nativeComm){
        if (myNativeComm == null) {
            Log.d("MondlyAR", "Setting native communication interface!");
            myNativeComm = nativeComm;
        }
    }

    public void stopUnity(int code, String payload){
        Log.d("MondlyAR", "Stop app");
        // The action message is sent before the activity finishes. isHidden then lets a later
        // resume trigger a lesson refresh.
        sendActionMessage("stop", code);
        this.finishAfterTransition();
        isHidden = true;
    }
    /**
     * Unlike stopUnity, this does not set isHidden, so no refresh follows.
     */
    public void finishUnity(int code){
        Log.d("MondlyAR", "Finish app");
        sendActionMessage("finish", code);
        this.finishAfterTransition();
    }
}
