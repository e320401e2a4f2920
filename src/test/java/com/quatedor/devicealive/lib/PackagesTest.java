/*
 * Tests how package containers resolve asset names and paths, inherit assets and screens, choose
 * active, required and loaded packages from the package map, and decide when a package is ready.
 * The setup starts the app with a package map and a config that sets the asset prefix 'hi_' and
 * inherits BASE and MORE. It then writes BASE's config and one empty asset for each of BASE and
 * MORE into the files dir. Config.setConfig replaces the package map, so each call changes the
 * outcome of the lookups after it.
 */
package com.quatedor.devicealive.lib;

import static com.quatedor.devicealive.TestApp.json;
import static com.quatedor.devicealive.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatedor.devicealive.MainTab;
import com.quatedor.devicealive.TestApp;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
  private MainTab tab;
  private File files;

  @Before
  public void startApp() throws Exception {
    // DIRS keeps its files in folders, and ROOTED lives under its own root.
    tab = TestApp.start(json("{'package_map': {'DEFAULT': {'active': true}, 'DIRS': {'use_dirs': true}, 'ROOTED': {'root': '/sdcard/rooted'}}}"),
        json("{'version': '1', 'asset_prefix': 'hi_', 'inherit_packages': ['BASE', 'MORE'], 'screens': {'main': {}}}")).get();
    files = tab.getFilesDir();
    JSONLoader.writeToFile(new File(files, "_BASE__config.json"), json("{'screens': {'base_only': {'objects': [{'type': 'text', 'id': 't', 'label': 'Base'}]}}}"));
    new File(files, "_BASE__logo.png").createNewFile();
    new File(files, "_MORE__more.png").createNewFile();
  }

  @Test
  public void assetNames() {
    // A plain name gets the active package's prefix and the asset prefix, a leading '-' drops the
    // asset prefix, and 'DIRS#' names a package that uses folders.
    assertEquals("_DEFAULT__hi_a.png", PackageContainer.resolveAssetFilename("a.png"));
    assertEquals("_DEFAULT__a.png", PackageContainer.resolveAssetFilename("-a.png"));
    assertEquals("packages/DIRS/a.png", PackageContainer.resolveAssetFilename("DIRS#a.png"));
    assertEquals("/sdcard/rooted/a.png", PackageContainer.resolveAssetPath("ROOTED", "a.png", true));
    assertEquals("/sdcard/rooted/a.png", PackageContainer.resolveAssetPath("ROOTED", "a.png")); // under its root
    HashMap<String, Object> vars = new HashMap<String, Object>();
    vars.put("+lang", "fr");
    // Stack vars whose keys start with '+' fill <name> placeholders, so <lang>/a.png becomes
    // fr/a.png.
    PackageContainer.setStackVars(vars);
    assertEquals("_DEFAULT__hi_fr/a.png", PackageContainer.resolveAssetFilename("<lang>/a.png"));
  }

  @Test
  public void inheritedAssetsAndScreens() throws Exception {
    assertEquals(new File(files, "_BASE__logo.png").getPath(), PackageContainer.resolveAssetPath("logo.png"));
    // Inherited packages are searched for the asset, and a name missing from BASE is found in
    // MORE.
    assertEquals(new File(files, "_MORE__more.png").getPath(), PackageContainer.resolveAssetPath("more.png")); // not in BASE
    SceneStack stack = TestApp.stack(tab);
    // A screen that only BASE defines can still be built in the app.
    assertEquals("Base", text(new Scene(tab, stack, "base_only", null), "t"));
  }

  @Test
  public void activeRequiredAndLoadedPackages() throws Exception {
    Config.setConfig(json("{'package_map': {'A': {'active': true, 'priority': 5}, 'B': {'active': ['==', 1, 2]},"
        + " 'DEFAULT': {}, 'R': {'required': ['==', 1, 1]}, 'L': {'loaded': 1}}}"));
    // A is active but with priority 5, lower than the default's, so DEFAULT is chosen.
    assertEquals("DEFAULT", PackageContainer.getActivePackage(tab)); // the default's priority is 100
    // B's active expression 1 == 2 is false, yet B is returned when it is the given default.
    assertEquals("B", PackageContainer.getActivePackage(tab, "B")); // an inactive default too
    // Required holds A, which is active, and R, whose expression is true, but not B; loaded adds
    // L.
    assertEquals(new HashSet<String>(Arrays.asList("A", "R")), PackageContainer.getRequiredPackages(tab));
    assertEquals(new HashSet<String>(Arrays.asList("A", "R", "L")), PackageContainer.getLoadedPackages(tab));
    Config.setConfig(json("{'package_map': {'A': {'active': true, 'priority': 200}, 'DEFAULT': {}}}"));
    // A priority of 200 beats the default's.
    assertEquals("A", PackageContainer.getActivePackage(tab));
    Config.setConfig(json("{}"));
    // An empty map falls back to DEFAULT.
    assertEquals("DEFAULT", PackageContainer.getActivePackage(tab));
  }

  @Test
  public void readyWhenTheLocalManifestsFilesAreThere() throws Exception {
    JSONLoader.writeToFile(new File(files, "_DEFAULT__manifest.json"), json("{'files': [{'name': 'x.png'}]}"));
    // Flushed so the container rereads the manifest just written; ready checks the files at each
    // call, so with no flush in between, creating x.png makes it true.
    PackageContainer.flushContainer("DEFAULT");
    assertFalse(PackageContainer.getContainer("DEFAULT").ready());
    new File(files, "_DEFAULT__x.png").createNewFile();
    assertTrue(PackageContainer.getContainer("DEFAULT").ready());
  }
}
