/*
 * Tests the library's standalone helpers directly, mostly without the demo activity: JSON and HTTP
 * loading from file and server URLs with etags and time sync, file upload, zip expansion, file and
 * list helpers, the watchdog and motion detection from accelerometer events. Server tests run
 * against a local content server rooted in a temporary folder, stopped in a finally block so a
 * failed assertion leaves no server running. Etags stored through Persistence make loads
 * conditional, so putETag must come before the load that should report the content unchanged.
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

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.hardware.Sensor;
import android.provider.Settings;

import com.quatedor.devicealive.TestApp;
import com.quatedor.util.Persistence;
import com.quatedor.util.TimeSync;
import com.welvatro.lib.ZipExpander;

import contentserver.ContentServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

// the library calls, each from its input
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
  /**
   * A fresh folder for each test, deleted afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates missing parent folders first.
   */
  private void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  @Test
  public void loadingFilesAndUrls() throws Exception {
    // Persistence is initialised so putETag has somewhere to store etags.
    Persistence.init(RuntimeEnvironment.getApplication());
    File dir = tmp.newFolder("files");
    JSONLoader.setFilesDir(dir);
    write(new File(dir, "a.json"), "{'a': 1}");
    write(new File(dir, "bad.json"), "{'a': ");
    JSONLoader.Response r = JSONLoader.loadFromUrl("file:///a.json");
    assertEquals(1, r.obj.getInt("a"));
    // A file URL gets an etag computed from its content, with the etag_crc_ prefix.
    assertTrue(r.etag.startsWith("etag_crc_"));
    Persistence.putETag(new URL("file:///a.json").toString(), "a.json", 0, r.etag);
    assertEquals(304, JSONLoader.loadFromUrl("file:///a.json").statusCode); // its content is unchanged
    // A truncated file gives a null response, not an exception.
    assertNull(JSONLoader.loadFromUrl("file:///bad.json"));

    ContentServer server = TestApp.server(tmp);
    try {
      String url = URL + "/packages/DEFAULT/manifest.json";
      // Shifts the clock estimate so the check below proves the load corrected it from the
      // server's response.
      TimeSync.adjustError(0, 36000000, 0); // ten hours off
      r = JSONLoader.loadFromUrl(url);
      assertTrue(Math.abs(TimeSync.currentTimeMillis() - System.currentTimeMillis()) < 2000); // the server's Date
      assertEquals(200, r.statusCode);
      assertNotNull(r.obj.getJSONArray("files"));
      Persistence.putETag(url, "manifest.json", r.mtime, r.etag);
      // With the etag stored, the same URL reports unmodified.
      assertTrue(JSONLoader.loadFromUrl(url).unmodified);
      assertEquals(404, JSONLoader.loadFromUrl(URL + "/missing.json").statusCode);
      // A non-JSON file still loads with 200, only without a parsed object.
      r = JSONLoader.loadFromUrl(URL + "/packages/DEFAULT/placeholder.png");
      assertEquals(200, r.statusCode);
      assertNull(r.obj); // not JSON

      // HTTPMisc returns the raw text; the true flag makes the load conditional on the etag stored
      // above, giving 304.
      assertTrue(HTTPMisc.loadFromUrl(url).obj.contains("files"));
      assertEquals(304, HTTPMisc.loadFromUrl(url, true).statusCode);
      final List<HTTPMisc.Response> answers = new ArrayList<HTTPMisc.Response>();
      // The callback form answers later, so the list is polled until its one answer arrives.
      HTTPMisc.loadFromUrl(url, new HTTPMisc.Callback() {
        public void onHTTPMiscFetchComplete(String u, HTTPMisc.Response result) {
          answers.add(result);
        }
      });
      waitFor(() -> answers.size() == 1);
      assertEquals(200, answers.get(0).statusCode);

      File upload = new File(dir, "up.txt");
      write(upload, "payload");
      UrlHelper.uploadFile(URL + "/upload", upload.getPath());
      // The server names each request's file by a counter and the path, so the first upload to
      // /upload is 1-_upload; the body is read only once its headers file exists.
      File body = new File(server.inbox, "1-_upload");
      waitFor(() -> new File(server.inbox, "1-_upload.headers").exists());
      assertEquals("payload", new String(Files.readAllBytes(body.toPath()), "UTF-8"));
      String headers = new String(Files.readAllBytes(new File(server.inbox, "1-_upload.headers").toPath()), "UTF-8");
      // The upload carries the source path and the library version as headers.
      assertTrue(headers, headers.contains("X-src-file: " + upload.getPath()) && headers.contains("X-lib-version: 1055"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void zipEntriesStayInTheirFolder() throws Exception {
    // Builds an archive in memory with one entry that climbs out of the destination and one that
    // stays inside it.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(bytes);
    for (String name : new String[] {"../evil.txt", "ok/a.txt"}) {
      zip.putNextEntry(new ZipEntry(name));
      zip.write(name.getBytes());
      zip.closeEntry();
    }
    zip.close();
    File dest = tmp.newFolder("dest");
    ZipExpander.expandZip(new ByteArrayInputStream(bytes.toByteArray()), dest);
    assertTrue(new File(dest, "ok/a.txt").exists());
    // The ../ entry must not be written into the folder above dest.
    assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
  }

  @Test
  public void miscHelperFilesAndLists() throws Exception {
    File src = tmp.newFolder("src"), dest = tmp.newFolder("dest");
    write(new File(src, "a.png"), "a");
    write(new File(src, "b.txt"), "b");
    write(new File(src, ".hidden.png"), "h");
    // The suffix filter keeps a.png and drops .hidden.png; without a suffix two of the three files
    // are listed, so the hidden one is left out there too.
    assertEquals(Arrays.asList(new File(src, "a.png")), MiscHelper.listFilesInDir(src, ".png"));
    assertEquals(2, MiscHelper.listFilesInDir(src).size());
    // Given two folders, copyFile copies the folder's files; given two files, just the one.
    MiscHelper.copyFile(src, dest);
    assertTrue(new File(dest, "a.png").exists() && new File(dest, "b.txt").exists());
    MiscHelper.copyFile(new File(src, "a.png"), new File(dest, "c.png"));
    assertEquals("a", new String(Files.readAllBytes(new File(dest, "c.png").toPath())));

    List<Integer> list = Arrays.asList(1, 2, 3, 4, 5);
    // Copied into a new list before sorting; sorting back to 1..5 shows the shuffle kept each item
    // exactly once.
    List<Integer> shuffled = new ArrayList<Integer>(MiscHelper.shuffle(list));
    Collections.sort(shuffled);
    assertEquals(list, shuffled);

    // Map to JSON and back to a map gives an equal map.
    assertEquals(Utils.toMap(TestApp.json("{'a': 1, 'b': 'x'}")), Utils.toMap(Utils.toJSON(Utils.toMap(TestApp.json("{'a': 1, 'b': 'x'}")))));
  }

  @Test
  public void theWatchdog() throws Exception {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    MiscHelper.rearmWatchdog(a);
    // Rearming schedules an alarm and sets the screen timeout to the same 60000 ms the demo's stop
    // sets.
    assertNotNull(shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    assertEquals(60000, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
  }

  @Test
  public void aPickUpIsADropInZ() {
    final List<String> motions = new ArrayList<String>();
    MotionEventListener l = new MotionEventListener();
    l.setOnMotionListener(new MotionEventListener.OnMotionListener() {
      public void onMotion(int x, int y, int z) {
        motions.add(x + "," + y + "," + z);
      }
    });
    // Events are built with Robolectric's builder against an accelerometer sensor.
    Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    // 9.8 then 9.5 on z: a fall of 0.3 reports no motion.
    l.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {0, 0, 9.8f}).build());
    l.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {0, 0, 9.5f}).build());
    assertTrue(motions.isEmpty());
    // A fall to 7 reports -1 on z and 0 on x and y.
    l.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {0, 0, 7f}).build());
    assertEquals(Arrays.asList("0,0,-1"), motions);
  }
}
