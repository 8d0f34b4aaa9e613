package me.lorvivia.look;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.time.Duration;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("look", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        StandIns.install();
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    @Test
    public void ofTwoLanCommandsInARowOnlyTheSecondPlays() throws Exception {
        CameraService service = StandIns.startMonitoring();
        byte[] voice;
        try (InputStream in = context.getAssets().open("meow.wav")) { voice = in.readAllBytes(); }
        service.localAudio("voice", voice);
        service.localAudio("meow", "kitten_call", null);
        StandIns.await("playing", () -> "playing".equals(service.audioStatus().optString("status")));
        assertEquals("meow", service.audioStatus().getString("kind"));
        assertEquals("kitten_call", service.audioStatus().getString("meow_id"));
    }

    @Test
    public void afterCloseLanCommandsAreRefusedAndNothingPlays() throws Exception {
        AudioPlayback playback = new AudioPlayback(context, preferences, CloudApi.DEFAULT_BASE, "", "");
        playback.local("meow", null);
        playback.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", playback.localStatus().getString("status"));
        Exception refused = assertThrows(Exception.class, () -> playback.local("meow", null));
        assertEquals("摄像头已停止", refused.getMessage());
    }

    /** A pending cloud meow as the site sends it, with the server's clock in ms and expires_at in s. */
    private static void cloudMeow(AudioPlayback playback, long server, long expires) throws Exception {
        JSONObject instruction = new JSONObject().put("id", "0123456789abcdef0123456789abcdef").put("kind", "meow")
                .put("status", "pending").put("expires_at", expires);
        playback.cloud(instruction, server, playback.localRevision(), SystemClock.elapsedRealtime());
    }

    @Test
    public void aLanCommandStopsAPlayingCloudMeowAndTellsTheCloudWhy() throws Exception {
        AudioPlayback playback = new AudioPlayback(context, preferences, CloudApi.DEFAULT_BASE, "", "");
        long server = System.currentTimeMillis();
        cloudMeow(playback, server, server / 1000 + 60);
        StandIns.await("the cloud meow", () -> "playing".equals(playback.report().optString("status")));
        playback.local("meow", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stopped", playback.report().getString("status"));
        assertEquals("被局域网操作替代", playback.report().getString("error"));
    }

    @Test
    public void aCloudMeowThatExpiredStaysFailedWhenALanCommandFollows() throws Exception {
        AudioPlayback playback = new AudioPlayback(context, preferences, CloudApi.DEFAULT_BASE, "", "");
        cloudMeow(playback, 1_000_000_500L, 1_000_001);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("指令已过期，请重新发送", playback.report().getString("error"));
        playback.local("meow", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed", playback.report().getString("status"));
        assertEquals("指令已过期，请重新发送", playback.report().getString("error"));
    }
}
