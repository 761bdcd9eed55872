package com.lanrelix.cameraPlus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the hybrid-app engine and the phone around the module.
 * <pre>mvn -B test -Dtest=OpenCameraExample -Dparams='{"seconds":3}' -Dtaps=capture,record,wait:4,record,close</pre>
 * The engine makes the module on a page, calls openCamera with the JS params, prints every callback
 * and closes the page at the end. The phone has a back and a front camera, an accelerometer and a
 * magnetometer; it opens the screen that the module started, answers the permission dialog
 * (granted, unless the taps begin with deny) and plays the taps: capture, record, close (the
 * buttons), wait:N (N seconds pass), turn:landscape and turn:portrait.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenCameraExample {
    final List<String> callbacks = new ArrayList<>();
    Activity page;
    CameraPlus module;
    CameraPlusActivity screen;
    /** The phone's cameras by lens facing, their ids "0", "1", ... */
    int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
    private Sensor accelerometer;

    @Test
    public void run() throws JSONException, IOException {
        openCamera(System.getProperty("params", "{}"));
        play(System.getProperty("taps", "capture,close").split(","));
        closePage();
    }

    /** The page's JavaScript calls openCamera(params, callback). */
    void openCamera(String params) throws JSONException {
        if (page == null) {
            setUpPhone();
            page = Robolectric.buildActivity(Activity.class).setup().get();
            module = new CameraPlus(new UZWebView(page));
        }
        module.jsmethod_openCamera(new UZModuleContext(new JSONObject(params), (ret, delete) -> {
            System.out.println("callback: " + ret);
            callbacks.add(ret.toString());
        }));
    }

    private void setUpPhone() {
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        for (int id = 0; id < facings.length; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[id]);
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder()
                            .addOutputSize(new Size(1920, 1080))
                            .addOutputSize(new Size(1440, 1080))
                            .addOutputSize(new Size(640, 480))
                            .build());
            shadowOf(cameraManager).addCamera(String.valueOf(id), characteristics);
        }
        SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** Opens the screen that the module started, then plays the taps on it. */
    void play(String... taps) {
        Intent intent = shadowOf(page).getNextStartedActivity();
        ActivityController<CameraPlusActivity> controller = Robolectric.buildActivity(CameraPlusActivity.class, intent).create();
        screen = controller.get();
        controller.start().resume().visible();
        // The first draw gives the preview its SurfaceTexture.
        TextureView preview = screen.findViewById(R.id.preview_view);
        preview.setSurfaceTexture(new SurfaceTexture(0));
        if (preview.getSurfaceTextureListener() != null) {
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
        }
        int toasts = ShadowToast.shownToastCount();
        answerPermissionDialog(taps.length == 0 || !taps[0].equals("deny"));
        printToast(toasts);
        for (String tap : taps) {
            tap(tap);
        }
        System.out.println("screen: " + (screen.isFinishing() ? "closed" : "open"));
    }

    void tap(String tap) {
        int toasts = ShadowToast.shownToastCount();
        if (tap.startsWith("wait:")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(tap.substring(5))));
        } else if (tap.startsWith("turn:")) {
            tilt(tap.equals("turn:landscape") ? 9.8f : 0f, tap.equals("turn:landscape") ? 0f : 9.8f);
            System.out.println("capture button and red-dot bar at " + screen.findViewById(R.id.capture_button).getRotation()
                    + " and " + screen.findViewById(R.id.redDotLinearLayout).getRotation() + " degrees");
        } else if (!tap.equals("deny")) {
            int id = tap.equals("capture") ? R.id.capture_button : tap.equals("record") ? R.id.record_button : R.id.closeButton;
            screen.findViewById(id).performClick();
        }
        settle();
        printToast(toasts);
    }

    private static void printToast(int before) {
        if (ShadowToast.shownToastCount() > before) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void answerPermissionDialog(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(screen).getNextStartedActivity(); // the dialog
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** The accelerometer reads x and y (m/s²). */
    void tilt(float x, float y) {
        SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 9.8f}).build());
    }

    /** Waits until ffmpeg has finished and every result has reached the main thread. */
    static void settle() {
        do {
            ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.MINUTES);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!ForkJoinPool.commonPool().isQuiescent());
    }

    /** The page closes; with -Dout=DIR what the screen saved is kept there. */
    void closePage() throws IOException {
        settle();
        module.onClean();
        String out = System.getProperty("out");
        if (out != null) {
            Files.createDirectories(Paths.get(out));
            for (File file : RuntimeEnvironment.getApplication().getExternalFilesDir(null).listFiles()) {
                Files.copy(file.toPath(), Paths.get(out, file.getName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
