/*
 * Stand-in for CameraX's ImageCapture (the CameraX the activity is written against is not served,
 * and there is no camera here): takePicture writes a JPEG of the camera's scene at the target
 * resolution and rotation.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    private ImageCapture(Size targetResolution) {
        super(targetResolution);
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        Camera.shoot(getRotatedResolution(), executor, error -> {
            if (error == null) {
                callback.onImageSaved(new OutputFileResults(options.file));
            } else {
                callback.onError(new ImageCaptureException(error));
            }
        }, "-frames:v", "1", "-update", "1", options.file.getPath());
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class Builder {
        private Size targetResolution;

        public Builder setTargetResolution(Size targetResolution) {
            this.targetResolution = targetResolution;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(targetResolution);
        }
    }
}
