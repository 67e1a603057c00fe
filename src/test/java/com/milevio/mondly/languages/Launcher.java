/*
 * Boots MainActivity under Robolectric and drives it from the command line, printing what each
 * call answers. main joins its arguments with newlines into launcher.calls and runs this class
 * through JUnitCore, so the @RunWith runner sets up the Android sandbox before run reads them
 * back. run prints the loaded URL, user agent, engine and plugins, and registers a receiver that
 * echoes the AR activity's broadcasts. It then hands each call to perform, which dispatches on the
 * text before the first colon, and idles the main looper after every call so posted work and
 * broadcasts land before the next one. The fields carry state between calls: ar sets the AR
 * activity that later ar- calls use, and the first permission call creates the PermissionManager.
 */
package com.milevio.mondly.languages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import com.milevio.googlecloudspeechrecognition.GoogleCloudSpeechRecognizer;
import com.milevio.googlecloudspeechrecognition.PcmMicrophone;
import com.milevio.mondlyAR.UnityPlayerExtendedActivity;
import com.milevio.permissions.PermissionManager;
import com.milevio.vibrationengine.VibrationGenerator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import cloudspeech.CloudSpeechServer;

/**
 * Starts the app under Robolectric as Android would, then makes the calls given as arguments, in
 * order, as the page, Unity or Android would, and prints each answer. Not a test: main() runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // A system property carries the calls across JUnitCore, which instantiates the class
        // itself. Newline is the separator, so a call may hold spaces and colons.
        System.setProperty("launcher.calls", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Only failures are printed; the exit code is 0 on success and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private MainActivity activity;
    private CordovaWebView appView;
    private ActivityController<UnityPlayerExtendedActivity> unityController;
    private UnityPlayerExtendedActivity unity;
    private PermissionManager permissions;
    private CountDownLatch permissionAnswered;

    @Test
    public void run() throws Exception {
        // ARCore's install service cannot bind here: the host declares it so.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE");
        // setup() takes the activity through create, start and resume, as a launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The Cordova web view is the first child of the content view.
        SystemWebView view = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        appView = view.getCordovaWebView();
        System.out.println("url: " + shadowOf(view).getLastLoadedUrl());
        System.out.println("user agent: " + view.getSettings().getUserAgentString());
        System.out.println("engine: " + appView.getEngine().getClass().getName());
        for (PluginEntry entry : appView.getPluginManager().getPluginEntries()) {
            System.out.println("plugin: " + entry.service + " = " + entry.pluginClass);
        }
        // The page side's receiver of Unity's messages.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("  to cordova: " + intent.getStringExtra("message"));
            }
        }, new IntentFilter("UNITY2CORDOVA_MESSAGE_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);

        // With no arguments the property is the empty string, which split turns into one empty
        // call that is skipped.
        for (String call : System.getProperty("launcher.calls").split("\n")) {
            if (!call.isEmpty()) {
                System.out.println("> " + call);
                perform(call);
                // Runs what the call posted to the main thread, so its output appears under its
                // own > line.
                ShadowLooper.idleMainLooper();
            }
        }
        controller.destroy();
    }

    private void perform(String call) throws Exception {
        // Limit 2 splits only at the first colon. Each handler splits the rest itself, with a
        // limit wherever the last field may hold colons, such as JSON.
        String[] part = call.split(":", 2);
        String rest = part.length > 1 ? part[1] : "";
        switch (part[0]) {
            case "plugin": plugin(rest.split(":", 2)); break;
            case "android": android(rest.split(":")); break;
            case "request": request(rest); break;
            case "referrer": referrer(rest); break;
            case "ar": arStart(rest.split(":", 4)); break;
            // ar-analytics:N:TEXT, where the text keeps any colons.
            case "ar-analytics": { String[] a = rest.split(":", 2); unity.sendAnalyticsMessage(Integer.parseInt(a[0]), a[1]); break; }
            // ar-complete:a:N:M:TEXT; the limit of 4 leaves colons in the last field.
            case "ar-complete": { String[] a = rest.split(":", 4); unity.sendCompleteMessage(a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]), a[3]); break; }
            // ar-action:NAME:N, split at every colon.
            case "ar-action": { String[] a = rest.split(":"); unity.sendActionMessage(a[0], Integer.parseInt(a[1])); break; }
            case "ar-localization": System.out.println("  \"" + unity.getLocalization(rest) + "\""); break;
            case "ar-cordova": arCordova(rest); break;
            case "ar-resume": arResume(); break;
            case "permission": permission(rest.split(":")); break;
            case "vibrate": vibrate(rest); break;
            case "speech": speech(rest); break;
            default: System.out.println("  unknown call kind " + part[0]);
        }
    }

    /** plugin:Service.action:JSONARGS, on the plugin instance Cordova's PluginManager holds. */
    private void plugin(String[] call) throws Exception {
        // Splits at the first dot into the service name and the action name.
        String[] name = call[0].split("\\.", 2);
        final CountDownLatch answered = new CountDownLatch(1);
        // Prints each result's status name and message; the first result releases the wait below.
        CallbackContext callback = new CallbackContext("launcher", appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println("  " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
                answered.countDown();
            }
        };
        JSONArray args = new JSONArray(call.length > 1 ? call[1] : "[]");
        // getPlugin returns the instance the PluginManager holds. If execute returns false the
        // action is unknown, so no answer will come and none is awaited.
        if (!appView.getPluginManager().getPlugin(name[0]).execute(name[1], args, callback)) {
            System.out.println("  not handled (" + PluginResult.StatusMessages[PluginResult.Status.INVALID_ACTION.ordinal()] + ")");
            return;
        }
        // A plugin that never answers costs 10 seconds, and the script moves on.
        answered.await(10, TimeUnit.SECONDS);
    }

    /** android:method[:argument...], on the object MainActivity registered as window.android. */
    private void android(String[] call) throws Exception {
        // The object MainActivity registered under the name android, read back from the shadow web
        // view.
        Object android = shadowOf((android.webkit.WebView) appView.getView()).getJavascriptInterface("android");
        for (Method method : android.getClass().getMethods()) {
            // Methods are matched by name and argument count only, and every argument is passed as
            // a String. Each overload that matches is invoked and printed.
            if (method.getName().equals(call[0]) && method.getParameterCount() == call.length - 1) {
                System.out.println("  " + method.invoke(android, (Object[]) Arrays.copyOfRange(call, 1, call.length)));
            }
        }
    }

    /** request:URL, through the engine's web view client as a page request. */
    private void request(String url) throws Exception {
        android.webkit.WebView view = (android.webkit.WebView) appView.getView();
        // Asked as the engine would ask for a page request; null means the web view loads the URL
        // itself.
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
        if (response == null) {
            System.out.println("  not intercepted: the web view loads it");
        } else if (response.getData() == null) {
            // A response without data is how a refused request shows here.
            System.out.println("  blocked (404)");
        } else {
            // The body is read whole and decoded as UTF-8.
            System.out.println("  " + response.getMimeType() + ": " + new String(response.getData().readAllBytes(), "UTF-8"));
        }
    }

    /** referrer:REFERRER, the install-referrer broadcast to the receiver the manifest declares. */
    private void referrer(String referrer) {
        // setPackage makes the broadcast explicit to this app, so the receiver declared in its
        // manifest gets it.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName());
        intent.putExtra("referrer", referrer);
        activity.sendBroadcast(intent);
        // Delivery happens on the main looper, so it is idled before the call returns and the
        // receiver has run.
        ShadowLooper.idleMainLooper();
        // Lists every registered receiver whose filter matches, named by class.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            System.out.println("  received by " + receiver.getClass().getName());
        }
    }

    /** ar:learningUnitType:learningUnitId:resourcesVersion:CONFIGJSON */
    private void arStart(String[] call) {
        // ar:lesson:12:3:{...} gives type lesson, id 12, version 3 and the JSON, which keeps its
        // colons because of the limit of 4.
        Intent intent = new Intent(activity, UnityPlayerExtendedActivity.class)
                .putExtra("learningUnitType", call[0])
                .putExtra("learningUnitId", Integer.parseInt(call[1]))
                .putExtra("resourcesVersion", Integer.parseInt(call[2]))
                .putExtra("config", call[3]);
        // setup() runs the AR activity's create, start and resume with that intent.
        unityController = Robolectric.buildActivity(UnityPlayerExtendedActivity.class, intent).setup();
        unity = unityController.get();
        // Prints whenever the activity invokes its native communication callback.
        unity.setNativeCommunicationCallback(() -> System.out.println("  lesson refreshed"));
        System.out.println("  started: " + unity.learningUnitType + " " + unity.learningUnitId + " v" + unity.resourcesVersion
                + ", " + unity.motherLang + " -> " + unity.targetLang + ", premium " + unity.hasPremium);
    }

    /** ar-cordova:stop|finish, the Cordova side's broadcast to the AR activity. */
    private void arCordova(String message) {
        // Sent explicit to this package like the referrer broadcast. Idling delivers it, and
        // isFinishing shows whether the activity closed in response.
        activity.sendBroadcast(new Intent("CORDOVA2UNITY_MESSAGE_BROADCAST").setPackage(activity.getPackageName())
                .putExtra("message", message));
        ShadowLooper.idleMainLooper();
        System.out.println("  finishing: " + unity.isFinishing());
    }

    private void arResume() {
        // Pausing then resuming runs the AR activity's onPause and onResume.
        unityController.pause().resume();
    }

    /** permission:check|rationale|request|settings[:PermissionType id[:grant|deny]] on MainActivity. */
    private void permission(String[] call) throws Exception {
        // Created on the first permission call, with a callback that prints the grant and releases
        // the wait of the request case.
        if (permissions == null) {
            permissions = new PermissionManager(activity, isGranted -> {
                System.out.println("  callback: granted " + isGranted);
                permissionAnswered.countDown();
            });
            // Lets anything the constructor posted to the main thread run before the first call.
            ShadowLooper.idleMainLooper();
        }
        // Without an id the permission type id defaults to 0.
        int id = call.length > 1 ? Integer.parseInt(call[1]) : 0;
        switch (call[0]) {
            case "check": System.out.println("  granted " + permissions.isPermissionGranted(id)); break;
            case "rationale": System.out.println("  rationale " + permissions.shouldShowRational(id)); break;
            case "settings":
                permissions.openSettings();
                // Takes the intent openSettings started, to print its action and data URI.
                Intent settings = shadowOf(activity).getNextStartedActivity();
                System.out.println("  started " + settings.getAction() + " " + settings.getDataString());
                break;
            case "request":
                permissionAnswered = new CountDownLatch(1);
                permissions.requestPermission(id);
                // Peeking first leaves dialog null when the request started no permission dialog,
                // and then nothing is answered.
                Intent dialog = shadowOf(activity).peekNextStartedActivityForResult() == null
                        ? null : shadowOf(activity).getNextStartedActivityForResult().intent;
                if (dialog != null) {
                    // A dialog needs the third field: "grant" grants, and any other word denies.
                    boolean grant = "grant".equals(call[2]);
                    String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    if (grant) {
                        // Granted at the application as well, so later checks see the permission
                        // as held.
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                    }
                    // One result per requested name, all carrying the same answer.
                    int[] results = new int[names.length];
                    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    // Delivers the answer the way the system's permission dialog result would
                    // arrive.
                    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                }
                ShadowLooper.idleMainLooper();
                // Waits at most one second for the callback.
                permissionAnswered.await(1, TimeUnit.SECONDS);
                break;
            default: System.out.println("  unknown permission call " + call[0]);
        }
    }

    /** vibrate:VibrationType id, or vibrate:a,b,c... for a pattern. */
    private void vibrate(String what) {
        // "0,100,50,100" becomes the pattern [0, 100, 50, 100] with repeat -1, played once; a
        // single number is a vibration type id.
        if (what.contains(",")) {
            VibrationGenerator.play(activity, Arrays.stream(what.split(",")).mapToLong(Long::parseLong).toArray(), -1);
        } else {
            VibrationGenerator.play(activity, Integer.parseInt(what));
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow Vibrator keeps the last pattern and repeat index it was given.
        System.out.println("  pattern " + Arrays.toString(shadowOf(vibrator).getPattern()) + ", repeat " + shadowOf(vibrator).getRepeat());
    }

    /**
     * speech:FILE, a raw 16-bit PCM file as the microphone, through the recognizer as Unity calls
     * it. Without -Dspeech.target, the Cloud Speech stand-in is started on a free port.
     */
    private void speech(String file) throws Exception {
        // The server is started only while the property is unset. The property then stays set, so
        // later speech calls reuse that one server, and an explicit -Dspeech.target is used as
        // given.
        if (System.getProperty("speech.target") == null) {
            System.setProperty("speech.target", "localhost:" + CloudSpeechServer.start(0).getPort());
        }
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch completed = new CountDownLatch(1);
        // The file plays once the stream is open.
        PcmMicrophone microphone = new PcmMicrophone(Files.readAllBytes(Paths.get(file)), started);
        ShadowAudioRecord.setSource(microphone);
        // Counters, because partial results and volume updates can be many and arrive from other
        // threads.
        final AtomicInteger partials = new AtomicInteger();
        final AtomicInteger volumes = new AtomicInteger();
        GoogleCloudSpeechRecognizer recognizer = new GoogleCloudSpeechRecognizer(activity, "en-US",
                new GoogleCloudSpeechRecognizer.CloudSpeechCallbackInterface() {
                    public void onRecognitionStart() { System.out.println("  start"); started.countDown(); }
                    // Only the first partial is printed; the rest are counted.
                    public void onPartialSpeechRecognized(String text) { if (partials.incrementAndGet() == 1) System.out.println("  first partial: " + text); }
                    public void onFinalSpeechRecognized(String text) { System.out.println("  final: " + text); }
                    public void onCompleted() { System.out.println("  completed"); completed.countDown(); }
                    public void onVolumeUpdated(float decibel) { volumes.incrementAndGet(); }
                    public void onError(String text, int code) { System.out.println("  error " + code + ": " + text); completed.countDown(); }
                });
        recognizer.shouldReportPartialResults = true;
        recognizer.startVoiceRecorder();
        // Stops once the whole file has been read, then waits for completion or an error, each
        // wait for at most 10 seconds.
        microphone.fed.await(10, TimeUnit.SECONDS);
        recognizer.stopVoiceRecorder();
        completed.await(10, TimeUnit.SECONDS);
        System.out.println("  partial results: " + partials + ", volume updates: " + volumes);
        recognizer.shutDownSpeech();
    }
}
