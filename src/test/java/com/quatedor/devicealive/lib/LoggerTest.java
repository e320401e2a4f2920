/*
 * Checks the logger's delivery to the server: a close sends the session with its events and
 * battery stats to the log path and runs the actions in the answer. An undelivered session stays
 * in the snapshot file, and a snapshot taken before a new Logger instance is sent after it. Each
 * test starts the app online against a local content server that is stopped after the test.
 * Logger.inst is a shared static instance, so the restart test replaces it to act as a fresh
 * process.
 */
package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.top;
import static com.quatedor.devicealive.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;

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

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private ContentServer server;
  private MainTab tab;

  @Before
  public void startApp() throws Exception {
    server = TestApp.server(tmp);
    tab = TestApp.startOnline().get();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  // the bodies the server received at that path
  private List<String> received(String path) throws Exception {
    List<String> bodies = new ArrayList<String>();
    for (File f : server.inbox.listFiles()) {
      if (f.getName().endsWith("-_" + path)) {
        bodies.add(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
      }
    }
    return bodies;
  }

  @Test
  public void closeDeliversTheSessionAndRunsTheAnswer() throws Exception {
    // The server's answer to the log request: push the 'second' screen.
    Files.write(new File(server.root, "log").toPath(), "{\"actions\": [[\"push\", \"second\"]]}".getBytes("UTF-8"));
    Logger.inst.addEvent("shown_in_test");
    Bundle battery = new Bundle();
    battery.putInt("level", 42);
    battery.putInt("scale", 100);
    // Level 42 of scale 100 must show up in the delivered body as level 42.
    Logger.inst.noteBatteryStats(battery);

    Logger.inst.close();
    // The push is seen through the 'info' object on the new top scene.
    waitFor(() -> top(tab).getObject("info") != null); // "second" pushed by the answer

    List<String> bodies = received("log");
    assertEquals(1, bodies.size());
    assertTrue(bodies.get(0), bodies.get(0).contains("\"shown_in_test\"") && bodies.get(0).contains("\"level\":42"));

    // a session that is not delivered is kept
    server.stop();
    // With the server down the close cannot deliver, so this event must stay in the log.
    Logger.inst.addEvent("undelivered");
    Logger.inst.close();
    File snapshot = new File(tab.getFilesDir(), "log_snapshot.json");
    waitFor(() -> {
      // The snapshot is retaken inside the poll, since the failed delivery can finish after an
      // earlier check.
      Logger.inst.snapshot(); // what the log holds now
      return new String(Files.readAllBytes(snapshot.toPath()), "UTF-8").contains("\"undelivered\"");
    });
  }

  @Test
  public void aSnapshotSurvivesARestartAndThePingIsSentOnce() throws Exception {
    Logger.inst.addEvent("before_restart");
    Logger.inst.snapshot();
    Logger.inst = new Logger(); // a new process
    // Initialising with the activity reads the earlier snapshot back, so the close delivers it.
    Logger.inst.init(tab);
    Logger.inst.close();
    waitFor(() -> received("log").size() == 1);
    assertTrue(received("log").get(0).contains("\"before_restart\""));

    DemoActivity._latestDemoActivity.configChanged(false);
    // A fixed wait rather than a poll, since the check is that no second ping arrives.
    Thread.sleep(300);
    assertEquals(1, received("ping").size());
  }
}
