/*
 * Stand-in for CameraX's Preview (the CameraX the activity is written against is not served): when
 * the camera starts, it asks its SurfaceProvider for a surface at the camera's largest preview
 * size of the target aspect ratio.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class Preview extends UseCase {
    private final int aspectRatio;
    private SurfaceProvider surfaceProvider;
    private SurfaceRequest surfaceRequest;

    private Preview(int aspectRatio) {
        super(null);
        this.aspectRatio = aspectRatio;
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    void start(Camera camera) {
        int width = aspectRatio == AspectRatio.RATIO_4_3 ? 4 : 16;
        int height = aspectRatio == AspectRatio.RATIO_4_3 ? 3 : 9;
        Size size = Collections.max(Arrays.asList(camera.getPreviewSizes()),
                Comparator.comparing((Size s) -> s.getWidth() * height == s.getHeight() * width)
                        .thenComparingInt(s -> s.getWidth() * s.getHeight()));
        surfaceRequest = new SurfaceRequest(size);
        surfaceProvider.onSurfaceRequested(surfaceRequest);
    }

    @Override
    void stop() {
        surfaceRequest.release();
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest surfaceRequest);
    }

    public static final class Builder {
        private int aspectRatio = AspectRatio.RATIO_4_3;

        public Builder setTargetAspectRatio(int aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public Preview build() {
            return new Preview(aspectRatio);
        }
    }
}
