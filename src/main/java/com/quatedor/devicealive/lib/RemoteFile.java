/*
 * Keeps one local file in step with a server copy using conditional HTTP GETs. The ETag is stored
 * in Persistence under the default URL. A manifest entry passed to setAttrs can point the request
 * at a named base URL from setSources. A download goes to a temp file in the cache dir and
 * replaces the target only once it is complete. getModified reports whether the last sync wrote a
 * new file.
 */
package com.quatedor.devicealive.lib;

import android.content.Context;

import com.quatedor.util.Log;
import com.quatedor.util.Persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// a local file kept up to date with its copy on the content server
public class RemoteFile {
  public static final String LOG_ID = "RemoteFile";

  public interface ProgressListener {
    public void onProgress(long size, long total);
  }

  /**
   * This stays null until init runs, and File.createTempFile then falls back to the system temp
   * dir.
   */
  private static File _tempDir;

  private File mTarget;
  private JSONObject mAttrs = new JSONObject();
  private JSONObject mSources;
  private URL mDefaultUrl;
  private ProgressListener mListener;
  private boolean mModified;

  // downloads land in the cache dir before they replace their target
  public static void init(Context ctx) {
    _tempDir = ctx.getCacheDir();
  }

  public RemoteFile(File target) {
    mTarget = target;
  }

  // the manifest's entry: name, etag, size, source
  public void setAttrs(JSONObject attrs) {
    mAttrs = attrs;
  }

  // the manifest's other base URLs by name
  public void setSources(JSONObject sources) {
    mSources = sources;
  }

  public void setDefaultUrl(URL url) {
    mDefaultUrl = url;
  }

  public void setProgressListener(ProgressListener l) {
    mListener = l;
  }

  public boolean getModified() {
    return mModified;
  }

  public boolean sync() {
    mModified = false;
    // The ETag key is always the default URL, even when a source redirects the request elsewhere.
    String key = mDefaultUrl.toString();
    try {
      URL url = mDefaultUrl;
      String source = mAttrs.optString("source", null);
      if (source != null && mSources != null && mSources.has(source)) {
        url = new URL(mSources.getString(source) + "/" + mAttrs.optString("name"));
      }
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      String lastETag = Persistence.getETag(key);
      // The request is conditional only if the target still exists. A deleted target is downloaded
      // again even when its ETag is known.
      if (mTarget.exists() && lastETag != null) {
        c.setRequestProperty("If-None-Match", lastETag);
      }
      UrlHelper.configureForDownload(c);

      int code = c.getResponseCode();
      Log.i(LOG_ID, "sync(): " + url + " --> HTTP " + code);
      // The local copy is current, so this counts as a success and leaves mModified false.
      if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
        return true;
      }
      if (code != HttpURLConnection.HTTP_OK) {
        return false;
      }

      long total = c.getContentLength();
      File temp = File.createTempFile("download", ".part", _tempDir);
      InputStream in = c.getInputStream();
      OutputStream out = new FileOutputStream(temp);
      byte[] buf = new byte[8192];
      long size = 0;
      int n;
      try {
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
          size += n;
          // Progress is reported only when the server sends a content length.
          if (mListener != null && total > 0) {
            mListener.onProgress(size, total);
          }
        }
      } catch (Exception e) {
        temp.delete(); // no partial download is left behind
        throw e;
      } finally {
        in.close();
        out.close();
      }

      mTarget.getParentFile().mkdirs();
      // renameTo can fail when the cache dir and the target are on different filesystems. In that
      // case the file is copied and the temp file is removed.
      if (! temp.renameTo(mTarget)) {
        MiscHelper.copyFile(temp, mTarget);
        temp.delete();
      }
      mModified = true;

      // kept under the default URL, as PackageMirror looks for it
      String etag = mAttrs.optString("etag", c.getHeaderField("ETag"));
      if (etag != null) {
        Persistence.putETag(key, mAttrs.optString("name", mTarget.getName()), c.getHeaderFieldDate("Last-Modified", -1), etag);
      }
      return true;
    } catch (Exception e) {
      Log.w(LOG_ID, "sync(): " + key + " failed: " + e.toString());
    }
    return false;
  }
}
