package me.lorvivia.look;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static String base;
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences preferences;

    @BeforeClass
    public static void startStub() throws Exception {
        base = Web.startStub();
    }

    @AfterClass
    public static void stopStub() {
        Web.stub.destroy();
    }

    /** Pairs as MainActivity does, with a code the site made. */
    @Before
    public void setUp() throws Exception {
        StandIns.install();
        JSONObject paired = CloudApi.pair(base, Web.pairingCode(base), "test phone");
        preferences = context.getSharedPreferences("look", Context.MODE_PRIVATE);
        preferences.edit().putString("base", base).putString("device_id", paired.getString("device_id"))
                .putString("token", paired.getString("token")).commit();
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    private JSONObject site() {
        try { return Web.call("GET", base + "site/report", null).json(); }
        catch (Exception failed) { throw new AssertionError(failed); }
    }

    private void site(String call, byte[] body) throws Exception {
        assertEquals(200, Web.call("POST", base + "site/" + call, body).code);
    }

    @Test
    public void aStartedServicePushesItsFrameAndState() throws Exception {
        CameraService service = StandIns.startMonitoring();
        StandIns.await("a push", () -> site().optInt("frame_bytes") > 0);
        JSONObject report = site().getJSONObject("report");
        assertEquals("back", report.getString("camera"));
        assertEquals("1", report.getString("torch_supported"));
        byte[] frame = Web.call("GET", base + "site/frame.jpg", null).body;
        assertTrue(frame[0] == (byte) 0xFF && frame[1] == (byte) 0xD8);
        StandIns.await("the cloud status", () -> service.status().contains("云端已连接 · 每 2 秒上传一帧"));
    }

    @Test
    public void whatTheSiteWantsReachesTheCamera() throws Exception {
        CameraService service = StandIns.startMonitoring();
        site("desired?torch=true", new byte[0]);
        StandIns.await("the torch", service::torchOn);
        site("desired?camera=front", new byte[0]);
        StandIns.await("the front camera", () -> "front".equals(service.facing()));
        StandIns.await("the report", () -> "front".equals(site().optJSONObject("report").optString("camera")));
    }

    @Test
    public void aLanTorchCommandReachesTheSiteAndStays() throws Exception {
        CameraService service = StandIns.startMonitoring();
        String key = preferences.getString(LanServer.KEY, "");
        Web.call("POST", "http://127.0.0.1:" + LanServer.PORT + "/control?key=" + key, "{\"torch\":true}".getBytes(StandardCharsets.UTF_8));
        StandIns.await("the site's desired torch", () -> site().optJSONObject("desired").optBoolean("torch"));
        long pushed = site().getLong("frame_time_ms");
        StandIns.await("another push", () -> site().optLong("frame_time_ms") > pushed);
        assertTrue(service.torchOn());
    }

    @Test
    public void aQueuedMeowPlaysAndItsStatusComesBack() throws Exception {
        StandIns.startMonitoring();
        site("audio?kind=meow&meow_id=adult_low", new byte[0]);
        StandIns.await("completed", () -> "completed".equals(site().optJSONObject("audio").optString("status")));
    }

    @Test
    public void aQueuedVoiceIsFetchedAndPlays() throws Exception {
        CameraService service = StandIns.startMonitoring();
        byte[] voice;
        try (InputStream in = context.getAssets().open("meows/curious.wav")) { voice = in.readAllBytes(); }
        site("audio?kind=voice", voice);
        StandIns.await("the voice", () -> "voice".equals(service.audioStatus().optString("kind"))
                && "playing".equals(service.audioStatus().optString("status")));
    }

    @Test
    public void aRefusedTokenShowsTheRepairAdvice() throws Exception {
        preferences.edit().putString("token", "not-the-token").commit();
        CameraService service = StandIns.startMonitoring();
        StandIns.await("the advice", () -> service.status().contains("配对已失效，请停止监控并用当前网站生成的新配对码重新配对"));
    }

    @Test
    public void aRequestClosedAsItsDeadlinePassesLeavesItsThreadUninterrupted() throws Exception {
        // Closing takes longer than the 100 ms limit, as a slow link's disconnect can.
        HttpURLConnection slow = new HttpURLConnection(new URL(base)) {
            @Override public void disconnect() { try { Thread.sleep(500); } catch (InterruptedException stray) { Thread.currentThread().interrupt(); } }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() {}
        };
        new RequestDeadline(slow, 100).close();
        assertFalse(Thread.interrupted());
    }
}
