/*
 * A foreground Android service that runs the legacy Camera preview on its own handler thread,
 * turns NV21 preview frames into upright JPEGs at most three times a second, and keeps the newest
 * one where frame() returns it and where cloudTick uploads it. onStartCommand reads shared
 * preferences, takes a partial wake lock, starts the LAN server, posts camera opening and a
 * two-second stall check to the camera thread, and schedules cloudTick on a single-thread
 * executor. Torch and facing requests, from local commands and from cloud replies, both go through
 * applyDesired, which posts the real camera work to the camera thread. Local commands carry a
 * revision counter so a cloud reply never overrides a newer local action, and onDestroy clears
 * running first so every loop and callback stops.
 */
package me.lorvivia.look;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Camera service owns camera handles, the local LAN server, and cloud polling.
 */
public final class CameraService extends Service implements Camera.PreviewCallback {
    public static final String START = "me.lorvivia.look.START";
    public static final String STOP = "me.lorvivia.look.STOP";
    private static final int NOTICE = 17;
    /**
     * Set only after running becomes true in onStartCommand and cleared in onDestroy; volatile
     * because other threads read it.
     */
    public static volatile CameraService instance;
    private volatile boolean running;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private ScheduledExecutorService cloudWorker;
    private PowerManager.WakeLock wakeLock;
    private Camera camera;
    private SurfaceTexture texture;
    private LanServer lan;
    /**
     * Written on the camera thread and read by the cloud worker and the accessors; a frameTime of
     * 0 means no frame, which frameAge reports as Long.MAX_VALUE.
     */
    private volatile byte[] latestFrame;
    private volatile long frameTime;
    private long lastCapture;
    private int rotation;
    private boolean mirror;
    /**
     * Used as is when the camera reports no preview sizes; otherwise replaced by the chosen size
     * in openCamera.
     */
    private int width = 640;
    private int height = 480;
    /**
     * cameraFacing is the camera actually opened, desiredFacing the one requested; they differ
     * when the requested facing does not exist on the phone.
     */
    private volatile String cameraFacing = "back";
    private volatile String desiredFacing = "back";
    private volatile boolean torch, desiredTorch, torchSupported;
    /**
     * The in-flight cloud request, guarded by requestLock so onDestroy can cancel it.
     */
    private RequestDeadline connection;
    private final Object requestLock = new Object();
    private final FrameWatchdog frameWatchdog = new FrameWatchdog();
    private volatile String cameraStatus = "准备摄像头", cloudStatus = "仅局域网", lanStatus = "";
    private String base, deviceId, token;
    private volatile int uploadInterval = 2000;
    /**
     * nextUpload is an elapsedRealtime deadline checked by cloudTick; retryDelay doubles on each
     * failure.
     */
    private long nextUpload, retryDelay = 2000;
    /**
     * Local commands merged until the cloud worker sends them; pendingCommand and commandRevision
     * are only touched under commandLock.
     */
    private JSONObject pendingCommand;
    private long commandRevision;
    private final Object commandLock = new Object();
    /**
     * One shared Runnable so removeCallbacks can drop a pending retry before a new one is posted,
     * leaving at most one queued.
     */
    private final Runnable retryCamera = this::openCamera;

