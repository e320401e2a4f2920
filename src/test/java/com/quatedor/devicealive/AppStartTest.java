package com.quatedor.devicealive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.quatedor.devicealive.lib.Logger;
import com.quatedor.devicealive.lib.MiscHelper;
import com.quatedor.devicealive.lib.Scene;
import com.quatedor.util.SystemConfig;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();

  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  @Test
  public void startLogsAppStartedAndRequestsTheIdleService() throws Exception {
    Logger.inst = new Logger(); // as in a new process
    ActivityController<MainTab> c = Robolectric.buildActivity(MainTab.class).setup();
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(IdleService.class.getName(), service.getComponent().getClassName());

    c.pause().stop(); // the log snapshot
    String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "log_snapshot.json").toPath()), "UTF-8");
    assertTrue(log, log.contains("\"app_started\""));
  }

  @Test
  public void startShowsTheBootScreenOfThePackageOnTheServer() throws Exception {
    ContentServer server = TestApp.server(tmp);
    try {
      Scene main = TestApp.top(TestApp.startOnline().get());
      assertEquals("Welcome to DeviceAlive", TestApp.text(main, "title"));
      assertEquals("See more", TestApp.text(main, "menu/more"));
      assertEquals("Good day", TestApp.text(main, "greeting"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void theRestartAlarmStartsMainTabAgain() throws Exception {
    MiscHelper.restartSoon(app, 1000);
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(MainTab.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void screenOffRestartsTheDemoUnlessBlocked() throws Exception {
    Robolectric.buildService(IdleService.class).create();

    SystemConfig.setBackground(app, -1);
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertNull(alarms().getNextScheduledAlarm());

    SystemConfig.setForeground(app);
    TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertNull(alarms().getNextScheduledAlarm()); // not during a call

    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertNotNull(alarms().getNextScheduledAlarm());
  }
}
