package me.lorvivia.look;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theCommittedIdsNameTheBuiltResources() {
        assertEquals("ic_cat", context.getResources().getResourceEntryName(R.drawable.ic_cat));
        assertEquals("data_extraction_rules", context.getResources().getResourceEntryName(R.xml.data_extraction_rules));
    }

    @Test
    public void everyMeowAssetOpensAndAnUnknownIdThrows() throws Exception {
        String[][] entries = ReflectionHelpers.getStaticField(MeowCatalog.class, "ENTRIES");
        for (String[] entry : entries) {
            try (AssetFileDescriptor descriptor = context.getAssets().openFd(MeowCatalog.asset(entry[0]))) {
                assertTrue(entry[0], descriptor.getLength() > 44);
            }
        }
        Exception unknown = assertThrows(Exception.class, () -> MeowCatalog.asset("lion"));
        assertEquals("这台手机不支持该猫叫，请更新客户端或选择默认猫叫", unknown.getMessage());
    }

    @Test
    public void onOldAndroidLegacyTlsUsesTheBundledRoot() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        try {
            LegacyTls.initialize(context);
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost/").openConnection();
            LegacyTls.apply(connection);
            assertNotSame(HttpsURLConnection.getDefaultSSLSocketFactory(), connection.getSSLSocketFactory());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
