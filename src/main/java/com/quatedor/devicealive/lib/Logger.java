/*
 * Collects analytics events into a JSON session in memory. The session holds the device id,
 * package, library version, the last battery stats and the event list. close() sends the session
 * to the package's log_url on an AsyncTask and starts an empty list. Events from a failed delivery
 * are put back in front of the new ones. A snapshot file in the app's files dir mirrors the
 * session after each close and delivery, and init() restores its events after a restart. Server
 * answers are queued in logResponses, and processLogResponses runs after each upload.
 */
package com.quatedor.devicealive.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;
import com.quatedor.util.TimeSync;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

// the analytics log: events of the current session, delivered to the package's log_url
public class Logger {
  public static final String LOG_ID = "Logger";
  private static final String SNAPSHOT = "log_snapshot.json";

  /**
   * The single shared instance, and all mutating methods synchronize on it.
   */
  public static Logger inst = new Logger();

  // the server's answers to deliveries, for DemoActivity to run
  public static ConcurrentLinkedQueue<JSONObject> logResponses = new ConcurrentLinkedQueue<JSONObject>();

  private File mFilesDir;
  private JSONArray mEvents = new JSONArray();
  private JSONObject mBattery = new JSONObject();

  /**
   * Only the first call takes effect. Later calls with another context change nothing.
   */
  public synchronized void init(Context ctx) {
    if (mFilesDir != null) {
      return;
    }
    mFilesDir = ctx.getFilesDir();

    // take back what was saved before a restart
    JSONObject saved = JSONLoader.loadFromFile(new File(mFilesDir, SNAPSHOT));
    JSONArray events = (saved != null) ? saved.optJSONArray("events") : null;
    if (events != null) {
      prepend(events);
      Log.i(LOG_ID, "init(): restored " + mEvents.length() + " events");
    }
  }

  // the given events go ahead of the current ones
  private void prepend(JSONArray events) {
    // The passed array is extended in place and becomes the list. For example, given [a,b] while
    // holding [c], the result is [a,b,c].
    for (int i = 0; i < mEvents.length(); i++) {
      events.put(mEvents.opt(i));
    }
    mEvents = events;
  }

  public void addEvent(String name) {
    addEventWithVars(name, null);
  }

  public synchronized void addEventWithVars(String name, HashMap<String, Object> vars) {
    try {
      JSONObject e = new JSONObject();
      e.put("event", name);
      // Times come from the server-corrected clock, not the raw device clock.
      e.put("time", TimeSync.currentTimeMillis());
      if (vars != null) {
        e.put("vars", Utils.toJSON(vars));
      }
      mEvents.put(e);
      Log.i(LOG_ID, "addEvent(): " + e.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public synchronized void noteBatteryStats(Bundle b) {
    try {
      // Bundle.getInt gives 0 for a missing key, so an absent stat is logged as 0.
      mBattery.put("level", b.getInt("level"));
      mBattery.put("scale", b.getInt("scale"));
      mBattery.put("status", b.getInt("status"));
      mBattery.put("plugged", b.getInt("plugged"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private JSONObject session() throws Exception {
    JSONObject s = new JSONObject();
    s.put("device_id", SystemConfig.deviceId);
    s.put("package", PackageContainer.currentPackageName());
    s.put("lib_version", LibVersion.version);
    s.put("battery", mBattery);
    s.put("events", mEvents);
    return s;
  }

  public synchronized void snapshot() {
    if (mFilesDir != null) {
      try {
        JSONLoader.writeToFile(new File(mFilesDir, SNAPSHOT), session());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // deliver the session and start a new one; the snapshot keeps it until it is delivered
  public synchronized void close() {
    // Without a log_url nothing is sent, and events keep piling up in the current session.
    String url = MiscHelper.getStringPackageConfigOrDefault("log_url", null);
    if (url == null) {
      Log.i(LOG_ID, "close(): no log_url, keeping " + mEvents.length() + " events");
      return;
    }
    try {
      // The payload is built before the snapshot is written, and the snapshot still contains the
      // events being sent. A crash before delivery therefore leaves them on disk for init to
      // restore.
      String data = session().toString();
      snapshot();
      // The sent array is kept so it can be returned if the upload fails. New events from now on
      // go into a fresh array.
      final JSONArray sent = mEvents;
      mEvents = new JSONArray();
      new UploadDataTask(url) {
        @Override
        protected void onPostExecute(Boolean ok) {
          delivered(sent, ok);
          super.onPostExecute(ok);
        }
      }.execute(new String[] {data});
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // a session that was not delivered goes back, to be delivered with the next one
  private synchronized void delivered(JSONArray sent, boolean ok) {
    // Returned events go ahead of any added during the upload, so order is kept. After a success,
    // the snapshot is rewritten with only the newer events.
    if (! ok) {
      Log.w(LOG_ID, "delivered(): failed, keeping " + sent.length() + " events");
      prepend(sent);
    }
    snapshot();
  }

  public static class UploadDataTask extends AsyncTask<String, Void, Boolean> {
    private String mUrl;

    public UploadDataTask(String url) {
      mUrl = url;
    }

    @Override
    protected Boolean doInBackground(String... data) {
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(mUrl).openConnection();
        UrlHelper.configureForUpload(c);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream out = c.getOutputStream();
        out.write(data[0].getBytes("UTF-8"));
        out.close();
        int code = c.getResponseCode();
        Log.i(LOG_ID, "upload to " + mUrl + " --> HTTP " + code);
        // Any status other than 200 counts as a failure. A 200 with a body JSONLoader cannot read
        // still counts as delivered.
        if (code == HttpURLConnection.HTTP_OK) {
          JSONObject answer = JSONLoader.load(c.getInputStream());
          if (answer != null) {
            logResponses.add(answer);
          }
          return true;
        }
      } catch (Exception e) {
        Log.w(LOG_ID, "upload to " + mUrl + " failed: " + e.toString());
      } finally {
        if (c != null) {
          c.disconnect();
        }
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
      DemoActivity.processLogResponses();
    }
  }
}
