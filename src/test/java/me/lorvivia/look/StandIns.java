package me.lorvivia.look;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone around the app, for the tests and the start: Robolectric is the Android host, and
 * these are the stand-ins for its camera and speaker and the host's part in running the service.
 */
final class StandIns {
    static final int WIDTH = 640, HEIGHT = 480;
    private static ServiceController<CameraService> service;
    private static int step;

    /** A back camera with torch and a front camera; media durations from the WAV headers. */
    static void install() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK; back.orientation = 90;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT; front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ShadowTorchCamera.opened = null;
        service = null;
        // An asset is played through a descriptor and an offset: its duration is read from the
        // data size in its header, 32 bytes a millisecond at 16 kHz mono 16-bit.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            ByteBuffer size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            try { new FileInputStream(descriptor).getChannel().read(size, offset + 40); } catch (Exception ignored) {}
            return "wav:" + size.getInt(0) / 32 + ":" + descriptor + offset;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String key = ReflectionHelpers.getField(source, "dataSource");
            long duration = key.startsWith("wav:") ? Long.parseLong(key.split(":")[1]) : (new File(key).length() - 44) / 32;
            return new ShadowMediaPlayer.MediaInfo((int) duration, 0);
        });
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A generated NV21 frame: bars that move with each step, so frames differ. */
    static byte[] frame() {
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        int shift = step++ * 8;
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) data[y * WIDTH + x] = (byte) (((x + shift) / 40 % 2 == 0) ? 200 : 60);
        for (int i = WIDTH * HEIGHT; i < data.length; i += 2) { data[i] = (byte) 150; data[i + 1] = (byte) 110; }
        return data;
    }

    /** Delivers a frame to the camera that is open now, if any. */
    static void deliver() {
        Camera camera = ShadowTorchCamera.opened;
        if (camera != null) ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame());
    }

    /**
     * The host's part: runs each intent that the app started for CameraService, creating the
     * service for the first and destroying it once it stops itself.
     */
    static CameraService host() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(CameraService.class, next).create();
            service.withIntent(next).startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
        }
        return service == null ? null : service.get();
    }

    /** Starts monitoring as a person does, with the screen's start button, and waits for a frame. */
    static CameraService startMonitoring() throws InterruptedException {
        click(Robolectric.buildActivity(MainActivity.class).setup().get(), "开始监控");
        CameraService started = CameraService.instance;
        await("a frame", () -> started.frame() != null);
        return started;
    }

    /** Stops a service the test left running, so its port and threads are freed. */
    static void stop() {
        if (service != null) service.destroy();
        service = null;
    }

    /** Moves the clock, delivers frames and runs the main looper until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The button, text or field that shows exactly this text or hint. */
    @SuppressWarnings("unchecked")
    static <T extends TextView> T view(Activity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), view -> text.contentEquals(view.getText()) || text.contentEquals(String.valueOf(view.getHint())));
        if (found == null) throw new AssertionError("no view " + text);
        return (T) found;
    }

    /** The first text that starts with this prefix, or null. */
    static TextView shown(Activity activity, String prefix) {
        return find(activity.getWindow().getDecorView(), view -> view.getText().toString().startsWith(prefix));
    }

    /** Presses the button that shows this text, then lets the host run what it started. */
    static void click(Activity activity, String text) {
        view(activity, text).performClick();
        host();
    }

    private static TextView find(View view, Predicate<TextView> wanted) {
        if (view instanceof TextView && wanted.test((TextView) view)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        return null;
    }

    private StandIns() {
    }
}
