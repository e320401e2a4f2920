package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.json;
import static com.quatedor.devicealive.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;
import com.quatedor.devicealive.lib.widgets.CMView;
import com.welvatro.lib.TypefaceManager;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// a started demo's content: what its objects find, set and load, and the package it remembers
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
  private MainTab tab;
  private Scene main;

  @Before
  public void startApp() throws Exception {
    tab = TestApp.start(json("{'version': '1', 'screens': {'main': {'objects': ["
        + "{'type': 'group', 'id': 'g', 'objects': [{'type': 'text', 'id': 'a'}, {'type': 'text', 'id': 'b'}]},"
        + "{'type': 'text', 'id': 'title', 'label': 'Title'},"
        + "{'type': 'button', 'id': 'set', 'action': [['setprops', 'title', {'label': 'Set'}]]}]}}}")).get();
    main = TestApp.top(tab);
  }

  @Test
  public void toMapCopiesTheObject() throws Exception {
    assertEquals(1, Utils.toMap(json("{'a': 1}")).get("a"));
  }

  @Test
  public void theActivePackageIsRemembered() {
    assertEquals("DEFAULT", tab.getPreferences(0).getString("_last_active_package", null));
  }

  @Test
  public void anObjectInAGroupFindsItsSibling() {
    // A plain name looked up from an object in a group resolves among its siblings, the same
    // object as the full "g/b" path.
    assertSame(main.getObject("g/b"), main.getObject("g/a").getObject("b"));
  }

  @Test
  public void thePreviousAppsComponentName() throws Exception {
    ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
    task.baseIntent = new Intent().setComponent(new ComponentName("com.other", "com.other.Main"));
    // The previous app is read from the recent tasks list, so setting it here drives both lookups
    // below.
    shadowOf((ActivityManager) tab.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));

    main.getObject("title").doAction(new JSONArray("[['setvar_special', 'title', 'previous_app.component_name']]"));
    assertEquals("com.other/com.other.Main", text(main, "title"));
    // The expression form uses "/" in the path, where setvar_special uses ".".
    assertEquals("com.other/com.other.Main", TestApp.stack(tab).eval(new JSONArray("['previous_app/component_name']")));
  }

  @Test
  public void theSetpropsAction() {
    ((CMView) main.getObject("set")).getView().performClick();
    assertEquals("Set", text(main, "title"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aFontFromTheApkAssetsLoads() {
    assertNotNull(TypefaceManager.inst.getTypeface("clock.ttf"));
  }
}
