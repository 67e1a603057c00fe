/*
 * Exercises GoogleCloudSpeechRecognizer and VoiceRecorder under Robolectric against a
 * CloudSpeechServer started in-process on a free port. Each test gets a fresh server and a
 * recognizer whose callback appends one event string per call. Its started latch counts down on
 * recognition start and done on completion or error. The tests wait on these latches because the
 * callbacks come from recorder and gRPC threads. Some tests call mSpeechListener and
 * mVoiceCallback directly to feed the recognizer without audio.
 */
package com.milevio.googlecloudspeechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.Uninterruptibles;

import cloudspeech.CloudSpeechServer;
import io.grpc.Server;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudSpeechRecognizerTest {

    private Server server;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch done = new CountDownLatch(1);
    private GoogleCloudSpeechRecognizer recognizer;

    @Before
    public void start() throws Exception {
        server = CloudSpeechServer.start(0);
        // Set before anything builds a Speech, whose constructor reads the property and then
        // connects to this server without TLS.
        System.setProperty("speech.target", "localhost:" + server.getPort());
        recognizer = new GoogleCloudSpeechRecognizer(RuntimeEnvironment.getApplication(), "fr-FR",
                new GoogleCloudSpeechRecognizer.CloudSpeechCallbackInterface() {
                    public void onRecognitionStart() { events.add("start"); started.countDown(); }
                    public void onPartialSpeechRecognized(String text) { events.add("partial " + text); }
                    public void onFinalSpeechRecognized(String text) { events.add("final " + text); }
                    public void onCompleted() { events.add("completed"); done.countDown(); }
                    public void onVolumeUpdated(float decibel) { events.add("volume"); }
                    public void onError(String text, int code) { events.add("error " + code); done.countDown(); }
                });
    }

    @After
    public void stop() {
        recognizer.shutDownSpeech();
        server.shutdownNow();
    }

    @Test
    public void microphoneAudioBecomesText() throws Exception {
        // A second of 16 kHz audio once the stream is open, then a microphone that waits until stopped.
        PcmMicrophone microphone = new PcmMicrophone(new byte[32000], started);
        ShadowAudioRecord.setSource(microphone);
        recognizer.startVoiceRecorder();
        // fed counts down when the microphone runs out, so all the audio has been read before
        // stopping.
        assertTrue(microphone.fed.await(10, TimeUnit.SECONDS));
        recognizer.stopVoiceRecorder();
        recognizer.cancelVoiceRecorder();
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertTrue(events.contains("start"));
        assertTrue(events.contains("volume"));
        // Only the last two events are pinned, because interim results and volume updates come in
        // a number that depends on timing.
        assertEquals(List.of("final 1000 ms", "completed"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void stopWaitsForTheReadUnderWay() throws Exception {
        // reading fires when the recorder's read starts, and go holds that read until released.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        // A microphone read that, like a real one, completes its buffer even when interrupted.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reading.countDown();
                Uninterruptibles.awaitUninterruptibly(go);
                return size;
            }
        });
        List<byte[]> voiced = new CopyOnWriteArrayList<>();
        VoiceRecorder recorder = new VoiceRecorder(new VoiceRecorder.Callback() {
            public void onVoice(byte[] data, int size) { voiced.add(data); }
            public void onVoiceError(String errorMessage) { }
            public void onUpdateVolume(float decibel) { }
        });
        recorder.start();
        reading.await();
        Thread stopper = new Thread(recorder::stop);
        stopper.start();
        // Waits until the stopper is BLOCKED, waiting for a lock the reading thread holds. This
        // makes sure stop was called mid-read before the read is let finish.
        while (stopper.isAlive() && stopper.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        go.countDown();
        stopper.join();
        // The read under way still reaches onVoice exactly once, and nothing is read after stop.
        assertEquals(1, voiced.size());
        assertNotNull(voiced.get(0));
    }

    @Test
    public void partialResultsAccumulateFinalSegmentsOnlyWhenAsked() {
        recognizer.shouldReportPartialResults = true;
        // Trace with partial reporting: final "Hello " starts the text, interim "wor" shows as
        // "Hello wor", and final "world" extends it to "Hello world". Completion then reports that
        // text as final.
        recognizer.mSpeechListener.onSpeechRecognized("Hello ", true);
        recognizer.mSpeechListener.onSpeechRecognized("wor", false);
        recognizer.mSpeechListener.onSpeechRecognized("world", true);
        recognizer.mSpeechListener.onRecognitionComplete();
        // Completion resets the text, so the Bon/jour round does not carry "Hello world". Without
        // partial reporting, only the last text received, "jour", is reported on completion.
        recognizer.shouldReportPartialResults = false;
        recognizer.mSpeechListener.onSpeechRecognized("Bon", true);
        recognizer.mSpeechListener.onSpeechRecognized("jour", false);
        recognizer.mSpeechListener.onRecognitionComplete();
        assertEquals(List.of("partial Hello ", "partial Hello wor", "partial Hello world", "final Hello world",
                "completed", "final jour", "completed"), events);
    }

    @Test
    public void recorderAndServerErrorsReachTheCallback() throws Exception {
        recognizer.mVoiceCallback.onVoiceError("Cannot instantiate VoiceRecorder");
        assertEquals(List.of("error 507"), events);

        // With no sample rate the service refuses the stream.
        Speech speech = new Speech(RuntimeEnvironment.getApplication());
        speech.languageCode = "fr-FR";
        speech.addListener(recognizer.mSpeechListener);
        speech.startRecognizing(0);
        // Polls up to 200 × 50 ms, that is 10 s, until three events have arrived.
        for (int i = 0; i < 200 && events.size() < 3; i++) {
            Thread.sleep(50);
        }
        // "start" precedes the error because startRecognizing calls onStart itself, before the
        // server answers.
        assertEquals(List.of("error 507", "start", "error 3"), events);
        speech.shutDownSpeech();
    }
}
