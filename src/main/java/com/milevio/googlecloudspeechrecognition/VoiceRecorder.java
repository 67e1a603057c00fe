/*
 * Captures mono 16-bit PCM from the microphone on a worker thread and passes each chunk, together
 * with a loudness figure, to a Callback. start opens an AudioRecord at the first candidate sample
 * rate that initializes, then launches ProcessVoice, which reads into one shared buffer while
 * holding this object's lock. stop interrupts that thread and, under the same lock, stops and
 * releases the AudioRecord, so a release never overlaps a read. A failed open is reported through
 * onVoiceError and leaves getSampleRate at 0.
 */
package com.milevio.googlecloudspeechrecognition;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class VoiceRecorder {

    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The order sets the preference: 16000 is tried first and 44100 last.
     */
    private static final int[] SAMPLE_RATE_CANDIDATES = new int[] { 16000, 11025, 22050, 44100 };

    public interface Callback {
        void onVoice(byte[] data, int size);
        void onVoiceError(String errorMessage);
        void onUpdateVolume(float decibel);
    }

    private final Callback mCallback;
    private AudioRecord mAudioRecord;
    private Thread mThread;
    /**
     * Sized to the minimum buffer size of the chosen rate, and reused for every read.
     */
    private byte[] mBuffer;

    public VoiceRecorder(Callback callback) {
        mCallback = callback;
    }

    public void start() {
        Log.d("ANDROID","Voice recorder start");
        // Try to create a new recording session.
        mAudioRecord = createAudioRecord();
        if (mAudioRecord == null) {
            Log.d("ANDROID","Voice recorder cannot instantiate");
            // No worker thread is started, and the error is delivered on the thread that called
            // start.
            mCallback.onVoiceError("Cannot instantiate VoiceRecorder");
            return;
        }
        // Start recording.
        mAudioRecord.startRecording();
        // Start processing the captured audio.
        mThread = new Thread(new ProcessVoice());
        mThread.start();
    }

    public void stop() {
        Log.d("ANDROID","Voice recorder stop");
        if (mThread != null) {
            // The worker checks for interruption only before each read, so a read already under
            // way finishes first; the lock holds the release back until it has.
            mThread.interrupt();
            mThread = null;
        }
        synchronized (this) {
            if (mAudioRecord != null) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
            mBuffer = null;
        }
    }

    /**
     * Gives the rate that actually opened. It returns 0 before start, after a failed open, and
     * after stop.
     */
    public int getSampleRate() {
        if (mAudioRecord != null) {
            return mAudioRecord.getSampleRate();
        }
        return 0;
    }

    private AudioRecord createAudioRecord() {
        // The first rate that gives a valid buffer size and an initialized recorder wins. For
        // example, if 16000 returns ERROR_BAD_VALUE, 11025 is tried next.
        for (int sampleRate : SAMPLE_RATE_CANDIDATES) {
            final int sizeInBytes = AudioRecord.getMinBufferSize(sampleRate, CHANNEL, ENCODING);
            if(sizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
                continue;
            }
            final AudioRecord audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    CHANNEL,
                    ENCODING,
                    sizeInBytes);
            if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                // As a side effect, this sets the shared buffer to the same minimum size passed to
                // the recorder.
                mBuffer = new byte[sizeInBytes];
                return audioRecord;
            } else {
                // A recorder that failed to initialize is released so it does not keep its native
                // resources.
                audioRecord.release();
            }
        }
        return null;
    }

    private class ProcessVoice implements Runnable {
        @Override
        public void run() {
            while (true) {
                synchronized (VoiceRecorder.this) {
                    if(Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    // The read happens while holding the lock, so stop cannot release the recorder
                    // in the middle of it.
                    final int size = mAudioRecord.read(mBuffer, 0, mBuffer.length);
                    // An error code or an empty read is no audio.
                    if (size <= 0) {
                        // Looping back re-checks the interrupt flag before the next read.
                        continue;
                    }
                    // The same array is refilled on the next read, so a receiver that keeps the
                    // data must copy it before returning. Only the first size bytes are valid.
                    mCallback.onVoice(mBuffer, size);

                    float decibel = computeDecibels(mBuffer, size);

                    mCallback.onUpdateVolume(decibel);
                }
            }
        }
        /**
         * Each byte is squared as a signed value and summed over size bytes. For example, if every
         * byte is 10, the mean square is 100, its root is 10, and 90 + 20 × 1 gives 110. An
         * all-zero chunk gives log10(0), which is negative infinity. A null array gives 40.
         */
        private float computeDecibels(byte[] data, int size){
            float sum, decibels;
            if(data == null){
                decibels = 40;
            }
            else {
                sum = 0;
                for(int i = 0; i < size; i++) {
                    sum += data[i]*data[i];
                }

                // RMS of the samples, shifted to a positive decibel range
                decibels = (float) (90 + 20*Math.log10(Math.sqrt(sum/size)));
            }
            return decibels;
        }
    }

}
