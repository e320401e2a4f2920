package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.json;
import static com.quatedor.devicealive.TestApp.text;
import static com.quatedor.devicealive.TestApp.top;
import static com.quatedor.devicealive.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;

import com.htc.wrap.charm.android.app.HtcWrapNotification;
import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;
import com.quatedor.util.SystemConfig;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  private MainTab tab;
  private SceneStack stack;
  private Scene main;

  @Before
  public void startApp() throws Exception {
    tab = TestApp.start(json("{'version': '1', 'screens': {'main': {'objects': ["
        + "{'type': 'text', 'id': 't', 'label': 'T'}, {'type': 'entry', 'id': 'e'},"
        + "{'type': 'button', 'id': 'b', 'target': 'second', 'intent': {'name': 'com.example.SHOW',"
        + "  'extras': {'keys': ['k'], 'values': ['v']}, 'class': {'name': 'com.example', 'value': 'com.example.Show'}}}]},"
        + "'second': {'objects': [{'type': 'text', 'id': 'info', 'label': 'Second'}]}}}")).get();
    stack = TestApp.stack(tab);
    main = top(tab);
  }

  private void stackDo(String actions) throws Exception {
    stack.doAction(new JSONArray(actions));
  }

  private void objectDo(String actions) throws Exception {
    main.getObject("t").doAction(new JSONArray(actions));
  }

  private String pref(String key) {
    return tab.getPreferences(0).getString(key, null);
  }

  private String loggedEvents() throws Exception {
    Logger.inst.snapshot();
    return new String(Files.readAllBytes(new File(tab.getFilesDir(), "log_snapshot.json").toPath()), "UTF-8");
  }

  @Test
  public void prefsAndLogs() throws Exception {
    stackDo("[['setprefs', '+lang', 'en'], ['setprefs', 'k', 'v'], ['setprefs', 'n', 3, 'grp'], ['setprefs', 'gone', null]]");
    assertEquals("en", stack.getStackVars("+lang"));
    assertEquals("_DEFAULT__en.png", PackageContainer.resolveAssetFilename("<lang>.png"));
    assertEquals("v", pref("k"));
    assertEquals(3, tab.getSharedPreferences("grp", 0).getInt("n", 0));

    stackDo("[['logpref', 'k'], ['log', 'logged'], ['debug', 'hello']]");
    main.getObject("e").setVar("entered");
    main.getObject("e").doAction(new JSONArray("[['log_with_vars', 'with_vars', {'typed': ['value']}]]"));
    String events = loggedEvents();
    assertTrue(events, events.contains("\"event\":\"v\"") && events.contains("\"logged\"")
        && events.contains("{\"event\":\"with_vars\",\"time\"") && events.contains("\"vars\":{\"typed\":\"entered\"}"));
    assertEquals("DEBUG: hello", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void files() throws Exception {
    File dir = new File(tmp.getRoot(), "d"), copy = new File(tmp.getRoot(), "copy");
    stackDo("[['mkdir', '" + dir + "', '" + copy + "']]");
    assertTrue(dir.isDirectory());
    Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
    Files.write(new File(dir, "b.txt").toPath(), "b".getBytes());
    stackDo("[['cp', '" + dir + "', '" + copy + "'], ['rm', '" + new File(dir, "a.txt") + "']]");
    assertTrue(new File(copy, "a.txt").exists() && new File(copy, "b.txt").exists());
    assertFalse(new File(dir, "a.txt").exists());
    stackDo("[['rmdir', '" + copy + "']]");
    assertEquals(0, copy.list().length);
  }

  @Test
  public void startActivityAndItsTypes() throws Exception {
    stackDo("[['startActivity', {'name': 'android.intent.action.VIEW', 'data_uri': 'http://demo.example/', 'mimetype': 'text/html',"
        + " 'categories': ['android.intent.category.BROWSABLE'], 'extras': {'keys': ['s', 'b', 'n'], 'values': ['x', true, 5]},"
        + " 'class': {'name': 'com.example', 'value': 'com.example.Browser'}, 'return_intent': {'data_uri': 'demo://back'}},"
        + " [['setprefs', 'started', 'yes']]]]");
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("text/html", i.getType());
    assertEquals("http://demo.example/", i.getDataString());
    assertTrue(i.hasCategory("android.intent.category.BROWSABLE"));
    assertEquals("x", i.getStringExtra("s"));
    assertTrue(i.getBooleanExtra("b", false));
    assertEquals(5L, i.getLongExtra("n", 0));
    assertEquals("com.example.Browser", i.getComponent().getClassName());
    assertTrue(i.getStringExtra("return_intent").contains("demo://back"));
    assertEquals("yes", pref("started"));

    stackDo("[['startActivity', {'name': 'com.example.SVC', 'type': 'service', 'class': {'name': 'com.example', 'value': 'com.example.Svc'}}], ['startActivity', {'name': 'com.example.CAST', 'type': 'broadcast'}],"
        + " ['startActivity', {'name': 'com.example.RESULT', 'type': 'activity_for_result'}]]");
    String services = "";
    for (Intent s = shadowOf(app).getNextStartedService(); s != null; s = shadowOf(app).getNextStartedService()) {
      services += s.getAction() + " ";
    }
    assertTrue(services, services.contains("com.example.SVC"));
    assertEquals("com.example.CAST", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    ShadowActivity.IntentForResult forResult = shadowOf(tab).getNextStartedActivityForResult();
    assertEquals("com.example.RESULT", forResult.intent.getAction());
    assertTrue(forResult.requestCode >= 0); // else no result comes back

    stackDo("[['startActivity', {'packageName': 'com.not.installed'}, [], [['setprefs', 'failed', 'yes']]]]");
    assertEquals("yes", pref("failed"));
  }

  @Test
  public void systemActions() throws Exception {
    stackDo("[['vibrate', 300], ['reboot', 'why'], ['restartSoon', 1000], ['explore', {'explore_idle_timeout': 5000}], ['install_apk', 'app.apk']]");
    assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    assertEquals("why", shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons().get(0));
    assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    assertEquals(5000, DemoActivity.mOverrideIdleRestartDelay);
    Intent install = shadowOf(app).getNextStartedActivity(); // the latest first
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("file://" + PackageContainer.resolveAssetPath("app.apk"), install.getDataString());
    assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

    stack.openAudioPlayer();
    stackDo("[['stop_bg_audio']]");
    assertNull(stack.mMediaPlayer);

    stackDo("[['killBackgroundApp', 'com.other']]");
    objectDo("[['moto_clearHome']]");
    ShadowApplicationPackageManager pm = Shadow.extract(app.getPackageManager());
    assertTrue(pm.getClearedApplicationUserDataPackages().contains("com.motorola.homescreen"));

    objectDo("[['setVolume', 4], ['htcCharm', true]]");
    assertEquals(4, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(6, ((HtcWrapNotification) shadowOf(nm).getNotification(1)).charmMode);
    objectDo("[['htcCharm', false]]");
    assertNull(shadowOf(nm).getNotification(1));

    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    WifiConfiguration net = new WifiConfiguration();
    net.SSID = "\"shop\"";
    int id = wifi.addNetwork(net);
    stackDo("[['wifi_connect', '.shop.', true]]");
    assertTrue(wifi.isWifiEnabled());
    assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    stackDo("[['wifi_disconnect'], ['no-such-action']]");
    assertFalse(wifi.isWifiEnabled());
  }

  @Test
  public void navigationAndRebuild() throws Exception {
    objectDo("[['push', 'second']]");
    assertEquals("Second", text(top(tab), "info"));
    stackDo("[['swap', 'main']]");
    Scene swapped = top(tab);
    assertNotNull(swapped.getObject("t"));
    stackDo("[['push', 'second'], ['pop']]");
    assertSame(swapped, top(tab));
    stackDo("[['replace']]"); // a clone of the top scene
    assertNotSame(swapped, top(tab));
    assertNull(swapped.getParent());

    main = top(tab);
    main.getObject("b").doAction("push"); // the string forms use the object's target
    assertEquals("Second", text(top(tab), "info"));
    stack.doAction(new JSONArray("[['pop']]"));
    main.getObject("b").doAction("intent");
    Intent i = shadowOf(tab).getNextStartedActivityForResult().intent;
    assertEquals("v", i.getStringExtra("k"));
    assertEquals("com.example.Show", i.getComponent().getClassName());

    stackDo("[['rebuild', true]]");
    waitFor(() -> top(tab) != main); // the boot screen built again
    main = top(tab);
    stackDo("[['evaluate_config', true, true]]");
    waitFor(() -> top(tab) != main);
  }

  @Test
  public void objectActions() throws Exception {
    android.widget.TextView title = ((android.widget.TextView) ((com.quatedor.devicealive.lib.widgets.CMView) main.getObject("t")).getView());
    title.setText("x");
    objectDo("[['refresh']]");
    assertEquals("T", text(main, "t"));
    title.setText("x");
    main.getObject("t").doAction("refresh"); // the string form of an action
    assertEquals("T", text(main, "t"));

    tab.getPreferences(0).edit().putInt("count", 9).commit();
    stackDo("[['setprefs', '+n', 4]]");
    main.getObject("e").setVar("entered");
    objectDo("[['setvar_special', 't', 'osver'], ['setvar_special', 'e', 'getprefs', 'count']]");
    assertEquals(android.os.Build.VERSION.RELEASE, text(main, "t"));
    assertEquals("9", main.getObject("e").getVar(null));
    objectDo("[['setvar_special', 'e', 'getprefs', '+n'], ['setvar_special', 't', 'getvar', 'e'],"
        + " ['setvar_special', 'e', 'package_ready', 'DEFAULT'], ['setpref_special', 'copied', 'e']]");
    assertEquals("4", text(main, "t"));
    assertEquals("1", main.getObject("e").getVar(null));
    assertEquals("1", pref("copied"));
    objectDo("[['setvar_special', 't', 'previous_app.package_name'], ['setprefs', 'after', 'yes']]");
    assertEquals("yes", pref("after")); // no previous app: the actions go on
    objectDo("[['setvar_special', 't', 'display_size'], ['setvar_special', 'e', 'package.installed', 'com.quatedor.devicealive']]");
    assertTrue(text(main, "t").matches("\\d+x\\d+"));
    assertEquals("1", main.getObject("e").getVar(null));

    objectDo("[['reloadConfig']]");
    assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

    // exit schedules the restart, then ends the process
    SystemConfig.setForeground(app);
    shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().clear();
    TestApp.withoutExit(() -> objectDo("[['exit', 2000]]"));
    assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

    objectDo("[['finish']]");
    assertTrue(tab.isFinishing());
  }

  @Test
  public void anInactiveScenesActionsAreIgnored() throws Exception {
    stackDo("[['push', 'second']]");
    objectDo("[['setprefs', 'ignored', 'no']]");
    assertNull(pref("ignored"));
  }
}
