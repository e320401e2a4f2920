package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.URL;
import static com.quatedor.devicealive.TestApp.top;
import static com.quatedor.devicealive.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Looper;

import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;
import com.quatedor.util.Persistence;
import com.quatedor.util.SystemConfig;
import com.quatedor.util.TimeSync;
import com.welvatro.lib.ApkConfig;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// one test: Config's state lasts the whole process
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private ContentServer server;
  private MainTab tab;
  private File served;

  /**
   * A marker tells each load apart. A requestMinDelay and reloadPeriod of 1 sit below Config's
   * floors, so the waits below show those floors.
   */
  private void serve(String marker, int requestMinDelay) throws Exception {
    JSONObject c = new JSONObject(new String(Files.readAllBytes(new File("stubs/content/android/v2/com.quatedor.devicealive/1055/config.json").toPath()), "UTF-8"));
    c.put("marker", marker);
    c.put("requestMinDelay", requestMinDelay);
    c.put("reloadPeriod", 1);
    Files.write(served.toPath(), c.toString().getBytes("UTF-8"));
  }

  // Config started again as if its last request and its last load were that many seconds ago
  private String restartAfter(int request, int load) throws Exception {
    tab.getPreferences(0).edit().putLong("_config_last_request", System.currentTimeMillis() - request * 1000L).commit();
    // Moving TimeSync forward by load seconds makes the last load look that old.
    TimeSync.adjustError(0, load * 1000L, 0);
    Config.init(tab, DemoActivity._latestDemoActivity.configListener);
    // The fetch runs off the main thread. It gets a second, then idling the looper runs what the
    // listener posted.
    Thread.sleep(1000);
    shadowOf(Looper.getMainLooper()).idle();
    return Config.getString("marker");
  }

  @Test
  public void fetchingTheConfig() throws Exception {
    // no network and no config: Try Again
    tab = Robolectric.buildActivity(MainTab.class).setup().get();
    waitFor(() -> TestApp.dialog("Error") != null);
    assertEquals("Try Again", TestApp.dialog("Error").getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

    String url = URL + "/android/v2/com.quatedor.devicealive/1055/config.json";
    assertEquals(url, Config.getUrl());
    server = TestApp.server(tmp);
    served = new File(server.root, "android/v2/com.quatedor.devicealive/1055/config.json");
    try {
      serve("one", 1);
      assertEquals("one", restartAfter(121, 0)); // the default request period
      waitFor(() -> top(tab) != null); // the listener built the package
      assertTrue(Files.readAllBytes(new File(tab.getFilesDir(), "config.json").toPath()).length > 0);
      assertNotNull(Persistence.getETag(url));

      serve("two", 1);
      assertEquals("one", restartAfter(30, 400)); // the request period is at least a minute
      assertEquals("one", restartAfter(61, 200)); // the reload period at least five minutes
      // Both floors are passed, 61 s > 60 and 400 s > 300, so the new marker is fetched.
      assertEquals("two", restartAfter(61, 400));
      assertEquals("two", restartAfter(61, 400)); // 304: unchanged
      served.delete();
      assertEquals("two", restartAfter(61, 400)); // 404: kept

      // Clearing leaves "_" stored for the URL, not an absent entry.
      Config.clearETag();
      assertEquals("_", Persistence.getETag(url));
      assertEquals(7, Config.getInt("missing", 7));
      // Values from the served config win. The default is used only for missing keys.
      assertEquals(1, Config.getLong("requestMinDelay", 7));

      // Sets the private static APK config by reflection, so the URL gains the product and device
      // id.
      Field apk = ApkConfig.class.getDeclaredField("mApkConfig");
      apk.setAccessible(true);
      apk.set(null, new JSONObject().put("configUrlIncludeModelId", true));
      assertEquals(URL + "/android/v2/com.quatedor.devicealive/1055/" + Build.PRODUCT + "/" + SystemConfig.deviceId + "/config.json",
          Config.getUrl());
    } finally {
      server.stop();
    }
  }
}
