/*
 * Stand-in for CameraX's VideoCapture (the CameraX the activity is written against is not served,
 * and there is no camera here): a recording lasts from startRecording to stopRecording on
 * Android's clock, then is written as an MP4 of the camera's scene, with a tone as its sound, at
 * the target resolution, rotation and bit rate.
 */
package androidx.camera.core;

import android.os.SystemClock;
import android.util.Size;

import java.util.concurrent.Executor;

public class VideoCapture extends UseCase {
    private static final int ERROR_ENCODER = 1;

    private final int bitRate;
    private long startedAt;
    private OutputFileOptions options;
    private Executor executor;
    private OnVideoSavedCallback callback;

    private VideoCapture(Size targetResolution, int bitRate) {
        super(targetResolution);
        this.bitRate = bitRate;
    }

    public void startRecording(OutputFileOptions options, Executor executor, OnVideoSavedCallback callback) {
        this.startedAt = SystemClock.elapsedRealtime();
        this.options = options;
        this.executor = executor;
        this.callback = callback;
    }

    public void stopRecording() {
        long millis = SystemClock.elapsedRealtime() - startedAt;
        OutputFileOptions options = this.options;
        OnVideoSavedCallback callback = this.callback;
        Camera.shoot(getRotatedResolution(), executor, error -> {
            if (error == null) {
                callback.onVideoSaved(new OutputFileResults(options.file));
            } else {
                callback.onError(ERROR_ENCODER, error, null);
            }
        }, "-f", "lavfi", "-i", "sine", "-t", String.valueOf(millis / 1000.0), "-b:v", String.valueOf(bitRate),
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", options.file.getPath());
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }

    public static final class Builder {
        private Size targetResolution;
        private int bitRate;

        public Builder setBitRate(int bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public Builder setTargetResolution(Size targetResolution) {
            this.targetResolution = targetResolution;
            return this;
        }

        public VideoCapture build() {
            return new VideoCapture(targetResolution, bitRate);
        }
    }
}
