/*
 * Builds and runs scripted content objects from JSON descriptions. create picks a concrete widget
 * subclass from the "type" field and fills in the activity, scene stack, scene, description and
 * parent. It then calls setup, which copies the JSON, builds the evaluator and runs init,
 * updateProps and postInit in that order. Scripts reach other objects through getObject, which
 * resolves ids, including "a/b" paths, through this object's id map, then the parent chain, then
 * the scene. Actions arrive as strings or as lists of action arrays; doActionArray handles a fixed
 * set of names itself and forwards the rest to the scene, and only while that scene is active.
 * setVar stores "var" and, for "props" objects, applies a matching state map to other objects,
 * while the nested FadeAnimator steps a view's background alpha and the system volume together.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.RadioButton;

import com.welvatro.lib.eval.Eval;
import com.htc.wrap.charm.android.app.HtcWrapNotification;
import com.quatedor.devicealive.lib.widgets.CMButton;
import com.quatedor.devicealive.lib.widgets.CMCarousel;
import com.quatedor.devicealive.lib.widgets.CMDialog;
import com.quatedor.devicealive.lib.widgets.CMGroup;
import com.quatedor.devicealive.lib.widgets.CMImage;
import com.quatedor.devicealive.lib.widgets.CMMediaControls;
import com.quatedor.devicealive.lib.widgets.CMProgressBar;
import com.quatedor.devicealive.lib.widgets.CMSeekBar;
import com.quatedor.devicealive.lib.widgets.CMText;
import com.quatedor.devicealive.lib.widgets.CMTextEntry;
import com.quatedor.devicealive.lib.widgets.CMTimer;
import com.quatedor.devicealive.lib.widgets.CMUnsupported;
import com.quatedor.devicealive.lib.widgets.CMVariable;
import com.quatedor.devicealive.lib.widgets.CMVideo;
import com.quatedor.devicealive.lib.widgets.CMView;
import com.quatedor.devicealive.lib.widgets.CMWebView;
import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Runnable so instances can be posted, and Eval.EvalScope so the evaluator built in
 * setup calls back into eval for terms such as ["value", ...].
 */
public abstract class DAContent implements Runnable, Eval.EvalScope {
  public static final String LOG_ID = "DAContent";
  FadeAnimator animator;
  protected Activity mActivity;
  
  public SceneStack mController;
  public Scene      mScene;
  public String     mType;
  /**
   * The object's JSON description; setup replaces it with a new object parsed from its text, so
   * the put calls in setVar change that copy rather than the JSON handed to create. If the reparse
   * fails, the original object is kept.
   */
  public JSONObject mObj;
  protected boolean mDisabled;
  protected DAContent mParent;
  protected Eval mEval;

  /**
   * Ids visible from this object's scope; when null, getObject goes straight to the parent chain
   * and then the scene.
   */
  protected HashMap<String, DAContent> mIdMap;

  /**
   * Returns null when the description has no "id" key.
   */
  public String getId() {
    Log.i(LOG_ID, "getId(" + this + ") = " + mObj.toString());
    return mObj.optString("id", null);
  }
  
  public void setParent(DAContent p) {
    mParent = p;
  }
  
  protected void setDisabled(boolean disabled) {
    mDisabled = disabled;
  }

  /**
   * init runs after mEval exists and before updateProps, because updateProps goes through setVar,
   * which compares mType, and init is where mType is set. postInit runs last, once the initial
   * "var" has been applied.
   */
  public void setup() {
    try {
      JSONObject o = new JSONObject(mObj.toString());
      mObj = o;
    } catch (Exception e) {
    }
      
    mEval = new Eval(this, mActivity);
    
    // call the overridable init stub
    init();

    updateProps(mObj);

    postInit();
}

  public void postInit() {
    // override this when you want to do init-time stuff AFTER you're fully loaded
  }
  
  public void destroy() {
  }
  
  /**
   * Sets the parent before delegating, so the lookups made during setup can already climb to it.
   */
  protected void init(Context context, SceneStack ctlr, Scene scene, DAContent parent, JSONObject obj) {
      mParent = parent;
      init(context, ctlr, scene, obj);
  }
  
    public DAContent() {
    }
        
    /**
     * The context must be an Activity, or the cast throws ClassCastException; setup runs at the
     * end, so the fields set here are in place before init.
     */
    protected void init(Context context, SceneStack ctlr, Scene scene, JSONObject obj) {
      mActivity = (Activity) context;
      mController = ctlr;
      mScene = scene;

      mObj = obj;
      
      setup();
   }

