package me.lorvivia.look;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        StandIns.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    @Test
    public void startAndStopButtonsRunTheService() throws Exception {
        StandIns.click(activity, "开始监控");
        CameraService service = CameraService.instance;
        assertNotNull(service);
        StandIns.await("a frame", () -> service.frame() != null);
        assertTrue(service.status(), service.status().startsWith("摄像头正常 · 640×480"));
        StandIns.click(activity, "停止监控");
        assertNull(CameraService.instance);
    }
}
