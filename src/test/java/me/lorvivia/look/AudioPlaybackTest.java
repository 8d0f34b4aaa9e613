package me.lorvivia.look;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    private final Context context = RuntimeEnvironment.getApplication();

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
        SharedPreferences preferences = context.getSharedPreferences("look", Context.MODE_PRIVATE);
        AudioPlayback playback = new AudioPlayback(context, preferences, CloudApi.DEFAULT_BASE, "", "");
        playback.local("meow", null);
        playback.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", playback.localStatus().getString("status"));
        Exception refused = assertThrows(Exception.class, () -> playback.local("meow", null));
        assertEquals("摄像头已停止", refused.getMessage());
    }
}
