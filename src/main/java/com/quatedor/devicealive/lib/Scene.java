/*
 * A screen built from a JSON scene definition taken from the PackageContainer. Its objects become
 * DAContent instances, and those with a view are laid out as children. SceneStack drives its
 * lifecycle in this order: willShow, setConfiguration, didShow, willHide, optionally willRemove,
 * then finishHide. Named handlers under onevent turn show, hide, back, timeout and config_changed
 * into actions run by the stack. Timers and the idle timeout run on the scene's own Handler and
 * are cancelled when the scene hides. Orientation and volume settings fall back from the scene to
 * the package config to Config or the device.
 */
package com.quatedor.devicealive.lib;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.quatedor.devicealive.lib.widgets.CMView;
import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// one screen of the package: the objects of its definition, stacked by SceneStack
public class Scene extends AbsoluteLayout {
  public static final String LOG_ID = "Scene";

  private Activity mActivity;
  private SceneStack mController;
  private String mName;
  private JSONObject mArgs;
  private JSONObject mDef;

  /**
   * Maps object ids to objects so getObject can look them up. A later object with the same id
   * replaces an earlier one.
   */
  private HashMap<String, DAContent> mIdMap = new HashMap<String, DAContent>();
  private ArrayList<DAContent> mObjects = new ArrayList<DAContent>();
  private ArrayList<Runnable> mTimerCallbacks = new ArrayList<Runnable>();
  private Handler mHandler = new Handler();

  private boolean mActive;
  private boolean mRemoving;
  private boolean mHideFinished;

  public String eventName;
  public boolean noEventLogOnReplace;

  public Scene(Context c, SceneStack stack, String name, JSONObject args) {
    super(c);
    mActivity = (Activity) c;
    mController = stack;
    mName = name;
    mArgs = args;
    setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // a docked variant of the scene comes first
    ArrayList<String> candidates = new ArrayList<String>();
    // With dockMode "desk", scene "menu" asks for "menu_desk" first and then "menu".
    if (SystemConfig.dockMode != null) {
      candidates.add(name + "_" + SystemConfig.dockMode);
    }
    candidates.add(name);
    mDef = PackageContainer.getContainer().getSceneDefinition(candidates);
    if (mDef == null) {
      Log.w(LOG_ID, "no definition for scene: " + name);
      // A missing definition leaves an empty scene with no objects and no event handlers, instead
      // of failing.
      mDef = new JSONObject();
    }
    eventName = mDef.optString("event", null);
    noEventLogOnReplace = mDef.optBoolean("no_event_log_on_replace", false);

    JSONArray objects = mDef.optJSONArray("objects");
    for (int i = 0; objects != null && i < objects.length(); i++) {
      try {
        DAContent content = DAContent.create(mActivity, mController, this, objects.getJSONObject(i));
        mObjects.add(content);
        if (content instanceof CMView && ((CMView) content).getView() != null) {
          addView(((CMView) content).getView());
        }
        String id = content.getId();
        if (id != null) {
          mIdMap.put(id, content);
        }
      } catch (Exception e) {
        Log.e(LOG_ID, e.toString());
        e.printStackTrace();
      }
    }
  }

  @Override
  public Scene clone() {
    // A fresh scene rebuilt from its definition. None of this instance's runtime state carries
    // over.
    return new Scene(mActivity, mController, mName, mArgs);
  }

  public DAContent getObject(String id) {
    if (id == null) {
      return null;
    }
    if (mIdMap.containsKey(id)) {
      return mIdMap.get(id);
    }
    // An exact id match wins first. Otherwise "a/b/c" is split once into "a" and "b/c", and the
    // rest is resolved by object "a".
    String[] c = id.split("/", 2);
    if (c.length == 2 && mIdMap.containsKey(c[0])) {
      return mIdMap.get(c[0]).getObject(c[1]);
    }
    return null;
  }

  // default props for an object, from the scene's args
  public Object getDefault(String id) {
    return (mArgs != null) ? mArgs.opt(id) : null;
  }

  public boolean isActive() {
    return mActive;
  }

  // ----- lifecycle, driven by SceneStack

  public void willShow() {
    Log.i(LOG_ID, "willShow(): " + mName);
  }

