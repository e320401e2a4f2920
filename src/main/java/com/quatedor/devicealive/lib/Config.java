/*
 * Keeps the app's remote configuration as static state. init starts a background looper thread
 * that first tries a fixed override file; if that loads, it stops there. Otherwise it applies the
 * cached config.json from app storage and then queues a network fetch through reloadConfig. A
 * fetched 200 response is written to the cache and passed to setConfig, which swaps the JSON,
 * marks the config ready and runs the listener on the UI thread. Requests are throttled by a
 * persisted last-request time and a last-refresh time. Typed getters read the loaded JSON, and the
 * action methods run JSON-array commands such as Wi-Fi changes.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvatro.lib.ApkConfig;
import com.quatedor.util.Log;
import com.quatedor.util.Persistence;
import com.quatedor.util.SystemConfig;
import com.quatedor.util.TimeSync;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {

  /**
   * Called on the UI thread after each setConfig, so the implementation can re-read values that
   * have just changed.
   */
  static public interface ConfigListener {
    public void onUpdate();
  }

  public final static String LOG_ID = "Config";
  /**
   * Built-in fallbacks; the ApkConfig keys stemUrl and networkErrorMessage take precedence where
   * they are read.
   */
  public class R {
    static public final String config_stem_url = "https://config.vendor.example/android/v2/";
    static public final String network_error_message = "This device needs to have a network connection in order to run. Please connect to the mobile or Wi-Fi network and then run again.";
    static public final String start_main_intent = "com.quatedor.devicealive.StartMainTab";
  }

	/**
	 * Read once per init from getStemUrl; a null or empty value makes getUrl return null, which
	 * skips network loads and clearETag.
	 */
	private static String mStemUrl;

	/**
	 * Starts as an empty object, so getters return their defaults until a config is set.
	 */
	private static JSONObject _config = new JSONObject();
	/**
	 * Every typed getter checks this before _config; setConfig points both at the same object.
	 */
	private static JSONObject _campaign = new JSONObject();
	/**
	 * Server-synced time of the last 200 or 304 response. The initial -1 yields a huge elapsed
	 * time, so the recent-refresh check never blocks the first load.
	 */
	private static long       _configLastRefresh = -1;

  /**
   * Set by any successful override, cached or fetched config, and reset to false at each init.
   */
  private static boolean _configReady;
  private static SharedPreferences _prefs;
  /**
   * Device-clock time of the last network request, persisted under _config_last_request so
   * throttling survives restarts; -1 means none recorded.
   */
  private static long _configLastRequestDeviceTime = -1;

	private static File            _filesDir;
	private static File            _configFile;

  /**
   * _bgHandler is bound to this thread's looper, and reloadConfig posts its network work there.
   */
  private static Thread  _bgThread;
  private static Handler _bgHandler;
  /**
   * Activity used for files, preferences, UI-thread posts, dialogs and the Wi-Fi service.
   */
  private static Activity _ctx;
  private static ConfigListener _listener;

  static public boolean isReady() {
    return _configReady;
  }

  /**
   * Converts requestMinDelay seconds (default 120) to ms and clamps it to 1 minute through 48
   * hours. For example, 30 gives 30000, which is raised to 60000.
   */
  private static long configMinRequestPeriod() {
    long p = getLong("requestMinDelay", 120) * 1000; // seconds --> msec
    long maxPeriod  = 172800000; // 48hrs in msec
    long minPeriod  = 60000;     // 1min in msec
    if (p >= maxPeriod) p = maxPeriod;
    if (p <= minPeriod) p = minPeriod;
    return p;
  }

  /**
   * Converts reloadPeriod seconds (default 0) to ms and clamps it to 5 minutes through 48 hours,
   * so a missing key gives 300000.
   */
  private static long configReloadPeriod() {
    long p = getLong("reloadPeriod") * 1000; // seconds --> msec
    long maxPeriod  = 172800000; // 48hrs in msec
    long minPeriod  = 300000;    // 5min in msec
    if (p >= maxPeriod) p = maxPeriod;
    if (p <= minPeriod) p = minPeriod;
    return p;
  }

  // Stem URL
  static public String getStemUrl() {
    return (String)ApkConfig.get("stemUrl", R.config_stem_url);
  }

  /**
   * Builds stem + packageId + "/" + versionCode, optionally adds product and device id, then
   * appends /config.json. For example, stem "s/" with id p, code 5 and model ids off gives
   * "s/p/5/config.json".
   */
  static public String getUrl() {
    String stemUrl = mStemUrl;
    if (stemUrl == null || stemUrl.equals("")) return null;

    String url = stemUrl + SystemConfig.packageId + "/" + SystemConfig.packageVersionCode;
    // Defaults to true when ApkConfig has no configUrlIncludeModelId value.
    if ((Boolean)ApkConfig.get("configUrlIncludeModelId", true))
      url += "/" + Build.PRODUCT + "/" + SystemConfig.deviceId;
    url += "/config.json";
    // Removes every space, including any inside the product name or device id.
    url = url.replaceAll(" ", "");
    return url;
  }
	
  /**
   * Must run before reloadConfig or the action methods, since they use _ctx, _prefs and
   * _bgHandler. Calling it again stops the previous thread first.
   */
  static public void init(final Activity ctx, final ConfigListener l) {
    Log.i(LOG_ID, "init()");
    _listener = l;
    _ctx = ctx;
    mStemUrl = getStemUrl();
    _filesDir = ctx.getFilesDir();
    _configFile = new File(_filesDir, "config.json");

    // Stops an earlier thread's looper so a fresh handler and thread take over.
    killThread();
    _configReady = false; // until this start loads a config

    _bgThread = new Thread(new Runnable() { @Override public void run() {
      Looper.prepare();
      // Messages are only logged; the real work arrives as runnables posted by reloadConfig.
      _bgHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
          try {
            Log.i(LOG_ID, "handleMessage: " + msg.toString());
          }
          catch (Exception ex) { ex.printStackTrace(); }
        }
      };
      
      // load override config
      try       { loadOverrideConfig(); } catch (Exception ex) { ex.printStackTrace(); }
      // With an override config the thread ends here without entering Looper.loop.
      if (_configReady) {
        Log.i(LOG_ID, "using override config, will not poll server");
      } else {

        // load config from file
        try       { loadSavedConfig(); } catch (Exception ex) { ex.printStackTrace(); }
        // load config from network
        try       { reloadConfig(); } catch (Exception ex) { ex.printStackTrace(); }

        // The fetch queued by reloadConfig runs only once this loop starts, so a cached config is
        // applied before any network request.
        Looper.loop();
      }
    }});
    try {
      // Read on the calling thread before start, so the throttle check in the queued fetch sees
      // the persisted request time.
      _prefs = _ctx.getPreferences(Context.MODE_PRIVATE);
      _configLastRequestDeviceTime = _prefs.getLong("_config_last_request", -1);
      UrlHelper._debugSavedConfigRequestTime = _configLastRequestDeviceTime;
      ++UrlHelper._debugConfigInits;
    }
    catch (Exception ex) { ex.printStackTrace(); }
    _bgThread.start();
  }

  public static void exit() {
    killThread();
  }

  /**
   * The quit is posted behind any queued work, which still runs first. The references are cleared
   * at once, so reloadConfig only logs a warning until the next init.
   */
  public static void killThread() {
    if (_bgHandler != null) {
      Log.i(LOG_ID, "killThread");
      _bgHandler.post(new Runnable() { @Override public void run() {
        Looper.myLooper().quit();
      }});
      _bgHandler = null;
      _bgThread = null;
    }
  }

  /**
   * Reads a fixed external-storage path. A parsed file becomes the config and disables server
   * polling for this init.
   */
  public static void loadOverrideConfig() {
    JSONObject cfg = JSONLoader.loadFromFile(new File("/mnt/sdcard/cm/config.json"));
    if (cfg != null) {
      Log.i(LOG_ID, "** using override config **");
      setConfig(cfg);
    }
  }

  public static void loadSavedConfig() {
    JSONObject cfg = JSONLoader.loadFromFile(_configFile);
    if (cfg != null) {
      Log.i(LOG_ID, "using cached config");
      setConfig(cfg);
    }
  }

  /**
   * Usually called on the background thread; the listener is posted to the UI thread after the
   * fields are swapped, so it sees the new values.
   */
  public static void setConfig(JSONObject cfg) {
    _config = cfg;
    _campaign = cfg;
    _configReady = true;
    Log.i(LOG_ID, "setConfig(): posting config listener");
    _ctx.runOnUiThread(new Runnable() { @Override public void run() {
      if (_listener != null) {
        Log.i(LOG_ID, "setConfig(): executing config listener");
        _listener.onUpdate();
      }
    }});
  }

	/**
	 * Queues the fetch on the background thread, where the throttle rules decide whether a request
	 * is actually made.
	 */
	public static void reloadConfig() {
    if (_bgHandler == null) {
      Log.w(LOG_ID, "** huh? _bgHandler = null");
    }
    else {
      final String url = getUrl();
      if (url != null) {
        Log.i(LOG_ID, "** queuing config load, lastRefresh = " + _configLastRefresh);
    		_bgHandler.post(new Runnable() { @Override public void run() {
          // The refresh gap uses TimeSync's server-adjusted clock, while the request gap uses the
          // device clock that was persisted.
          long sinceLastRefresh = TimeSync.currentTimeMillis() - _configLastRefresh;
          long sinceLastRequest = System.currentTimeMillis() - _configLastRequestDeviceTime;
          long pMin = configMinRequestPeriod();

          // A negative gap, such as after the device clock moved back, does not block. With pMin
          // 120000 and a request 50 s ago, the load is skipped.
          if (sinceLastRequest >= 0 && sinceLastRequest < pMin) {
            Log.i(LOG_ID, "** NOT loading config, previous request < " + pMin);
          }
          else if (_configReady && sinceLastRefresh > 0 && sinceLastRefresh < configReloadPeriod()) {
            Log.i(LOG_ID, "** NOT loading config, last loaded too recently: " + sinceLastRefresh);
          }
          else {
            try {
              // Recorded before the fetch, so failed or offline requests also count toward the
              // minimum gap.
              _configLastRequestDeviceTime = System.currentTimeMillis();
              SharedPreferences.Editor ed = _prefs.edit();
              ed.putLong("_config_last_request", _configLastRequestDeviceTime);
              ed.commit();
              UrlHelper._debugConfigRequestTime = _configLastRequestDeviceTime;
              ++UrlHelper._debugConfigRequests;
            }
            catch (Exception ex) { ex.printStackTrace(); }
    			  Log.i(LOG_ID, "** loading config, lastRefresh = " + _configLastRefresh);
            JSONLoader.Response r = JSONLoader.loadFromUrl(url);
    				if (r != null) {
              if (r.statusCode == 200 && r.obj != null) {
                Log.i(LOG_ID, "config.json --> HTTP 200");
      					try {
      						// A cache write or ETag failure is logged, but the fetched config is
      						// still applied below.
      						JSONLoader.writeToFile(_configFile, r.obj);
      						_configLastRefresh = TimeSync.currentTimeMillis();
                  // The ETag is stored per URL so later conditional requests can get a 304.
                  if (r.etag != null)
                    Persistence.putETag(url, "config.json", r.mtime, r.etag);
      					} catch (Exception ex) {
      						Log.e(LOG_ID, "error saving config.json: " + ex.toString());
      						ex.printStackTrace();
      					}
                setConfig(r.obj);
              } else if (r.statusCode == 304) {
                Log.i(LOG_ID, "config.json --> HTTP " + r.statusCode);
      					// A 304 means the cache is current: only the refresh time moves and the
      					// loaded config stays.
      					_configLastRefresh = TimeSync.currentTimeMillis();
              } else {
                // Other codes change nothing, so the next allowed reload tries again.
                Log.i(LOG_ID, "config.json --> HTTP " + r.statusCode);
              }
    				}
            else {
              Log.i(LOG_ID, "config.json --> null (no network?)");
              // The dialog appears only when no config has loaded at all; otherwise the app runs
              // on the cached one.
              if (!_configReady) _ctx.runOnUiThread(new Runnable() { @Override public void run() {
                AlertDialog.Builder bldr = new AlertDialog.Builder(_ctx);
                AlertDialog dlg = bldr.create();
                dlg.setTitle("Error");
                dlg.setMessage((String)ApkConfig.get("networkErrorMessage", R.network_error_message));
                dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                    // Asks MiscHelper.restartSoon for a restart 120000 ms ahead, then ends the
                    // whole process.
                    MiscHelper.restartSoon(_ctx, 120000);
                    System.exit(0);
                  }
                });
                dlg.show();

              }});
            }
          }
    		}});
      }
    }
  }

  public static void clearETag() {
    final String url = getUrl();
    if (url != null) {
      // Replaces the stored ETag for the current URL with a placeholder value and mtime 0.
      Persistence.putETag(url, "config.json", 0, "_");
    }
  }
  
  // get top-level object
  static public JSONObject getGlobalObject(String key) {
    // Reads _config only, unlike getObject, which checks _campaign first.
    return _config.optJSONObject(key);
  }

  // get top-level array
  static public JSONArray getGlobalArray(String key) {
    return _config.optJSONArray(key);
  }

  // -----------------------------------------------------------------------
  // package_map object accessors
  // -----------------------------------------------------------------------
  static public JSONObject getPackageMap() {	
  	return _config.optJSONObject("package_map");
  }
    
  // -----------------------------------------------------------------------
  // Primitive data type accessors
  // -----------------------------------------------------------------------
  static public JSONObject getObject(String key) {
    // Takes _campaign's value when present and otherwise falls back to _config; null when neither
    // has an object under key.
    JSONObject result = _campaign.optJSONObject(key);
    if (result == null) result = _config.optJSONObject(key);
    return result;
  }

  static public JSONArray getArray(String key) {
    JSONArray result = _campaign.optJSONArray(key);
    if (result == null) result = _config.optJSONArray(key);
    return result;
  }

  static public int getInt(String key, int def) {
    // The default chains through, so _campaign overrides _config, which overrides def.
    int result = _config.optInt(key, def);
    return _campaign.optInt(key, result);
  }

  static public int getInt(String key) { return getInt(key, 0); }

  static public long getLong(String key, long def) {
    long result = _config.optLong(key, def);
    return _campaign.optLong(key, result);
  }

  static public long getLong(String key) { return getLong(key, 0); }

  static public boolean getBoolean(String key, boolean def) {
    boolean result = _config.optBoolean(key, def);
    return _campaign.optBoolean(key, result);
  }

  static public boolean getBoolean(String key) { return getBoolean(key, false); }

  static public String getString(String key, String def) {
    String result = _config.optString(key, def);
    return _campaign.optString(key, result);
  }

  static public String getString(String key) { return getString(key, null); }
    
  /**
   * Reads _config only and defaults to false.
   */
  static public boolean isDebugMode() {
    return _config.optBoolean("debug", false);
  }

  // --------------------
  // config action array
  // --------------------

  static public void doActionArray(JSONArray action) throws Exception {
    // Element 0 names the action; getString throws on a missing or non-string first element, and
    // the exception reaches the caller. Unknown names are only logged.
    String name = action.getString(0);
    if (name.equals("evaluate_config")) {
      // Elements 1 and 2 are read as booleans, false when absent, and passed to the latest
      // DemoActivity.
      DemoActivity._latestDemoActivity.evaluateConfig(action.optBoolean(1), action.optBoolean(2));
    }
    else if (name.equals("wifi_connect")) {
      doAction_wifiConnect(action);
    }
    else if (name.equals("wifi_disconnect")) {
      doAction_wifiDisconnect(action);
    }
    else {
      Log.w(LOG_ID, "doAction: unknown array action: " + name);
    }
  }

  /**
   * Turns Wi-Fi on, then treats element 1 as a regex against each configured SSID. Every match not
   * already connected is enabled, with element 2 as the disable-others flag. Without element 1 it
   * only enables Wi-Fi and logs the networks.
   */
  static public void doAction_wifiConnect(JSONArray action) {
    String network = action.optString(1, null);
    Log.i(LOG_ID, "doAction_wifiConnect: " + network);
    try {
      WifiManager wm = (WifiManager)_ctx.getSystemService(Context.WIFI_SERVICE);
      wm.setWifiEnabled(true);
      WifiInfo currentConnection = wm.getConnectionInfo();
      List<WifiConfiguration> nets = wm.getConfiguredNetworks();
      for (WifiConfiguration c: nets) {
        Log.i(LOG_ID, "configured wifi network: " + c.SSID);
      }
      if (network != null) {
        for (WifiConfiguration c: nets) {
          // String.matches needs the whole SSID to fit the pattern, and several networks can
          // match.
          if (c.SSID.matches(network)) {
            if (currentConnection != null && currentConnection.getNetworkId() == c.networkId) {
              Log.i(LOG_ID, "already connected to requested network " + c.toString());
            }
            else {
              Log.i(LOG_ID, "configured network matches requested SSID. connecting: " + c.toString());
              wm.enableNetwork(c.networkId, action.optBoolean(2, false));
            }
          }
        }
      }
    }
    catch (Exception ex) { ex.printStackTrace(); }
  }

  static public void doAction_wifiDisconnect(JSONArray action) {
    Log.i(LOG_ID, "doAction_wifiDisconnect");
    try {
      WifiManager wm = (WifiManager)_ctx.getSystemService(Context.WIFI_SERVICE);
      // Turns the Wi-Fi radio off entirely rather than leaving one network.
      wm.setWifiEnabled(false);
    }
    catch (Exception ex) { ex.printStackTrace(); }
  }

  // --------------------
  // eval action array
  // --------------------

  static public Object eval(JSONArray arr) {
    return null;
  }

}