  /**
   * Never returns null: a missing or unrecognised "type" yields a CMUnsupported. The fields are
   * assigned directly on the new instance before setup, so init and the first updateProps already
   * see the activity, scene stack, scene and parent.
   */
  public static DAContent create(Context context, SceneStack ctlr, Scene scene, DAContent parent, JSONObject obj) {
      DAContent x;
      
      String type = obj.optString("type", "");
      
      if (type.equals("button")) {
        x = new CMButton();
      } else if (type.equals("image")) {
        x = new CMImage();
      } else if (type.equals("text")) {
        x = new CMText();
      } else if (type.equals("entry")) {
        x = new CMTextEntry();
      } else if (type.equals("seekbar")) {
        x = new CMSeekBar();
      } else if (type.equals("progressbar")) {
        x = new CMProgressBar();
      } else if (type.equals("carousel")) {
        x = new CMCarousel();
      } else if (type.equals("group")) {
        x = new CMGroup();
      } else if (type.equals("video_controls")) {
        x = new CMMediaControls();
      } else if (type.equals("video")) {
          x = new CMVideo();
      } else if (type.equals("webview")) {
        x = new CMWebView();
      } else if (type.equals("dialog")) {
        x = new CMDialog();
      } else if (type.equals("props")) {
        x = new CMVariable();
      } else if (type.equals("timer")) {
        x = new CMTimer();
        
      } else {
        Log.i(LOG_ID, "create(): unknown object type = " + type);
        x = new CMUnsupported();
      }

      x.mActivity = (Activity) context;
      x.mController = ctlr;
      x.mScene = scene;

      x.mObj = obj;
      x.mParent = parent;
      
      x.setup();
      
      return x;
  }

  /**
   * A null parent means getObject falls back from this object's own map straight to the scene.
   */
  public static DAContent create(Context context, SceneStack ctlr, Scene scene, JSONObject obj) {
      return create(context, ctlr, scene, null, obj);
  }

    /**
     * setVar reads mType for every value, so this base step has to run before any property is
     * applied.
     */
    protected void init() {
      mType = mObj.optString("type", "");

      // override this in subclasses
      return;
  }
  
  /**
   * Created lazily and keyed by group name; each list keeps its members in the order they were
   * added, and that position is what gets compared with the group's "default".
   */
  protected HashMap<String,ArrayList<DAContent>> mRadioGroups;
  
