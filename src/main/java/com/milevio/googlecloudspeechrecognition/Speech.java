/*
 * Streams 16-bit linear PCM to the Cloud Speech-to-Text StreamingRecognize call over gRPC and
 * relays each transcript to registered listeners. startRecognizing opens the call and sends the
 * configuration first, recognize sends audio chunks, and finishRecognizing half-closes the call;
 * the response observer reports results, completion and errors. The requests field is shared with
 * gRPC's callback threads, is guarded by the Speech monitor, and is null whenever no stream is
 * open.
 */
package com.milevio.googlecloudspeechrecognition;

import android.content.Context;

import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.okhttp.OkHttpChannelBuilder;
import io.grpc.stub.StreamObserver;

/**
 * Client of Cloud Speech-to-Text v1 StreamingRecognize. The system property speech.target
 * (host:port) points it at a plaintext server instead of Google's service.
 */
public class Speech {

    /**
     * onStart runs on the thread that calls startRecognizing; the other three come from the
     * response observer, on gRPC's threads.
     */
    public interface Listener {
        void onSpeechRecognized(String text, boolean isFinal);
        void onRecognitionComplete();
        void onError(int errorCode, String errorMessage);
        void onStart();
    }

    public String languageCode;

    /**
     * Copy-on-write, so each dispatch loop iterates a snapshot even while listeners are added or
     * removed.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ManagedChannel channel;
    private final SpeechGrpc.SpeechStub api;
    private StreamObserver<StreamingRecognizeRequest> requests;

    public Speech(Context context) {
        String target = System.getProperty("speech.target");
        // With no property the channel uses TLS to the public endpoint; a value such as
        // localhost:50051 is reached without TLS.
        channel = target == null
                ? OkHttpChannelBuilder.forTarget("speech.googleapis.com:443").build()
                : OkHttpChannelBuilder.forTarget(target).usePlaintext().build();
        api = SpeechGrpc.newStub(channel);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized void startRecognizing(int sampleRate) {
        requests = api.streamingRecognize(responseObserver);
        // StreamingRecognize takes the config alone in the first message. Interim results make the
        // server also send results whose isFinal is false.
        requests.onNext(StreamingRecognizeRequest.newBuilder()
                .setStreamingConfig(StreamingRecognitionConfig.newBuilder()
                        .setConfig(RecognitionConfig.newBuilder()
                                .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                                .setSampleRateHertz(sampleRate)
                                .setLanguageCode(languageCode))
                        .setInterimResults(true))
                .build());
        for (Listener listener : listeners) {
            listener.onStart();
        }
    }

    /** Audio fed while no stream is open, or a failed read (size 0 or less), is dropped. */
    public synchronized void recognize(byte[] data, int size) {
        if (requests != null && size > 0) {
            // Copies only the first size bytes: a 4096-byte buffer with size 1600 sends 1600
            // bytes.
            requests.onNext(StreamingRecognizeRequest.newBuilder()
                    .setAudioContent(ByteString.copyFrom(data, 0, size)).build());
        }
    }

    public synchronized void finishRecognizing() {
        if (requests != null) {
            // This half-closes the call, so final results and onCompleted can still arrive.
            // Clearing the field makes later audio drop and a second finish a no-op.
            requests.onCompleted();
            requests = null;
        }
    }

    public void shutDownSpeech() {
        channel.shutdownNow();
    }

    private final StreamObserver<StreamingRecognizeResponse> responseObserver = new StreamObserver<StreamingRecognizeResponse>() {
        @Override
        public void onNext(StreamingRecognizeResponse response) {
            for (StreamingRecognitionResult result : response.getResultsList()) {
                String text = result.getAlternativesCount() > 0 ? result.getAlternatives(0).getTranscript() : "";
                for (Listener listener : listeners) {
                    listener.onSpeechRecognized(text, result.getIsFinal());
                }
            }
        }

        @Override
        public void onError(Throwable t) {
            // Same monitor as recognize, so the clear cannot interleave with a send.
            synchronized (Speech.this) {
                requests = null;
            }
            // Listeners get the numeric gRPC code, for example 3 for INVALID_ARGUMENT, and a
            // description that may be null.
            Status status = Status.fromThrowable(t);
            for (Listener listener : listeners) {
                listener.onError(status.getCode().value(), status.getDescription());
            }
        }

        @Override
        public void onCompleted() {
            for (Listener listener : listeners) {
                listener.onRecognitionComplete();
            }
        }
    };
}
