package com.milevio.googlecloudspeechrecognition;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.CountDownLatch;

/**
 * The microphone for Robolectric's AudioRecord: plays the given 16-bit PCM once started counts
 * down, then waits as a blocking read would, until the recorder is stopped.
 */
public class PcmMicrophone implements ShadowAudioRecord.AudioRecordSource {

    /** Counts down once all the audio was read. */
    public final CountDownLatch fed = new CountDownLatch(1);
    private final byte[] audio;
    private final CountDownLatch started;
    private int position;

    public PcmMicrophone(byte[] audio, CountDownLatch started) {
        this.audio = audio;
        this.started = started;
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        try {
            started.await();
            int count = Math.min(size, audio.length - position);
            if (count == 0) {
                fed.countDown();
                Thread.sleep(Long.MAX_VALUE);
            }
            System.arraycopy(audio, position, data, offset, count);
            position += count;
            return count;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }
}
