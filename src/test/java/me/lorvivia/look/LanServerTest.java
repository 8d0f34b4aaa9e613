package me.lorvivia.look;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanServerTest {
    private CameraService service;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        StandIns.install();
        service = StandIns.startMonitoring();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("look", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    private Web.Reply lan(String method, String path, String key, String body) throws Exception {
        return Web.call(method, "http://127.0.0.1:" + LanServer.PORT + path + (path.contains("?") ? "&" : "?") + "key=" + key,
                body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    private String key() {
        return preferences.getString(LanServer.KEY, "");
    }

    @Test
    public void theFrameNeedsTheKeyAndAResetKeyRefusesTheOldOne() throws Exception {
        String old = key();
        Web.Reply frame = lan("GET", "/frame.jpg", old, null);
        assertEquals(200, frame.code);
        assertTrue(frame.body[0] == (byte) 0xFF && frame.body[1] == (byte) 0xD8);
        assertEquals(401, lan("GET", "/frame.jpg", "", null).code);
        service.resetLanAuth();
        assertEquals(401, lan("GET", "/status", old, null).code);
        assertEquals(200, lan("GET", "/frame.jpg", key(), null).code);
    }

    @Test
    public void controlSwitchesTorchAndCamera() throws Exception {
        assertEquals(200, lan("POST", "/control", key(), "{\"torch\":true}").code);
        StandIns.await("the torch", () -> service.torchOn());
        JSONObject status = lan("GET", "/status", key(), null).json();
        assertTrue(status.getBoolean("torch") && status.getBoolean("torch_supported"));
        assertEquals(200, lan("POST", "/control", key(), "{\"camera\":\"front\"}").code);
        StandIns.await("the front camera", () -> "front".equals(service.facing()));
    }

    @Test
    public void aMeowPlaysAndAMalformedVoiceIsRefused() throws Exception {
        assertEquals(200, lan("POST", "/audio?kind=meow&meow_id=curious", key(), "").code);
        StandIns.await("the meow", () -> "playing".equals(service.audioStatus().optString("status")));
        JSONObject audio = lan("GET", "/status", key(), null).json().getJSONObject("audio");
        assertEquals("meow", audio.getString("kind"));
        assertEquals("curious", audio.getString("meow_id"));
        Web.Reply voice = lan("POST", "/audio?kind=voice", key(), "RIFF, but not a WAV file at all........................");
        assertEquals(400, voice.code);
        assertEquals("请选择最长 20 秒的声音，格式须为 16kHz 单声道 PCM WAV", voice.json().getString("message"));
    }
}
