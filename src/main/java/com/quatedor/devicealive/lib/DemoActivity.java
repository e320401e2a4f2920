/*
 * Runs the activity side of a demo display for a hosting Activity. The host binds itself through
 * bindActivity and forwards its lifecycle, menu, key and intent callbacks here. onCreate sets up
 * static helpers, expands assets once and takes a wake lock. onResume configures the window and
 * either unpacks bundled packages on a worker thread or initializes Config, whose listener drives
 * configChanged and evaluateConfig. evaluateConfig picks the active package, mirrors packages and
 * calls changePackage, and buildContent puts a SceneStack on screen once every required package is
 * ready. Dock, time-tick and lifecycle events trigger rebuilds or hand off to background mode with
 * a scheduled restart, and many fields are static, so they are shared across instances in the
 * process.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.welvatro.lib.ApkConfig;
import com.welvatro.lib.TypefaceManager;
import com.welvatro.lib.ZipExpander;
import com.quatedor.devicealive.ActivityInterface;
import com.quatedor.util.Log;
import com.quatedor.util.Persistence;
import com.quatedor.util.SystemConfig;
import com.quatedor.util.TimeSync;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoActivity implements ActivityInterface {
  public static final String LOG_ID = "DemoActivity";

  /**
   * Default for the explore_timeout package setting, passed as the forced-restart delay to
   * exploreThePhone from onStop and onDestroy and from there to MiscHelper.restartSoon, the same
   * call that elsewhere takes 5000 and 60000. The field is public static and not final, so other
   * code can change it at runtime.
   */
  public static int MY_EXPLORE_VALUE = 240000;
  public static int MY_START_ATTRACT_VALUE = 600000;

  /**
   * Assigned in bindActivity, so it refers to the last host bound, even after that host's
   * onDestroy.
   */
  public static Activity _latestActivity; //most recently bound activity
  /**
   * Set in onCreate and cleared in onDestroy, so the static processLogResponses only reaches an
   * instance between those two calls.
   */
  public static DemoActivity _latestDemoActivity; //for log responses
  public static NfcAdapter _nfcAdapter;
  public static PendingIntent _nfcPendingIntent;
  public String _nfcIntentName;
  public Intent _updatedIntent; // set from onNewIntent, handed to the next stack
  public BroadcastReceiver _nfcReceiver;
  
  /**
   * Static, so the tracking ping in doConfigReadyActions is sent at most once per process, even
   * across activity instances.
   */
  private static boolean pingChecked = false;
  /**
   * Per instance and set by configChanged only after doConfigReadyActions returns, so the upgrade
   * check inside doConfigReadyActions sees false on that first pass.
   */
  private boolean configReady = false;
  /**
   * The container last put on screen by buildContent. onPause and onStop set it to null so that
   * the next non-forced buildContent does not return early and instead reattaches the stack.
   */
  public static PackageContainer builtPackage = null;
  private static long configLoadedTime = 0;
  /**
   * Set only after ZipExpander.expandAssets succeeds, so a failed expansion is retried on the next
   * onCreate in the same process.
   */
  private static boolean _assetsExpanded = false;
  /**
   * onResume resets this to -2, and exploreThePhone uses the value whenever it is -1 or above. An
   * override of -1 therefore still replaces the configured explore_idle_time.
   */
  public static long mOverrideIdleRestartDelay = -2; //-2 = no override of the idle restart delay
  public HashMap<String, Object> stackPrefs;
  public static JSONObject sceneConfig;
  public Menu menu; //track in case scene stack is created after we're called
  /**
   * Looked up lazily in onPause and kept in a static field, so any code in the process can read it
   * once an instance has paused.
   */
  public static AlarmManager myAlarmManager;
  public static PendingIntent myExplorePendingIntent;

  //activity lifecycle states
  private static final int STATE_DESTROYED = 0;
  /**
   * The constants are ordered. evaluateConfig does nothing while mState < STATE_RUNNING, and only
   * onResume sets RUNNING; onPause drops it to STARTED, onStop to PAUSED and onDestroy to
   * DESTROYED.
   */
  private static final int STATE_PAUSED = 1;
  private static final int STATE_STARTED = 2;
  private static final int STATE_RUNNING = 3;
  public int mState;
  
  //dock state
  public int androidDockState = -1;
  /**
   * Both start at -1, and onStop and onDestroy reset them to -1, so after a restart the first dock
   * broadcast with a state >= 0 always counts as a change.
   */
  public int motorolaDockState = -1;
  
  //dock watcher
  UiModeManager uiModeManager;
  int dockWatcherId = 0;
  
  /**
   * Created in onCreate, so it posts to the looper of the thread that ran onCreate.
   */
  private Handler handler;
  private Activity _a;

  /**
   * Wake locks are reference-counted by default, so each acquire must be matched by a release.
   * _wakelockCount counts acquires: one in onCreate plus one per onResume. onPause and onDestroy
   * release in a loop until it reaches 0.
   */
  private PowerManager.WakeLock _wakelock;
  private int _wakelockCount;

  /**
   * The on-screen SceneStack, null until buildContent first succeeds. onNewIntent, onStop and
   * onDestroy call explore on it and drop it, so the next build creates a fresh stack.
   */
  private SceneStack stack;

  /**
   * Guards Config.init so it runs once per instance. onDestroy clears it after Config.exit, so a
   * later checkResidentPackagesOrConfigInit calls Config.init again.
   */
  private boolean _configInitialized = false;

  // package mirrors currently syncing
  public int mPackageSyncsActive = 0;

  /**
   * Config calls onUpdate when its data changes. Passing false means the screen is rebuilt only if
   * the active package or its version changed, although all loaded packages are still re-synced
   * because configChanged forces a sync.
   */
  Config.ConfigListener configListener = new Config.ConfigListener() {
    public void onUpdate() {
      Log.i(LOG_ID, "********** config updated (listener) ****** " + Config.getInt("version"));
      configChanged(false);
    }
  };

  public int version() {
    return LibVersion.intVersion;
  }

  /**
   * Must be called before any lifecycle method, because nearly every method dereferences _a. Only
   * configureWindow checks it for null.
   */
  public void bindActivity(Activity a) {
    _a = a;
    _latestActivity = a;
    Log.i(LOG_ID, "##### bindActivity: libver = " + version());
  }

  public void showVersion() {
    if (Config.isDebugMode()) {
      Toast.makeText(_a, "DemoActivity bind ver=" + version() + ", intVer=" + version(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Acts only when ext_lib.lib_version is greater than LibVersion.intVersion; for example 12
   * against 11 upgrades, while a missing ext_lib or lib_version (read as 0) does nothing. If
   * force_user_ack is set and ctx is an Activity, the restart waits for the OK button. Otherwise a
   * toast is shown and the restart happens at once.
   */
  public static void downloadComplete(final Context ctx, JSONObject fobj) {
    try {
      Log.i(LOG_ID, "downloadComplete(): " + fobj.toString() + ", " + ctx.toString());
      JSONObject ext = fobj.optJSONObject("ext_lib");

      if (ext != null && ext.optInt("lib_version", 0) > LibVersion.intVersion) {
        if (ext.optBoolean("force_user_ack", false) && ctx instanceof Activity) {
          Activity a = (Activity) ctx;
          AlertDialog.Builder bldr = new AlertDialog.Builder(a);
          AlertDialog dlg = bldr.create();
          dlg.setTitle(ext.optString("force_title", "Upgrade")); //TODO TRANS
          dlg.setMessage(ext.optString("force_message", "A new version is available and will update after this restart.")); //TODO TRANS
          dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() { //TODO TRANS
            public void onClick(DialogInterface dlg, int which) {
              dlg.dismiss();
              // restartSoon is called before System.exit so that the restart, requested with a
              // 5000 delay, is arranged before the process ends.
              MiscHelper.restartSoon(ctx, 5000);
              System.exit(0);
            }
          });
          dlg.show();
        }
        else {
          Toast.makeText(ctx, ext.optString("passive_message", "UPGRADE, restarting now."), Toast.LENGTH_LONG).show(); //TODO TRANS
          MiscHelper.restartSoon(ctx, 5000);
          System.exit(0);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Static, while the receivers are instance fields. Registration happens once until onDestroy
   * unregisters them and clears this flag, even if another instance calls registerDockReceivers
   * first.
   */
  private static boolean receiversRegistered = false;

  void registerDockReceivers() {
    Log.i(LOG_ID, "------------------------------ registerDockReceivers");
    try {
      // Every action named in intent_receivers is sent to mDockReceiver, which handles the dock
      // actions and only shows other actions in debug toasts. With no array, only the battery and
      // tick receivers are registered.
      JSONArray intents = Config.getArray("intent_receivers");

      if (! receiversRegistered) {

        //register for each intent supplied
        if (intents != null) {
          for (int i = 0; i < intents.length(); i++) {
            String intentName = intents.getString(i);
            _a.registerReceiver(mDockReceiver, new IntentFilter(intentName));
          }
        }

        // register battery and time tick
        _a.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // ACTION_TIME_TICK arrives once a minute and drives the periodic evaluateConfig in
        // mTickReceiver.
        _a.registerReceiver(mTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        receiversRegistered = true;
      }
    } catch (Exception e) {
      Log.e(LOG_ID, e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Shows the dialog only when upgrade_new_versionCode is greater than the installed
   * SystemConfig.packageVersionCode. OK opens upgrade_intent_uri through ACTION_VIEW, and a
   * "later" button exists only when upgrade_forced is false. Exceptions go to the caller, which
   * prints them.
   */
  void checkUpgrade() throws Exception {
    long targetVersionCode = Config.getInt("upgrade_new_versionCode");

    Log.i(LOG_ID, "checkUpgrade(): " + SystemConfig.packageVersionCode + " ?--> " + targetVersionCode);
    if (targetVersionCode > SystemConfig.packageVersionCode) {
      AlertDialog.Builder bldr = new AlertDialog.Builder(_a);
      AlertDialog upgDlg = bldr.create();
      upgDlg.setMessage(Config.getString("upgrade_message"));
      upgDlg.setTitle(Config.getString("upgrade_title"));
      upgDlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dlg, int which) {
          dlg.dismiss();
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(Config.getString("upgrade_intent_uri")));
          _a.startActivity(intent);
        }
      });
      if (! Config.getBoolean("upgrade_forced")) {
        upgDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "later", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dlg, int which) {
            dlg.dismiss();
          }
        });
      }
      upgDlg.show();
    }
  }

  /**
   * Called only from configChanged while configReady is still false, so the !configReady test
   * below holds whenever this runs from there, and checkUpgrade is attempted on that pass.
   */
  void doConfigReadyActions() {
    // register receivers; registerDockReceivers() only does this once
    registerDockReceivers();

    // detect if we happen to be docked at start
    uiModeManager = (UiModeManager)_a.getSystemService(Activity.UI_MODE_SERVICE);

    // Records desk mode if the device is already in desk mode at start. Unlike adjustUiModeType,
    // it schedules no rebuild.
    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_DESK) {
      SystemConfig.dockMode = "desk";
    }

    // check for upgrades the first time the config is ready
    if (! configReady) {
     try {
       checkUpgrade();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
        //if there's a ping url, send a one-time tracking ping
    String pingUrl = Config.getString("ping_url");
    if (! pingChecked && pingUrl != null) {
      // The flag is set before the upload starts, so a ping that fails is not retried in this
      // process.
      pingChecked = true;
      Logger.UploadDataTask udt = new Logger.UploadDataTask(pingUrl);
      udt.execute(new String[] {"ping"});
    }
  }

  // turn idle services on
  public void startIdleMonitoring() {
    // Called from both onStart and onResume. Starting a service that already runs just delivers
    // another start command to it.
    Log.i(LOG_ID, "startIdleMonitoring()");
    try {
      Intent i = MiscHelper.getIdleServiceIntent(_a);
      _a.startService(i);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs from onCreate and again from every onResume. requestFeature throws once content has been
   * set, so on the later calls that exception is swallowed. The window is then blanked with an
   * empty View until buildContent sets the stack.
   */
  public void configureWindow() {
    if (_a == null) {
      Log.e(LOG_ID, "configureWindow(): _a == null");
      return;
    }

    Window w = _a.getWindow();
    Log.i(LOG_ID, "configureWindow(): w = " + ((w != null) ? w : "null"));
    try {
      w.requestFeature(Window.FEATURE_NO_TITLE);
    } catch (Exception e) {}

    int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

    flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

    try {
      // A mask equal to the flags turns all of them on, and sets nothing else, in one call.
      w.setFlags(flags, flags);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // clear the screen
    w.setContentView(new View(_a));


  }

  // life cycle methods

  public void onCreate(Bundle savedInstanceState) {
    // Begins below STATE_RUNNING so that evaluateConfig ignores any call that arrives before
    // onResume.
    mState = STATE_PAUSED;
    Log.i(LOG_ID, "------------------------------------------------------------ onCreate" + 
        ", model = " + Build.MODEL +
        ", product = " + Build.PRODUCT +
        ", device = " + Build.DEVICE +
        ",  display = " + Build.DISPLAY +
        ", brand = " + Build.BRAND +
        ", mfr = " + Build.MANUFACTURER);

    try {
      Log.i(LOG_ID, "---" + " invoking intent: " + _a.getIntent().toUri(0));
      Log.i(LOG_ID, "---" + " invoking intent: " + _a.getIntent().getAction() + "  /  " + _a.getIntent().getDataString());
    }
    catch (Exception e) {
    }

    _latestDemoActivity = this;

    configureWindow();

    JSONLoader.setFilesDir(_a.getFilesDir()); // must be set before loading files from static configs
    PackageContainer.setFilesDir(_a.getFilesDir());
    SystemConfig.init(_a);
    ApkConfig.init(_a);
    Persistence.init(_a);
    RemoteFile.init(_a);
    TypefaceManager.inst.setContext(_a);

    // expand the APK's assets once per process, before Config and the packages load them
    if (! _assetsExpanded) {
      try {
        ZipExpander.expandAssets(_a);
        _assetsExpanded = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Used only by checkResidentPackagesOrConfigInit to post delayed work on this thread.
    handler = new Handler();

    Logger.inst.init(_a);
    Logger.inst.addEvent("app_started");

    // wakelock on
    try {
      PowerManager pm = (PowerManager) _a.getSystemService(Context.POWER_SERVICE);
      // Created at most once per instance. FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the
      // screen on when the lock is acquired, and the counter records this first acquire.
      if (_wakelock == null) {
        _wakelock = pm.newWakeLock(
          PowerManager.FULL_WAKE_LOCK |
          PowerManager.ACQUIRE_CAUSES_WAKEUP
          ,
          "DA wakelock"
        );
        _wakelock.acquire();
        _wakelockCount++;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }



  } // activity onCreate() 


  /**
   * The menu is kept so that buildContent can pass it to a stack created after the menu already
   * exists.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    this.menu = menu;
    if (stack != null) {
      stack.updateOptionsMenu(menu);
    }
    return true;
  }

  /**
   * Returns true without a stack, so the host treats the selection as consumed.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    if (stack != null) {
      return stack.optionsMenuItemSelected(item);
    }
    return true;
  }

  // for scheduled package changes
  Runnable changeScheduleHandler = new Runnable() {
    public void run() {
      Log.i(LOG_ID, "***** REBUILDING FOR SCHEDULED PACKAGE CHANGE ****");
      configChanged(true);
    }
  };

  /**
   * Stops a second unpacking thread from starting while one is running.
   */
  boolean _packagesExpanding = false;
  /**
   * Once set, checkResidentPackagesOrConfigInit stops trying to unpack and goes on to config
   * initialization, so a failing archive cannot loop.
   */
  boolean _packagesExpandFailed = false; // until the next start

  // rebuild with the given active package
  public void changePackage(String name, boolean forceRebuild) {
    Log.i(LOG_ID, "=======");
    Log.i(LOG_ID, "=======");
    Log.i(LOG_ID, "======= CHANGING PACKAGE: " + name + ", force = " + forceRebuild);
    Log.i(LOG_ID, "=======");
    Log.i(LOG_ID, "=======");

    buildContent(forceRebuild);

    // clear and schedule rotation
    if (stack != null) {
      // Posting through the stack View runs the handler on the UI thread, and rescheduling
      // requires a stack to exist. For example, an expiration of 1,000,000 with a synced time of
      // 940,000 gives dt = 60,000, and an expiration at or before now schedules nothing.
      stack.removeCallbacks(changeScheduleHandler);
      long exp = PackageContainer.currentPackageExpiration();
      long t = TimeSync.currentTimeMillis();
      long dt = exp - t;
      if (dt > 0) {
        Log.i(LOG_ID, "======= scheduled change @ t = " + exp + ", dt = " + dt);
        stack.postDelayed(changeScheduleHandler, dt);
      }
    }

  }

  // reflect on config changes
  public void configChanged(boolean forceRebuild) {
    // doConfigReadyActions must run before configReady is set, so that it sees the first-time
    // state. Each call also starts a public content check on its own thread, then re-evaluates
    // with forceSync true.
    try {
      if (! configReady) {
        doConfigReadyActions();
        configReady = true;
      }
      checkPublicContent();
      evaluateConfig(forceRebuild, true);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  // this method wrangles a sync
  // and rebuild based on config changes
  // or other actions which alter readiness
  // it reaffirms the active package and rebuilds if needed

  public void evaluateConfig(boolean forceRebuild, boolean forceSync) {

    // Time ticks, config updates and mirror callbacks may all arrive while the activity is paused.
    // This test drops them until onResume sets STATE_RUNNING.
    if (mState < STATE_RUNNING) {
      Log.i(LOG_ID, "evaluateConfig(): not active, ignoring");
      return;
    }

    if (! Config.isReady()) {
      Log.i(LOG_ID, "evaluteConfig(): config not ready, ignoring");
      return;
    }

    // A rebuild always implies re-syncing every loaded package, because the else branch that
    // reasserts ready packages is skipped when forceSync is true.
    if (forceRebuild) {
      forceSync = true;
    }

    Log.i(LOG_ID, "evaluateConfig(): forceRebuild = " + forceRebuild + ", forceSync = " + forceSync);

    // check if we received any stored parameters
    // to override the defaults and use channged package

    SharedPreferences prefs = null;
    String prefsPackageOverride = null;
    String lastActivePackage = null;

    // look in preferences
    try {
      prefs = getPreferences();
      lastActivePackage = prefs.getString("_last_active_package", null);
      // With no explicit _package_override, the last active package is the default, so a restart
      // keeps the package chosen before. If getPreferences throws, prefs stays null and no
      // override is passed.
      prefsPackageOverride = prefs.getString("_package_override", lastActivePackage);
    } catch (Exception e) {
      // ignore
    }

    try {
      String cp;

      // grab the active package, which may be overridden by prefs
      cp = PackageContainer.getActivePackage(_a, prefsPackageOverride); //from cmcdata or zip or passed in;

      try {
        // Writes only when the package changed. With prefs null the editor call throws and the
        // empty catch skips saving.
        if (! cp.equals(lastActivePackage)) {
          SharedPreferences.Editor ed = prefs.edit();
          ed.putString("_last_active_package", cp);
          ed.commit();
        }
      } catch (Exception e) {};

      // sync any required packages and rebuild setup after all are fetched
      Set<String> requiredPackages = PackageContainer.getRequiredPackages(_a);

      // sync all known packages
      Set<String> loadedPackages = PackageContainer.getLoadedPackages(_a);

      // For example, with required {A}, active B and loaded {C}, required becomes {A, B} and
      // loaded becomes {C, A, B}. All three are examined, but only A and B must finish before the
      // rebuild.
      requiredPackages.add(cp); // ensure active package is mirrored
      loadedPackages.addAll(requiredPackages); // ensure required packages are mirrored

      // Builds at once if everything is already ready. Otherwise buildContent logs "too soon" and
      // the build waits for the listener below.
      changePackage(cp, false); // default package if nothing else works out

      // requiredPackages will get emptied as they become ready

      for (String c : loadedPackages) {

        try {

          // check for not ready -or-
          // if we are requesting a full sync/rebuild
          // got to re-sync all packages

          PackageContainer container = PackageContainer.getContainer(c);

          // The second argument tells the mirror whether the package is in the required set.
          if ((! container.ready()) || forceSync) {
            mPackageSyncsActive++;
            PackageMirror.inst.sync(_a, c, requiredPackages.contains(c), new PackageMirror.MirrorListener() {
              public void onProgress(String packageName, int filesLoaded, int filesTotal, int percentComplete) {
              }

              // The container is marked ready without looking at allOk. When the required set is
              // already empty, a later completion of a non-required package calls changePackage
              // again, and a non-forced buildContent then returns early if the same package and
              // version are on screen.
              public void onComplete(final String p, boolean allOk) {
                Log.i(LOG_ID, "** package mirror listener: complete: " + p);
                mPackageSyncsActive--;
                PackageContainer.getContainer(p).markReady();
                if (requiredPackages.contains(p)) {
                  requiredPackages.remove(p);
                }

                // check to see if all is set
                if (requiredPackages.size() == 0) {
                  Log.i(LOG_ID, "** CURRENT PACKAGE IS READY: " + cp);
                  changePackage(cp, forceRebuild);
                }
                else {
                  Log.i(LOG_ID, "** PACKAGES LEFT TO FINISH: #" + requiredPackages.size() + ": " + requiredPackages.toString());
                }
              }
              // Only the counter changes: the package stays not ready and stays in the required
              // set, so this sync never triggers the build. A later evaluateConfig, such as the
              // next time tick, syncs it again because ready() is still false.
              public void onError(String p, int statusCode) {
                Log.e(LOG_ID, "** package mirror listener: error: " + p + "  code = " + statusCode);
                mPackageSyncsActive--;
              }
            });
          }
          else {
            // Reached only when forceSync is false. An already-ready package is not synced, and
            // only the active one triggers a rebuild.
            if (c.equals(cp)) {
              Log.i(LOG_ID, "** re-asserting current package: " + cp);
              changePackage(cp, forceRebuild);
            }
          }
        }
        catch (Exception e) {
          Log.e(LOG_ID, e.toString());
          e.printStackTrace();
        }
      }
    }
    catch (Exception e) {
      Log.e(LOG_ID, e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Static and starting at -1, so the first UI mode value seen always differs and is handled.
   */
  static int lastUiModeType = -1;

  /**
   * Entering desk mode acts only when no dock mode is set, so an existing webtop mode is kept.
   * Leaving desk mode clears it. Either change rebuilds after 5000 and posts through stack, so
   * stack must be non-null here.
   */
  private void adjustUiModeType(int uiModeType) {
    if (uiModeType != lastUiModeType) {
      lastUiModeType = uiModeType;
      //if desk mode and not in webtop mode, engage desk mode
      if (uiModeType == Configuration.UI_MODE_TYPE_DESK) {
        if (SystemConfig.dockMode == null) {
          SystemConfig.dockMode = "desk";
          //schedule a rebuild in this mode after some settling time
          stack.postDelayed(new Runnable() {
            public void run() {
              Log.i(LOG_ID, "***** REBUILDING FOR ANDROID UNDOCKED ****");
              buildContent(true);
            }
          }, 5000);
        }

      }
      else {
        //if DOCK_MODE == desk, leave
        if (SystemConfig.dockMode != null && SystemConfig.dockMode.equals("desk")) {
          if (Config.isDebugMode()) {
            Toast.makeText(_a, "exiting dock=desk mode", Toast.LENGTH_LONG).show();
          }
          SystemConfig.dockMode = null;

          stack.postDelayed(new Runnable() {
            public void run() {
              Log.i(LOG_ID, "***** REBUILDING FOR ANDROID UNDOCKED ****");
              buildContent(true);
            }
          }, 5000);
        }
      }
    }
  }

  /**
   * Polls the UI mode every 3000 and reposts itself through stack while _a is non-null. It reads
   * uiModeManager, which doConfigReadyActions assigns, so it must not run before the config is
   * ready.
   */
  Runnable dockWatcher = new Runnable() {
    public void run() {
      Log.i(LOG_ID, "----- dockWatcher: ctx = " + _a);
      if (_a != null) {
        int uiModeType = uiModeManager.getCurrentModeType();
        if (uiModeType != lastUiModeType) {
          adjustUiModeType(uiModeType);
          if (Config.isDebugMode()) {
            Toast.makeText(_a, "new UI mode: " + uiModeType + ", " + lastUiModeType, Toast.LENGTH_LONG).show();
          }
        }
        
        //sleep awhile and then re-run
        stack.postDelayed(dockWatcher, 1000 * 3);
      }
    }
  };

  /**
   * ACTION_BATTERY_CHANGED is a sticky broadcast, so this also runs right after registration with
   * the current battery state.
   */
  BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        Logger.inst.noteBatteryStats(extras);
        MiscHelper.receiveBatteryStats(extras);
      }
    }
  };

  BroadcastReceiver mTickReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i(LOG_ID, "TIME_TICK: " + Thread.currentThread().toString());
      // Non-forced: it syncs only packages that are not ready and reasserts the current one, and
      // does nothing unless the activity is running.
      evaluateConfig(false, false);
    }

  };

  BroadcastReceiver mDockReceiver = new BroadcastReceiver() {

    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        Log.i(LOG_ID, "----==================================================================== received intent: " + intent.toString());
        Set<String> cats = intent.getCategories();
        Bundle extras = intent.getExtras();
        if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
          if (Config.isDebugMode()) {
            Toast.makeText(_a, "INTENT: DOCK_EVENT, state = " + intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1), Toast.LENGTH_LONG).show();
          }
          int newState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
          // Ignores a missing extra (-1) and repeats of the same state. UNDOCKED clears the dock
          // mode, and every other state is treated as desk; both rebuild after 5000 on a Handler
          // made on the receiving thread.
          if (newState >= 0 && newState != androidDockState) {
            Log.i(LOG_ID, "*** Android dock state changed: " + androidDockState + " --> " + newState);
            androidDockState = newState;
            switch (androidDockState) {
              case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                SystemConfig.dockMode = null;
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                  public void run() {
                    Log.i(LOG_ID, "***** REBUILDING FOR ANDROID UNDOCKED ****");
                    buildContent(true);
                  }
                }, 5000);

                break;

              default:
                SystemConfig.dockMode = "desk";
                h = new Handler();
                h.postDelayed(new Runnable() {
                  public void run() {
                    Log.i(LOG_ID, "***** REBUILDING FOR ANDROID DESK DOCK ****");
                    buildContent(true);
                  }
                }, 5000);
                
                break;
            }
          }
        } 
        else if (intent.getAction().equals("com.motorola.internal.intent.action.MOT_DOCK_EVENT")) {
          // adb shell am broadcast -a com.motorola.internal.intent.action.MOT_DOCK_EVENT --ei com.motorola.internal.intent.extra.DOCK_STATE 3
          int newState = intent.getIntExtra("com.motorola.internal.intent.extra.DOCK_STATE", -1);
          // Same change test as above, applied to the vendor dock broadcast.
          if (newState >= 0 && newState != motorolaDockState) {
            Log.i(LOG_ID, "*** Motorola dock state changed: " + motorolaDockState + " --> " + newState);
            motorolaDockState = newState;
            switch (motorolaDockState) {
              case 3:
                // webtop mode
                if (Config.isDebugMode()) {
                  Toast.makeText(_a, "entering webtop mode", Toast.LENGTH_LONG).show();
                }
                // schedule a refresh only if not already in webtop mode
                if (SystemConfig.dockMode == null || ! SystemConfig.dockMode.equals("webtop")) {
                  SystemConfig.dockMode = "webtop";
                  // give 7500ms grace time for settling to entering webtop
                  Handler h = new Handler();
                  h.postDelayed(new Runnable() {
                    public void run() {
                      Log.i(LOG_ID, "***** REBUILDING FOR WEBTOP ****");
                      buildContent(true);
                    }
                  }, 7500);

                  // With the default of 0 no extra step runs. A positive delay also starts the
                  // portal service named in the intent with state "enter", timed from this
                  // broadcast, separately from the 7500 rebuild.
                  int webtopDelay = Config.getInt("webtop_force_fullscreen_delay", 0);
                  if (webtopDelay > 0) {
                    h.postDelayed(new Runnable() {
                      public void run() {
                        Intent i = new Intent("android.mot.PortalService.action.ServiceMirror");
                        i.setClassName("com.android.portal", "com.android.portal.PortalService");
                        i.putExtra("state", "enter");
                        _a.startService(i);
                      }
                    }, webtopDelay);
                  }
                }
                break;

              case 4:
                // desk dock: schedule a refresh if not already going
                if (SystemConfig.dockMode != null && SystemConfig.dockMode.equals("desk")) {
                  // Already in desk mode, so no second rebuild is queued.
                  ;
                }
                else {
                  SystemConfig.dockMode = "desk";
                  Handler h = new Handler();
                  h.postDelayed(new Runnable() {
                    public void run() {
                      Log.i(LOG_ID, "***** REBUILDING FOR MOTO DESK DOCK ****");
                      buildContent(true);
                    }
                  }, 5000);
                }
                
                break;

              default:
                // Any dock mode that is set, desk or webtop, is cleared and rebuilt after 7500.
                // The portal service is always sent state "exit" after 5000, even when no mode was
                // set.
                Handler h = new Handler();
                if (SystemConfig.dockMode != null) {
                  SystemConfig.dockMode = null;
                  h.postDelayed(new Runnable() {
                    public void run() {
                      Log.i(LOG_ID, "***** REBUILDING FOR UNDOCKED ****");
                      buildContent(true);
                    }
                  }, 7500);
                }

                h.postDelayed(new Runnable() {
                  public void run() {
                    Intent i = new Intent("android.mot.PortalService.action.ServiceMirror");
                    i.setClassName("com.android.portal", "com.android.portal.PortalService");
                    i.putExtra("state", "exit");
                    _a.startService(i);
                  }
                }, 5000);
                break;
            }
          }
          if (Config.isDebugMode()) {
            Toast.makeText(_a, "INTENT: MOT_DOCK_EVENT, state = " + intent.getIntExtra("com.motorola.internal.intent.extra.DOCK_STATE", -1) + ", extras = " + ((extras != null) ? extras.keySet().toString() : "nil"), Toast.LENGTH_LONG).show();
          }
        }
        else {
          // Other registered actions are only shown, and only in debug mode.
          if (Config.isDebugMode()) {
            Toast.makeText(_a, 
              "INTENT: " + intent.toString() + 
                ",, " + intent.getAction() + 
                ",, " + ((cats != null ) ? cats.toString() : "no_cats") +
                ",, " + intent.getComponent() + 
                ",, " + intent.getDataString() +
                ",, " + ((extras != null) ? extras.keySet().toString() : "no_extras") +
              "..",
            Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  };

  public String getAttractFilename() {
    Log.e(LOG_ID, "*** DEPRECATED  getAttractFilename()");
    return "";
  }

  /**
   * The intent is kept for the next stack to build. A live stack is told to explore, dropped and
   * blanked, so the next buildContent creates a new stack that receives this intent.
   */
  public void onNewIntent(Intent intent) {
    Log.i(LOG_ID, "------------------------------------------------------------ onNewIntent: " + ((intent != null) ? intent.toUri(0) : "null"));

    try {
      _updatedIntent = intent;
      if (stack != null) {
        Logger.inst.addEvent("external_event");
        stack.explore();
        stack = null;
        _a.setContentView(new View(_a));
      }
    } catch (Exception e) {}

    adjustSettings();

  }

  // audit orientation changes

  public void onConfigurationChanged(Configuration newConfig) {
    Log.i(LOG_ID, "-------------------------------------- onConfigurationChanged()" +
      ", orientation = " + newConfig.orientation);

    JSONObject globalConfig = new JSONObject();

    if (builtPackage != null) {
      globalConfig = builtPackage.getConfig();
    }

    if (stack != null) {
      if (stack.onConfigChanged(newConfig)) {
        ;
      }
      else {
        if (stack.isOrientationUnlocked()) {
          // rebuild if orientation is not locked
          Log.i(LOG_ID, "-------------------------------------- onConfigurationChanged(): not handled by stack, orientation unlocked, will rebuild content");
          buildContent(true);
        }
        else {
          Log.i(LOG_ID, "-------------------------------------- onConfigurationChanged(): not handled by stack, orientation locked, ignoring");
        }
      }
    }

  }

  public void onPause() {
    // Dropping to STATE_STARTED makes evaluateConfig ignore ticks and sync callbacks until the
    // next onResume.
    mState = STATE_STARTED;
    Log.i(LOG_ID, "------------------------------------------------------------ onPause");

    // ensure alarmmanager is defined somewhere
    // in case we need to reach it from another activity
    if (myAlarmManager == null) {
      myAlarmManager = (AlarmManager) _a.getSystemService(Context.ALARM_SERVICE);
    }

    // wakelock off
    try {
      if (_wakelock != null) { // null if we just restarted
        // Releases every acquire counted so far, so the reference-counted lock is fully let go
        // while paused.
        while (_wakelockCount > 0) {
          _wakelock.release();
          _wakelockCount--;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // nfc foreground dispatch off
    try {
      NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(_a);
      if (nfcAdapter != null) {
        // Foreground dispatch is enabled in onResume and must be disabled before the activity
        // leaves the foreground.
        nfcAdapter.disableForegroundDispatch(_a);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    builtPackage = null;
  }

  public void onStart() {
    Log.i(LOG_ID, "---------------- onStart()");
    mState = STATE_STARTED;
    startIdleMonitoring();
  }

  public void onStop() {
    Log.i(LOG_ID, "---------------- onStop()");
    mState = STATE_PAUSED;

    // reset dock state
    androidDockState = -1;
    motorolaDockState = -1;

    // Hands off to background mode and schedules a restart using explore_timeout, which defaults
    // to MY_EXPLORE_VALUE.
    exploreThePhone(MiscHelper.getLongPackageConfigOrDefault("explore_timeout", MY_EXPLORE_VALUE));

    if (stack != null) {
      stack.explore();
      stack = null;
    }

    builtPackage = null;

    // one final log snapshot at stop
    Logger.inst.snapshot();
  }

  public void onSaveInstanceState(Bundle outState) {
    Log.i(LOG_ID, "---------------- onSaveInstanceState()");
  }

  public void onRestoreInstanceState(Bundle savedInstanceState) {
    Log.i(LOG_ID, "---------------- onRestoreInstanceState()");
  }

  /**
   * mState becomes RUNNING first so that the evaluateConfig reached later in this method is not
   * ignored. The idle-delay override is reset on each resume.
   */
  public void onResume() {
    Log.i(LOG_ID, "------------------------------------------------------------ onResume: " + Thread.currentThread().toString());
    mState = STATE_RUNNING;
    showVersion();
    mOverrideIdleRestartDelay = -2;

    // don't take over while a phone call is in progress
    if (! MiscHelper.isCallIdle(_a)) {
      // During a call the process schedules a restart with a 60000 delay and exits instead of
      // taking the screen.
      Log.i(LOG_ID, "ignoring resume because telephone call state is not idle");
      MiscHelper.restartSoon(_a, 60000);
      System.exit(0);
      return;
    }

    try {
      Log.i(LOG_ID, "---" + " invoking intent: " + _a.getIntent().toUri(0));
      Log.i(LOG_ID, "---" + " invoking intent: " + _a.getIntent().getAction() + "  /  " + _a.getIntent().getDataString());
    }
    catch (Exception e) {
    }

    // wakelock on
    try {
      // _wakelock is null only after onDestroy, so a resume on a destroyed instance acquires
      // nothing.
      if (_wakelock != null) {
        _wakelock.acquire();
        _wakelockCount++;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // force max brightness
    try {
      WindowManager.LayoutParams lp = _a.getWindow().getAttributes();
      lp.screenBrightness = MiscHelper.getMaximumBrightness();
      _a.getWindow().setAttributes(lp);
    } catch(Exception e) {
      e.printStackTrace();
    }

    // start idle monitoring service
    startIdleMonitoring();

    // log airplane mode
    boolean airplaneMode = false;
    // Reads the global setting on newer API levels and the older system setting below them. Either
    // way the value only reaches the log.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      airplaneMode = Settings.Global.getInt(_a.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }
    else {
      airplaneMode = Settings.System.getInt(_a.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }
    if (airplaneMode) {
      Log.i(LOG_ID, "onResume(): airplane mode on.");
    }

    // start with a screen 
    // enforce visibility
    // first
    configureWindow();

    adjustSettings();

    Log.i(LOG_ID, "** queueing onResume() config");
    // Either starts unpacking bundled packages or initializes or reloads Config, then evaluates
    // the config.
    checkResidentPackagesOrConfigInit();

    ComponentName comp = MiscHelper.getPreviousApp(_a);
    if (comp != null) {
      Log.i(LOG_ID, "** previous app = " + comp.getPackageName());
    }

    //nfc 
    try {
      NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(_a);

      if (nfcAdapter != null) {

        // Create a PendingIntent object so the Android system can
        // populate it with the details of the tag when it is scanned.
        PendingIntent pendingIntent = PendingIntent.getActivity(_a, 0,
            new Intent(_a, _a.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Declare intent filters to handle the intents that the Android system fires
        // after the discovery and dispatch process. These ensure that your app handles
        // only relevant intents.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        try {
          // addDataType throws a checked exception on a malformed type. Rethrowing it unchecked
          // lets the outer catch skip enabling dispatch.
          ndef.addDataType("*/*");
        } catch (Exception e) {
          throw new RuntimeException("fail", e);
        }
        IntentFilter td = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
          td.addDataType("*/*");
        } catch (Exception e) {
          throw new RuntimeException("fail", e);
        }

        IntentFilter[] intentFiltersArray = new IntentFilter[] {ndef, td, };

        // A single inner array means a tag must support every listed technology for the tech list
        // to match.
        String[][] mTechLists = new String[][] { new String[] { NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName(),
            NfcV.class.getName(), IsoDep.class.getName(), MifareClassic.class.getName(), MifareUltralight.class.getName(), Ndef.class.getName() } };

        nfcAdapter.enableForegroundDispatch(_a, pendingIntent, intentFiltersArray, mTechLists);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }


    Log.i(LOG_ID, "<<---------------------------------------------------------- onResume:");
  }

  // re-assert foreground mode and re-arm the watchdog
  private void adjustSettings() {

    // Only a persistent background app is put back into foreground mode and has its watchdog
    // re-armed.
    if (MiscHelper.isPersistentBackgroundApp(_a)) {
      SystemConfig.setForeground(_a);

      // re-arm in/active timer
      MiscHelper.rearmWatchdog(_a);
    }

  }

  /**
   * The return value tells the host whether to unload. _latestDemoActivity is cleared first, so
   * log responses arriving during teardown are not routed here.
   */
  public boolean onDestroy() {
    Log.i(LOG_ID, "--------------------------------------------------------- onDestroy");
    mState = STATE_DESTROYED;
    _latestDemoActivity = null;

    androidDockState = -1;
    motorolaDockState = -1;

    //similar to explore
    exploreThePhone(MiscHelper.getLongPackageConfigOrDefault("explore_timeout", MY_EXPLORE_VALUE));

    // The lock is released in full and then dropped, so a later onResume on this instance does not
    // acquire it again.
    if (_wakelock != null) {
      while (_wakelockCount > 0) {
        _wakelock.release();
        _wakelockCount--;
      }
      _wakelock = null;
    }

    if (receiversRegistered) {
      // Each receiver is unregistered in its own try, so one failure does not leave the others
      // registered.
      try {
        _a.unregisterReceiver(mTickReceiver);
      } catch (Exception e) {}
      try {
        _a.unregisterReceiver(mBatteryReceiver);
      } catch (Exception e) {}
      try {
        _a.unregisterReceiver(mDockReceiver);
      } catch (Exception e) {}
      receiversRegistered = false;
    }

    try {
      if (stack != null) { //could be invoked before onResume()
        stack.explore();
        stack = null;
        _a.setContentView(new View(_a));
      }
    } catch (Exception e) {
      Log.e(LOG_ID, e.toString());
      e.printStackTrace();
    }

    //restore system defaults
    SystemConfig.exit(_a);
    // Paired with resetting _configInitialized, so the next checkResidentPackagesOrConfigInit
    // calls Config.init again instead of reloadConfig.
    Config.exit();
    _configInitialized = false;

    // return to container
    return shouldUnload();

  }

  /**
   * True while any package sync is still running.
   */
  boolean shouldUnload() {
    if (mPackageSyncsActive > 0) {
      Log.i(LOG_ID, "shouldUnload(): yes");
      return true;
    }

    return false;

  }

  SharedPreferences getPreferences() {
    // Mode 0 is MODE_PRIVATE, giving this activity's own preferences file.
    return _a.getPreferences(0);
  }

  /**
   * The stored value is the time of the last successful unpack, and -1 or 0 means never. For
   * example, on a first run with -1 and two bundled packages, it shows a dialog and unpacks on a
   * worker thread. When done, the UI thread stores the time and calls this method again, which now
   * takes the config branch.
   */
  void checkResidentPackagesOrConfigInit() {
    long packagesExpanded = -1;
    try {
      packagesExpanded = getPreferences().getLong("_resident_packages_expanded", -1);
    } catch (Exception e2) {
      ; //ignore
    }
    Log.i(LOG_ID, "checkResidentPackagesorConfigInit(): " + packagesExpanded);

    // A failed unpack or the absence of bundled packages sends control straight to config
    // initialization.
    if (packagesExpanded <= 0 && ! _packagesExpandFailed && ZipExpander.countPackages(_a) > 0) {
      if (! _packagesExpanding) {
        _packagesExpanding = true;
        AlertDialog.Builder bldr = new AlertDialog.Builder(_a);
        final AlertDialog dlg = bldr.create();
        dlg.setTitle("Please Wait");
        dlg.setMessage("Unpacking content. Demo will start automatically when complete.");
        dlg.show();
        new Thread(new Runnable() {
          public void run() {
            Log.i(LOG_ID, "expanding packages...");
            try {
              ZipExpander.expandPackages(_a);
            } catch (Exception e) {
              e.printStackTrace();
              _packagesExpandFailed = true;
            }
            Log.i(LOG_ID, "expanding packages... done");
            _a.runOnUiThread(new Runnable() {
              public void run() {
                // Dismissing, saving the preference and re-entering this method all happen on the
                // UI thread, after the worker thread has finished.
                dlg.dismiss();

                // set packages expanded preference
                if (! _packagesExpandFailed) {
                  SharedPreferences.Editor ed = getPreferences().edit();
                  ed.putLong("_resident_packages_expanded", System.currentTimeMillis());
                  ed.commit();
                }

                _packagesExpanding = false;
                checkResidentPackagesOrConfigInit();
              }
            });
          }
        }).start();
      }

    }
    else {
      // After the first Config.init, configListener delivers updates, and later resumes only
      // reload the config before re-evaluating it.
      if (! _configInitialized) { // initialize once
        _configInitialized = true;
        Config.init(_a, configListener);
      }
      else {
        Config.reloadConfig(); // reload remaining configs
      }
      evaluateConfig(false, false);

      handler.postDelayed(new Runnable() {
        public void run() {
        }
      }, 200);

    }
  }

  // log running processes and recent tasks
  void updateRunningApp() {

    try {
      ActivityManager am = (ActivityManager) _a.getSystemService(Activity.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> p = am.getRunningAppProcesses();
      if (p != null) {
        for (ActivityManager.RunningAppProcessInfo ap : p) {
          Log.i(LOG_ID, "running processes = " + ap.processName + " / " + ap.importance);
          if (ap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            Log.i(LOG_ID, "ACTIVE: " + ap.processName);
          }
        }
      }
      else {
        Log.i(LOG_ID, "no running procs");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    try {
      ActivityManager am = (ActivityManager) _a.getSystemService(Activity.ACTIVITY_SERVICE);
      List<ActivityManager.RecentTaskInfo> p = am.getRecentTasks(100, 0);
      if (p != null) {
        for (ActivityManager.RecentTaskInfo rti : p) {
          ComponentName comp = rti.baseIntent.getComponent();
          Log.i(LOG_ID, "recent tasks: " + rti.baseIntent + " / " + rti.description + " / " + comp.getPackageName() + " / " + comp.getClassName());
        }
      }
      else {
        Log.i(LOG_ID, "no recent tasks");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.i(LOG_ID, "onActivityResult(): " + ((data != null) ? data.toString() : "nil"));
    
  }

  /**
   * The idle delay comes from explore_idle_time, default 60000, unless the override is -1 or
   * above. For example, an override of -2 uses the config value, and an override of 0 passes 0.
   */
  private void exploreThePhone(long forceRestartDelay) {
    long idleRestartDelay = MiscHelper.getLongPackageConfigOrDefault("explore_idle_time", 60000 * 1);
    
    if (mOverrideIdleRestartDelay >= -1) {
      idleRestartDelay = mOverrideIdleRestartDelay;
    }

    exploreThePhone(forceRestartDelay, idleRestartDelay);
  }

  // go to background mode and schedule a restart of the app
  private void exploreThePhone(long forceRestartDelay, long idleRestartDelay) {
    Log.i(LOG_ID, "------------------------------------ exploreThePhone: " + forceRestartDelay + ", " + idleRestartDelay);
    // Does nothing unless the app runs as a persistent background app.
    if (MiscHelper.isPersistentBackgroundApp(_a)) {
      SystemConfig.setBackground(_a, idleRestartDelay);
      MiscHelper.restartSoon(_a, forceRestartDelay);
    }

  }


  void checkPublicContent() {
    try {
       // A null manifest URL makes the static overload return without starting a thread.
       String url = MiscHelper.getStringPackageConfigOrDefault("public_content_manifest", null);
       DemoActivity.checkPublicContent(_a, url);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void checkPublicContent(Activity ctx, final String publicContentUrl) {
    // 86400 * 1000 = 86,400,000 still fits in an int, so the product does not overflow before
    // being widened to long.
    checkPublicContent(ctx, publicContentUrl, 86400 * 1000); // 1 day
  }

  public static void checkPublicContent(Activity ctx, final String publicContentUrl, final long interval) {
    Log.i(LOG_ID, "checkPublicContent(): url = " + publicContentUrl);
    if (ctx == null || publicContentUrl == null) {
      return;
    }
    final Activity _ctx = ctx;
    ThreadFactory tf = Executors.defaultThreadFactory();
    // Each call starts a new thread, and each thread creates its own mirror.
    Thread t = tf.newThread(new Runnable() {
      public void run() {
        try {
          PublicContentMirror pcm = new PublicContentMirror(_ctx, publicContentUrl);
          pcm.start(interval); //ms
        }
        catch (Exception e) {
          Log.w(LOG_ID, e.toString());
          e.printStackTrace();
        }
      }
    });
    t.start();
  }


  public static void processLogResponses() {
    if (_latestDemoActivity != null) {
      _latestDemoActivity._processLogResponses();
    }
  }

  /**
   * Drains Logger.logResponses until poll returns null. Without a stack, the actions of each
   * polled response are dropped, not kept. A failing response is skipped and draining continues.
   */
  public void _processLogResponses() {
    Log.i(LOG_ID, "processLogResponses()");
    JSONObject logResponse;
    do {
      logResponse = Logger.logResponses.poll();
      if (logResponse == null ) {
        break;
      }
      try {
        JSONArray actions = logResponse.optJSONArray("actions");
        if (actions != null && stack != null) {
          stack.doAction(actions);
        }
      } catch (Exception e) {
        ; //ignore
      }
    } while (true);
  }


  public void buildContent(final boolean force) {

    // A non-forced call returns early when the container on screen has the same name and version
    // as the current one.
    if (! force) {
      if (DemoActivity.builtPackage != null) {
        if (isRunningPackage(PackageContainer.getContainer())) {
          Log.i(LOG_ID, "buildContent(): content already built");
          return;
        }
      }
    }

    Log.i(LOG_ID, "=======");
    Log.i(LOG_ID, "=======");
    Log.i(LOG_ID, "======= BUILDING SCREEN CONTENT");
    Log.i(LOG_ID, "=======");
    Log.i(LOG_ID, "=======");

    // only build when the active package and all required packages are ready

    PackageContainer container = PackageContainer.getContainer();

    boolean ready = false;
    // Content is built only when the current container and every required package are ready and no
    // progress dialog is showing. Otherwise the method waits for a later call.
    if (container != null && container.ready()) {
      ready = true;
    }

    Set<String> requiredPackages = PackageContainer.getRequiredPackages(_a);

    for (String p : requiredPackages) {
      PackageContainer pc = PackageContainer.getContainer(p);
      if (pc != null && pc.ready()) {
        ;
      }
      else {
        Log.i(LOG_ID, "package not ready: " + p);
        ready = false;
      }

    }

    // also check to see if someone else has claimed the progress dialog
    if (ready && ! ProgressMonitor.isDisplayed()) {

      try {
        // A new stack gets a fresh variable map shared with PackageContainer. It takes any intent
        // saved by onNewIntent exactly once, and then receives the options menu and any queued log
        // responses. An existing stack is only set back as the content view.
        if (stack == null) {
          stack = new SceneStack(_a);

          HashMap<String, Object> stackVars = new HashMap<String, Object>();

          stack.setStackVars(stackVars);
          PackageContainer.setStackVars(stackVars);

          if (_updatedIntent != null) { // if this was onNewIntent
            stack.updatedIntent = _updatedIntent;
            _updatedIntent = null;
          }

          // only enabled if flag is set
          checkHardwareAccel();

          _a.setContentView(stack);
          stack.updateOptionsMenu(menu); //now call after the options menu is created

          _processLogResponses();
        }
        else {
          _a.setContentView(stack);
        }

        // replace the current scene with the package's boot screen
        stack.doReplace(new Scene(_a, stack, container.getConfig().optString("boot_screen", "main"), null));


      }
      catch (Exception e) {
        Log.i(LOG_ID, e.toString());
        e.printStackTrace();
      }

      //save record
      DemoActivity.builtPackage = container;
    }
    else {
      // keep waiting
      Log.i(LOG_ID, "======= too soon, required packages are not ready yet! try again later.");
      try {
        Configuration cfg = _a.getResources().getConfiguration();
        // While content cannot be built, the orientation is pinned to the current one.
        _a.setRequestedOrientation(
            (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      catch (Exception e) {

      }
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the first BACK press, with no repeat, goes to the stack and is consumed. Repeats, or
    // BACK without a stack, return false so the host handles them.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
      if (stack != null) {
        Log.i(LOG_ID, "intercepting BACK key");
        stack.doBackKey();
        return true;
      }
    }
    else {
      Log.i(LOG_ID, "*** key event: " + keyCode + ",  keyEvent: " + event.toString());
    }
    return false;
  }

  public boolean isRunningPackage(PackageContainer pc) {
    try {
      // Calling version() on both first makes a null argument or a null builtPackage throw, which
      // the catch turns into false.
      pc.version();
      builtPackage.version();
      if (pc.name().equals(builtPackage.name()) && pc.version().equals(builtPackage.version())) {
        return true;
      }
    }
    catch (Exception e) {
      ; //ignore exceptions, return false
    }
    return false;
  }

  private void checkHardwareAccel() {
    try {
      PackageContainer container =  PackageContainer.getContainer();
      // gpu_accel defaults to false, so the flag is added here only when the current package
      // config asks for it.
      if (container.getConfig().optBoolean("gpu_accel", false)) {
        Log.i(LOG_ID, "*** requesting hardware acceleration ***");
        _a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

}
