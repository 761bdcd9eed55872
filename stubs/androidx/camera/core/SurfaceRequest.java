/*
 * Stand-in for CameraX's SurfaceRequest (the CameraX the activity is written against is not
 * served): the preview's request for a surface at the camera's resolution.
 */
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class SurfaceRequest {
    private final Size resolution;
    private Surface surface;
    private Executor executor;
    private Consumer<Surface> releaseListener;

    SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    /** releaseListener gets the surface on executor once the camera no longer uses it. */
    public void provideSurface(Surface surface, Executor executor, Consumer<Surface> releaseListener) {
        this.surface = surface;
        this.executor = executor;
        this.releaseListener = releaseListener;
    }

    void release() {
        if (surface != null) {
            executor.execute(() -> releaseListener.accept(surface));
        }
    }
}
