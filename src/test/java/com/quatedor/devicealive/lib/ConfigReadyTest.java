package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.json;
import static com.quatedor.devicealive.TestApp.text;
import static com.quatedor.devicealive.TestApp.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;
import com.quatedor.util.SystemConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// what the config sets going once it is ready: the upgrade check, the dock, battery and tick receivers
@RunWith(RobolectricTestRunner.class)
public class ConfigReadyTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Broadcasts reach receivers only when the main looper runs. idleFor also moves the clock, so
   * work posted with a delay of up to wait ms runs here.
   */
  private void send(Intent i, long wait) {
    app.sendBroadcast(i);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
  }

  private Intent moto(int state) {
    return new Intent("com.motorola.internal.intent.action.MOT_DOCK_EVENT").putExtra("com.motorola.internal.intent.extra.DOCK_STATE", state);
  }

  /**
   * Takes the next started service off the shadow's queue. If nothing was started it is null, and
   * this throws.
   */
  private String nextService() {
    Intent i = shadowOf(app).getNextStartedService();
    return i.getAction() + " " + i.getStringExtra("state");
  }

  @Test
  public void upgradeDockAndBattery() throws Exception {
    ActivityController<MainTab> c = TestApp.start(json("{'package_map': {'DEFAULT': {'active': true}},"
        + " 'intent_receivers': ['android.intent.action.DOCK_EVENT', 'com.motorola.internal.intent.action.MOT_DOCK_EVENT'],"
        + " 'upgrade_new_versionCode': 2000, 'upgrade_title': 'New version', 'upgrade_intent_uri': 'market://details?id=com.quatedor.devicealive',"
        + " 'webtop_force_fullscreen_delay': 100, 'low_battery_level': 20, 'low_battery_brightness': 40}"),
        json("{'version': '1', 'screens': {'main': {'objects': [{'type': 'text', 'id': 't', 'label': 'Main'}]},"
        + " 'main_desk': {'objects': [{'type': 'text', 'id': 't', 'label': 'Desk'}]},"
        + " 'main_webtop': {'objects': [{'type': 'text', 'id': 't', 'label': 'Webtop'}]}}}"));
    MainTab tab = c.get();

    AlertDialog upgrade = TestApp.dialog("New version");
    upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("market://details?id=com.quatedor.devicealive", shadowOf(app).getNextStartedActivity().getDataString());

    // The looper runs 5100 ms so the delayed switch to main_desk has happened before the asserts.
    send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK), 5100);
    assertEquals("desk", SystemConfig.dockMode);
    assertEquals("Desk", text(top(tab), "t"));
    send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED), 5100);
    assertNull(SystemConfig.dockMode);
    assertEquals("Main", text(top(tab), "t"));

    // Drains the services started so far, so nextService below sees only what the Motorola dock
    // events start.
    while (shadowOf(app).getNextStartedService() != null) {}
    // State 3 shows main_webtop and starts the mirror service with "enter". This needs a longer
    // wait than the desk dock.
    send(moto(3), 7600);
    assertEquals("Webtop", text(top(tab), "t"));
    assertEquals("android.mot.PortalService.action.ServiceMirror enter", nextService());
    send(moto(4), 5100);
    assertEquals("Desk", text(top(tab), "t"));
    send(moto(0), 7600);
    assertNull(SystemConfig.dockMode);
    assertEquals("Main", text(top(tab), "t"));
    assertEquals("android.mot.PortalService.action.ServiceMirror exit", nextService());

    // Level 10 of scale 100 is 10%, under low_battery_level 20. Brightness is capped at
    // low_battery_brightness 40, read as 0.4.
    send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100).putExtra("status", 3), 0);
    assertEquals(0.4f, MiscHelper.getMaximumBrightness(), 0.001);
    // The cap reaches the window's attributes only through the next resume.
    c.pause().resume();
    assertEquals(0.4f, tab.getWindow().getAttributes().screenBrightness, 0.001);
    Logger.inst.snapshot();
    String log = new String(Files.readAllBytes(new File(tab.getFilesDir(), "log_snapshot.json").toPath()), "UTF-8");
    assertTrue(log, log.contains("\"level\":10"));
    // Status 2 is BatteryManager's charging state, so the cap is lifted at the same 10%.
    send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100).putExtra("status", 2), 0);
    assertEquals(1f, MiscHelper.getMaximumBrightness(), 0.001); // charging
  }

  @Test
  public void anActivityAfterAnotherRegistersItsReceivers() throws Exception {
    // The first activity is destroyed first. The second, in the same process, must register the
    // receivers again.
    TestApp.start(json("{'version': '1', 'screens': {'main': {}}}")).pause().stop().destroy();
    ActivityController<MainTab> c = TestApp.startOnline(); // in the same process
    assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));
    c.pause().stop().destroy();
  }
}
