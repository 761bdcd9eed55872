/*
 * Runs a full-screen back-camera screen that takes photos and records videos with CameraX, then
 * reports the saved file paths to other components by broadcasting a JSON string. onCreate reads
 * the intent options, sizes the preview to 3:4 and, once permissions are granted, startCamera
 * binds preview, video and image use cases to the activity lifecycle. Button clicks go to
 * captureImage, startRecording and stopRecording, which share mIsRecording, startTime and
 * resultList; the close button, or autoBack after a video, broadcasts resultList and finishes. The
 * accelerometer listener keeps isPortrait and landscapeRotation current, and every capture or
 * recording reads them to set its output rotation. When watermark text is given, a saved video is
 * re-encoded by FFmpegKit with the text drawn on it, and that outcome is broadcast on its own.
 */
package com.lanrelix.cameraPlus;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.VideoCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener itself, so onResume and onPause register and unregister this
 * activity object with the sensor manager.
 */
public class CameraPlusActivity extends AppCompatActivity implements SensorEventListener
{

    private ImageButton mRecordButton;
    private ImageButton mCaptureButton;
    private ImageButton closeButton;

    private Camera mCamera;

    /**
     * Null until the provider listener in startCamera runs; captureImage, startRecording and
     * stopRecording call methods on them, so they rely on the camera having been bound first.
     */
    private ImageCapture mImageCapture;
    private VideoCapture mVideoCapture;
    private FrameView frameView;
    private TextView overlayText;
    /**
     * Single-thread executor created in onCreate and shut down in onDestroy.
     */
    private ExecutorService cameraExecutor;
    private File outputDirectory;
    private ProgressDialog progressDialog;
    private static final String TAG = "CameraPlusActivity";
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this activity's own
     * request.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 10;
    /**
     * Action of every result broadcast; both returnResultToModule overloads send with it, so a
     * receiver must register for this action.
     */
    private static final String ACTION_RESULT = "com.lanrelix.cameraPlus.MY_MODULE_RESULT";
    /**
     * All four must be granted before startCamera runs; if any is refused after the request, the
     * activity finishes.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private Chronometer chronometer;
    private View redDot;
    /**
     * Set in startChronometer from elapsedRealtime and read in stopRecording to measure the
     * recording's length.
     */
    private long startTime;

    /**
     * Written only by onSensorChanged; landscapeRotation is read only while isPortrait is false,
     * and stays ROTATION_90 until a landscape reading arrives.
     */
    private boolean isPortrait = true;
    private int landscapeRotation = Surface.ROTATION_90;
    private boolean watermarkedFail = true;

    private LinearLayout redDotLinearLayout;
    /**
     * Paths of saved photos and videos in the order their saves complete. It is never cleared, so
     * each broadcast of it carries every path saved by this activity instance.
     */
    ArrayList<String> resultList = new ArrayList<>();

    /**
     * Chooses what the record button does; it turns true only after startRecording hands the
     * recording to CameraX, and false in stopRecording.
     */
    private boolean mIsRecording = false;

    private TextureView textureView;

