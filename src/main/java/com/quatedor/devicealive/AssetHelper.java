package com.quatedor.devicealive;

public class AssetHelper {

  // the flat file name PackageContainer.mungedName gives a package's asset without use_dirs
  public static String mungedName(String packageName, String assetName) {
    return "_" + packageName + "__" + assetName;
  }
}
