/*
 * Brings a set of public files into external storage from a JSON manifest at a URL. The manifest
 * is checked at most once per interval, and the last good check time is kept in shared preferences
 * under the manifest URL. Each file entry is handed to a RemoteFile for a conditional download.
 * Files that actually changed are announced to the media scanner. The check time and the
 * manifest's ETag are stored only when every file synced, so any failure makes the next call try
 * again.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.quatedor.util.Log;
import com.quatedor.util.Persistence;

import java.io.File;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

// mirrors the files of a public content manifest into public storage
public class PublicContentMirror {
  public static final String LOG_ID = "PublicContentMirror";

  private Activity mActivity;
  private String mManifestUrl;

  public PublicContentMirror(Activity a, String manifestUrl) {
    mActivity = a;
    mManifestUrl = manifestUrl;
  }

  public void start(long interval) {
    SharedPreferences prefs = mActivity.getSharedPreferences("public_content", Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    // A value of -1 means never checked. For example, with an interval of 3600000 and a check made
    // 600000 ms ago, the method returns early.
    long lastCheck = prefs.getLong(mManifestUrl, -1);
    if (lastCheck > 0 && now - lastCheck < interval) {
      Log.i(LOG_ID, "start(): checked " + (now - lastCheck) + " ms ago, skipping " + mManifestUrl);
      return;
    }

    JSONLoader.Response r = JSONLoader.loadFromUrl(mManifestUrl);
    // A 304 is accepted as well. When it comes with no manifest object, nothing is mirrored, but
    // the check time is still recorded.
    if (r == null || (r.statusCode != 200 && r.statusCode != 304)) {
      Log.w(LOG_ID, "start(): manifest not loaded: " + mManifestUrl);
      return;
    }

    boolean allOk = true;
    if (r.obj != null) {
      // The base keeps everything up to and including the last slash. For example,
      // .../content/manifest.json gives .../content/, and a file's default URL is that base plus
      // its name.
      String base = mManifestUrl.substring(0, mManifestUrl.lastIndexOf('/') + 1);
      JSONArray files = r.obj.optJSONArray("files");
      for (int i = 0; files != null && i < files.length(); i++) {
        try {
          JSONObject f = files.getJSONObject(i);
          String name = f.getString("name");
          // The dest path, or the name when there is no dest, is taken relative to external
          // storage.
          File target = new File(Environment.getExternalStorageDirectory(), f.optString("dest", name));
          RemoteFile rf = new RemoteFile(target);
          rf.setAttrs(f);
          rf.setDefaultUrl(new URL(f.optString("url", base + name)));
          if (! rf.sync()) {
            allOk = false;
          } else if (rf.getModified()) {
            Log.i(LOG_ID, "new public file: " + target);
            // Only files that were actually downloaded are announced to the media scanner; a 304
            // is not.
            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
          }
        } catch (Exception e) {
          Log.e(LOG_ID, e.toString());
          allOk = false;
        }
      }
      if (allOk && r.etag != null) {
        Persistence.putETag(mManifestUrl, "public_content_manifest", r.mtime, r.etag);
      }
    }
    if (allOk) {
      prefs.edit().putLong(mManifestUrl, now).commit();
    }
  }
}
