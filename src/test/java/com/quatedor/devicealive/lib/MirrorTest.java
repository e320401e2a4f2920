package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.URL;
import static com.quatedor.devicealive.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;
import com.quatedor.util.Persistence;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private ContentServer server;
  private MainTab tab;
  private File files;
  private final List<String> results = new ArrayList<String>();

  private PackageMirror.MirrorListener listener = new PackageMirror.MirrorListener() {
    public void onComplete(String p, boolean allOk) {
      results.add(p + " complete " + allOk);
    }
    public void onError(String p, int status) {
      results.add(p + " error " + status);
    }
    public void onProgress(String p, int num, int total, int percent) {
    }
  };

  @Before
  public void startServer() throws Exception {
    server = TestApp.server(tmp);
    files = RuntimeEnvironment.getApplication().getFilesDir();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private void write(String path, String text) throws Exception {
    File f = new File(server.root, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  private String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  private String sync(String p) throws Exception {
    results.clear();
    PackageMirror.inst.sync(tab, p, false, listener);
    waitFor(() -> results.size() > 0);
    return results.get(0);
  }

  @Test
  public void aPackageIsMirroredAndKeptUpToDate() throws Exception {
    write("android/v2/com.quatedor.devicealive/1055/config.json", read(new File(server.root,
        "android/v2/com.quatedor.devicealive/1055/config.json")).replace("\"version\": 1,", "\"version\": 1, \"package_reload_min_period\": -1,"));
    tab = TestApp.startOnline().get(); // the app mirrors DEFAULT
    assertTrue(new File(files, "_DEFAULT__placeholder.png").exists());
    assertTrue(new File(files, "_DEFAULT__media/banner.png").exists()); // unzipped
    assertEquals("placeholder-1", Persistence.getETag(URL + "/packages/DEFAULT/placeholder.png"));

    File placeholder = new File(files, "_DEFAULT__placeholder.png");
    Files.write(placeholder.toPath(), "local".getBytes("UTF-8"));
    assertEquals("DEFAULT complete true", sync("DEFAULT")); // manifest 304
    assertEquals("local", read(placeholder));

    String manifest = read(new File(server.root, "packages/DEFAULT/manifest.json"));
    write("packages/DEFAULT/manifest.json", manifest.replace("placeholder-1", "placeholder-2"));
    write("packages/DEFAULT/placeholder.png", "new picture");
    assertEquals("DEFAULT complete true", sync("DEFAULT"));
    assertEquals("new picture", read(placeholder));
    assertEquals("placeholder-2", Persistence.getETag(URL + "/packages/DEFAULT/placeholder.png"));

    // a file whose own URL fails is loaded from its alts
    write("packages/DEFAULT/manifest.json", "{'files': [{'name': 'alt.png', 'etag': 'a1', 'url': '" + URL + "/gone.png',"
        + " 'alts': [{'name': 'alt.png', 'etag': 'a1', 'url': '" + URL + "/packages/DEFAULT/placeholder.png'}]}]}");
    assertEquals("DEFAULT complete true", sync("DEFAULT"));
    assertEquals("new picture", read(new File(files, "_DEFAULT__alt.png")));

    assertEquals("MISSING error 404", sync("MISSING"));
  }

  @Test
  public void publicContentLandsInPublicStorageOncePerInterval() throws Exception {
    write("public/manifest.json", "{'files': [{'name': 'poster.png', 'dest': 'DeviceAlive/poster.png'}]}");
    write("public/poster.png", "poster");
    tab = TestApp.startOnline().get();
    File poster = new File(Environment.getExternalStorageDirectory(), "DeviceAlive/poster.png");

    DemoActivity.checkPublicContent(tab, URL + "/public/manifest.json");
    waitFor(() -> poster.exists());
    waitFor(() -> {
      for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
        if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(poster).equals(i.getData())) {
          return true;
        }
      }
      return false;
    });

    poster.delete();
    DemoActivity.checkPublicContent(tab, URL + "/public/manifest.json");
    Thread.sleep(500);
    assertFalse(poster.exists());
  }
}