  public void setConfiguration() {
    String orientation = mDef.optString("orientation", "");
    // Unlocking overrides any orientation. Values other than landscape or portrait leave the
    // current request unchanged.
    if (isOrientationUnlocked()) {
      mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else if (orientation.equals("landscape")) {
      mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else if (orientation.equals("portrait")) {
      mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    // Only scenes that name a volume change it.
    if (mDef.has("volume")) {
      SystemConfig.setVolume(mActivity, getVolume());
    }
  }

  public void didShow() {
    Log.i(LOG_ID, "didShow(): " + mName);
    // The scene must be active before onTouch, because onTouch arms the idle timeout only for an
    // active scene.
    mActive = true;
    onTouch();
    doEvent("show");
  }

  public void willHide() {
    willHide(null);
  }

  public void willHide(String event) {
    Log.i(LOG_ID, "willHide(): " + mName + ", event = " + event);
    mActive = false;
    // Resetting this flag lets the next finishHide actually hide the scene.
    mHideFinished = false;
    for (Runnable r : mTimerCallbacks) {
      mHandler.removeCallbacks(r);
    }
    mTimerCallbacks.clear();
    mHandler.removeCallbacks(mIdleTimeout);
    if (event != null) {
      doEvent(event);
    }
  }

  public void willRemove() {
    mRemoving = true;
  }

  public Animator finishHide(Animator.AnimatorListener listener, boolean waitForAnimations) {
    // Once the hide has finished, further calls do nothing.
    if (mHideFinished) {
      return null;
    }
    if (listener != null) {
      // With a listener and a hide_animation, the animation is started and returned, and the hide
      // is not marked finished.
      Animator anim = AnimatorUtils.prepareAnimation(this, mDef.optJSONObject("hide_animation"));
      if (anim != null) {
        anim.addListener(listener);
        anim.start();
        return anim;
      }
    }
    // When no animation is available, waitForAnimations makes the method return without hiding
    // anything.
    if (waitForAnimations) {
      return null;
    }
    mHideFinished = true;
    // A scene marked by willRemove destroys its objects and leaves its parent. Otherwise it is
    // only hidden, so it can be shown again.
    if (mRemoving) {
      Log.i(LOG_ID, "finishHide(): removing " + mName);
      for (DAContent c : mObjects) {
        c.destroy();
      }
      if (getParent() != null) {
        ((ViewGroup) getParent()).removeView(this);
      }
    } else {
      setVisibility(View.GONE);
    }
    return null;
  }

  public Animator createShowAnimation() {
    return AnimatorUtils.prepareAnimation(this, mDef.optJSONObject("show_animation"));
  }

  // uncovered by a pop: the objects start again from their own props
  public void onReturn() {
    for (DAContent c : mObjects) {
      // Each object gets its own definition again, which undoes changes made while it was covered.
      c.updateProps(c.mObj);
    }
  }

  // ----- input

  public void onBackKey() {
    // The default back behaviour pops the stack, unless the scene has a back handler.
    if (! doEvent("back")) {
      mController.doPop();
    }
  }

  public boolean onConfigChanged(Configuration cfg) {
    return doEvent("config_changed");
  }

  public void loadOptionsMenu(Menu menu) {
    JSONArray items = mDef.optJSONArray("menu");
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item != null) {
        // The item id and order are the item's index in the menu array, so optionsMenuItemSelected
        // can find the entry again. Null entries are skipped but keep their index.
        menu.add(Menu.NONE, i, i, item.optString("label"));
      }
    }
  }

  public void optionsMenuItemSelected(MenuItem menuItem) {
    JSONArray items = mDef.optJSONArray("menu");
    JSONObject item = (items != null) ? items.optJSONObject(menuItem.getItemId()) : null;
    if (item != null) {
      mController.doAction(item.optJSONArray("action"));
    }
  }

  // every touch on an object restarts the idle timeout
  public void onTouch() {
    mHandler.removeCallbacks(mIdleTimeout);
    long timeout = mDef.optLong("timeout", 0);
    // A timeout of 0 or an inactive scene means no idle timeout is armed.
    if (mActive && timeout > 0) {
      mHandler.postDelayed(mIdleTimeout, timeout);
    }
  }

  private Runnable mIdleTimeout = new Runnable() {
    public void run() {
      Log.i(LOG_ID, "idle timeout: " + mName);
      // The scene may have been deactivated after this was posted, so activity is checked again
      // here.
      if (mActive) {
        doEvent("timeout");
      }
    }
  };

  public void addTimerCallback(Runnable r, long delay) {
    // Timers are tracked so willHide can cancel every timer still pending.
    mTimerCallbacks.add(r);
    mHandler.postDelayed(r, delay);
  }

  public void removeTimerCallback(Runnable r) {
    mTimerCallbacks.remove(r);
    mHandler.removeCallbacks(r);
  }

  // ----- settings, the package's and Config's when the scene has none

  private JSONObject packageConfig() {
    JSONObject pc = null;
    try {
      // Any failure to get the package config is treated as an empty config.
      pc = PackageContainer.getContainer().getConfig();
    } catch (Exception e) {}
    return (pc != null) ? pc : new JSONObject();
  }

  public boolean isLandscape() {
    if (mDef.has("orientation")) {
      // When the scene sets an orientation, any value other than landscape counts as not
      // landscape.
      return mDef.optString("orientation").equals("landscape");
    }
    return Config.getBoolean("native_landscape");
  }

  public boolean isOrientationUnlocked() {
    // The lookup goes to the scene first, then the package config, then Config, and finally false.
    return mDef.optBoolean("orientation_unlocked",
        packageConfig().optBoolean("orientation_unlocked", Config.getBoolean("orientation_unlocked", false)));
  }

  public int getVolume() {
    // When neither the scene nor the package sets a volume, the device's current volume is used.
    return mDef.optInt("volume", packageConfig().optInt("volume", MiscHelper.getVolume(mActivity)));
  }

  // ----- actions and expressions go on to the stack

  private boolean doEvent(String name) {
    JSONObject onevent = mDef.optJSONObject("onevent");
    JSONArray actions = (onevent != null) ? onevent.optJSONArray(name) : null;
    // The return value says whether the scene handled the event, which lets callers such as
    // onBackKey fall back.
    if (actions == null) {
      return false;
    }
    mController.doAction(actions);
    return true;
  }

  public void doActionArray(JSONArray action) throws Exception {
    mController.doActionArray(action);
  }

  public Object eval(JSONArray arr) {
    return mController.eval(arr);
  }
}
