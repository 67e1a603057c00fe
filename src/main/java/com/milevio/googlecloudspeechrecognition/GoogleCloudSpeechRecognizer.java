/*
 * Connects microphone capture to a speech engine and reports results through one callback
 * interface. The constructor builds a Speech object and attaches mSpeechListener.
 * startVoiceRecorder then opens a new VoiceRecorder, whose audio chunks pass through
 * mVoiceCallback into Speech.recognize, while volume readings and recorder errors go straight to
 * the caller. Recognized text comes back through mSpeechListener, which builds finalConcatText and
 * hands it over when Speech reports completion. stopVoiceRecorder ends capture and asks Speech to
 * finish, and shutDownSpeech also detaches the listener and drops the Speech object.
 */
package com.milevio.googlecloudspeechrecognition;

import android.content.Context;
import android.util.Log;

public class GoogleCloudSpeechRecognizer {

    public interface CloudSpeechCallbackInterface {
        // Called when start recognizing the speech
        void onRecognitionStart();

        // Called when some partial output is transcripted
        void onPartialSpeechRecognized(String text);

        // Called with the final text transcribed
        void onFinalSpeechRecognized(String text);

        // Called when completed the recognition
        void onCompleted();

        // Called with the volume along the recording time
        void onVolumeUpdated(float decibel);

        // Called if it's happened some kind of error
        void onError(String text, int errorcode);
    }

    /**
     * Copied into the Speech object only in startVoiceRecorder, so a change takes effect on the
     * next start.
     */
    public String language = "en-US";
    public boolean shouldReportPartialResults = false;
    private Context mContext;
    private CloudSpeechCallbackInterface callback;
    private Speech mSpeech;
    private VoiceRecorder mVoiceRecorder;
    private boolean hadVoice = false;
    private String finalConcatText = "";


    public GoogleCloudSpeechRecognizer(Context context, String recLanguage,
                                       CloudSpeechCallbackInterface eCallback) {
        language = recLanguage;
        callback = eCallback;
        mContext = context;
        mSpeech = new Speech(mContext);
        Log.i("Ciob", "Constructor called");
        attachSpeechListener();
        Log.i("Ciob", "Speech Listener Attached");
    }

    public void startVoiceRecorder(){

        mSpeech.languageCode = language;
        // Reset on each start so that text from an earlier session does not carry into this
        // session's final result.
        hadVoice = false;
        finalConcatText = "";
        Log.d("ANDROID","GCS start");
        // A recorder that is still running is stopped and released first, so this object never
        // holds two open recorders.
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
            mVoiceRecorder = null;
        }
        mVoiceRecorder = new VoiceRecorder(mVoiceCallback);
        mVoiceRecorder.start();
        // The rate is read after start() because it depends on which candidate rate opened. It is
        // 0 if no session opened, and then the recorder has already reported its error.
        if (mVoiceRecorder.getSampleRate() != 0) {
            mSpeech.startRecognizing(mVoiceRecorder.getSampleRate());
        }
    }

    public void stopVoiceRecorder() {
        Log.d("ANDROID","GCS stop");
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
            mVoiceRecorder = null;
        }
        // Called even when no recorder was running, so Speech is always asked to finish.
        mSpeech.finishRecognizing();
    }

    public void cancelVoiceRecorder() {
        Log.d("ANDROID","GCS cancel");
        // Capture stops, but Speech is not asked to finish and the reference is kept. The next
        // start calls stop on it again, which finds nothing left to release.
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
        }
    }

    /**
     * onVoice and onUpdateVolume run on the recorder's worker thread. onVoiceError runs inside
     * VoiceRecorder.start, on the thread that called startVoiceRecorder.
     */
    public final VoiceRecorder.Callback mVoiceCallback = new VoiceRecorder.Callback() {
        @Override
        public void onVoice(byte[] data, int size) {
            // mSpeech is null after shutDownSpeech, and any chunk that arrives then is dropped.
            if (mSpeech != null) {
                mSpeech.recognize(data, size);
            }
        }
        @Override
        public void onVoiceError(String errorMessage) {
            // Recorder errors reach the caller with the fixed code 507. Because this happens
            // inside start(), getSampleRate then returns 0 and startRecognizing is skipped.
            callback.onError(errorMessage,507);
            mSpeech.finishRecognizing();
        }
        @Override
        public void onUpdateVolume(float decibel) {
            callback.onVolumeUpdated(decibel);
        }
    };

    public final Speech.Listener mSpeechListener = new Speech.Listener() {
        @Override
        public void onSpeechRecognized(String text, boolean isFinal) {
            hadVoice = true;
            // In partial mode, final pieces are appended and each interim piece is shown after
            // them. For example, a final "hello " followed by an interim "wor" reports "hello
            // wor".
            if (shouldReportPartialResults) {
                if (isFinal) {
                    finalConcatText += text;
                    callback.onPartialSpeechRecognized(finalConcatText);
                } else {
                    callback.onPartialSpeechRecognized(finalConcatText + text);
                }
            } else {
                // Without partial mode, each result replaces the text. The last one received
                // before completion is reported, whether it was final or not.
                finalConcatText = text;
            }
        }
        @Override
        public void onRecognitionComplete() {
            callback.onFinalSpeechRecognized(finalConcatText);
            callback.onCompleted();
        }
        @Override
        public void onError(int errorCode, String errorMessage) {
            callback.onError(errorMessage,errorCode);
        }
        @Override
        public void onStart() {
            callback.onRecognitionStart();
        }
    };

    private void removeSpeechListener() {
        mSpeech.removeListener(mSpeechListener);
    }

    private void attachSpeechListener() {
        mSpeech.addListener(mSpeechListener);
    }

    /**
     * The recorder is stopped before the listener is removed, so no new audio reaches Speech while
     * it shuts down.
     */
    public void shutDownSpeech() {
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
            mVoiceRecorder = null;
        }
        removeSpeechListener();
        Log.i("Ciob", "Speech Listener Removed");
        mSpeech.shutDownSpeech();
        mSpeech = null;
        Log.i("Ciob", "Shutdown called");
    }
}
