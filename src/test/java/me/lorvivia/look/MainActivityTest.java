package me.lorvivia.look;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String base;
    private MainActivity activity;
    private SharedPreferences preferences;

    @BeforeClass
    public static void startStub() throws Exception {
        base = Web.startStub();
    }

    @AfterClass
    public static void stopStub() {
        Web.stub.destroy();
    }

    @Before
    public void setUp() {
        StandIns.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        preferences = activity.getSharedPreferences("look", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    @Test
    public void startAndStopButtonsRunTheServiceAndTheScreenShowsItsStatus() throws Exception {
        StandIns.click(activity, "开始监控");
        CameraService service = CameraService.instance;
        assertNotNull(service);
        StandIns.await("the status on screen", () -> StandIns.shown(activity, "摄像头正常 · 640×480") != null);
        TextView status = StandIns.shown(activity, "摄像头正常 · 640×480");
        assertTrue(StandIns.shown(activity, "局域网观看：").getText().toString()
                .endsWith(":8080/?key=" + preferences.getString(LanServer.KEY, "")));
        StandIns.click(activity, "停止监控");
        assertNull(CameraService.instance);
        StandIns.await("the not-running text", () -> "监控未运行".contentEquals(status.getText()));
    }

    @Test
    public void startAsksForMissingPermissionsFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        StandIns.click(activity, "开始监控");
        assertNull(CameraService.instance);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        StandIns.host();
        assertNotNull(CameraService.instance);
    }

    @Test
    public void theNotificationStopActionEndsTheService() throws Exception {
        StandIns.click(activity, "开始监控");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        notification.actions[0].actionIntent.send();
        StandIns.host();
        assertNull(CameraService.instance);
    }

    @Test
    public void pairingStoresWhatTheServiceReads() throws Exception {
        StandIns.view(activity, "服务地址").setText(base);
        StandIns.view(activity, "配对码").setText(Web.pairingCode(base).toLowerCase());
        StandIns.click(activity, "配对");
        StandIns.await("the result", () -> StandIns.shown(activity, "配对成功，下次开始监控时连接云端") != null);
        assertEquals(base, preferences.getString("base", ""));
        assertEquals(32, preferences.getString("device_id", "").length());
        assertFalse(preferences.getString("token", "").isEmpty());
    }

    @Test
    public void anHttpAddressShowsTheErrorAndStoresNothing() throws Exception {
        StandIns.view(activity, "服务地址").setText("http://camera.example/");
        StandIns.view(activity, "配对码").setText("ABCDEF");
        StandIns.click(activity, "配对");
        StandIns.await("the error", () -> StandIns.shown(activity, "配对失败") != null);
        assertEquals("配对失败：服务地址须为 HTTPS 地址，例如 " + CloudApi.DEFAULT_BASE, StandIns.shown(activity, "配对失败").getText().toString());
        assertFalse(preferences.contains("base") || preferences.contains("token"));
    }
}
