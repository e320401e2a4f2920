/*
 * Drives the main activity through Robolectric lifecycles and checks what the demo does at each
 * step: on first start it expands resident packages, on resume it logs airplane mode, and a new
 * intent rebuilds the scene stack. It reacts to an orientation change according to each scene, and
 * on stop or destroy it schedules a restart and sets the screen timeout. Each test starts from a
 * minimal JSON config through the shared test app helpers. Alarms are read from the shadow alarm
 * manager, whose list is cleared before the step under test so only alarms from that step are
 * seen.
 */
package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.json;
import static com.quatedor.devicealive.TestApp.top;
import static com.quatedor.devicealive.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
  /**
   * The tests write files and settings through this application before the activity starts, so the
   * started activity sees them.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * The shadow of the system alarm manager, through which tests read and clear scheduled alarms.
   */
  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  /**
   * Starts the main tab with a config of one empty 'main' screen; the controller is returned so
   * tests can drive later lifecycle steps.
   */
  private ActivityController<MainTab> start() throws Exception {
    return TestApp.start(json("{'version': '1', 'screens': {'main': {}}}"));
  }

  @Test
  public void residentPackagesAreExpandedFirst() throws Exception {
    // The first start shows a Please Wait dialog, writes the resident config into the files dir
    // and records a positive time stamp in the activity's preferences.
    MainTab tab = start().get();
    assertNotNull(TestApp.dialog("Please Wait"));
    assertTrue(new File(tab.getFilesDir(), "_RESIDENT__config.json").exists());
    assertTrue(tab.getPreferences(0).getLong("_resident_packages_expanded", -1) > 0);
  }

  @Test
  public void aFailedExpansionIsTriedAgainAtTheNextStart() throws Exception {
    new File(app.getFilesDir(), "_RESIDENT__config.json").mkdirs(); // where a file can't be written
    MainTab tab = start().get(); // the demo starts all the same
    // -1 is the default passed here, so it means the key was never written, which is what lets the
    // next start try the expansion again.
    assertEquals(-1, tab.getPreferences(0).getLong("_resident_packages_expanded", -1));
  }

  @Test
  public void theResumeLogsAirplaneMode() throws Exception {
    // Set before the start so the resume step reads it.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    start();
    boolean logged = false;
    // Every log line under the activity's tag is scanned, since other messages share that tag.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DemoActivity.LOG_ID)) {
      logged |= item.msg.equals("onResume(): airplane mode on.");
    }
    assertTrue(logged);
  }

  @Test
  public void aNewIntentRebuildsTheStackWithIt() throws Exception {
    ActivityController<MainTab> c = start();
    // Kept to compare by identity: the stack must be replaced by a new object, not updated in
    // place.
    SceneStack before = TestApp.stack(c.get());
    Intent nfc = new Intent("android.nfc.action.NDEF_DISCOVERED");
    c.pause().newIntent(nfc).resume(); // as the platform delivers it to a running singleTask activity
    // The rebuild can finish after resume returns, so the test polls until a different stack
    // object is there.
    waitFor(() -> TestApp.stack(c.get()) != null && TestApp.stack(c.get()) != before);
    assertSame(nfc, TestApp.stack(c.get()).updatedIntent);
  }

  // the device turned the other way
  private void turn(ActivityController<MainTab> c) {
    // Copies the current configuration so only the orientation differs; landscape becomes
    // portrait, and any other value, undefined included, becomes landscape.
    Configuration turned = new Configuration(c.get().getResources().getConfiguration());
    turned.orientation = (turned.orientation == Configuration.ORIENTATION_LANDSCAPE)
        ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    c.configurationChange(turned);
  }

  @Test
  public void configurationChanges() throws Exception {
    // Three screens: main handles config_changed itself by writing a pref, locked has no handler,
    // and unlocked sets orientation_unlocked.
    ActivityController<MainTab> c = TestApp.start(json("{'version': '1', 'screens': {"
        + "'main': {'onevent': {'config_changed': [['setprefs', 'changed', 'yes']]}},"
        + "'locked': {}, 'unlocked': {'orientation_unlocked': true}}}"));
    SceneStack stack = TestApp.stack(c.get());
    Scene main = top(c.get());
    turn(c);
    assertEquals("yes", c.get().getPreferences(0).getString("changed", null)); // handled by the scene
    assertSame(main, top(c.get()));

    // Pushed straight onto the stack so the next change reaches this scene as the top one.
    stack.doPush(new Scene(c.get(), stack, "locked", null));
    Scene locked = top(c.get());
    turn(c);
    assertSame(locked, top(c.get())); // locked: ignored

    stack.doPush(new Scene(c.get(), stack, "unlocked", null));
    Scene unlocked = top(c.get());
    turn(c);
    assertNotSame(unlocked, top(c.get())); // unlocked: built again
  }

  @Test
  public void stoppingExploresThePhoneAndSchedulesTheRestart() throws Exception {
    ActivityController<MainTab> c = start();
    // Clears the alarms set during start, so the next alarm read is the one the stop scheduled.
    alarms().getScheduledAlarms().clear();
    long now = System.currentTimeMillis();
    c.pause().stop();
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
    // The 1000 ms delta allows for the time between taking now and the stop.
    assertEquals(now + DemoActivity.MY_EXPLORE_VALUE, alarm.triggerAtTime, 1000);
    assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    // The stop writes a log snapshot that must hold an explore event.
    String log = new String(Files.readAllBytes(new File(c.get().getFilesDir(), "log_snapshot.json").toPath()), "UTF-8");
    assertTrue(log, log.contains("\"explore\""));

    // Cleared again so the alarm seen after destroy comes from the destroy step itself.
    alarms().getScheduledAlarms().clear();
    c.destroy();
    assertNotNull(alarms().getNextScheduledAlarm());
  }

  @Test
  public void aCallInProgressPutsTheDemoOff() throws Exception {
    // The off-hook state is set before the activity exists so its first setup already sees a call.
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    long now = System.currentTimeMillis();
    TestApp.withoutExit(() -> Robolectric.buildActivity(MainTab.class).setup());
    // Instead of running, the demo schedules its next start 60000 ms from now, checked within a
    // second.
    assertEquals(now + 60000, alarms().getNextScheduledAlarm().triggerAtTime, 1000);
  }
}
