package me.lorvivia.look;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the real app with Robolectric as its Android host and the camera
 * and speaker stand-ins of StandIns, keeping the main looper and the clock moving with real time.
 * mvn test -Dtest=LookStart -Dlook.seconds=300 [-Dlook.base=https://localhost:8443/ -Dlook.code=CODE]
 */
@RunWith(RobolectricTestRunner.class)
public class LookStart {
    @Test
    public void run() throws Exception {
        StandIns.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        String base = System.getProperty("look.base"), code = System.getProperty("look.code");
        if (base != null && code != null) {
            StandIns.view(activity, "服务地址").setText(base);
            StandIns.view(activity, "配对码").setText(code);
            StandIns.click(activity, "配对");
            StandIns.await("pairing", () -> StandIns.shown(activity, "配对成功") != null || StandIns.shown(activity, "配对失败") != null);
            TextView result = StandIns.shown(activity, "配对成功");
            System.out.println((result != null ? result : StandIns.shown(activity, "配对失败")).getText());
        }
        StandIns.click(activity, "开始监控");
        long end = System.currentTimeMillis() + 1000L * Long.getLong("look.seconds", 60), last = System.nanoTime();
        String shown = "", lan = "";
        while (System.currentTimeMillis() < end) {
            StandIns.deliver();
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            StandIns.host();
            CameraService service = CameraService.instance;
            String status = service == null ? "监控未运行" : service.status();
            if (!status.equals(shown)) System.out.println(shown = status);
            TextView address = StandIns.shown(activity, "局域网观看：");
            if (address != null && !lan.contentEquals(address.getText())) System.out.println(lan = address.getText().toString());
            Thread.sleep(100);
        }
        StandIns.click(activity, "停止监控");
        System.out.println(CameraService.instance == null ? "监控已停止" : "监控仍在运行");
    }
}
