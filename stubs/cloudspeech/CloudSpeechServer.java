// Stand-in for Google's Cloud Speech-to-Text service (a server that can't be had here): a plaintext
// StreamingRecognize server whose text is the length of the audio it received, in milliseconds.
// Start: java cloudspeech.CloudSpeechServer <port>
package cloudspeech;

import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;

import java.io.IOException;

import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.stub.StreamObserver;

public class CloudSpeechServer extends SpeechGrpc.SpeechImplBase {

    public static Server start(int port) throws IOException {
        return OkHttpServerBuilder.forPort(port, InsecureServerCredentials.create())
                .addService(new CloudSpeechServer()).build().start();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.parseInt(args[0]));
        System.out.println("Cloud Speech stand-in listening on port " + server.getPort());
        server.awaitTermination();
    }

    @Override
    public StreamObserver<StreamingRecognizeRequest> streamingRecognize(final StreamObserver<StreamingRecognizeResponse> responses) {
        return new StreamObserver<StreamingRecognizeRequest>() {
            private int sampleRate;
            private long bytes;
            private boolean failed;

            @Override
            public void onNext(StreamingRecognizeRequest request) {
                if (failed) {
                    return;
                }
                // Google's service needs the config in the first message only. This stub takes
                // audio before any config, reporting 0 ms, and lets a later config change the
                // rate.
                if (request.hasStreamingConfig()) {
                    sampleRate = request.getStreamingConfig().getConfig().getSampleRateHertz();
                    if (sampleRate <= 0) {
                        failed = true;
                        responses.onError(Status.INVALID_ARGUMENT
                                .withDescription("sample rate must be positive").asRuntimeException());
                    }
                    return;
                }
                bytes += request.getAudioContent().size();
                // A result is sent for every audio chunk, while the real service sends interim
                // results only when interim_results is set.
                responses.onNext(result(false));
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
                if (!failed) {
                    responses.onNext(result(true));
                    responses.onCompleted();
                }
            }

            /** 16-bit mono samples: two bytes a sample. */
            private StreamingRecognizeResponse result(boolean isFinal) {
                long millis = sampleRate > 0 ? bytes / 2 * 1000 / sampleRate : 0;
                return StreamingRecognizeResponse.newBuilder()
                        .addResults(StreamingRecognitionResult.newBuilder()
                                .setIsFinal(isFinal)
                                .addAlternatives(SpeechRecognitionAlternative.newBuilder()
                                        .setTranscript(millis + " ms")))
                        .build();
            }
        };
    }
}