  /**
   * Only groups declared under "radio_groups" are tracked. The result is true when the new
   * member's position equals the group's "default" index: with {"g":{"default":1}}, the first add
   * gets index 0 and false, the second gets index 1 and true. optInt returns 0 when "default" is
   * absent, so the first member then counts as the default.
   */
  public boolean addObjectToRadioGroup(String key, DAContent o) {
    boolean defaultSet = false;
    try {
      JSONObject groupsDesc = mObj.optJSONObject("radio_groups");
      if (groupsDesc != null && groupsDesc.has(key)) {
        if (mRadioGroups == null)
          mRadioGroups = new HashMap<String,ArrayList<DAContent>>();
        ArrayList<DAContent> arr = mRadioGroups.get(key);
        if (arr == null) {
          arr = new ArrayList<DAContent>();
          mRadioGroups.put(key, arr);
        }
  
        int idx = arr.size();
        arr.add(o);
  
        // is this our default item?
        defaultSet = (groupsDesc.optJSONObject(key).optInt("default") == idx);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return defaultSet;
  }
  
  /**
   * Unchecks every member whose view is a RadioButton; other members are left alone. Any
   * exception, such as no group having been added yet, is swallowed.
   */
  public void clearRadioGroup(String key) {
    try {
      ArrayList<DAContent> arr = mRadioGroups.get(key);
      Iterator<DAContent> itor = arr.iterator();
      while (itor.hasNext()) {
        DAContent c = itor.next();
        if (c instanceof CMButton) {
          View v = ((CMButton)c).getView();
          if (v instanceof RadioButton) {
            ((RadioButton)v).setChecked(false);
          }
        }
      }
    } catch (Exception e) {
    }
  }
  
    @Override
    public void run() {
      if (mScene.isActive()) {
    		try {
	          String type = mObj.getString("type");
	          Log.i(LOG_ID, "run(), type = " + type + " / " + mObj.toString() + " / " + this.toString());
    		} catch (Exception e) {
    			Log.e(LOG_ID, e.toString());
    			e.printStackTrace();
    		}
      } else {
        Log.i(LOG_ID, "run(): !active for " + mObj.toString() + " / " + this.toString());
      }
    }
    //////////
    // these only do things if you override them in the subclasses
    //////
    public void updateProps(JSONObject props) {
    	try {
    		if (props.has("var")) {
    			setVar(props.get("var"));
    		}
    	} catch (Exception e) {
    		Log.e(LOG_ID, e.toString());
    		e.printStackTrace();
    	}
    }
    
    /**
     * The subtype is ignored here; the stored "var" is returned as is, or null when unset.
     */
    public Object getVar(String subtype) {
      return mObj.opt("var");
    }
    
    /**
     * Returns 0 when "var" is missing or not numeric.
     */
    public int getIntVar() {
      return mObj.optInt("var", 0);
    }

    /**
     * Integer values are stored, and then a CMVideo with "loops" stops there. A "props" object
     * whose "states" is an array picks the state at that index, falling back to "default" and then
     * "nomatch". Any other integer becomes a decimal string plus a hex alternative (26 gives "26"
     * and "0x1a") and continues down the string path. Values that are neither Integer nor String
     * are neither stored nor applied.
     */
    public void setVar(Object o) {
      String altValue = null;
      
      try {
        if (o instanceof Integer) {
          // optional stringify and hexify the argument
          
          int v = ((Integer) o).intValue();
          Log.i(LOG_ID, "setVar: (i) " + o + "(0x" + Integer.toHexString(v) + "), target = " + this + ", mType = " + mType);
          mObj.put("var", v);
  
          if (this instanceof CMVideo && mObj.has("loops")) {
            ((CMVideo)this).setVideoLoop();
            return;
          }
          
          // When "states" is an object rather than an array, optJSONArray gives null and the
          // integer falls through to the string path below.
          if (mType.equals("props") && mObj.has("states")) {
            JSONArray states = mObj.optJSONArray("states");
            if (states != null) {
              // An index past the end, or a negative one, yields null here.
              JSONObject o2 = states.optJSONObject(v);
              if (o2 == null)       // out of range: default, else nomatch
                o2 = mObj.optJSONObject("default");
              if (o2 == null)
                o2 = mObj.optJSONObject("nomatch");
              if (o2 != null)
                setPropsFromMap(o2);
              // Returns whether or not any map matched, so an array of states never reaches the
              // string path.
              return;
            }
          } 

          o = ((Integer) o).toString();
          altValue = "0x" + Integer.toHexString(v);
        }
        
        
        // String path: "states" must be an object keyed by value; the hex alternative is only
        // tried for values that arrived as integers.
        if (o instanceof String) {
          Log.i(LOG_ID, "setVar: (s) " + o + ", target = " + this + ", mType = " + mType);
          mObj.put("var", o);
  
          if (mType.equals("props")) {
            JSONObject states = mObj.optJSONObject("states");
            if (states != null) {
              JSONObject o2 = states.optJSONObject((String) o);
              if (o2 == null && altValue != null)
                o2 = states.optJSONObject(altValue);

              if (o2 == null)       // state map not found...
                o2 = mObj.optJSONObject("default");
              
              if (o2 == null)       // default not found...
                o2 = mObj.optJSONObject("nomatch");
  
              if (o2 != null)
                setPropsFromMap(o2);
            }
          } 
        } 
      } catch (Exception e) {
        Log.e(LOG_ID, e.toString());
        e.printStackTrace();
      }         
    }

    /**
     * Every key other than "action" names an object resolved from this object's scope, and its
     * value must be a JSONObject. getJSONObject throws otherwise, which abandons the remaining
     * keys. Ids that resolve to nothing are skipped silently.
     */
    public void setPropsFromMap(JSONObject propsMap) throws Exception {
      Log.i(LOG_ID, "setPropsFromMap(): map = " + propsMap.toString());
      Iterator<String> itor = propsMap.keys();
      while (itor.hasNext()) {
          String key = itor.next();
          if (key.equals("action")) {
            // The action runs at the point its key comes up in the iteration, not after the
            // property updates.
            doAction(propsMap.opt("action"));
            continue;
          }
          
          JSONObject value = propsMap.getJSONObject(key);
          Log.i(LOG_ID, "setPropsFromMap(): key = " + key + ",  value = " + value.toString());
          
          DAContent target = getObject(key);
          if (target != null) {
            target.updateProps(value);
          }
      }
    }
    
    
    //////////
    // the following methods handle ID mapping
    //////////
    
    // get an object by ID. this method may return null, signifying the scope of this object
    // does not contain the key "id", OR there is an object in ANOTHER (potentially
    // overlapping) scope with the same id as a child of this scope.
    protected DAContent getObject(String id) {
      // At most two parts: "a/b/c" gives "a" and "b/c", and the recursive lookup below splits the
      // rest.
      String[] c = null;
      try {
        c = id.split("/", 2);
      } catch (Exception e) {
      }
      
      if (mIdMap != null) {
          // An exact match is tried first, so an id that itself contains a slash can still be
          // found directly.
          if (mIdMap.containsKey(id)) {
            return mIdMap.get(id);
          } else if (c.length == 2 && mIdMap.containsKey(c[0])) {
            try {
              // The child's result is returned even when it is null; only an exception falls
              // through to the parent and scene lookup.
              return mIdMap.get(c[0]).getObject(c[1]);
            } catch (Exception e) {
            }
          }
      }
      
      // The parent's own lookup repeats these steps, so the search climbs until an object with no
      // parent hands it to the scene.
      if (mParent != null) { 
        return mParent.getObject(id);
      }

      return mScene.getObject(id);
    }
    
    /**
     * Evaluates a script term and returns the resulting object.
     * @param   e  script term to evaluate
     * @return  the result of the evaluation
     * @throws Exception 
     */
    protected Object doEval(Object e) throws Exception {
      return mEval.eval(e);
    }

    private Scene targetScene(JSONArray action) throws Exception {
      return new Scene(mActivity, mController, action.getString(1), action.optJSONObject(2));
    }

    /**
     * Builds a new scene from this object's own "target" name and optional "args"; used by push,
     * swap and replace.
     */
    private Scene targetScene() throws Exception {
      return new Scene(mActivity, mController, mObj.getString("target"), mObj.optJSONObject("args"));
    }
    
    /**
     * Returns null when there is no "onevent" object or no array under that event name.
     */
    public JSONArray getEventHandler(String eventName) {
      JSONArray array = null;
      try {
        JSONObject o = mObj.getJSONObject("onevent");
        array = o.getJSONArray(eventName);
      } catch (Exception e) {
      }

      return array;
    }
    
    /**
     * Takes a list of action arrays, for example [["refresh"],["finish"]], and runs them in order.
     * The first exception is logged and stops the remaining entries.
     */
    public void doAction(JSONArray action)  {
      if (action != null) {
        Log.i(LOG_ID, "doAction, array: " + action.toString());
        int i = 0;
        try {
          for (i=0; i < action.length(); i++) {
            JSONArray arr = action.getJSONArray(i);
            doActionArray(arr);
          }
        } catch (Exception e) {
          Log.e(LOG_ID, e.toString());
          e.printStackTrace();
        }
      }
    }
    
    /**
     * The name at index 0 is read before the scene checks, so a non-string name throws even when
     * the scene is inactive. A missing or inactive scene drops the action with a warning, and
     * names not matched below go to the scene.
     */
    private void doActionArray(JSONArray action)  throws Exception {
        String name = action.getString(0);
        if (mScene == null) {
          Log.w(LOG_ID, "doActionArray(): no scene!");
        } else if (!mScene.isActive()) {
          Log.w(LOG_ID, "doActionArray(): parent " + mScene.toString() + " NOT ACTIVE: " + action.toString());
        
        } else if (name.equals("finish")) {
          doAction_finish(action);

        } else if (name.equals("log_with_vars")) {
          doAction_addLogVarsEvent(action);

        } else if (name.equals("reloadConfig")) {
          doAction_reloadConfig(action);
        } else if (name.equals("htcCharm")) {
          doAction_htcCharm(action);

        } else if (name.equals("refresh")) {
          doAction_refresh(action);

        } else if (name.equals("setprops")) { // [setprops, idref, {props}]
          doAction_setProps(action);
        } else if (name.equals("setvar_special")) {
          doAction_setvar_special(action);
        } else if (name.equals("setpref_special")) {
          doAction_setpref_special(action);

        } else if (name.equals("exit")) {
          doAction_exit(action);

        } else if (name.equals("setVolume")) {
            doAction_setVolume(action);

        } else if (name.equals("moto_clearHome")) {
            doAction_motoClearHome(action);

        } else {
            mScene.doActionArray(action);
        }
      }


    	
	private void doAction_exit(JSONArray action)  throws Exception {
			// Uses 5000 when index 1 is missing or not a number.
			long restartDelay = action.optLong(1, 5000);
			Log.i(LOG_ID, "doAction: exit: restartDelay = " + restartDelay);
			MiscHelper.exit(mActivity, restartDelay);
	}

 
	private void doAction_setVolume(JSONArray action) throws Exception {
			// Defaults to the scene's volume when index 1 is absent.
			int volume = action.optInt(1, mScene.getVolume());
			Log.i(LOG_ID, "doAction: setVolume = " + volume);
		      SystemConfig.setVolume(mActivity, volume);
	}
 
	
    /**
     * Layout is [name, prefsKey, objectId, unused, subtype]. A null var removes the key, and
     * String, Integer and Long values are stored. Any other type leaves the editor empty, but
     * commit still runs. An id that resolves to nothing throws here, and doAction logs that
     * exception.
     */
    private void doAction_setpref_special(JSONArray action) throws Exception {
          String prefskey = action.getString(1);
          String objectName = action.getString(2);

          // The same per-activity preference store that the "getprefs" special reads.
          SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
          DAContent target = getObject(objectName);
          Object value = target.getVar(action.optString(4, null));
          
          SharedPreferences.Editor ed = prefs.edit();
          if (value == null)
            ed.remove(prefskey);
          else if (value instanceof String)
            ed.putString(prefskey, (String) value);
          else if (value instanceof Integer)
            ed.putInt(prefskey, ((Integer) value).intValue());
          else if (value instanceof Long)
            ed.putLong(prefskey, ((Long) value).longValue());
          
          ed.commit();
    }

    /**
     * Layout is [name, idref, specialName, arg3, arg4]. Each special computes a value that is
     * passed to the target's setVar; most are Integers, so "props" objects with a "states" array
     * can index on them. An unknown special name returns without touching the target.
     */
    private void doAction_setvar_special(JSONArray action) throws Exception {
          String idref = action.getString(1);
          String value = action.getString(2);
  
          DAContent target = getObject(idref);
          Object o = null;

          if (target == null) {
            Log.i(LOG_ID, "doAction: idref = " + idref + ", target NOT FOUND");
          } else { 
            if (value.equals("time_local_hours")) {
              // HOUR_OF_DAY ranges from 0 to 23.
              o = new Integer(MiscHelper.getLocalCalendar().get(Calendar.HOUR_OF_DAY));
            } else if (value.equals("time_utc_hours")) {
              o = new Integer(MiscHelper.getUtcCalendar().get(Calendar.HOUR_OF_DAY));
  
            } else if (value.equals("location_enabled")) {
                o = new Integer(MiscHelper.checkLocationEnabled(mActivity) ? 1 : 0);
                
            } else if (value.equals("location_acquired")) {
                o = new Integer(MiscHelper.checkLocationAcquired(mActivity) ? 1 : 0);
                
            } else if (value.equals("osver")) {
                o = Build.VERSION.RELEASE;

            } else if (value.equals("previous_app.package_name")) {
                ComponentName comp = MiscHelper.getPreviousApp(mActivity);
                if (comp != null) {
                  o = comp.getPackageName();
                }
            } else if (value.equals("previous_app.component_name")) {
                ComponentName comp = MiscHelper.getPreviousApp(mActivity);
                if (comp != null) {
                  o = comp.flattenToString();
                }
              
            } else if (value.equals("getprefs")) {
              String prefskey = action.getString(3);

              // A "+" prefix reads the scene stack's variables instead of preferences; anything
              // that is not an Integer, including a missing value, becomes 0.
              if (prefskey.startsWith("+")) {
                // this is a stack prefkey: lookup in the scene stack.
                // NOTE: right now it may only return INTEGERS.
                Object x = mController.getStackVars(prefskey);
                if (x != null && x instanceof Integer) {
                  Log.i(LOG_ID, "stack prefs " + prefskey + " = " + x.toString());
                  o = x;
                } else {
                  o = new Integer(0);
                }

              } else {
                // standard (global) prefkey: lookup in the activity prefs.
                // NOTE: right now it may only return INTEGERS.

                SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                // The default comes from index 4, or 0 when that is absent. getInt throws if the
                // stored value is not an int, and doAction logs that exception.
                o = new Integer(prefs.getInt(prefskey, action.optInt(4, 0)));
              }

            } else if (value.equals("getvar")) {
              DAContent target2 = getObject(action.getString(3));
              // Copies another object's var. When that object is not found the value is null, and
              // setVar then neither stores nor applies anything.
              o = (target2 != null) ? target2.getVar(action.optString(4, null)) : null;
              
            } else if (value.equals("display_size")) {
              Display d = mActivity.getWindowManager().getDefaultDisplay();
              // Gives the size as width, then "x", then height, for example "1080x1920".
              o = d.getWidth() + "x" + d.getHeight(); 
              
            } else if (value.equals("package_ready")) {
                PackageContainer pc = PackageContainer.getContainer(action.getString(3));
                o = new Integer(pc.ready() ? 1 : 0);
                
            } else if (value.equals("volume.music")) {
                AudioManager am = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
                o = new Integer(am.getStreamVolume(AudioManager.STREAM_MUSIC));
                
            } else if (value.equals("package.installed")) {
                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, and that is caught below as 0.
                    PackageInfo pkgInfo = mActivity.getPackageManager().getPackageInfo(action.getString(3), 0);
                    o = new Integer((pkgInfo != null ) ? 1 : 0);
                } catch (Exception e) {
                    o = new Integer(0);
                }

            } else {
              Log.w(LOG_ID, "doAction: unknown special var: " + value);
              return;
            }
  
            Log.i(LOG_ID, "doAction: idref = " + idref + ", target = " + target + " , value (special) = " + String.valueOf(o));
            target.setVar(o);
          }
  
    }
    
    
    private void doAction_setProps(JSONArray action) throws Exception {
          String idref = action.getString(1);
          Object value = action.get(2);
  
          DAContent target = getObject(idref);
          if (target == null) {
            Log.i(LOG_ID, "doAction: idref = " + idref + ", target NOT FOUND");
          } else {
            Log.i(LOG_ID, "doAction: idref = " + idref + ", target = " + target + " , value = " + value.toString());
            // The value at index 2 must be a JSON object, or the cast throws ClassCastException.
            target.updateProps((JSONObject) value);      
          }
      
    }

    
    private void doAction_finish(JSONArray action) throws Exception {
        mActivity.finish();
    }
    
    /**
     * Each entry in the optional vars object is evaluated through mEval before the event is
     * logged. A null result is still put into the map, and the log line then throws, but that
     * throw is caught per key, so only that key's log line is lost.
     */
    private void doAction_addLogVarsEvent(JSONArray action) throws Exception {
          String event = action.getString(1);
          JSONObject vars = action.optJSONObject(2);
  
          Log.i(LOG_ID, "addLogVarsEvent " + event);
          HashMap<String,Object> map = new HashMap<String,Object>();
          if (vars != null) {
            Iterator<String> itor = vars.keys();
            while (itor.hasNext()) {
              try {
                String k = itor.next();
                Object v = mEval.eval(vars.opt(k));
                map.put(k, v);
                Log.i(LOG_ID, "log_with_vars: " + k + " = " + v.toString());
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
  
          Logger.inst.addEventWithVars(event, map);
    }
    
    private void doAction_reloadConfig(JSONArray action) throws Exception {
          Config.reloadConfig();
          // The rearm flag is read from index 2, not index 1, and defaults to true.
          if (action.optBoolean(2,  true)) {
            MiscHelper.rearmWatchdog(mActivity);
          }
    }
            
    /**
     * The notification is posted and cancelled under the same id, 1, so turning it off removes
     * exactly what turning it on posted.
     */
    private void doAction_htcCharm(JSONArray action) throws Exception {
          boolean on = action.optBoolean(1, false);
          NotificationManager notifyMgr = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
          if (on) {
            HtcWrapNotification note = new HtcWrapNotification();
            note.flags = note.flags | 0x2000000;
            note.setCharmMode(6);
            notifyMgr.notify(1, note);
          } else {
            notifyMgr.cancel(1);
          }
    }
    
    private void doAction_refresh(JSONArray action) throws Exception {
        // Reapplies the whole description, which runs setVar again with the stored "var" and
        // re-applies its state map.
        updateProps(mObj);
    }
        
	/**
	 * Push, swap and replace build a new scene from "target"/"args", and "intent" launches from
	 * this object's "intent" description. Unlike doActionArray, these named branches do not check
	 * whether the scene is active. Exceptions are only logged.
	 */
	private void doAction(String action) {
		Log.i(LOG_ID, "doAction, string: " + action.toString());

		try {
			if (action.equals("push")) {
				mController.doPush(targetScene());
				
		     } else if (action.equals("swap")) {
				mController.doSwap(targetScene());

				
			} else if (action.equals("replace")) {
				mController.doReplace(targetScene());

				
			} else if (action.equals("pop")) { 
				mController.doPop();

				
			} else if (action.equals("finish")) {
				mActivity.finish();

				
			} else if (action.equals("intent")) {
				JSONObject intent = mObj.optJSONObject("intent");
				if (intent != null) {
				    Log.i(LOG_ID, "intent: " + intent.toString());
				    // The "name" field becomes the intent's action string.
				    Intent launch = new Intent(intent.getString("name"));
				    
				    // optLong returns 0 when "flags" is missing, so flags are only set when they
				    // are given and positive.
				    long flags = intent.optLong("flags");
				    if (flags > 0)
				    	launch.setFlags((int) flags);
				      
				    if (intent.has("extras")) {
				    	JSONObject extras = intent.getJSONObject("extras");
				        Log.i(LOG_ID, "extras: " + extras.toString());
				      
				        // Extras come as parallel "keys" and "values" arrays of strings; a values
				        // array shorter than keys throws partway through, and the intent is then
				        // not launched.
				        JSONArray keys = extras.getJSONArray("keys");
				        JSONArray vals = extras.getJSONArray("values");
				        
				        for (int j=0; j<keys.length(); j++) {
				        	launch.putExtra(keys.getString(j), vals.getString(j));
				        }
				    }
	
				    if (intent.has("class")) {
				    	JSONObject clazz = intent.getJSONObject ("class");
				        // The class is given as a package name in "name" and a class name in
				        // "value".
				        launch.setClassName(clazz.getString("name"), clazz.getString("value"));
				    }
	
				    // Any type other than "activity" or "service" launches nothing.
				    String type = intent.optString("type", "activity");
				    if (type.equals("activity")) {
				        // A negative request code means no result is delivered back to this
				        // activity.
				        mActivity.startActivityForResult(launch, -1);
				    } else if (type.equals("service")) {
				    	mActivity.startService(launch);
				    }
				}

			} else {
				// any other name is run as a single action array
				JSONArray arr = new JSONArray();
				// Any other name, for example "reloadConfig", becomes the one-element array
				// ["reloadConfig"]; it is not wrapped in a list, so it goes straight to
				// doActionArray.
				arr.put(action); 
				doActionArray(arr);
			
			}
		} catch (Exception e) {
			Log.e(LOG_ID, e.toString());
		}
	}

    /**
     * Null is ignored, and types other than String and JSONArray are only logged.
     */
    public void doAction(Object action) {
        if (action != null) {
          if (action instanceof String) {
            doAction((String) action);
          } else if (action instanceof JSONArray) {
            doAction((JSONArray) action);
          } else {
            Log.w(LOG_ID, "doAction, UNKNOWN: " + action.toString());
          }
        }
    }
    
    public void doAction() {
      // Runs this object's own "action" entry, if any.
      doAction(mObj.opt("action"));
    }

    //////////
    // START OF ANIMATOR STUFF
    //////////
    public class FadeAnimator implements Runnable {
      CMView mObj;
      JSONObject mProps;
      JSONArray  mNextAction;
      int mMaxVolume;
      
      public FadeAnimator(CMView obj, JSONObject props, JSONArray next) {
          mObj = obj;
          mProps = props;
          mNextAction = next;
          mMaxVolume = mObj.mScene.getVolume();
      }
      
      public void run() {
        // loop
        // 0.  Collect necessary args (alpha target, volume target, step, delay)
        // 1.  Perform a discrete animation operation
        // 2.  If operation returns FALSE, finish
        // 3.  Else re-schedule animator with specified delay 
          
          boolean runAgain = false;
          // The delay between steps, in milliseconds, for postDelayed.
          int delay = mProps.optInt("delay", 10);
          
          // Only ColorDrawable backgrounds are animated; with any other background runAgain stays
          // false, and the next action runs at once.
          Drawable d = mObj.getView().getBackground();
          if (d instanceof ColorDrawable) {
              int red = 0;
              int green = 0;
              int blue = 0;
              // Starts from getAlpha; if getColor is missing or fails, that alpha is kept with
              // red, green and blue at 0.
              int alpha = ((ColorDrawable)d).getAlpha();

              try {
                  int color = ((ColorDrawable)d).getColor();
                  alpha = Color.alpha(color);
                  red = Color.red(color);
                  green = Color.green(color);
                  blue = Color.blue(color);
              } catch (Exception e) {
              } catch (NoSuchMethodError e) {
                  // the getColor method doesn't exist on this platform. 
              }
              
              // Mode choice: "alpha" 1 fades in by 8 per step and "alpha" 0 fades out by 4.
              // Without "alpha", "volume" 1 fades in and anything else fades out. With neither key
              // set, the last branch is taken, because "volume" defaults to 0. Example: alpha 250
              // plus step 8 is 258, clamped to 255, so that run is the last.
              if (mProps.optDouble("alpha", 0) == 1) {
                int step = mProps.optInt("step", 8);
                if (alpha < 255) {
                  alpha += step;
                  if (alpha > 255) 
                    alpha = 255;
                  mObj.getView().setBackgroundColor(Color.argb(alpha, red, green, blue));
                  
                  // Volume moves opposite to opacity: with a maximum of 15 and alpha 128, (127 ×
                  // 15) / 255 = 7 in integer division. Fully opaque gives 0 and fully clear gives
                  // the maximum.
                  int volume = (255 - alpha) * mMaxVolume / 255;
                  SystemConfig.setVolume(mObj.mActivity, volume);
                }
                
                if (alpha < 255)
                  runAgain = true;
                
              } else if (mProps.optDouble("alpha", -1) == 0) {
                int step = mProps.optInt("step", 4);
                if (alpha > 0) {
                  alpha -= step;
                  if (alpha < 0) 
                    alpha = 0;
                  mObj.getView().setBackgroundColor(Color.argb(alpha, red, green, blue));
                  
                  int volume = (255 - alpha) * mMaxVolume / 255;
                  SystemConfig.setVolume(mObj.mActivity, volume);
                }
                  
                if (alpha > 0)
                  runAgain = true;

              } else if (mProps.optDouble("volume", 0) == 1) {
                int step = mProps.optInt("step", 8);
                if (alpha < 255) {
                  alpha += step;
                  if (alpha > 255) 
                    alpha = 255;
                  mObj.getView().setBackgroundColor(Color.argb(alpha, red, green, blue));
                  
                  int volume = (255 - alpha) * mMaxVolume / 255;
                  SystemConfig.setVolume(mObj.mActivity, volume);
                }
                
                if (alpha < 255)
                  runAgain = true;
                
              } else if (mProps.optDouble("volume", 0) == 0) {
                int step = mProps.optInt("step", 4);
                if (alpha > 0) {
                  alpha -= step;
                  if (alpha < 0) 
                    alpha = 0;
                  mObj.getView().setBackgroundColor(Color.argb(alpha, red, green, blue));
                  
                  int volume = (255 - alpha) * mMaxVolume / 255;
                  SystemConfig.setVolume(mObj.mActivity, volume);
                }
                  
                if (alpha > 0)
                  runAgain = true;
              }
          }
          
          if (!runAgain) {
            if (mNextAction != null)
              mObj.doAction(mNextAction);
          } else {
            // Re-posting on the view keeps every step on the thread that runs that view's posted
            // tasks.
            mObj.getView().postDelayed(this, delay);
          }
      }
    }

    /**
     * Returns null for objects that are not CMViews, so callers must check before posting.
     */
    public FadeAnimator newAnimator(JSONObject props, JSONArray next) {
        // NOTE: only animators implemented at this level are for alpha on CMViews.
        // override this in any subclasses that animate other properties
        
        if (this instanceof CMView) {
            return new FadeAnimator((CMView)this, props, next);
        }
        return null;
    }
    //////////
    // END OF ANIMATOR STUFF
    //////////
    
    private void doAction_motoClearHome(JSONArray action) throws Exception {
        action.put(1, "com.motorola.homescreen");        
        doAction_clearAppUserData(action);
    }
    
    /**
     * Looks up by reflection each public ActivityManager method named clearApplicationUserData
     * that takes two parameters. Each one is invoked with the package name and a proxy observer,
     * built from the interfaces of the observer's nested class whose name ends in "Stub", or of
     * the observer type itself. Every exception is logged and not rethrown.
     */
    private void doAction_clearAppUserData(JSONArray action) throws Exception {
        String appid = action.getString(1);

        try {
            mActivity.getApplicationContext().getPackageManager();
            ActivityManager am = (ActivityManager) mActivity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            Class observer = null;

            Method[] methlist = am.getClass().getMethods();
            InvocationHandler handler = new MyInvocationHandler();

            // Some reflection on the standard IPackageDataObserver gives us the actual inner
            // class imp that responds and interface methods we need in the Proxy
            observer = Class.forName("android.content.pm.IPackageDataObserver");
            Class[] classes = observer.getClasses();
            Class toExtend=observer;

            for (Class c : classes) {
                if (c.getName().endsWith("Stub")) {
                    toExtend = c;
                }
            }

            // Java dynamic Proxy (this allows us to swap out the legit IPackageDataObserver for our interface proxy
            // aka, MyInvocationHandler below
            Object dataobsv = Proxy.newProxyInstance(toExtend.getClassLoader(), toExtend.getInterfaces(), handler);

            for (int i = 0; i < methlist.length; i++) {
                Method m = methlist[i];

                if (m.getName().equals("clearApplicationUserData") && m.getParameterTypes().length == 2) {
                    Log.e(LOG_ID, "--- FOUND clearApplicationUserData, invoking it now");

                    Object[] arglist = {appid, dataobsv};
                    m.invoke(am, arglist);
                }

            }

        } catch ( Exception e ) {
            Log.e(LOG_ID, "Android Exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * ["value", subtype] is answered with this object's getVar; every other term, and any failure
     * here, goes on to the scene's evaluator.
     */
    @Override
    public Object eval(JSONArray arr) {
      try {
        if (arr.optString(0).equals("value")) {
          return getVar(arr.optString(1, null));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return mScene.eval(arr);
    }

    /**
     * Answers the observer's completion callback with Boolean true and returns null for every
     * other method. It prints each method name to standard output, and exceptions are rethrown as
     * a RuntimeException carrying the original message.
     */
    public class MyInvocationHandler implements InvocationHandler {
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
        {
            try {
                if ( m.getName().equals( "onRemoveCompleted" ) ) {
                    return onRemoveCompleted((String)args[0], ((Boolean)args[1]).booleanValue());
                }

            } catch ( Exception e ) {
                throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
            } finally {
               System.out.println( "end method " + m.getName() );
            }
            return null;
        }

        Object onRemoveCompleted(String packageName, boolean succeeded)
        {
            return new Boolean(true);
        }
    }


}
