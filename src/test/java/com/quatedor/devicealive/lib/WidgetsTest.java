/*
 * Robolectric tests that build each widget type of a scene and drive it through its Android view.
 * Before each test, a placeholder image is copied into the app's files folder, the app is started
 * from one JSON config, and screen 'w' is pushed and kept in the field w. Tests change widgets
 * with setVar or updateProps, or fire the listeners that Robolectric shadows have captured. They
 * then check the views, the preference keys written by 'setprefs' actions, or which scene is on
 * top. idle() advances the main looper's virtual clock so that posted work runs.
 */
package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.json;
import static com.quatedor.devicealive.TestApp.text;
import static com.quatedor.devicealive.TestApp.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;
import com.quatedor.devicealive.lib.widgets.CMGroup;
import com.quatedor.devicealive.lib.widgets.CMUnsupported;
import com.quatedor.devicealive.lib.widgets.CMView;
import com.quatedor.devicealive.lib.widgets.CMWebView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  private MainTab tab;
  private SceneStack stack;
  private Scene w;

  @Before
  public void startApp() throws Exception {
    // The image is copied from the working directory into the files folder under a "_DEFAULT__"
    // prefixed name. The 'img' widget, which names only 'placeholder.png', is expected to find it
    // there.
    File files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
    java.nio.file.Files.copy(new File("stubs/content/packages/DEFAULT/placeholder.png").toPath(),
        new File(files, "_DEFAULT__placeholder.png").toPath());
    // Screen 'w' holds one object of each type, and 'x-ray' is a type no widget handles. 'vp' is a
    // separate screen whose video has 'oncomplete' set to true.
    tab = TestApp.start(json("{'version': '1', 'screens': {'main': {}, 'w': {'objects': ["
        + "{'type': 'image', 'id': 'img', 'file': 'placeholder.png'},"
        + "{'type': 'text', 'id': 't', 'label': 'T', 'x': 10, 'y': 20, 'w': 100, 'h': 50,"
        + "  'ongesture': {'swipe_left': [['setprefs', 'g', 'left']], 'touch': [['setprefs', 'g', 'tap']]},"
        + "  'onhover': {'start': [['setprefs', 'h', 'start']], 'button_down': [['setprefs', 'b', 'down']],"
        + "    'button_up': [['setprefs', 'b', 'up']], 'stop': [['setprefs', 'h', 'stop']]}},"
        + "{'type': 'entry', 'id': 'e', 'hint': 'name'},"
        + "{'type': 'x-ray', 'id': 'u'},"
        + "{'type': 'props', 'id': 'pn', 'states': [{'t': {'label': 'zero'}}, {'t': {'label': 'one'}, 'action': [['setprefs', 'pn', 'one']]}]},"
        + "{'type': 'props', 'id': 'ps', 'states': {'red': {'t': {'label': 'red'}}, '0x1f': {'t': {'label': 'hex'}}},"
        + "  'default': {'t': {'label': 'default'}}},"
        + "{'type': 'props', 'id': 'pm', 'states': {}, 'nomatch': {'t': {'label': 'nomatch'}}},"
        + "{'type': 'video', 'id': 'v', 'file': 'clip.mp4', 'oncomplete': 'loop'},"
        + "{'type': 'video', 'id': 'va', 'oncomplete': 'action', 'action': [['setprefs', 'va', 'action']],"
        + "  'onerror': [['setprefs', 'va', 'error']]},"
        + "{'type': 'video', 'id': 'vr', 'oncomplete': [['setprefs', 'vr', 'array']]},"
        + "{'type': 'video', 'id': 'vl', 'loops': [{'start': 1000, 'end': 3000}]}, {'type': 'video', 'id': 'vg', 'gpu_accel': false},"
        + "{'type': 'text', 'id': 'dur'},"
        + "{'type': 'progressbar', 'id': 'prog'},"
        + "{'type': 'seekbar', 'id': 'seek', 'onchanged': [['setprefs', 'seek', 'moved']]},"
        + "{'type': 'dialog', 'id': 'd', 'title': 'T', 'message': 'M', 'buttons': [{'label': 'OK', 'action': [['setprefs', 'dlg', 'ok']]}]},"
        + "{'type': 'webview', 'id': 'web', 'url': 'http://demo.example/page', 'onevent': {'on_page_finished': [['setprefs', 'page', 'done']]}},"
        + "{'type': 'group', 'id': 'lin', 'layout': 'linear_horiz', 'radio_groups': {'colors': {'default': 1}}, 'objects': ["
        + "  {'type': 'button', 'id': 'r0', 'radio_group': 'colors'}, {'type': 'button', 'id': 'r1', 'radio_group': 'colors'}]},"
        + "{'type': 'group', 'id': 'scroll', 'layout': 'scroll', 'onscrolldown': [['setprefs', 's', 'down']],"
        + "  'onscrolltop': [['setprefs', 's', 'top']], 'objects': [{'type': 'text', 'id': 'long', 'h': 3000}]},"
        + "{'type': 'group', 'id': 'hs', 'layout': 'scroll_horiz'},"
        + "{'type': 'group', 'id': 'abs', 'objects': [{'type': 'text', 'id': 'in'}]}]},"
        + "'vp': {'objects': [{'type': 'video', 'id': 'vp', 'oncomplete': true}]}}}")).get();
    stack = TestApp.stack(tab);
    // Pushing 'w' builds all its widgets and views before any test runs.
    stack.doPush(new Scene(tab, stack, "w", null));
    w = top(tab);
  }

  private View view(String id) {
    // Ids may be slash paths that reach objects nested in a group, such as "lin/r0".
    return ((CMView) w.getObject(id)).getView();
  }

  private String pref(String key) {
    return tab.getPreferences(0).getString(key, null);
  }

  private void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void eachTypeBuildsItsView() {
    assertNotNull(((ImageView) view("img")).getDrawable());
    assertEquals("name", ((EditText) view("e")).getHint().toString());
    // An unknown type yields a CMUnsupported object instead of failing the whole scene.
    assertTrue(w.getObject("u") instanceof CMUnsupported);
    assertTrue(view("lin") instanceof LinearLayout);
    assertTrue(view("hs") instanceof HorizontalScrollView);
    assertTrue(view("abs") instanceof AbsoluteLayout);
    assertEquals("file://" + PackageContainer.resolveAssetPath("clip.mp4"), shadowOf((VideoView) view("v")).getVideoURIString());
    assertEquals("http://demo.example/page", shadowOf((WebView) view("web")).getLastLoadedUrl());
    // 'gpu_accel': false puts the video view on a software layer.
    assertEquals(View.LAYER_TYPE_SOFTWARE, view("vg").getLayerType());

    w.getObject("e").setVar("typed");
    // For an entry, setVar sets the typed text and getVar reads it back.
    assertEquals("typed", w.getObject("e").getVar(null));
  }

  @Test
  public void propsStates() {
    // A number picks from array-form states: 1 selects the second state, which sets t's label and
    // runs that state's action.
    w.getObject("pn").setVar(1);
    assertEquals("one", text(w, "t"));
    assertEquals("one", pref("pn"));
    w.getObject("ps").setVar("red");
    assertEquals("red", text(w, "t"));
    // 31 matches the key '0x1f', so a hex key is compared with the number's value.
    w.getObject("ps").setVar(31);
    assertEquals("hex", text(w, "t"));
    w.getObject("ps").setVar("blue");
    // 'blue' matches no key, so the 'default' props apply.
    assertEquals("default", text(w, "t"));
    w.getObject("pm").setVar("blue");
    // With no states at all, 'nomatch' supplies the props.
    assertEquals("nomatch", text(w, "t"));
  }

  @Test
  public void videosAndWhatFollowsThem() throws Exception {
    VideoView v = (VideoView) view("v");
    ShadowVideoView sv = shadowOf(v);
    sv.setDuration(125000);
    v.seekTo(65000);
    w.getObject("dur").updateProps(json("{'link': {'duration': 'v'}}"));
    // A duration of 125000 ms is 2 min 5 s, shown as mm:ss.
    assertEquals("02:05", text(w, "dur"));
    w.getObject("dur").updateProps(json("{'link': {'remaining': 'v'}}"));
    // Remaining time is 125000 - 65000 = 60000 ms, which shows as "01:00".
    assertEquals("01:00", text(w, "dur"));
    w.getObject("prog").updateProps(json("{'link': 'v'}"));
    // A progress bar linked to a video takes the duration as its max and the position as its
    // progress.
    assertEquals(125000, ((ProgressBar) view("prog")).getMax());
    assertEquals(65000, ((ProgressBar) view("prog")).getProgress());
    ((SeekBar) view("seek")).setMax(125000);
    ((SeekBar) view("seek")).setProgress(30000);
    w.getObject("v").updateProps(json("{'link': 'seek'}"));
    // Linking the video to the seekbar moves the video to the bar's progress.
    assertEquals(30000, v.getCurrentPosition());

    sv.getOnCompletionListener().onCompletion(null);
    // 'loop' rewinds to 0 and starts playback again.
    assertEquals(0, v.getCurrentPosition());
    assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
    shadowOf((VideoView) view("va")).getOnCompletionListener().onCompletion(null);
    // With 'oncomplete': 'action', completion runs the object's 'action' list, while an error runs
    // 'onerror'.
    assertEquals("action", pref("va"));
    shadowOf((VideoView) view("va")).getOnErrorListener().onError(null, 1, 2);
    assertEquals("error", pref("va"));
    shadowOf((VideoView) view("vr")).getOnCompletionListener().onCompletion(null);
    // An array given as 'oncomplete' is run directly as the actions.
    assertEquals("array", pref("vr"));
    sv.getOnErrorListener().onError(null, 1, 2); // no onerror: the activity finishes
    assertTrue(tab.isFinishing());

    VideoView vl = (VideoView) view("vl");
    // A video with loops starts at the first loop's start.
    assertEquals(1000, vl.getCurrentPosition());
    vl.seekTo(2900);
    idle(2100);
    // From 2900 ms, 2100 more passes the loop's 3000 ms end, and playback is expected to jump back
    // to its 1000 ms start.
    assertEquals(1000, vl.getCurrentPosition()); // looped back

    stack.doPush(new Scene(tab, stack, "vp", null));
    shadowOf((VideoView) ((CMView) top(tab).getObject("vp")).getView()).getOnCompletionListener().onCompletion(null);
    // 'oncomplete': true is expected to pop the video's scene off the stack.
    assertSame(w, top(tab)); // popped
  }

  @Test
  public void theSeekbarFiresOnlyForTheUser() {
    SeekBar seek = (SeekBar) view("seek");
    seek.setProgress(5);
    // Progress set from code does not run 'onchanged'.
    assertNull(pref("seek"));
    shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 7, true);
    // The listener is called directly with fromUser true, as a drag by the user would report it.
    assertEquals("moved", pref("seek"));
  }

  @Test
  public void theDialogShowsAndHides() throws Exception {
    // The helper finds no dialog titled "T" before the widget is made visible.
    assertNull(TestApp.dialog("T"));
    w.getObject("d").updateProps(json("{'visible': true}"));
    AlertDialog d = TestApp.dialog("T");
    assertTrue(d.isShowing());
    w.getObject("d").updateProps(json("{'title': 'T'}"));
    assertTrue(d.isShowing()); // hidden only when asked
    w.getObject("d").updateProps(json("{'visible': false}"));
    assertFalse(d.isShowing());
    w.getObject("d").updateProps(json("{'visible': true}"));
    // This click's action is posted, so idle(0) runs it. The dialog is then expected to be closed.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
    assertEquals("ok", pref("dlg"));
    assertFalse(d.isShowing());
  }

  @Test
  public void theWebview() throws Exception {
    WebView web = (WebView) view("web");
    assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs()); // unless the config allows it
    w.getObject("web").updateProps(json("{'file': 'page.html', 'fileparams': '?a=1'}"));
    // The fileparams string is appended unchanged after the resolved file URI.
    assertEquals("file://" + PackageContainer.resolveAssetPath("page.html") + "?a=1", shadowOf(web).getLastLoadedUrl());

    ((CMWebView.JavaScriptBridge) shadowOf(web).getJavascriptInterface("_bridge_")).action("[[\"setprefs\", \"js\", \"yes\"]]");
    // Bridge actions are posted to the main looper, so a short idle lets them run.
    idle(10);
    assertEquals("yes", pref("js"));
    shadowOf(web).getWebViewClient().onPageFinished(web, "http://demo.example/page");
    // A finished page load runs the 'on_page_finished' event list.
    assertEquals("done", pref("page"));
  }

  @Test
  public void radioGroupsAndScrollGroups() {
    RadioButton r0 = (RadioButton) view("lin/r0"), r1 = (RadioButton) view("lin/r1");
    assertFalse(r0.isChecked());
    // The group's 'default': 1 checks the second button of 'colors'.
    assertTrue(r1.isChecked()); // the default
    r0.performClick();
    assertTrue(r0.isChecked());
    // Buttons that share a radio group exclude each other, so clicking r0 clears r1.
    assertFalse(r1.isChecked());

    CMGroup.MyScrollView scroll = (CMGroup.MyScrollView) view("scroll");
    // The arguments are the new and old scroll positions. Moving the top from 0 to 50 fires
    // 'onscrolldown', and returning to 0 fires 'onscrolltop'.
    scroll.onScrollChanged(0, 50, 0, 0);
    assertEquals("down", pref("s"));
    scroll.onScrollChanged(0, 0, 0, 50);
    assertEquals("top", pref("s"));
  }

  @Test
  public void viewProps() throws Exception {
    View t = view("t");
    // x and w come straight from the config, in pixels.
    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) t.getLayoutParams();
    assertEquals(10, lp.x);
    assertEquals(100, lp.width);
    DAContent c = w.getObject("t");
    c.updateProps(json("{'visible': false}"));
    // 'visible': false gives GONE, while 'invisible': true below gives INVISIBLE, which keeps the
    // view's space.
    assertEquals(View.GONE, t.getVisibility());
    c.updateProps(json("{'invisible': true}"));
    assertEquals(View.INVISIBLE, t.getVisibility());
    c.updateProps(json("{'relayout': {'x': 30, 'y': 40, 'w': 60, 'h': 70, 'align': 'center'}}"));
    lp = (AbsoluteLayout.LayoutParams) t.getLayoutParams();
    assertEquals(0, lp.x); // 30 - 60 / 2
    // Centred on y 40 with a height of 70, the view's top is 40 - 70 / 2 = 5.
    assertEquals(5, lp.y);
    c.updateProps(json("{'alpha': 0.5, 'scale': 2}"));
    assertEquals(0.5f, t.getAlpha(), 0.001);
    assertEquals(2f, t.getScaleX(), 0.001);
    // The layout gives t a size, so 'right bottom' can resolve to the pivot point (60, 70).
    t.layout(0, 0, 60, 70);
    c.updateProps(json("{'pivot': 'right bottom'}"));
    assertEquals(60f, t.getPivotX(), 0.001);
    assertEquals(70f, t.getPivotY(), 0.001);
    c.updateProps(json("{'animate': {'v1': {'type': 'float', 'prop': 'rotation', 'end': 90, 'duration': 100}}}"));
    // 200 ms is past the 100 ms rotation, so the rotation has reached its end value.
    idle(200);
    assertEquals(90f, t.getRotation(), 0.001);
    c.updateProps(json("{'z-order': 'front'}"));
    // 'front' moves t to the last child of the scene, which is drawn above the others.
    assertSame(t, w.getChildAt(w.getChildCount() - 1));
  }

  @Test
  public void gesturesAndHover() throws Exception {
    CMView t = (CMView) w.getObject("t");
    MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
    // A fling with horizontal velocity -2000 and small vertical velocity counts as 'swipe_left'.
    t.onFling(e, e, -2000, 10);
    assertEquals("left", pref("g"));
    t.onSingleTapUp(e);
    // A single tap runs the 'touch' gesture.
    assertEquals("tap", pref("g"));

    hover(MotionEvent.ACTION_HOVER_ENTER, 0);
    assertEquals("start", pref("h"));
    hover(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.BUTTON_STYLUS_PRIMARY);
    // 'button_down' and 'button_up' fire when the stylus button state changes between two hover
    // events, not on every move.
    assertEquals("down", pref("b"));
    hover(MotionEvent.ACTION_HOVER_MOVE, 0);
    assertEquals("up", pref("b"));
    hover(MotionEvent.ACTION_HOVER_EXIT, 0);
    assertEquals("stop", pref("h"));
  }

  /**
   * Builds a one-pointer stylus hover event at the origin with the given button state, and
   * dispatches it to t as a generic motion event.
   */
  private void hover(int action, int buttons) {
    MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
    p.toolType = MotionEvent.TOOL_TYPE_STYLUS;
    MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
    long now = SystemClock.uptimeMillis();
    MotionEvent e = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {p},
        new MotionEvent.PointerCoords[] {c}, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
    view("t").dispatchGenericMotionEvent(e);
  }

  @Test
  public void animationsRunInSequenceOrTogetherInTheirUnits() throws Exception {
    View t = view("t");
    // A width of 200 makes 'end': 0.5 in 'width' units mean 100 pixels.
    t.layout(0, 0, 200, 100);
    String one = "{'type': 'float', 'prop': 'translationX', 'end': 0.5, 'unit': 'width', 'duration': 300}";
    AnimatorSet seq = (AnimatorSet) AnimatorUtils.prepareAnimation(t, json("{'v1': ['sequential', " + one + ", " + one + "]}"));
    AnimatorSet tog = (AnimatorSet) AnimatorUtils.prepareAnimation(t, json("{'v1': ['together', " + one + ", " + one + "]}"));
    // 'sequential' adds up the durations (300 + 300 = 600), while 'together' takes the longest
    // (300).
    assertEquals(600, seq.getTotalDuration());
    assertEquals(300, tog.getTotalDuration());
    Animator a = AnimatorUtils.prepareAnimation(t, json("{'v1': " + one + "}"));
    a.start();
    a.end();
    // end() jumps the animation to its final value, 0.5 × 200 = 100.
    assertEquals(100f, t.getTranslationX(), 0.001);

    t.setBackgroundColor(Color.TRANSPARENT);
    w.getObject("t").newAnimator(json("{'volume': 1, 'step': 255}"), null).run(); // fades in as the volume goes down
    // From a transparent background, one run with step 255 raises the colour's alpha to 255.
    assertEquals(255, Color.alpha(((ColorDrawable) t.getBackground()).getColor()));
  }
}