    @Override
    public void onCreate() {
        super.onCreate();
        // The looper thread exists before onStartCommand posts to it; Camera.open runs here, so
        // the camera delivers its callbacks on this thread too.
        cameraThread = new HandlerThread("LookCamera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent or the notification's stop action ends the service without starting
        // anything.
        if (intent == null || STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start while running is ignored, so no second camera, wake lock or server is
        // created.
        if (running) return START_NOT_STICKY;
        try {
            foreground();
        } catch (RuntimeException error) {
            // Without a foreground notification the service is stopped instead of running the camera.
            Toast.makeText(this, "无法启动监控：" + safeMessage(error), Toast.LENGTH_LONG).show();
            stopSelf();
            return START_NOT_STICKY;
        }
        SharedPreferences preferences = getSharedPreferences("look", MODE_PRIVATE);
        base = preferences.getString("base", "https://camera.example/");
        deviceId = preferences.getString("device_id", "");
        // With cloud disabled the token is empty, which keeps cloudTick in LAN-only mode.
        token = preferences.getBoolean("cloud_enabled", true) ? preferences.getString("token", "") : "";
        uploadInterval = preferences.getInt("interval", 2000);
        playback = new AudioPlayback(this, preferences, base, deviceId, token);
        // running must be true before openCamera is posted, because openCamera returns at once
        // otherwise.
        running = true;
        instance = this;
        // A partial wake lock keeps the CPU running while the screen is off.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Look:camera");
        // Not reference counted, so the single release in onDestroy frees it however often it was
        // acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        try {
            lan = new LanServer(this, preferences);
            lan.start();
        } catch (Exception error) {
            // A LAN server failure is only reported in the status; the camera and cloud still
            // start.
            lanStatus = "局域网服务未启动：" + error.getMessage();
        }
        cameraHandler.post(this::openCamera);
        cameraHandler.postDelayed(checkFrames, 2000);
        cloudWorker = Executors.newSingleThreadScheduledExecutor();
        // The 100 ms delay is only a polling step; real upload pacing comes from nextUpload inside
        // cloudTick.
        cloudWorker.scheduleWithFixedDelay(this::cloudTick, 500, 100, TimeUnit.MILLISECONDS);
        return START_NOT_STICKY;
    }

    private void foreground() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel("camera", "猫咪摄像头", NotificationManager.IMPORTANCE_LOW));
        // PendingIntent.FLAG_IMMUTABLE exists from API 23, so older releases get only
        // FLAG_UPDATE_CURRENT.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), flags);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, CameraService.class).setAction(STOP), flags);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "camera") : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_cat).setContentTitle("布偶看家 · 摄像头运行中")
                .setContentText("局域网和已配对云端可观看，点此管理").setContentIntent(open).setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "停止监控", stop);
        // From API 30 the service declares the camera and media-playback foreground types it uses.
        if (Build.VERSION.SDK_INT >= 30)
            startForeground(NOTICE, builder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(NOTICE, builder.build());
    }

    private void openCamera() {
        if (!running) return;
        // Every open, whether first start, facing switch, stall recovery or retry, first drops the
        // previous camera.
        releaseCamera();
        try {
            Camera.CameraInfo info = new Camera.CameraInfo(); int selected = -1;
            // Prefer the requested facing; fall back to the first available camera.
            int wanted = "front".equals(desiredFacing) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == wanted) { selected = i; break; }
            }
            // Example: front requested on a phone with only a back camera opens camera 0, so
            // cameraFacing becomes back while desiredFacing stays front.
            if (selected < 0 && Camera.getNumberOfCameras() > 0) { selected = 0; }
            if (selected < 0) throw new Exception("手机没有可用摄像头");
            Camera.getCameraInfo(selected, info);
            cameraFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
            camera = Camera.open(selected);
            camera.setErrorCallback((value, owner) -> {
                // Errors from an already replaced camera are ignored, so only the current one
                // triggers a retry.
                if (owner != camera || !running) return;
                cameraStatus = "摄像头暂时不可用，3 秒后重试";
                releaseCamera(); cameraHandler.removeCallbacks(retryCamera);
                cameraHandler.postDelayed(retryCamera, 3000);
            });
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size selectedSize = null; long score = Long.MAX_VALUE;
            for (Camera.Size candidate : parameters.getSupportedPreviewSizes()) {
                // Distance in pixels from 640x480: 720x480 scores 38400, 1280x720 scores 614400,
                // and 1920x1080 scores 1766400 plus the 10,000,000 penalty.
                long distance = Math.abs((long) candidate.width * candidate.height - 640L * 480);
                // Keep very high-resolution choices last; preference is a routine 640x480 stream.
                if (candidate.width > 1280 || candidate.height > 960) distance += 10_000_000;
                if (distance < score) { score = distance; selectedSize = candidate; }
            }
            // If no size is listed, the previous width and height are kept.
            if (selectedSize != null) { width = selectedSize.width; height = selectedSize.height; }
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focus = parameters.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            camera.setParameters(parameters);
            int degrees = ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            // Converts the display's Surface rotation constant to degrees.
            if (degrees == android.view.Surface.ROTATION_90) degrees = 90;
            else if (degrees == android.view.Surface.ROTATION_180) degrees = 180;
            else if (degrees == android.view.Surface.ROTATION_270) degrees = 270;
            else degrees = 0;
            mirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Example: a back camera with orientation 90 on a display at 0 gives 90; with the
            // display at 90 it gives 0.
            rotation = mirror
                    ? (info.orientation + degrees) % 360
                    : (info.orientation - degrees + 360) % 360;
            // The preview needs a surface, so an offscreen SurfaceTexture serves as the target;
            // frames are read only through the callback buffers.
            texture = new SurfaceTexture(0);
            texture.setDefaultBufferSize(width, height);
            camera.setPreviewTexture(texture);
            camera.setPreviewCallbackWithBuffer(this);
            // Each buffer holds one NV21 frame of width*height*3/2 bytes, 460800 for 640x480;
            // frames arrive only while a buffer is queued.
            for (int i = 0; i < 3; i++) camera.addCallbackBuffer(new byte[width * height * 3 / 2]);
            camera.startPreview();
            frameWatchdog.opened(SystemClock.elapsedRealtime());
            // A new camera starts with torch flags cleared by releaseCamera, so the desired torch
            // state is applied again.
            applyTorch();
            cameraStatus = "摄像头正常 · " + width + "×" + height + " · 局域网 3 帧/秒";
        } catch (Exception error) {
            cameraStatus = "摄像头启动失败：" + safeMessage(error) + "（3 秒后重试）";
            releaseCamera();
            // Failures retry every three seconds while the service runs.
            if (running) { cameraHandler.removeCallbacks(retryCamera); cameraHandler.postDelayed(retryCamera, 3000); }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera owner) {
        try {
            if (!running || owner != camera) return;
            long now = SystemClock.elapsedRealtime();
            // Dropped frames still reach the finally block, which gives their buffer back.
            if (now - lastCapture < 333) return;     // LAN preview: maximum 3 frames/second.
            lastCapture = now;
            ByteArrayOutputStream output = new ByteArrayOutputStream(50_000);
            new YuvImage(data, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), 55, output);
            byte[] bytes = output.toByteArray();
            // Re-encoding happens only when rotating, mirroring or shrinking is needed.
            if (rotation != 0 || mirror || width > 640 || height > 640) {
                Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (source == null) return;
                Matrix matrix = new Matrix();
                // Longest side is capped at 640: 1280x720 scales by 0.5, while 640x480 keeps 1.
                float scale = Math.min(1f, 640f / Math.max(width, height));
                matrix.postScale(scale, scale); matrix.postRotate(rotation);
                // Mirroring after the rotation flips the picture horizontally in its final
                // orientation.
                if (mirror) matrix.postScale(-1, 1);
                Bitmap upright = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                        source.getHeight(), matrix, true);
                output.reset(); upright.compress(Bitmap.CompressFormat.JPEG, 55, output);
                // createBitmap can return the source itself, so it is recycled only once.
                bytes = output.toByteArray(); if (upright != source) upright.recycle();
                source.recycle();
            }
            // A new array is stored each time, so a reader holding the previous frame keeps whole
            // data.
            latestFrame = bytes; frameTime = now;
            frameWatchdog.frame(now);
        } catch (RuntimeException error) {
            // An encoding fault must not kill the service; the watchdog reopens the camera if frames stop.
            cameraStatus = "画面处理异常，等待下一帧：" + safeMessage(error);
        } finally {
            // Buffers go back only to the current camera; one from a released camera is dropped.
            if (running && owner == camera) {
                try { owner.addCallbackBuffer(data); } catch (RuntimeException ignored) {}
            }
        }
    }

    private static String safeMessage(Throwable error) {
        String value = error.getMessage();
        // Falls back to the exception's class name when it has no message.
        return value == null ? error.getClass().getSimpleName() : value;
    }

    /**
     * Runs every two seconds on the camera thread, reopens the camera when the watchdog reports a
     * stall, and reschedules itself while running.
     */
    private final Runnable checkFrames = new Runnable() {
        @Override public void run() {
            if (!running) return;
            if (camera != null && frameWatchdog.stalled(SystemClock.elapsedRealtime())) {
                cameraStatus = "画面暂时卡住，正在自动恢复摄像头";
                openCamera();
            }
            if (running) cameraHandler.postDelayed(this, 2000);
        }
    };

    private void releaseCamera() {
        frameWatchdog.stopped();
        // Clearing frame data makes frameAge return Long.MAX_VALUE, so the cloud stops uploading
        // an old picture until a new frame arrives.
        latestFrame = null; frameTime = 0; lastCapture = 0; torch = false; torchSupported = false;
        if (camera != null) {
            try { camera.setPreviewCallbackWithBuffer(null); camera.stopPreview(); }
            catch (RuntimeException ignored) {}
            try { camera.release(); } catch (RuntimeException ignored) {}
            camera = null;
        }
        if (texture != null) { texture.release(); texture = null; }
    }

    private void applyTorch() {
        if (camera == null) return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            torchSupported = modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            if (!torchSupported) { torch = false; return; }
            parameters.setFlashMode(desiredTorch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            // The torch flag is read back from the camera, so it reports what the camera accepted
            // rather than what was asked.
            torch = Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
        } catch (RuntimeException error) { torch = false; cameraStatus = "闪光灯操作失败：" + safeMessage(error); }
    }

    /** Applies a local torch/camera command and queues it for the cloud. */
    void localCommand(Boolean newTorch, String newCamera) {
        // command holds only this call's values for immediate use, while pendingCommand merges
        // calls so the latest value for each key is sent.
        JSONObject command = new JSONObject();
        try {
            if (newTorch != null) command.put("torch", newTorch);
            if (newCamera != null) command.put("camera", newCamera);
            synchronized (commandLock) {
                if (pendingCommand == null) pendingCommand = new JSONObject();
                if (newTorch != null) pendingCommand.put("torch", newTorch);
                if (newCamera != null) pendingCommand.put("camera", newCamera);
                commandRevision++;
            }
            applyDesired(command);
        } catch (Exception ignored) {}
    }

    private void applyDesired(JSONObject desired) {
        boolean facingChanged = false;
        if (desired.has("camera")) {
            String facing = desired.optString("camera", "back");
            // Any value other than "front" counts as back.
            if (!"front".equals(facing)) facing = "back";
            facingChanged = !facing.equals(desiredFacing); desiredFacing = facing;
        }
        if (desired.has("torch")) desiredTorch = desired.optBoolean("torch", false);
        if (running) {
            // A facing change reopens the camera, which also applies the torch; otherwise only the
            // torch is updated.
            boolean needsCamera = facingChanged;
            cameraHandler.post(() -> { if (!running) return; if (needsCamera) openCamera(); else applyTorch(); });
        }
    }

    private void cloudTick() {
        if (!running) return;
        // Without a token and device id the cloud path stays idle.
        if (token == null || token.isEmpty() || deviceId.isEmpty()) {
            cloudStatus = "仅局域网 · 云端尚未配对"; return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now < nextUpload) return;
        try {
            LegacyTls.initialize(this);
            JSONObject queuedSnapshot; long snapshotRevision;
            synchronized (commandLock) {
                // A copy made through toString lets the request run outside the lock while
                // localCommand keeps changing the original.
                queuedSnapshot = pendingCommand == null ? null : new JSONObject(pendingCommand.toString());
                snapshotRevision = commandRevision;
            }
            if (queuedSnapshot != null) {
                CloudApi.control(base, deviceId, token, queuedSnapshot, this::observeRequest);
                synchronized (commandLock) {
                    // A newer local command stays queued for the next cycle.
                    if (snapshotRevision == commandRevision) pendingCommand = null;
                }
            }
            byte[] frame = latestFrame;
            // Frames older than four seconds are not sent; the next check comes one second later.
            if (frame == null || frameAge() > 4000) {
                cloudStatus = "云端等待新画面"; nextUpload = now + 1000; return;
            }
            // Revisions are captured before the push so a local command issued during the request
            // can be detected afterwards.
            long commandSnapshot; synchronized (commandLock) { commandSnapshot = commandRevision; }
            long playbackSnapshot = playback == null ? 0 : playback.localRevision();
            long requestStartedMs = SystemClock.elapsedRealtime();
            JSONObject response = CloudApi.push(base, deviceId, token, frame, batteryPercent(),
                    torch, cameraFacing, torchSupported, playback == null ? null : playback.report(), this::observeRequest);
            if (playback != null) playback.cloud(response.optJSONObject("audio"),
                    response.optLong("server_time_ms", 0), playbackSnapshot, requestStartedMs);
            JSONObject desired = response.optJSONObject("desired");
            // The server's interval is clamped to 1–5 seconds: 500 becomes 1000, 8000 becomes
            // 5000, and a missing value gives 2000.
            uploadInterval = Math.max(1000, Math.min(5000, response.optInt("upload_interval_ms", 2000)));
            synchronized (commandLock) {
                // Never overwrite a newer local action; the server will receive it next cycle.
                if (pendingCommand == null && commandSnapshot == commandRevision && desired != null) applyDesired(desired);
            }
            // A success resets the backoff.
            retryDelay = 2000; cloudStatus = "云端已连接 · 每 " + uploadInterval / 1000 + " 秒上传一帧";
            nextUpload = SystemClock.elapsedRealtime() + uploadInterval;
        } catch (Exception error) {
            cloudStatus = "云端未连通：" + safeMessage(error) + " · " + retryDelay / 1000 + " 秒后重试";
            nextUpload = SystemClock.elapsedRealtime() + retryDelay;
            // Failures wait 2, 4, 8, 16 and then 30 seconds; the status shows the wait before it
            // doubles.
            retryDelay = Math.min(30_000, retryDelay * 2);
        }
    }

    private int batteryPercent() {
        // A null receiver returns the last battery broadcast without registering anything.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 on scale 50 gives 90; missing values give -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    private void observeRequest(RequestDeadline value, boolean active) {
        synchronized (requestLock) {
            // A request that starts after shutdown is cancelled at once; a finished request clears
            // the slot only if it is still the current one.
            if (active) { if (running) connection = value; else value.cancel(); }
            else if (connection == value) connection = null;
        }
    }

    @Override
    public void onDestroy() {
        // running goes false first, so the camera callbacks, checkFrames and cloudTick stop
        // acting.
        running = false; instance = null; latestFrame = null;
        if (playback != null) playback.close();
        if (lan != null) lan.close();
        synchronized (requestLock) {
            if (connection != null) { connection.cancel(); connection = null; }
        }
        if (cloudWorker != null) cloudWorker.shutdownNow();
        // Pending camera work is dropped, then the release is posted so the camera is freed on its
        // own thread before that thread quits.
        cameraHandler.removeCallbacksAndMessages(null);
        cameraHandler.post(() -> { releaseCamera(); cameraThread.quitSafely(); });
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        stopForeground(true); super.onDestroy();
    }

    private AudioPlayback playback;

    byte[] frame() { return latestFrame; }
    /**
     * Returns Long.MAX_VALUE when no frame has arrived since the last release.
     */
    long frameAge() { return frameTime == 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - frameTime; }
    boolean torchOn() { return torch; }
    boolean hasTorch() { return torchSupported; }
    String facing() { return cameraFacing; }
    /**
     * The LAN line appears only when the LAN server failed to start.
     */
    String status() { return cameraStatus + "\n" + cloudStatus + (lanStatus.isEmpty() ? "" : "\n" + lanStatus); }
    void resetLanAuth() { if (lan != null) lan.resetAuth(); }

    /** Passes locally received audio data to playback. */
    void localAudio(String kind, byte[] data) throws Exception {
        // Audio sent after shutdown or before start is rejected with an exception.
        if (playback == null || !running) throw new Exception("摄像头已停止");
        playback.local(kind, data);
    }

    /** Passes a locally received audio command with its meow id to playback. */
    void localAudio(String kind, String meowId, byte[] data) throws Exception {
        if (playback == null || !running) throw new Exception("摄像头已停止");
        playback.local(kind, meowId, data);
    }

    JSONObject audioStatus() { return playback == null ? new JSONObject() : playback.localStatus(); }
}
