/*
 * Stand-in for CameraX's Camera and for the camera device itself (the CameraX the activity is
 * written against is not served, and there is no camera here). It opens the phone's camera that
 * the selector names from CameraManager, starts its use cases when its lifecycle owner starts and
 * stops them when it stops. Its scene is ffmpeg's test pattern, filmed by Debian's ffmpeg.
 */
package androidx.camera.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class Camera implements LifecycleEventObserver {
    private final StreamConfigurationMap streamConfigurationMap;
    private final UseCase[] useCases;

    public Camera(Context context, CameraSelector selector, UseCase... useCases) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        StreamConfigurationMap found = null;
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                if (Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING), selector.lensFacing)) {
                    found = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    break;
                }
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        if (found == null) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        this.streamConfigurationMap = found;
        this.useCases = useCases;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        for (UseCase useCase : useCases) {
            if (event == Lifecycle.Event.ON_START) {
                useCase.start(this);
            } else if (event == Lifecycle.Event.ON_STOP) {
                useCase.stop();
            }
        }
    }

    Size[] getPreviewSizes() {
        return streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
    }

    /**
     * Films the scene at size with ffmpeg, the output given by outputArguments, then calls done on
     * executor with null, or with ffmpeg's message when it failed.
     */
    static void shoot(Size size, Executor executor, Consumer<String> done, String... outputArguments) {
        List<String> arguments = new ArrayList<>(Arrays.asList("-y", "-f", "lavfi", "-i",
                "testsrc=size=" + size.getWidth() + "x" + size.getHeight() + ":rate=30"));
        arguments.addAll(Arrays.asList(outputArguments));
        FFmpegKit.executeWithArgumentsAsync(arguments.toArray(new String[0]), session ->
                executor.execute(() -> done.accept(ReturnCode.isSuccess(session.getReturnCode())
                        ? null : session.getFailStackTrace())));
    }
}
