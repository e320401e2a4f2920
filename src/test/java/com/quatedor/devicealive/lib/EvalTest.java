/*
 * Evaluates expression arrays in the scope of an entry widget on the main screen and checks
 * operators, type conversion, short-circuiting and the named values each scope supplies: widget
 * value, previous app, time, preferences, package info, device id and location. Each expression is
 * a JSON array whose first item names the operation and whose other items are operands, nested
 * arrays being evaluated first. The app is started before each test and the entry looked up by its
 * id, so every eval sees that widget's state.
 */
package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;
import com.quatedor.util.SystemConfig;
import com.quatedor.util.TimeSync;
import com.welvatro.lib.eval.Eval;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvalTest {
  private MainTab tab;
  private DAContent entry;

  @Before
  public void startApp() throws Exception {
    tab = TestApp.start(json("{'version': '1', 'screens': {'main': {'objects': [{'type': 'entry', 'id': 'e'}]}}}")).get();
    // The entry with id 'e' is the object whose scope the expressions run in.
    entry = TestApp.top(tab).getObject("e");
  }

  // evaluated in an object's scope, as the widgets evaluate their expressions
  private Object eval(String expr) throws Exception {
    return entry.doEval(new JSONArray(expr));
  }

  @Test
  public void operators() throws Exception {
    assertEquals(true, eval("['==', 1, '1']"));
    assertEquals(false, eval("['!==', 'a', 'a']"));
    assertEquals(true, eval("['<', 2, '10']")); // a number and a string compare as numbers
    assertEquals(false, eval("['<', '2', '10']")); // two strings as strings
    assertEquals(true, eval("['>=', 1.5, 1]"));
    // Two integers divide as integers, 7 / 2 giving 3 as a long, while a double operand gives 3.5.
    assertEquals(3L, eval("['/', 7, 2]"));
    assertEquals(3.5, eval("['/', 7.0, 2]"));
    // The numeric string is converted, so '2' + 3 gives 5, not '23'.
    assertEquals(5L, eval("['+', '2', 3]"));
    // Nested arrays are evaluated first: 2 * 3 = 6, then 7 % 6 = 1; below, 6 & 3 = 2, then 4 | 2 =
    // 6.
    assertEquals(1L, eval("['%', 7, ['*', 2, 3]]"));
    assertEquals(6L, eval("['|', 4, ['&', 6, 3]]"));
    // ['not', true] is false, so 'and' stops before its toast; 'or' below stops at 'x', its first
    // true value, after 0 and '' count as false.
    assertEquals(false, eval("['and', 1, ['not', true], ['toast', 'and']]"));
    assertEquals(true, eval("['or', 0, '', 'x', ['toast', 'or']]"));
    assertNull(ShadowToast.getLatestToast()); // short-circuited
    assertEquals(true, eval("['xor', true, false, ['false']]"));
    assertEquals("yes", eval("['if', ['>', 3, 2], 'yes', 'no']"));
    assertEquals("a-b", eval("['join', '-', 'a', 'b']"));
    assertEquals("a-", eval("['join', '-', 'a', ['no-such-thing']]")); // the missing value is skipped
    assertEquals(42L, eval("['int', '42']"));
    // int truncates, so 3.9 gives 3.
    assertEquals(3L, eval("['int', 3.9]"));
    assertEquals(Build.MODEL, eval("['build/model']"));
    assertEquals(Build.VERSION.RELEASE, eval("['build/version/release']"));
  }

  @Test
  public void theScopes() throws Exception {
    // The entry's own value is what ['value'] reads in its scope.
    entry.setVar("typed");
    assertEquals("typed", eval("['value']"));

    ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
    task.baseIntent = new Intent().setComponent(new ComponentName("com.other", "com.other.Main"));
    // The shadow activity manager returns this one recent task, whose base component's package is
    // read as the previous app.
    shadowOf((ActivityManager) tab.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
    assertEquals("com.other", eval("['previous_app/package_name']"));

    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    utc.setTimeInMillis(TimeSync.currentTimeMillis());
    assertEquals(utc.get(Calendar.HOUR_OF_DAY), eval("['time/utc/hours']"));
    // Seconds since the epoch are compared within 2 s, since time passes between the two reads.
    assertEquals(TimeSync.currentTimeMillis() / 1000, (Long) eval("['time/epoch/sec']"), 2);

    tab.getPreferences(0).edit().putString("k", "v").commit();
    tab.getSharedPreferences("grp", 0).edit().putInt("n", 7).commit();
    // An empty group name reads the activity's own preferences and a named group reads that shared
    // preferences file; a missing key gives an empty string.
    assertEquals("v", eval("['prefs', '', 'k']"));
    assertEquals(7, eval("['prefs', 'grp', 'n']"));
    assertEquals("", eval("['prefs', 'grp', 'missing']"));

    assertEquals("com.quatedor.devicealive", eval("['apk/pkgid']"));
    assertEquals(1055, eval("['apk/versionCode']"));
    assertEquals(SystemConfig.deviceId, eval("['device/id']"));

    // With no location yet, acquired is 0 and the latitude is null.
    assertEquals(0, eval("['location/acquired']"));
    assertNull(eval("['location/lat']"));
    Location l = new Location("gps");
    l.setLatitude(48.5);
    SystemConfig.location = l;
    assertEquals(1, eval("['location/acquired']"));
    assertEquals(48.5, eval("['location/lat']"));
    l.setLongitude(-74); // New York, five hours behind UTC
    // Local hours follow from the longitude: (UTC + 19) mod 24 is UTC − 5, so 03 UTC gives 22.
    assertEquals(((Integer) eval("['time/utc/hours']") + 19) % 24, eval("['time/local/hours']"));
    // Reset because the location is held in a static field and would carry into other tests.
    SystemConfig.location = null;

    // An unknown command yields null rather than throwing.
    assertNull(eval("['no-such-command']"));
    assertEquals("no", eval("['if', ['no-such-command'], 'yes', 'no']")); // null is false
    // The evaluator can also be used on its own, with a MiscHelper scope, turning the result into
    // a boolean.
    assertEquals(true, new Eval(new MiscHelper(tab)).boolValue(new JSONArray("['==', ['apk/pkgid'], 'com.quatedor.devicealive']")));
  }
}