    private boolean autoBack = false;
    /**
     * Minimum recording length in seconds enforced by stopRecording; 0, the default, means no
     * minimum.
     */
    private int seconds = 0;
    /**
     * Keys understood by getSizeForCamera; unknown keys fall back to 480×640.
     */
    private String imgResolution = "540p";
    private String videoResolution = "540p";
    private String watermarkText = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mo_cameraplus_camera_activity_layout);
        // Keeps the display on while this window is visible, so a long recording is not cut off by
        // the screen timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();

        // Extras override the field defaults. A missing resolution keeps its default; a missing
        // watermarker yields null, which means no watermark.
        autoBack = intent.getBooleanExtra("autoBack", false);
        seconds = intent.getIntExtra("seconds", 0);
        imgResolution = intent.hasExtra("imgResolution") ? intent.getStringExtra("imgResolution") : imgResolution;
        videoResolution = intent.hasExtra("videoResolution") ? intent.getStringExtra("videoResolution") : videoResolution;
        watermarkText = intent.getStringExtra("watermarker");


        chronometer = findViewById(R.id.chronometer);
        chronometer.setVisibility(View.INVISIBLE);

        redDot = findViewById(R.id.redDot);

        redDotLinearLayout = findViewById(R.id.redDotLinearLayout);

        textureView = findViewById(R.id.preview_view);


        // getPreferCameraSize returns 960×540 in every case, so scale is screenWidth / 540 and is
        // only logged; a 1080 px wide screen gives 2.0.
        Size preferCameraSize = getPreferCameraSize();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        Log.d(TAG, "Screen Width: " + screenWidth + "px, Height: " + screenHeight + "px");

        float scale = (float) screenWidth / preferCameraSize.getHeight();

        Log.d(TAG, "prefer Width: " + preferCameraSize.getWidth()  + ", Height: " + preferCameraSize.getHeight() + ", Scale: " + scale);

        // 预览区域按屏幕宽度设为 3:4
        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        layoutParams.width = screenWidth;
        // Integer arithmetic: a 1080 px wide screen gives a 1440 px high preview, and 1081 gives
        // 1441 because 4324 / 3 truncates.
        layoutParams.height = screenWidth * 4 / 3;
        textureView.setLayoutParams(layoutParams);

        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIds = manager.getCameraIdList();
            Log.i(TAG, "camera list ids : " + cameraIds.toString());

            // Each back-facing camera's supported recorder sizes get logged by this call; the size
            // it returns is not kept.
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    getPreferCameraSize(id);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }




        mRecordButton = findViewById(R.id.record_button);
        mCaptureButton = findViewById(R.id.capture_button);
        closeButton = findViewById(R.id.closeButton);


        // Only surface-release callbacks from the preview run on this executor.
        cameraExecutor = Executors.newSingleThreadExecutor();


        // With permissions already held the camera starts now; otherwise
        // onRequestPermissionsResult either starts it or finishes the activity.
        if (allPermissionsGranted())
        {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }

        // Sensors are looked up here, but listening only begins in onResume, which runs after
        // onCreate.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);


        mRecordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // One button toggles recording; stopRecording may refuse to stop, leaving
                // mIsRecording true.
                if (mIsRecording)
                {
                    stopRecording();
                } else
                {
                    startRecording();
                }
            }
        });

        mCaptureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                captureImage();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Broadcasts status "success" with every path collected so far, giving an empty
                // array when nothing was saved; it does not wait for a running watermark job.
                returnResultToModule("success", new JSONArray(resultList));
                finish();
            }
        });


    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("提示");
        builder.setMessage("请将广告画面置于取景框以内");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private Size getPreferCameraSize() {
        // Camera "0" is the first camera, which every device with a camera has.
        return getPreferCameraSize("0");
    }

    /**
     * Reads the camera's stream configuration, logs each output size it supports for
     * MediaRecorder, and returns 960×540 whether or not the query succeeds.
     */
    private Size getPreferCameraSize(String cameraId) {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        Size preferSize;
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(MediaRecorder.class);

            preferSize = new Size(960, 540);

            for (Size size : sizes) {
                Log.d("CameraSupport", cameraId + " Width: " + size.getWidth() + ", Height: " + size.getHeight());
            }


        } catch (CameraAccessException e) {
            preferSize = new Size(960, 540);
            e.printStackTrace();
        }

        return preferSize;
    }

    /**
     * Builds {"status": status, "data": [paths…]}, puts its string form in the "result" extra and
     * broadcasts it, so receivers must parse the JSON text themselves.
     */
    private void returnResultToModule(String status, JSONArray url) {
        Intent intent = new Intent(ACTION_RESULT);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
            jsonObject.put("data", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra("result", jsonObject.toString());

        sendBroadcast(intent);
    }

    /**
     * Same payload shape with a single string as "data"; the watermark callback uses it to send
     * either the output path or an error message.
     */
    private void returnResultToModule(String status, String url) {
        Intent intent = new Intent(ACTION_RESULT);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
            jsonObject.put("data", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra("result", jsonObject.toString());

        sendBroadcast(intent);
    }

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * In m/s²; with gravity near 9.8, a reading above 3 on x or y means the device is tilted well
     * away from lying flat.
     */
    private static final float SENSOR_THRESHOLD = 3.0f;


    /**
     * Fetches the process camera provider asynchronously; the listener runs on the main executor,
     * builds the use cases, assigns mVideoCapture and mImageCapture and binds them to the back
     * camera.
     */
    private void startCamera()
    {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    // A 4:3 preview stream matches the 3:4 portrait TextureView sized in onCreate.
                    Preview preview = new Preview.Builder()
                            .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                            .build();
                    preview.setSurfaceProvider(new Preview.SurfaceProvider() {
                        @Override
                        public void onSurfaceRequested(SurfaceRequest surfaceRequest) {
                            int width = surfaceRequest.getResolution().getWidth();
                            int height = surfaceRequest.getResolution().getHeight();
                            Log.i(TAG, "preview Surface width:" + width
                                    + " height:" + height);

                            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                            // Before the view's first draw there is no texture yet; the request
                            // is answered once the texture is available.
                            if (surfaceTexture == null) {
                                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                                    @Override
                                    public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
                                        onSurfaceRequested(surfaceRequest);
                                    }

                                    @Override
                                    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {
                                    }

                                    @Override
                                    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                                        // Returning true lets the TextureView release the
                                        // SurfaceTexture itself when the view is torn down.
                                        return true;
                                    }

                                    @Override
                                    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                                    }
                                });
                                return;
                            }
                            // Sizing the buffer to the requested resolution makes the camera write
                            // frames at that size; the TextureView then scales them to its layout.
                            surfaceTexture.setDefaultBufferSize(width,height);
                            Surface previewSurface = new Surface(surfaceTexture);
                            // The lambda runs on cameraExecutor once CameraX stops using the
                            // surface, and releases it. That release callback is the only work
                            // submitted to cameraExecutor.
                            surfaceRequest.provideSurface(previewSurface, cameraExecutor,
                                    result -> {
                                        Log.e(TAG, "Surface provideSurface");
                                        previewSurface.release();
                                    });
                        }
                    });

                    // Target size comes from the videoResolution key, for example "720p" gives
                    // 720×1280.
                    mVideoCapture = new VideoCapture.Builder()
                            .setBitRate(1887436)
                            .setTargetResolution(getSizeForCamera(videoResolution))
                            .build();

                    mImageCapture = new ImageCapture.Builder()
                            .setTargetResolution(getSizeForCamera(imgResolution))
                            .build();

                    CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                    // Binding all three use cases to this activity's lifecycle opens and closes
                    // the camera with it.
                    mCamera = cameraProvider.bindToLifecycle(
                            CameraPlusActivity.this, cameraSelector, preview,
                            mVideoCapture, mImageCapture);


                } catch (ExecutionException | InterruptedException e) {
                    // Only failures of the provider future are caught; get() is the first step, so
                    // the use-case fields are still null then.
                    Log.e(TAG, "Error starting camera", e);
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Starts the chronometer, hides the close button and swaps the icon, sets the output rotation,
     * then starts writing an mp4 in the app's external files directory.
     */
    private void startRecording() {
        startChronometer();

        closeButton.setVisibility(View.INVISIBLE);

        mRecordButton.setImageResource(R.drawable.mo_cameraplus_red_block);

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "monitor");

        // isPortrait and landscapeRotation come from the accelerometer, not the display rotation.
        if (isPortrait) {
            mVideoCapture.setTargetRotation(Surface.ROTATION_0);
        } else {
            mVideoCapture.setTargetRotation(landscapeRotation);
        }

        // Names have second resolution, VID_yyyyMMdd_HHmmss.mp4, in the app-specific external
        // files directory.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateString = dateFormat.format(new Date());

        File file = new File(getExternalFilesDir(null), "VID_" + dateString + ".mp4");
        Log.d(TAG, "Video start recording.... ");

        VideoCapture.OutputFileOptions options = new VideoCapture.OutputFileOptions.Builder(
                file).build();

        // Without RECORD_AUDIO the method returns here, so recording does not start and
        // mIsRecording stays false.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Video checkSelfPermission: ");
            return;
        }

        // Callbacks run on the main executor, so they can update views and resultList directly.
        mVideoCapture.startRecording(options, ContextCompat.getMainExecutor(this),
                new VideoCapture.OnVideoSavedCallback() {
                    @Override
                    public void onVideoSaved(VideoCapture.OutputFileResults outputFileResults)
                    {
                        Log.d(TAG, "Video saved: " + outputFileResults.getSavedUri());
                        // Watermarking starts only for non-null, non-empty text and runs
                        // asynchronously, so the steps below do not wait for it.
                        if (watermarkText != null && !watermarkText.isEmpty()) {
                            addWatermarkToVideo(file);
                        }


                        // The list gets the original recording's path; the watermarked copy's path
                        // only arrives in the separate broadcast from addWatermarkToVideo's
                        // callback.
                        resultList.add(file.getPath());

                        closeButton.setVisibility(View.VISIBLE);

                        Toast toast = Toast.makeText(getApplicationContext(), "视频保存成功", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();

                        // With autoBack, the first saved video ends the screen after broadcasting
                        // the collected paths.
                        if (autoBack)
                        {
                            returnResultToModule("success", new JSONArray(resultList));
                            finish();
                        }
                    }

                    @Override
                    public void onError(int videoCaptureError, @NonNull String message,
                                        @Nullable Throwable cause)
                    {
                        // On error the failure is only logged and no path is added to resultList.
                        Log.e(TAG, "Video capture error: " + message, cause);
                    }
                });

        mIsRecording = true;
    }


    /**
     * Copies the asset in 1 KB chunks; try-with-resources closes both streams, and an IOException
     * is only logged.
     */
    private void copyFontFromAssets(String fontName, File destinationFile) {
        AssetManager assetManager = getAssets();
        try (InputStream in = assetManager.open(fontName);
             OutputStream out = new FileOutputStream(destinationFile)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void adjustTextView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlayText.getLayoutParams();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "Landscape x");
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);

            overlayText.setLayoutParams(layoutParams);
            overlayText.setRotation(90);  // 文本顺时针旋转90度

        } else {
            Log.d(TAG, "Portrait x");
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);

            overlayText.setLayoutParams(layoutParams);
            overlayText.setRotation(0);  // 重置文本的旋转角度
        }
    }

    /**
     * Writes a "watermarked_" copy beside the input video with the text drawn at the bottom left,
     * using FFmpegKit asynchronously; the input file is left in place.
     */
    private void addWatermarkToVideo(File file) {
        String inputVideoPath = file.getAbsolutePath();
        Log.i("FFmpeg", "FFmpeg inputVideoPath: " + inputVideoPath);

        String outputVideoPath = new File(file.getParent(), "watermarked_" + file.getName()).getAbsolutePath();

        // The font goes to internal storage because drawtext needs a real file path, not an asset;
        // the copy is made only when the file is absent.
        File fontFile = new File(getFilesDir(), "NotoSansSC-SemiBold.ttf");
        if (!fontFile.exists()) {
            copyFontFromAssets("NotoSansSC-SemiBold.ttf", fontFile);
        }
        String fontFilePath = fontFile.getAbsolutePath();

        // 水印文字中的 #TIME# 替换为当前时间
        String currentTime = "";
        // Below API 26 currentTime stays empty, so #TIME# is just removed; otherwise "Shop #TIME#"
        // at 14:05 becomes "Shop 14:05".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
            currentTime = LocalDateTime.now().format(formatter);
        }
        Log.d("TIME", "addWatermarkToVideo: " + watermarkText.replace("#TIME#", currentTime));

        // Three escaping passes are applied. The innermost one escapes what drawtext's text
        // expansion reads ("50%" is drawn as written); the middle one escapes the characters that
        // matter inside a drawtext option value; the outer one escapes what the filtergraph parser
        // reads. For example, "a:b" becomes "a\:b" after the middle pass, then "a\\:b" after the
        // outer one, because the backslash added in the middle pass is itself escaped.
        String drawText = escapeFilterValue(escapeFilterValue(
                escapeFilterValue(watermarkText.replace("#TIME#", currentTime), "\\%"), "\\':"),
                "\\'[],;");

        // Draws white 24 px text in a half-transparent black box 20 px from the left and bottom
        // edges; for a 960 px high frame and 24 px text, y = 960 - 24 - 20 = 916. Video is
        // re-encoded as H.264 and audio is copied unchanged.
        String[] cmd = {
                "-i", inputVideoPath,
                "-vf", "drawtext=text=" + drawText +
                        ":fontfile=" + fontFilePath + ":fontcolor=white:fontsize=24:x=20:y=(h-text_h-20):box=1:boxcolor=black@0.5:boxborderw=5",
                "-c:v", "h264", "-c:a", "copy",
                outputVideoPath
        };

        // Maps the session outcome to a broadcast: success gives "complete" with the output path,
        // cancel gives "failure" with "Command Canceled", anything else gives "failure" with
        // state, return code and stack trace.
        FFmpegKit.executeWithArgumentsAsync(cmd, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                String status = "failure";
                String result;
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    Log.d("FFMPEG MARKER", "Command success ");
                    result = outputVideoPath;
                    status = "complete";
                } else if (ReturnCode.isCancel(session.getReturnCode())) {
                    result = "Command Canceled";
                    Log.d("FFMPEG MARKER", "Command CANCEL ");
                } else {
                    result = String.format("Command failed with state %s and rc %s.%s",
                            session.getState(), session.getReturnCode(), session.getFailStackTrace());
                    Log.d("FFMPEG MARKER", String.format("Command failed with state %s and rc %s.%s",
                            session.getState(), session.getReturnCode(), session.getFailStackTrace()));
                }

                // 回传水印处理结果
                returnResultToModule(status, result);
            }
        });

        // The joined string is only logged; FFmpegKit gets the arguments as an array, so paths
        // with spaces need no shell quoting.
        String command = TextUtils.join(" ", cmd);
        Log.i("FFmpeg", "FFmpeg command: " + command);
        Log.i("FFmpeg", "Input video path: " + inputVideoPath);
        Log.i("FFmpeg", "Output video path: " + outputVideoPath);
    }


    /**
     * Prefixes a backslash to each character found in specialChars in one pass; with "\\':" the
     * input "a'b" becomes "a\'b", and an empty value stays empty.
     */
    private static String escapeFilterValue(String value, String specialChars) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (specialChars.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }


    /**
     * Enforces the minimum length: with seconds = 10, stopping after 9.9 s gives 9 by integer
     * division, so a toast is shown and recording continues.
     */
    private void stopRecording() {
        long elapsedSeconds = (SystemClock.elapsedRealtime() - startTime) / 1000;

        if (seconds > 0 && elapsedSeconds < seconds) {
            Toast toast = Toast.makeText(getApplicationContext(), "时长不足，将继续拍摄", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
            return;
        }

        stopChronometer();

        Toast toast = Toast.makeText(getApplicationContext(), "视频处理中...依据视频质量及时长，可能需要数分钟，请耐心等待...", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();


        mRecordButton.setImageResource(R.drawable.mo_cameraplus_dot_icon);
        Log.d(TAG, "Video stop recording");

        // Stopping makes CameraX finish the file and call onVideoSaved, which adds the path and
        // may start watermarking.
        mVideoCapture.stopRecording();

        mIsRecording = false;
    }


    /**
     * Sets the output rotation from the latest orientation, then saves a JPEG to the app's
     * external files directory.
     */
    private void captureImage()
    {

        Log.d(TAG,"captureImage ");
        if (isPortrait) {
            mImageCapture.setTargetRotation(Surface.ROTATION_0);
        } else {
            mImageCapture.setTargetRotation(landscapeRotation);
        }

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "monitor");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        String dateString = dateFormat.format(new Date());
        // Names have millisecond resolution, so two captures within a second get two files.
        String fileId = "IMG_" + dateString + ".jpg";
        File file = new File(getExternalFilesDir(null), fileId);


        ImageCapture.OutputFileOptions outputFileOptions =
                new ImageCapture.OutputFileOptions.Builder(file).build();

        mImageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback()
                {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults)
                    {
                        Log.d(TAG, "Image saved: " + file.getPath());

                        Toast toast = Toast.makeText(getApplicationContext(), "照片保存成功", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();

                        // Only successful saves reach resultList; this runs on the main thread,
                        // like the video callback.
                        resultList.add(file.getPath());
                    }


                    @Override
                    public void onError(@NonNull ImageCaptureException exception)
                    {
                        Log.e(TAG, "Image capture error", exception);
                    }
                });

    }


    /**
     * Returns false at the first permission not granted, so all four must be held.
     */
    private boolean allPermissionsGranted()
    {
        for (String permission : REQUIRED_PERMISSIONS)
        {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Rechecks every permission instead of reading grantResults; any one missing shows a toast and
     * finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS)
        {
            if (allPermissionsGranted())
            {
                startCamera();
            } else
            {
                Toast.makeText(this,
                        "未获取到摄像头权限",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Matches case-insensitively, so "XGA" gives 768×1024. Sizes are given with width below
     * height; 540p, 720p and 1080p are 9:16 and the rest 3:4.
     */
    private Size getSizeForCamera(String resolution) {
        switch (resolution.toLowerCase()) {
            case "540p":
                return new Size(540, 960);
            case "svga":
            case "800":
                return new Size(600, 800);
            case "xga":
            case "1024":
                return new Size(768, 1024);
            case "720p":
                return new Size(720, 1280);
            case "1080p":
                return new Size(1080, 1920);
            case "1280":
                return new Size(960, 1280);
            case "1600":
                return new Size(1200, 1600);
            case "2048":
                return new Size(1536, 2048);
            case "vga":
            case "480p":
            default:
                return new Size(480, 640);
        }
    }


    /**
     * Chronometer base and startTime come from the same clock, so the shown time matches the
     * minimum-length check in stopRecording.
     */
    private void startChronometer() {
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.setVisibility(View.VISIBLE);
        redDot.setVisibility(View.VISIBLE);
        chronometer.start();
        startTime = SystemClock.elapsedRealtime();
    }

    private void stopChronometer() {
        chronometer.stop();
        chronometer.setVisibility(View.INVISIBLE);
        redDot.setVisibility(View.INVISIBLE);
    }


    /**
     * Both sensors are registered at normal delay each time the activity returns to the
     * foreground.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregisters every sensor for this listener, so orientation is not tracked while paused.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the executor that runs preview surface release callbacks.
        cameraExecutor.shutdown();
    }

    /**
     * Uses only accelerometer x and y. When both are within ±3, as when lying flat, nothing
     * changes; otherwise the larger axis wins: x = 8, y = 2 means landscape with ROTATION_90, x =
     * -8 means ROTATION_270, x = 1, y = 9 means portrait.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor == accelerometer)
        {
            float accelerometerValueX = event.values[0];
            float accelerometerValueY = event.values[1];

            if ((Math.abs(accelerometerValueX) > SENSOR_THRESHOLD) || (Math.abs(accelerometerValueY) > SENSOR_THRESHOLD))
            {
                // 手机处于横向场景
                if (Math.abs(accelerometerValueX) > Math.abs(accelerometerValueY))
                {
                    // Left side down (x > 0) is ROTATION_90; right side down is ROTATION_270.
                    landscapeRotation = accelerometerValueX > 0 ? Surface.ROTATION_90 : Surface.ROTATION_270;
                    // Views rotate only on a change of mode; both landscape directions rotate them
                    // by 90 degrees.
                    if (isPortrait)
                    {
                        isPortrait = false;
                        Log.d(TAG, "Landscape");
                        mCaptureButton.setRotation(90);
                        redDotLinearLayout.setRotation(90);
                    }
                } else
                {
                    if (!isPortrait)
                    {
                        Log.d(TAG, "纵向比");
                        isPortrait = true;
                        mCaptureButton.setRotation(0);
                        redDotLinearLayout.setRotation(0);
                    }
                }
            }
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }
}
