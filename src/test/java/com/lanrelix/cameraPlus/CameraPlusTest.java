/*
 * Runs the camera module end to end through OpenCameraExample. Each test calls openCamera with
 * JSON params, then play and tap on the screen that was started, then reads the JSON results that
 * were recorded in callbacks in the order they arrived. Photo and video files are checked with the
 * ffprobe and ffmpeg programs run as external processes, so both must be on the PATH. JUnit builds
 * a new instance for each test, so each test starts with a new example, no page yet and an empty
 * callbacks list.
 */
package com.lanrelix.cameraPlus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCharacteristics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.ImageCapture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The jobs, run as the engine and the phone of OpenCameraExample run them. */
@RunWith(RobolectricTestRunner.class)
public class CameraPlusTest {
    private final OpenCameraExample example = new OpenCameraExample();

    /** The JSON that the screen sent in the page's callback number i. */
    private JSONObject result(int i) throws Exception {
        // Each callback looks like {"result":"{...}"}, with the result held as a JSON string
        // inside JSON. It is parsed twice, as the exact string checked in
        // closeReturnsAnEmptyListWhenNothingWasTaken shows.
        return new JSONObject(new JSONObject(example.callbacks.get(i)).getString("result"));
    }

    /** ffprobe's "width,height" of a picture or video and, for a video, its length in seconds. */
    private static String[] probe(String path) throws Exception {
        // csv=p=0 prints "width,height" for the first video stream and then, for a video, the
        // duration. Splitting on whitespace gives, for example, ["720,1280", "4.000000"], so index
        // 0 is always the size.
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:format=duration", "-of", "csv=p=0", path).start();
        return new String(ffprobe.getInputStream().readAllBytes()).trim().split("\\s+");
    }

