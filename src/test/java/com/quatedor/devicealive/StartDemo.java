package com.quatedor.devicealive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.devicealive.lib.PackageContainer;
import com.quatedor.devicealive.lib.Scene;
import com.quatedor.devicealive.lib.widgets.CMView;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the content server stand-in with stubs/content on 127.0.0.1:18765,
 * and MainTab started by Robolectric as a phone's launcher starts it. Runs the main looper until
 * the boot screen is built, prints what it shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDemo {

  @Test
  public void start() throws Exception {
    ContentServer server = new ContentServer(new File("stubs/content").getCanonicalFile(),
        Files.createTempDirectory("inbox").toFile(), 18765);
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainTab tab = Robolectric.buildActivity(MainTab.class, launcher).setup().get();

    Scene scene = null;
    long end = System.currentTimeMillis() + 60000;
    while (scene == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
      scene = findScene(tab.getWindow().getDecorView());
    }
    if (scene == null) {
      System.out.println("no screen was built within 60 s");
      server.stop();
      return;
    }
    shadowOf(Looper.getMainLooper()).idle();

    JSONObject cfg = PackageContainer.getContainer().getConfig();
    String boot = cfg.optString("boot_screen", "main");
    System.out.println("package " + PackageContainer.currentPackageName() + ", screen \"" + boot + "\" shows:");
    print(scene, cfg.getJSONObject("screens").getJSONObject(boot).optJSONArray("objects"), "");

    View root = tab.getWindow().getDecorView();
    int w = root.getWidth(), h = root.getHeight();
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    FileOutputStream out = new FileOutputStream("target/screen.png");
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    System.out.println("screen written to target/screen.png");
    server.stop();
  }

  private static Scene findScene(View v) {
    if (v instanceof Scene && v.getVisibility() == View.VISIBLE) {
      return (Scene) v;
    }
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = g.getChildCount() - 1; i >= 0; i--) {
        Scene s = findScene(g.getChildAt(i));
        if (s != null) {
          return s;
        }
      }
    }
    return null;
  }

  private static void print(Scene scene, JSONArray objects, String prefix) {
    for (int i = 0; objects != null && i < objects.length(); i++) {
      JSONObject o = objects.optJSONObject(i);
      String id = prefix + o.optString("id");
      DAContent c = scene.getObject(id);
      if (c instanceof CMView && ((CMView) c).getView().isShown()) {
        View v = ((CMView) c).getView();
        String what = (v instanceof TextView) ? "text \"" + ((TextView) v).getText() + "\""
            : (v instanceof ImageView) ? "file " + o.optString("file") : "";
        System.out.println("  " + c.mType + " " + id + " " + what);
        print(scene, o.optJSONArray("objects"), id + "/");
      }
    }
  }
}
