package com.quatedor.devicealive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatedor.devicealive.lib.DemoActivity;
import com.quatedor.devicealive.lib.JSONLoader;
import com.quatedor.devicealive.lib.Logger;
import com.quatedor.devicealive.lib.PackageContainer;
import com.quatedor.devicealive.lib.PackageMirror;
import com.quatedor.devicealive.lib.Scene;
import com.quatedor.devicealive.lib.SceneStack;
import com.quatedor.devicealive.lib.widgets.CMView;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// what the tests share: the app started as the phone starts it, the server stand-in, waiting
public class TestApp {
  public static final int PORT = 18765; // stubs/assets/build_config.json
  public static final String URL = "http://127.0.0.1:" + PORT;

  // runs the main looper until cond holds
  public static void waitFor(Callable<Boolean> cond) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (! cond.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  // the content server stand-in over a copy of stubs/content
  public static ContentServer server(TemporaryFolder tmp) throws Exception {
    Path from = Paths.get("stubs/content");
    Path root = tmp.newFolder("content").toPath();
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        if (! p.equals(from)) {
          Files.copy(p, root.resolve(from.relativize(p).toString()));
        }
      }
    }
    return new ContentServer(root.toFile(), tmp.newFolder("inbox"), PORT);
  }

  public static JSONObject json(String s) throws Exception {
    return new JSONObject(s);
  }

  // MainTab started with the config and package DEFAULT already in its files, until it shows a scene
  public static ActivityController<MainTab> start(JSONObject packageConfig) throws Exception {
    return start(json("{'package_map': {'DEFAULT': {'active': true}}}"), packageConfig);
  }

  public static ActivityController<MainTab> start(JSONObject config, JSONObject packageConfig) throws Exception {
    File dir = RuntimeEnvironment.getApplication().getFilesDir();
    JSONLoader.writeToFile(new File(dir, "config.json"), config);
    JSONLoader.writeToFile(new File(dir, "_DEFAULT__config.json"), packageConfig);
    return startOnline();
  }

  // MainTab started as the launcher starts it, until it shows a scene;
  // what an earlier test of the class built in this process is dropped first
  public static ActivityController<MainTab> startOnline() throws Exception {
    DemoActivity.builtPackage = null;
    PackageContainer._containers.clear();
    Logger.inst = new Logger();
    PackageMirror.inst = new PackageMirror();
    Field busy = PackageMirror.class.getDeclaredField("_busyPackages"); // syncs an earlier test left unfinished
    busy.setAccessible(true);
    ((Set<?>) busy.get(null)).clear();
    final ActivityController<MainTab> c = Robolectric.buildActivity(MainTab.class).setup();
    waitFor(() -> top(c.get()) != null);
    return c;
  }

  public static SceneStack stack(Activity a) {
    return find(a.getWindow().getDecorView());
  }

  private static SceneStack find(View v) {
    if (v instanceof SceneStack) {
      return (SceneStack) v;
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      SceneStack s = find(((ViewGroup) v).getChildAt(i));
      if (s != null) {
        return s;
      }
    }
    return null;
  }

  // the scene on top of the stack
  public static Scene top(Activity a) {
    SceneStack stack = stack(a);
    for (int i = (stack != null) ? stack.getChildCount() - 1 : -1; i >= 0; i--) {
      View v = stack.getChildAt(i);
      if (v instanceof Scene && v.getVisibility() == View.VISIBLE) {
        return (Scene) v;
      }
    }
    return null;
  }

  // the text a widget of the scene shows
  public static String text(Scene scene, String id) {
    return ((TextView) ((CMView) scene.getObject(id)).getView()).getText().toString();
  }

  // the shown alert dialog with that title
  public static AlertDialog dialog(String title) {
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
        return (AlertDialog) d;
      }
    }
    return null;
  }

  public interface Step {
    void run() throws Exception;
  }

  // runs the step with System.exit refused: the app's exit ends the step, not the tests
  public static void withoutExit(Step step) throws Exception {
    SecurityManager before = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission p) {}
      @Override public void checkExit(int status) {
        throw new SecurityException("exit");
      }
    });
    try {
      step.run();
    } catch (SecurityException e) {
      // the exit
    } finally {
      System.setSecurityManager(before);
    }
  }
}