    /** How far the bottom-left corners of two videos' first frames differ, on average, from 0 to 255. */
    private static double cornerDifference(String video, String other) throws Exception {
        // The filter takes the pixel difference of the two inputs' frames and keeps a 200x40 strip
        // that starts at the left edge, 60 px above the bottom. It then prints that strip's
        // average luma. The stats go to stderr, which is merged into the stream read here.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-i", video, "-i", other, "-filter_complex",
                "blend=all_mode=difference,crop=200:40:0:ih-60,signalstats,metadata=print:key=lavfi.signalstats.YAVG",
                "-frames:v", "1", "-f", "null", "-").redirectErrorStream(true).start();
        Matcher mean = Pattern.compile("YAVG=([0-9.]+)").matcher(new String(ffmpeg.getInputStream().readAllBytes()));
        // If ffmpeg prints no YAVG line, for example because an input can't be opened, this fails
        // instead of returning a number.
        assertTrue(mean.find());
        return Double.parseDouble(mean.group(1));
    }

    @Test
    public void openCameraHandsTheParamsOnAndEachResultToOneCallbackUntilThePageCloses() throws Exception {
        // The JS key "autoback" arrives as the intent extra "autoBack", as the check below shows.
        String params = "{\"autoback\":true,\"seconds\":5,\"imgResolution\":\"720p\",\"videoResolution\":\"1080p\",\"watermarker\":\"W\"}";
        example.openCamera(params);
        Intent intent = shadowOf(example.page).peekNextStartedActivity();
        assertEquals(CameraPlusActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("autoBack", false));
        assertEquals(5, intent.getIntExtra("seconds", 0));
        assertEquals("720p", intent.getStringExtra("imgResolution"));
        assertEquals("1080p", intent.getStringExtra("videoResolution"));
        assertEquals("W", intent.getStringExtra("watermarker"));

        // The second openCamera queues a second screen. play takes the first one, and its single
        // close still produces exactly one callback.
        example.openCamera(params);
        example.play("close");
        assertEquals(1, example.callbacks.size());

        // After closePage, the queued second screen is opened and closed, and no further callback
        // arrives.
        example.closePage();
        example.play("close");
        assertEquals(1, example.callbacks.size());
    }

    @Test
    public void theScreenOpensWithA4To3PreviewAndTheCameraBound() throws Exception {
        // With only a back camera, it is the only camera with id "0".
        example.facings = new int[]{CameraCharacteristics.LENS_FACING_BACK};
        // This first run asks for permission, and play grants it.
        example.openCamera("{}");
        example.play("close");
        // Permission is granted now, so the camera asks for the preview's surface before the first draw.
        example.openCamera("{}");
        example.play("capture");
        ViewGroup.LayoutParams preview = example.screen.findViewById(R.id.preview_view).getLayoutParams();
        int screenWidth = example.screen.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth, preview.width);
        // The preview is 4:3 in portrait, so it is as wide as the screen and a third taller. For
        // example, a 1080 px wide screen gives 1440.
        assertEquals(screenWidth * 4 / 3, preview.height);
        assertEquals(View.INVISIBLE, example.screen.findViewById(R.id.chronometer).getVisibility());
        assertEquals(View.INVISIBLE, example.screen.findViewById(R.id.redDot).getVisibility());
        assertTrue(ShadowToast.showedToast("照片保存成功"));
    }

    @Test
    public void aDeniedPermissionClosesTheScreen() throws Exception {
        example.openCamera("{}");
        // With "deny" as the first tap, the permission dialog is answered with denial. The tap
        // itself then does nothing.
        example.play("deny");
        assertTrue(ShadowToast.showedToast("未获取到摄像头权限"));
        assertTrue(example.screen.isFinishing());
    }

    @Test
    public void aPhotoIsSavedAtTheSizeItsResolutionNameMapsTo() throws Exception {
        // Each pair is a resolution name and the size ffprobe should report. "720P" shows that
        // names match regardless of case, "800" is taken like "svga", and an unrecognised name
        // gives 480x640.
        String[][] cases = {{"720P", "720,1280"}, {"svga", "600,800"}, {"800", "600,800"}, {"unknown", "480,640"}};
        for (int i = 0; i < cases.length; i++) {
            example.openCamera("{\"imgResolution\":\"" + cases[i][0] + "\"}");
            example.play("capture", "close");
            // Each pass through the loop closes the screen once, so pass i reads callback i.
            String path = result(i).getJSONArray("data").getString(0);
            // The file name carries the date, the time and a three-digit millisecond part.
            assertTrue(path, new File(path).getName().matches("IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
            assertEquals(cases[i][0], cases[i][1], probe(path)[0]);
        }

        // Started without the resolution extras, the screen keeps its 540p default.
        example.openCamera("{}");
        Intent intent = shadowOf(example.page).peekNextStartedActivity();
        // peekNextStartedActivity leaves the intent queued. The extras are therefore removed from
        // the same intent that play opens next.
        intent.removeExtra("imgResolution");
        intent.removeExtra("videoResolution");
        example.play();
        // Two photos within a second are two files.
        View captureButton = example.screen.findViewById(R.id.capture_button);
        captureButton.performClick();
        // The pause puts the two clicks in different milliseconds, which the millisecond part of
        // the name needs to give two distinct files.
        Thread.sleep(5);
        captureButton.performClick();
        OpenCameraExample.settle();
        example.tap("close");
        // The four loop cases already produced callbacks 0 to 3, so this screen's result is at
        // index cases.length.
        JSONArray data = result(cases.length).getJSONArray("data");
        assertEquals("540,960", probe(data.getString(0))[0]);
        assertNotEquals(data.getString(0), data.getString(1));
        assertEquals("540,960", probe(data.getString(1))[0]);
    }

    @Test
    public void aVideoGoesOnUntilItsMinimumLengthThenAutoBackReturnsEveryPath() throws Exception {
        example.openCamera("{\"seconds\":3,\"autoback\":true,\"videoResolution\":\"720p\"}");
        // Stopping after 1 second, short of the 3-second minimum, shows a toast and keeps
        // recording. While it records, the close button is hidden and nothing is returned.
        example.play("capture", "record", "wait:1", "record");
        assertTrue(ShadowToast.showedToast("时长不足，将继续拍摄"));
        assertEquals(View.INVISIBLE, example.screen.findViewById(R.id.closeButton).getVisibility());
        assertTrue(example.callbacks.isEmpty());

        // The looper clock drives SystemClock. After 1 + 3 idle seconds, stopping records 4000 ms,
        // which VideoCapture passes to ffmpeg as -t 4.0. That is the duration checked below.
        example.tap("wait:3");
        example.tap("record");
        // With autoback, the callback arrives as soon as the video is saved, without pressing
        // close.
        assertEquals(1, example.callbacks.size());
        JSONObject result = result(0);
        assertEquals("success", result.getString("status"));
        JSONArray data = result.getJSONArray("data");
        // The list holds the earlier photo as well as the video, in the order they were taken.
        assertEquals(2, data.length());
        assertTrue(data.getString(0).endsWith(".jpg"));
        assertTrue(new File(data.getString(1)).getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        String[] video = probe(data.getString(1));
        assertEquals("720,1280", video[0]);
        assertEquals(4.0, Double.parseDouble(video[1]), 0.1);
        assertEquals(View.VISIBLE, example.screen.findViewById(R.id.closeButton).getVisibility());
        assertTrue(example.screen.isFinishing());
    }

    @Test
    public void aWatermarkedCopyIsSavedBesideTheVideo() throws Exception {
        // The text mixes #TIME# with colons, brackets, commas, an apostrophe, a semicolon and a
        // percent sign, all of which ffmpeg's filter syntax treats specially. It must still
        // produce a copy.
        example.openCamera("{\"watermarker\":\"Shop A: #TIME# [x], it's;ok 50%\"}");
        example.play("record", "wait:2", "record");
        JSONObject result = result(0);
        // A watermark result has status "complete" and a single path as data, not the array that
        // photos and videos return.
        assertEquals("complete", result.getString("status"));
        File copy = new File(result.getString("data"));
        assertTrue(copy.getName().matches("watermarked_VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals("540,960", probe(copy.getPath())[0]);
        // The source video's path is the copy's path without the "watermarked_" prefix.
        String video = new File(copy.getParent(), copy.getName().substring("watermarked_".length())).getPath();
        // A difference of more than 10 out of 255 in the bottom-left strip means the copy's pixels
        // there changed, where identical frames would give about 0.
        assertTrue(cornerDifference(video, copy.getPath()) > 10);
    }

    @Test
    public void aWatermarkThatFfmpegCannotWriteIsReportedAsFailure() throws Exception {
        example.openCamera("{\"watermarker\":\"W\"}");
        example.play();
        // The copies of any video started in the next 20 seconds are there already; ffmpeg does not overwrite.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // One file is created for each of the next 20 seconds, so whichever second the recording
        // starts in, its copy's name is already taken.
        for (int second = 0; second < 20; second++) {
            String name = "watermarked_VID_" + dateFormat.format(new Date(System.currentTimeMillis() + second * 1000L)) + ".mp4";
            new File(example.screen.getExternalFilesDir(null), name).createNewFile();
        }
        example.tap("record");
        example.tap("wait:1");
        example.tap("record");
        JSONObject result = result(0);
        assertEquals("failure", result.getString("status"));
        String message = result.getString("data");
        // The message begins with ffmpeg-kit's failure text and then includes ffmpeg's own log.
        assertTrue(message, message.startsWith("Command failed with state COMPLETED and rc 1."));
        assertTrue(message, message.contains("already exists"));
    }

    @Test
    public void closeReturnsAnEmptyListWhenNothingWasTaken() throws Exception {
        example.openCamera("{}");
        example.play("close");
        // No photos give an empty data array, and the result string is escaped inside the outer
        // JSON.
        assertEquals("{\"result\":\"{\\\"status\\\":\\\"success\\\",\\\"data\\\":[]}\"}", example.callbacks.get(0));
        assertTrue(example.screen.isFinishing());
    }

    @Test
    public void tiltingPastThreeTurnsTheControlsAndThePhotoToLandscape() throws Exception {
        example.openCamera("{}");
        example.play();
        View captureButton = example.screen.findViewById(R.id.capture_button);
        View redDotBar = example.screen.findViewById(R.id.redDotLinearLayout);
        // An x reading of 3 m/s² leaves the controls upright.
        example.tilt(3.0f, 0f);
        assertEquals(0f, captureButton.getRotation(), 0f);

        // turn:landscape sends x = 9.8 and y = 0, which turns the controls a quarter turn.
        example.tap("turn:landscape");
        assertEquals(90f, captureButton.getRotation(), 0f);
        assertEquals(90f, redDotBar.getRotation(), 0f);
        example.tap("capture");
        // Tilting to the opposite side, x = -9.8, gives ROTATION_270 rather than ROTATION_90.
        example.tilt(-9.8f, 0f);
        example.tap("capture");
        ImageCapture imageCapture = ReflectionHelpers.getField(example.screen, "mImageCapture");
        assertEquals(Surface.ROTATION_270, imageCapture.getTargetRotation());
        example.tap("turn:portrait");
        assertEquals(0f, captureButton.getRotation(), 0f);
        assertEquals(0f, redDotBar.getRotation(), 0f);
        example.tap("close");
        // The first photo was taken in landscape. An odd target rotation swaps the default 540x960
        // size, so ffprobe reports 960,540.
        assertEquals("960,540", probe(result(0).getJSONArray("data").getString(0))[0]);
    }

    @Test
    public void theViewfinderIsAGreenBoxOverTheMiddleThirdRaised70Px() {
        FrameView frameView = new FrameView(RuntimeEnvironment.getApplication());
        frameView.layout(0, 0, 1080, 1920);
        float[] box = new float[4];
        Paint[] paint = new Paint[1];
        // The Canvas subclass records the rectangle and paint of the last drawRect call instead of
        // drawing.
        frameView.onDraw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint drawn) {
                box[0] = left;
                box[1] = top;
                box[2] = right;
                box[3] = bottom;
                paint[0] = drawn;
            }
        });
        // In a 1080x1920 view, the box spans the middle third across (360 to 720) and the middle
        // third down (640 to 1280), with its top raised 70 px from 640 to 570.
        assertArrayEquals(new float[]{360, 570, 720, 1280}, box, 0f);
        assertEquals(Color.GREEN, paint[0].getColor());
        assertEquals(5f, paint[0].getStrokeWidth(), 0f);
        assertEquals(Paint.Style.STROKE, paint[0].getStyle());
    }
}
