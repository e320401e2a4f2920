package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertTrue;

import com.quatedor.devicealive.MainTab;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// what the APK brings in its assets (once per process: each test of this class starts its own)
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

  /**
   * setup() runs the whole start, so the expanded assets must already be in the files dir when it
   * returns.
   */
  @Test
  public void theApkAssetsAreExpandedAtStart() {
    MainTab tab = Robolectric.buildActivity(MainTab.class).setup().get();
    assertTrue(new File(tab.getFilesDir(), "build_config.json").exists());
  }
}
