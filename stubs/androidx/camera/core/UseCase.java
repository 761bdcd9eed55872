/*
 * Stand-in for CameraX's UseCase (the CameraX the activity is written against is not served):
 * what Camera starts and stops, with the output file types that image and video capture share.
 */
package androidx.camera.core;

import android.net.Uri;
import android.util.Size;
import android.view.Surface;

import java.io.File;

public abstract class UseCase {
    private final Size targetResolution;
    private int targetRotation = Surface.ROTATION_0;

    UseCase(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    void start(Camera camera) {
    }

    void stop() {
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    /** The target resolution is portrait; a quarter turn swaps width and height. */
    Size getRotatedResolution() {
        return targetRotation % 2 == 0 ? targetResolution
                : new Size(targetResolution.getHeight(), targetResolution.getWidth());
    }

    public static final class OutputFileOptions {
        final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(File file) {
            this.savedUri = Uri.fromFile(file);
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }
}
