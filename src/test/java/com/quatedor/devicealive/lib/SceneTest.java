/*
 * Robolectric tests of how scenes are stacked, shown and hidden. Before each test the app starts
 * from one JSON config of several screens, and the tab and its SceneStack are kept in fields. Each
 * test pushes or replaces scenes, runs posted work by advancing the main looper's virtual clock
 * with idle(), and then reads view text or the preference keys that 'setprefs' actions write.
 * SystemConfig.dockMode is static and shared by all tests, so it is cleared after each one.
 */
package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.json;
import static com.quatedor.devicealive.TestApp.text;
import static com.quatedor.devicealive.TestApp.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;
import com.quatedor.devicealive.lib.widgets.CMView;
import com.quatedor.util.SystemConfig;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
  private MainTab tab;
  private SceneStack stack;

  @Before
  public void startApp() throws Exception {
    // 'main' is the boot screen and 'main_desk' is its dock-mode variant. 'timed' pairs a 1000 ms
    // timer with a 2000 ms idle timeout, and 'hourly' fires on the hour. 'fading' has a 500 ms
    // hide animation, and the carousel autoscrolls after 1000 ms.
    tab = TestApp.start(json("{'version': '1', 'boot_screen': 'main', 'screens': {"
        + "'main': {'objects': [{'type': 'text', 'id': 'title', 'label': 'Main'},"
        + "  {'type': 'button', 'id': 'go', 'label': 'Go', 'action': [['push', 'second']]}]},"
        + "'main_desk': {'objects': [{'type': 'text', 'id': 'title', 'label': 'Desk'}]},"
        + "'second': {'objects': [{'type': 'text', 'id': 'info', 'label': 'Second'}]},"
        + "'timed': {'timeout': 2000, 'onevent': {'timeout': [['setprefs', 'idle', 'yes']]},"
        + "  'objects': [{'type': 'timer', 'id': 't', 'delay': 1000, 'action': [['setprefs', 'timer', 'yes']]},"
        + "    {'type': 'text', 'id': 'touch', 'label': 'touch'}]},"
        + "'hourly': {'objects': [{'type': 'timer', 'id': 'h', 'setTimerToTheHour': true, 'action': [['setprefs', 'hour', 'yes']]}]},"
        + "'fading': {'hide_animation': {'v1': {'type': 'float', 'prop': 'alpha', 'start': 1, 'end': 0, 'duration': 500}}},"
        + "'carousel': {'objects': [{'type': 'carousel', 'id': 'c', 'padding': 5, 'autoscroll_delay': 1000, 'objects': ["
        + "  {'type': 'text', 'id': 'a', 'label': 'A', 'w': 0.8}, {'type': 'text', 'id': 'b', 'label': 'B', 'w': 0.8},"
        + "  {'type': 'text', 'id': 'c', 'label': 'C', 'w': 0.8}]}]}}}")).get();
    stack = TestApp.stack(tab);
  }

  @After
  public void undock() {
    // A dock mode left set here would make later tests build the '_desk' variant of their screens.
    SystemConfig.dockMode = null;
  }

  private void idle(long ms) {
    // idleFor advances the virtual clock and runs every task due by then, so idle(0) runs only the
    // work already posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private String pref(String key) {
    // Mode 0 is private preferences. A null result means no action has written the key.
    return tab.getPreferences(0).getString(key, null);
  }

  @Test
  public void pushBackAndReplace() throws Exception {
    // The title is changed by hand so that the check after Back shows its props were applied
    // again.
    Scene main = top(tab);
    ((TextView) ((CMView) main.getObject("title")).getView()).setText("changed");

    ((CMView) main.getObject("go")).getView().performClick();
    // The push from the click is posted to the looper, so it only takes effect once the looper
    // runs.
    idle(0);
    assertEquals("Second", text(top(tab), "info"));

    tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // Back pops 'second' and leaves the very same main object on top, not a rebuilt one.
    assertSame(main, top(tab));
    assertEquals("Main", text(main, "title")); // its props again

    // After the replace, main is detached and the stack is expected to hold two children.
    stack.doReplace(new Scene(tab, stack, "second", null));
    assertNull(main.getParent());
    assertEquals(2, stack.getChildCount());
  }

  @Test
  public void dockedSceneComesFirst() throws Exception {
    SystemConfig.dockMode = "desk";
    // With dock mode "desk", a scene asked for 'main' is built from 'main_desk'.
    assertEquals("Desk", text(new Scene(tab, stack, "main", null), "title"));
  }

  @Test
  public void timersAndTheIdleTimeoutRunOnlyWhileActive() throws Exception {
    stack.doPush(new Scene(tab, stack, "timed", null));
    Scene timed = top(tab);
    // 1500 ms is past the timer's 1000 ms delay.
    idle(1500);
    assertEquals("yes", pref("timer"));
    ((CMView) timed.getObject("touch")).getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    idle(1000); // 2500 ms after the show, 1000 after the touch
    // The touch is expected to restart the 2000 ms timeout. Without the restart, it would have
    // fired 2000 ms after the show, which is before this check.
    assertNull(pref("idle"));
    idle(1100);
    // 2100 ms after the touch is past the 2000 ms timeout.
    assertEquals("yes", pref("idle"));

    // Clearing the keys lets the next round see that nothing fires.
    tab.getPreferences(0).edit().clear().commit();
    stack.doPush(new Scene(tab, stack, "timed", null));
    stack.doPush(new Scene(tab, stack, "second", null)); // hides it before its timer is due
    // 3000 ms covers both the 1000 ms timer and the 2000 ms timeout, yet neither key appears while
    // 'timed' lies under 'second'.
    idle(3000);
    assertNull(pref("timer"));
    assertNull(pref("idle"));

    Calendar now = Calendar.getInstance();
    // This waits out the last three seconds of an hour on the real clock, so the hour cannot turn
    // between this reading and the scene's own reading.
    while (now.get(Calendar.MINUTE) == 59 && now.get(Calendar.SECOND) >= 57) { // not at the turn of the hour
      Thread.sleep(500);
      now = Calendar.getInstance();
    }
    // Milliseconds left until the next full hour. For example, at 12:45:30.250 this gives 3600000
    // - (2700000 + 30000 + 250) = 869750.
    long toTheHour = 3600000 - (now.get(Calendar.MINUTE) * 60000 + now.get(Calendar.SECOND) * 1000 + now.get(Calendar.MILLISECOND));
    stack.doPush(new Scene(tab, stack, "hourly", null));
    // One second before the hour, the timer has not fired yet.
    idle(toTheHour - 1000);
    assertNull(pref("hour"));
    // Two more seconds carry the clock one second past the hour.
    idle(2000);
    assertEquals("yes", pref("hour")); // at the top of the hour
  }

  @Test
  public void aHideAnimationDefersRemoval() throws Exception {
    stack.doPush(new Scene(tab, stack, "fading", null));
    Scene fading = top(tab);
    stack.doReplace(new Scene(tab, stack, "second", null));
    // The replaced scene stays attached while its 500 ms alpha fade runs.
    assertNotNull(fading.getParent());
    idle(600);
    // 600 ms is past the 500 ms fade, so the scene has been removed.
    assertNull(fading.getParent());
  }

  @Test
  public void theCarouselShowsItsViewsAndScrollsByItself() throws Exception {
    stack.doPush(new Scene(tab, stack, "carousel", null));
    HorizontalCarouselListView c = (HorizontalCarouselListView) ((CMView) top(tab).getObject("c")).getView();
    // The carousel's first child is the strip that holds the item views in config order.
    LinearLayout strip = (LinearLayout) c.getChildAt(0);
    assertEquals(3, strip.getChildCount());
    assertEquals("B", ((TextView) strip.getChildAt(1)).getText().toString());
    idle(500);
    // 500 ms is still short of the 1000 ms autoscroll delay.
    assertEquals(0, c.getScrollX());
    idle(1000);
    // 1500 ms in total is past the delay, so the carousel has scrolled.
    assertTrue(c.getScrollX() > 0);
  }
}
