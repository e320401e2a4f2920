/*
 * Drives the package mirror against a local content server: mirroring a package's files and
 * unzipping archives, updates by manifest and file etags, bad archives, missing packages,
 * alternate URLs, refused syncs, onchanged actions, public content in external storage and library
 * upgrades. The sync helper clears the shared results list, starts a sync and waits for the
 * listener's first line, so each assertion compares against a line such as 'DEFAULT complete
 * true'. Mirrored files land in the application's files dir under a '_PACKAGE__' prefix.
 */
package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.URL;
import static com.quatedor.devicealive.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;
import com.quatedor.util.Persistence;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private ContentServer server;
  private MainTab tab;
  private File files;
  /**
   * Lines recorded by the listener, one per completion or error.
   */
  private final List<String> results = new ArrayList<String>();

  /**
   * Progress is ignored; only completion and error are recorded.
   */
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

  /**
   * Writes under the server's root, so the next request for that path serves the new text.
   */
  private void write(String path, String text) throws Exception {
    File f = new File(server.root, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  private String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  /**
   * Returns only the first result line, so it suits syncs that end in one line.
   */
  private String sync(String p) throws Exception {
    results.clear();
    PackageMirror.inst.sync(tab, p, false, listener);
    waitFor(() -> results.size() > 0);
    return results.get(0);
  }

  @Test
  public void aPackageIsMirroredAndKeptUpToDate() throws Exception {
    // A package_reload_min_period of -1 is added to the served config; the syncs in this test then
    // run back to back.
    write("android/v2/com.quatedor.devicealive/1055/config.json", read(new File(server.root,
        "android/v2/com.quatedor.devicealive/1055/config.json")).replace("\"version\": 1,", "\"version\": 1, \"package_reload_min_period\": -1,"));
    tab = TestApp.startOnline().get(); // the app mirrors DEFAULT
    assertTrue(new File(files, "_DEFAULT__placeholder.png").exists());
    assertTrue(new File(files, "_DEFAULT__media/banner.png").exists()); // unzipped
    assertEquals("placeholder-1", Persistence.getETag(URL + "/packages/DEFAULT/placeholder.png"));

    File placeholder = new File(files, "_DEFAULT__placeholder.png");
    // Overwritten locally; a sync whose manifest answers 304 leaves it untouched.
    Files.write(placeholder.toPath(), "local".getBytes("UTF-8"));
    assertEquals("DEFAULT complete true", sync("DEFAULT")); // manifest 304
    assertEquals("local", read(placeholder));

    String manifest = read(new File(server.root, "packages/DEFAULT/manifest.json"));
    // A changed etag for the file makes the next sync fetch it again and store the new etag.
    write("packages/DEFAULT/manifest.json", manifest.replace("placeholder-1", "placeholder-2"));
    write("packages/DEFAULT/placeholder.png", "new picture");
    assertEquals("DEFAULT complete true", sync("DEFAULT"));
    assertEquals("new picture", read(placeholder));
    assertEquals("placeholder-2", Persistence.getETag(URL + "/packages/DEFAULT/placeholder.png"));
    // A trailing newline changes the manifest's content but no file etag, and the sync still
    // completes.
    write("packages/DEFAULT/manifest.json", manifest.replace("placeholder-1", "placeholder-2") + "\n"); // new, with nothing new in it
    assertEquals("DEFAULT complete true", sync("DEFAULT"));

    // an archive that fails to unzip fails the sync, and is loaded again at the next
    Files.write(new File(server.root, "packages/DEFAULT/bad.zip").toPath(),
        Arrays.copyOf(Files.readAllBytes(new File(server.root, "packages/DEFAULT/media.zip").toPath()), 100));
    write("packages/DEFAULT/manifest.json", "{'files': [{'name': 'bad.zip', 'etag': 'b1', 'unzip': {'dest': 'bad'}}]}");
    assertEquals("DEFAULT complete false", sync("DEFAULT"));
    // No etag is stored for the failed archive, which is what makes the next sync load it again.
    assertNull(Persistence.getETag(URL + "/packages/DEFAULT/bad.zip"));

    // a file whose own URL fails is loaded from its alts
    write("packages/DEFAULT/manifest.json", "{'files': [{'name': 'alt.png', 'etag': 'a1', 'url': '" + URL + "/gone.png',"
        + " 'alts': [{'name': 'alt.png', 'etag': 'a1', 'url': '" + URL + "/packages/DEFAULT/placeholder.png'}]}]}");
    assertEquals("DEFAULT complete true", sync("DEFAULT"));
    assertEquals("new picture", read(new File(files, "_DEFAULT__alt.png")));

    // A package with no manifest on the server reports the HTTP status.
    assertEquals("MISSING error 404", sync("MISSING"));
  }

  @Test
  public void publicContentLandsInPublicStorageOncePerInterval() throws Exception {
    // The dest is relative to external storage.
    write("public/manifest.json", "{'files': [{'name': 'poster.png', 'dest': 'DeviceAlive/poster.png'}]}");
    write("public/poster.png", "poster");
    tab = TestApp.startOnline().get();
    File poster = new File(Environment.getExternalStorageDirectory(), "DeviceAlive/poster.png");

    DemoActivity.checkPublicContent(tab, URL + "/public/manifest.json");
    waitFor(() -> poster.exists());
    // A media scanner broadcast for the new file is expected too.
    waitFor(() -> {
      for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
        if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(poster).equals(i.getData())) {
          return true;
        }
      }
      return false;
    });

    // Deleted and checked again at once: within the interval nothing is loaded, so the file is
    // still gone after 500 ms.
    poster.delete();
    DemoActivity.checkPublicContent(tab, URL + "/public/manifest.json");
    Thread.sleep(500);
    assertFalse(poster.exists());
  }

  @Test
  public void mirrorRules() throws Exception {
    String config = read(new File(server.root, "android/v2/com.quatedor.devicealive/1055/config.json"));
    // Package P has two sources; the first's filter 1 == 2 is false, so selectPackage picks the
    // second.
    write("android/v2/com.quatedor.devicealive/1055/config.json", config.replace("\"DEFAULT\": { \"active\": true }",
        "'DEFAULT': {'active': true}, 'P': {'sources': [{'filter': ['==', 1, 2], 'url': 'nowhere'}, {'url': 'somewhere'}]}"));
    write("packages/Q/config.json", "{}");
    write("packages/Q/q.png", "q");
    String manifest = "{'onchanged': ['mount_media'], 'files': [{'name': 'config.json', 'etag': 'c1'},"
        + " {'name': 'q.png', 'etag': 'q1', 'onchanged': ['mount_media']}]}";
    write("packages/Q/manifest.json", manifest);
    tab = TestApp.startOnline().get();
    assertEquals("somewhere", PackageMirror.inst.selectPackage("P").getString("url"));

    // a sync of a package that is syncing, or was checked moments ago, is refused
    PackageMirror.inst.sync(tab, "DEFAULT", false, listener);
    assertEquals("DEFAULT error -1", sync("DEFAULT"));
    waitFor(() -> results.size() == 2);
    assertEquals("DEFAULT complete true", results.get(1)); // 304
    assertEquals("DEFAULT error -1", sync("DEFAULT"));

    // the progress dialog while it loads, then each changed file's and the manifest's onchanged
    results.clear();
    // The true flag shows the progress dialog while Q loads.
    PackageMirror.inst.sync(tab, "Q", true, listener);
    waitFor(() -> results.size() > 0);
    assertEquals("Q complete true", results.get(0));
    assertFalse(ProgressMonitor.isDisplayed());
    int dialogs = ShadowDialog.getShownDialogs().size();
    assertTrue(ShadowDialog.getShownDialogs().get(dialogs - 1) instanceof ProgressDialog);
    int mounted = 0;
    for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      mounted += Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction()) ? 1 : 0;
    }
    // Only q.png has an onchanged of its own, so a count of 2 means the manifest's ran once
    // besides it.
    assertEquals(2, mounted);

    // quiet updates of a ready package show no dialog
    write("packages/Q/manifest.json", manifest.replace("q1", "q2").replace("'onchanged'", "'quietUpdates': true, 'onchanged'"));
    assertEquals("Q complete true", sync("Q"));
    assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void aNewLibraryRestartsTheApp() throws Exception {
    tab = TestApp.startOnline().get();
    TestApp.withoutExit(() -> {
      // The same library version gives no toast, a higher one restarts with a toast, and with
      // force_user_ack an Upgrade dialog asks first; its positive button schedules the restart
      // once the main looper runs.
      DemoActivity.downloadComplete(tab, TestApp.json("{'ext_lib': {'lib_version': 1055}}"));
      assertEquals(null, ShadowToast.getTextOfLatestToast());
      DemoActivity.downloadComplete(tab, TestApp.json("{'ext_lib': {'lib_version': 1056}}"));
      assertEquals("UPGRADE, restarting now.", ShadowToast.getTextOfLatestToast());
      DemoActivity.downloadComplete(tab, TestApp.json("{'ext_lib': {'lib_version': 1056, 'force_user_ack': true}}"));
      // Cleared so the alarm seen after the click comes from it.
      shadowOf((AlarmManager) tab.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().clear();
      TestApp.dialog("Upgrade").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    });
    assertNotNull(shadowOf((AlarmManager) tab.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
  }
}
