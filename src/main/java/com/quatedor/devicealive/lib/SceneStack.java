/*
 * Manages a stack of Scene views for an Activity and runs the JSON action lists that drive it. The
 * scenes are child views of this FrameLayout, stacked above a plain frame that the constructor
 * adds at index 0. Push, pop, swap and replace go through a fixed order: the old top is marked as
 * hiding, the new scene is added and animated in, the new scene is made top, and then the old one
 * finishes hiding. mAnimationsPending and mHidingAnimatingScene delay that last step until every
 * counted animation has ended. doActionArray sends each action to a stack operation, a local
 * utility action or Config, and eval answers "previous_app/..." queries.
 */
package com.quatedor.devicealive.lib;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.welvatro.lib.eval.Eval;
import com.quatedor.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneStack extends FrameLayout implements Eval.EvalScope {

    private Context mContext;                // from constructor, used for new scenes
    /**
     * The same object as mContext, cast at construction. It is used for preferences, system
     * services, starting activities and finishing the app.
     */
    private Activity mActivity;
    /**
     * The scene that gets back keys, menu calls and configuration changes. It is null from
     * willHideTop until setTop runs, and after drain.
     */
    private Scene mTopScene;
    private Menu mMenu;
    
	/**
	 * Holds values from "setprefs" keys that start with "+", with the "+" kept in the key.
	 * setStackVars swaps in a whole new map.
	 */
	private HashMap<String, Object> mStackVars = new HashMap<String, Object> ();

    /**
     * The scene whose hide has started but not finished. It stays set until finishHidePrevious
     * runs, and willHideTop keeps the first one it records.
     */
    private Scene mHidingScene;
    /**
     * The hidden scene whose final finishHide waits until mAnimationsPending drops to zero in
     * mAnimationListener.
     */
    private Scene mHidingAnimatingScene;

    /**
     * Shared by openAudioPlayer, explore and the "stop_bg_audio" action. The last two stop it,
     * release it and set it to null.
     */
    public MediaPlayer mMediaPlayer;
	/**
	 * Only the "clearLaunchIntent" action changes this, setting it back to null.
	 */
	public Intent updatedIntent = null;
    
    private static final String LOG_ID = "SceneStack";

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public SceneStack(Context c) {
        super(c);
        mContext   = c;
        mActivity  = (Activity)c;
        Log.i(LOG_ID, "new scene stack: "+c.toString());

        // This empty frame stays at child index 0, so a child count of 1 means no scenes. doPop
        // and doReplace test against that.
        FrameLayout fl = new FrameLayout(c);
        fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(fl);
    }

    /**
     * The top scene decides when there is one. With no top scene, the package config's
     * "orientation_unlocked" is used, falling back to Config and then to false. If getConfig
     * throws, the empty object means only the fallback applies.
     */
    public boolean isOrientationUnlocked() {
        boolean orientationUnlocked;

        if (mTopScene != null) {
            orientationUnlocked = mTopScene.isOrientationUnlocked();
        } else {
            JSONObject packageConfig = new JSONObject();
            try {
                packageConfig = PackageContainer.getContainer().getConfig();
            } catch (Exception e){}
            orientationUnlocked = packageConfig.optBoolean("orientation_unlocked", Config.getBoolean("orientation_unlocked", false));
        }
        return orientationUnlocked;
    }

    // add any scene to depth-stack to the end
    
    private void push(Scene s) {
        // Every existing child, including the base frame, loses focusability so covered scenes
        // cannot hold focus.
        int i = this.getChildCount();
        Log.i(LOG_ID, "push(): depth=" + i);
        // just to make sure that any screens we cover get any
        // focused views disabled.
        while (i>0) {
            View v = this.getChildAt(--i);
            v.setFocusable(false);
        }

        s.willShow();
        this.addView(s);
        // Each show animation adds one to mAnimationsPending, and mAnimationListener takes it back
        // off when the animation ends.
        Animator anim = s.createShowAnimation();
        if (anim != null) {
            mAnimationsPending++;
            anim.addListener(mAnimationListener);
            anim.start();
        }
    }

    // hides the current top scene and shows the new one on top of it.
    
    public void doPush(Scene s) {
        // The order matters. The old top moves to mHidingScene first, and finishHidePrevious runs
        // last, so it can see whether the new scene's show animation is still pending.
        int i = this.getChildCount();
        Log.i(LOG_ID, "doPush(): depth=" + i);
        willHideTop();
        push(s);
        s.setConfiguration();
        setTop(s);
        finishHidePrevious();
        if (s.eventName != null)
            Logger.inst.addEvent(s.eventName);
    }

    /**
     * Unlike willHideTop, this tells the top scene it is being removed for good before starting
     * its hide.
     */
    private void willRemoveTop() {
        if (mTopScene != null) {
            mTopScene.willRemove();
        }
        willHideTop();
    }

    private void willHideTop() {
        willHideTop(null);
    }
    /**
     * If an earlier hide has not been finished yet, that earlier scene stays in mHidingScene and
     * the current top is only told to hide.
     */
    private void willHideTop(String event)  {
        if (mTopScene != null) {
            mTopScene.willHide(event);
            if (mHidingScene == null)
                mHidingScene = mTopScene;
            mTopScene = null;
        }
    }

    private void finishHidePrevious() {
        if (mHidingScene != null) {
            Log.i(LOG_ID, "finishHidePrevious(): mAnimationsPending = " + mAnimationsPending);
            // The second argument says whether animations are still running. Any animator returned
            // here is counted, and while the count is above zero the scene is kept in
            // mHidingAnimatingScene so the listener can finish it later.
            Animator anim = mHidingScene.finishHide(mAnimationListener, mAnimationsPending > 0);
            if (anim != null) {
                mAnimationsPending++;
            }				
            if (mAnimationsPending > 0)
                mHidingAnimatingScene = mHidingScene;
            mHidingScene = null;
        }
    }

    /**
     * The new top becomes visible and focusable, is moved to the end of the child list, and fills
     * the stored options menu.
     */
    private void setTop(Scene s) {
        s. setVisibility(View.VISIBLE);
        s.setFocusable(true);
        s. didShow();
        mTopScene = s;
        bringChildToFront(s);
        updateOptionsMenu(mMenu);
    }

    // this 'pops' but doesn't adjust the view stack.
    //

    private void pop() {
        // Only starts removal and hiding. It does not call finishHidePrevious or pick a new top,
        // so after ".pop" the hide stays pending until a later operation finishes it.
        willRemoveTop();
        int i = this.getChildCount();
        Log.i(LOG_ID, "pop(): i = " + i + ", mHidingScene = " + mHidingScene);
    }

    /**
     * Example with three children (base, A, B) and B on top: i drops to 2, which is greater than
     * 1, so getChildAt(1) = A becomes top. With two children, i drops to 1 and the Activity
     * finishes instead.
     */
    public void doPop() {

        int i = this.getChildCount();

        pop();

        if (--i>1) {

            finishHidePrevious();

            Scene s = (Scene)this.getChildAt(i-1);
            s.setConfiguration();

            // call back the top scene so
            // it can restart its elements.
            //
            s.onReturn();
            setTop(s);
            if (s.eventName != null)
                Logger.inst.addEvent(s.eventName);
        } else {
            // The listener is cleared before the final finishHidePrevious, so the last scene's
            // hide gets no listener while the Activity finishes.
            mAnimationListener = null;
            finishHidePrevious();
            mActivity.finish();
        }
    }

    // replaces the top scene with the given one.
    //

    public void doSwap(Scene s) {
        // Uses willRemoveTop rather than willHideTop, so the replaced scene gets willRemove. Its
        // noEventLogOnReplace flag can suppress the event log.
        willRemoveTop();
        push(s);
        s.setConfiguration();
        setTop(s);
        finishHidePrevious();
        if (s.eventName != null && !s.noEventLogOnReplace)
            Logger.inst.addEvent(s.eventName);
    }

    // blows away whole stack and puts this at the top

    public void doReplace(Scene s) {
        // Example with children (base, A, B), B on top, and a non-null s: B goes through
        // willRemoveTop and i becomes 2. The loop then tears down A at index 1 and stops at 1.
        // With s null, the loop tears down B and then A directly.
        int i;
        i = this.getChildCount();
        Log.i(LOG_ID, "doReplace(): depth=" + i + ", s = " + s);
        if (s != null) {
            willRemoveTop();
            i--;
        }
        // clean up stack.
        while (i>1) {
            Scene s2 = (Scene)this.getChildAt(i-1);
            s2.willRemove();
            s2.willHide();
            s2.finishHide(null, false);
            i--;
        }
        if (s != null) {
            push(s);
            s.setConfiguration();
            setTop(s);
            finishHidePrevious();
            if (s.eventName != null && !s.noEventLogOnReplace)
                Logger.inst.addEvent(s.eventName);
        } else {
            mTopScene = null;
        }
    }

    /**
     * Passing null tears down every scene without adding a new one, and leaves mTopScene null.
     */
    public void drain() {
        doReplace(null);
    }

    // explore is explicitly called.
    // it 1. boots everything else
    //    2. then does expore.
    
    public void explore() {

        Log.i(LOG_ID, "explore()");

        // The stack is emptied and any player is released before the package's "onevent"/"exit"
        // actions run. A missing key throws JSONException, which is ignored.
        drain();

        Logger.inst.addEvent("explore");
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
        }

        JSONObject packageConfig;

        try {
            packageConfig = PackageContainer.getContainer().getConfig();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // doAction will do e.printStackTrace()
        //
        try {
            JSONArray actions = packageConfig.getJSONObject("onevent").getJSONArray("exit");
            this.doAction(actions);
        } catch (Exception e) {
        }

        try {
            // The log is closed only if the package config, or Config as a fallback, sets
            // "logDeliverOnExit".
            boolean closeLog = packageConfig.optBoolean("logDeliverOnExit", Config.getBoolean("logDeliverOnExit"));
            if (closeLog)
                Logger.inst.close();
        } catch (Exception e) {
            // ignore
        }
    }

    public void updateOptionsMenu(Menu menu) {
    	// The menu is stored even when it is null, so a later setTop reuses whatever menu was last
    	// passed in.
    	mMenu = menu;
    	if (mMenu != null) {
	        mMenu.clear();
	        if (mTopScene != null)
	            mTopScene.loadOptionsMenu(menu);
    	}
    }
    
    /**
     * Returns true whether or not a top scene handled the item.
     */
    public boolean optionsMenuItemSelected(MenuItem menuItem) {
    	if (mTopScene != null)
    		mTopScene.optionsMenuItemSelected(menuItem);
        return true;
    }
    
    // default handling of the back key:
    // the top scene handles it, otherwise pop.
    //
    
    public void doBackKey() {

        // With no top scene, back pops the stack. On the last scene that finishes the Activity.
        if (mTopScene != null) {
            mTopScene.onBackKey();
        } else {
            this.doPop();
        }
    }

    public boolean onConfigChanged(Configuration newConfig) {
        if (mTopScene != null) {
            return mTopScene.onConfigChanged(newConfig);
        }
        return false;
    }

    /**
     * Each end takes one off the pending count. At zero, the scene saved in mHidingAnimatingScene
     * gets its final finishHide(null, false). Exceptions are ignored.
     */
    private Animator.AnimatorListener mAnimationListener = new Animator.AnimatorListener() {
        public void onAnimationCancel	(Animator animation) {}
        public void onAnimationRepeat	(Animator animation) {}
        public void onAnimationStart	(Animator animation) {}
        public void onAnimationEnd		(Animator animation) {
            Log.i(LOG_ID, "onAnimationEnd(): " + animation + ", mAnimationsPending = " + mAnimationsPending);
            // once the last pending animation ends, finish hiding the scene that was animating out.
            try {
                mAnimationsPending--;
                if (mAnimationsPending==0 && mHidingAnimatingScene != null) {
                    mHidingAnimatingScene.finishHide(null, false);
                    mHidingAnimatingScene = null;
                }
            } catch (Exception e){};
        }
    };

    /**
     * Raised in push and finishHidePrevious, lowered in onAnimationEnd.
     */
    private int			mAnimationsPending = 0;
    
    /**
     * Reuses the existing player after reset(), so any earlier source and state are cleared before
     * the caller sets a new one.
     */
    public MediaPlayer openAudioPlayer() {

        if (mMediaPlayer == null) {
            Log.i(LOG_ID, "new MediaPlayer()");
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
            mMediaPlayer.reset();
        }

        return mMediaPlayer;
    }

    // do the scene stack action.
    //
    // macros can map to more complicated actions
    
    public void doAction(JSONArray action) {
        if (action ==  null)
            return;
        Log.i(LOG_ID, "doAction, array: " + action.toString());

        try {
            for (int i=0; i<action.length(); i++) {
                JSONArray arr = action.getJSONArray(i);

                doActionArray(arr);
            }
        } catch (Exception e) {
            Log.e(LOG_ID, e.toString());
            e.printStackTrace();
        }
    }


    public void doActionArray(JSONArray action) throws Exception {

    	// Element 0 names the action. Names that match nothing here go to Config.doActionArray.
    	String name = action.getString(0);

        if (name.equals("push")) {
            Scene s = targetScene(action);
            doPush(s);
        } else if (name.equals(".push")) {
            Scene s = targetScene(action);
            // Unlike "push", this does not call setTop, so mTopScene and the options menu are left
            // unchanged.
            push(s);  // does not call any of the lifecycle stuff
        } else if (name.equals("pop")) {
            doPop();
        } else if (name.equals(".pop")) {
            pop();
        } else if (name.equals("swap")) {
            // Swap and replace pass the current top, so a missing scene name clones that scene
            // (see targetScene).
            Scene s = targetScene(action, mTopScene);
            doSwap(s);
        } else if (name.equals("replace")) {
            Scene s = targetScene(action, mTopScene);
            doReplace(s);
        } else if (name.equals("setprefs")) { // [ name, value, group? ]
            doAction_setprefs(action);
        } else if (name.equals("rearm_watchdog")) {
        	MiscHelper.rearmWatchdog(mContext);
        } else if (name.equals("rebuild")) {  // [ restartkiosk? ]
            // Rebuilds only if the latest DemoActivity's Activity is this stack's Activity.
            // Element 1 is passed on as a boolean, defaulting to false.
            DemoActivity d = DemoActivity._latestDemoActivity;
            if (d != null && DemoActivity._latestActivity == mActivity)
                d.configChanged(action.optBoolean(1, false));
        }

        // if it's in the utility namespace, use this...
        //
        else if (name.equals("vibrate")) {
            doAction_vibrate(action);
        } else if (name.equals("mkdir")) { // [ path, ... ]
            doAction_mkdir(action);
        } else if (name.equals("rmdir")) { // [ path, ... ]  remove files under it.
            doAction_rmdir(action);
        } else if (name.equals("rm")) { // [ path, ... ]
            doAction_rm(action);
        } else if (name.equals("cp")) { // [ srcPath, ..., destPath ]
            doAction_cp(action);
        } else if (name.equals("startActivity")) { // { intent: {} }

            doAction_startActivity(action);

        } else if (name.equals("debug")) {

            doAction_debug(action);
        } else if (name.equals("restartSoon")) { // [ name, delay ]

            doAction_restartSoon(action);
        } else if (name.equals("killBackgroundApp")) { // [ packageName ]

            doAction_killBackgroundApp(action);

        } else if (name.equals("reboot")) { // [reason string] -- must be a system app

            doAction_reboot(action);

        } else if (name.equals("closeLogSession")) {

            doAction_closeLogSession(action);

        } else if (name.equals("clearLaunchIntent")) {

        	doAction_clearLaunchIntent(action);

        } else if (name.equals("stop_bg_audio")) { // ["stop_bg_audio"]

            doAction_stopAudio(action);
        } else if (name.equals("log")) { // [log, event]
            doAction_addLogEvent(action);
        } else if (name.equals("explore")) {
        	doAction_explore(action);
        } else if (name.equals("logpref")) { // [logpref, pref_key]
        	doAction_logPref(action);
        } else if (name.equals("install_apk")) { // [install_apk, filepath]
            doAction_install_apk(action);
        }
        
        // for all other actions, use config architecture.
        //
        else {
            Config.doActionArray(action);
        }
    }
    
    // ------------------------------------------
    // utility actions ---------------------------------------
    //
    
    private void doAction_install_apk(JSONArray action) throws Exception {

        // Any failure from here on is logged, including a null path from resolveAssetPath.
        String apkAssetName = action.optString(1, null);
        String filePath = PackageContainer.resolveAssetPath(apkAssetName);
        try {
            File f = new File(filePath);
            f.setReadable(true, false);

            while ((f = f.getParentFile()) != null) {
                f.setReadable(true, false);
                f.setExecutable(true, false);
            }

            Log.i(LOG_ID, "Trying to install " + filePath);
            Intent installAPK = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
            mActivity.startActivity(installAPK);

        } catch (Exception e) {
            Log.i(LOG_ID, "install of " + filePath + " failed see stack trace");
            e.printStackTrace();
        }
    }

    //
    // stack vars ----------
    //
    
    public void setStackVars(HashMap<String, Object> stackVars) {
    	// Replaces the map by reference, so later "+"-prefixed setprefs write into the caller's
    	// map.
    	mStackVars = stackVars;
    }

    /**
     * Returns null for a missing key or on any exception.
     */
    protected Object getStackVars(String key) {
        Object o = null;
        try  {
            o = mStackVars.get(key);
        } catch (Exception e) {};
        return o;
    }
    
    protected void putStackVar(String key, Object v) {
        try {
        	mStackVars.put(key, v);
        } catch (Exception e) {};
    }

    /**
     * Example: ["setprefs","volume",0.5] writes the float 0.5f into the Activity's own
     * preferences. ["setprefs","+mode","x"] only puts "+mode" into mStackVars. A missing third
     * element removes the key.
     */
    private void doAction_setprefs(JSONArray action) throws Exception {

        String prefskey = action.getString(1);
        Object value = action.opt(2);
        String group = action.optString(3, null);

        if (prefskey.startsWith("+")) {
        	mStackVars.put(prefskey, value);
        } else {
	        SharedPreferences prefs;
	
	        // Element 3, when present, picks a named preferences file. Otherwise the Activity's
	        // own preferences are used.
	        if (group != null)
	            prefs = mActivity.getSharedPreferences(group, Context.MODE_PRIVATE);
	        else
	            prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
	
	        SharedPreferences.Editor ed = prefs.edit();
	        if (value == null) {
	            ed.remove(prefskey);
	        } else if (value instanceof String) {
	            ed.putString(prefskey, (String)value);
	        } else if (value instanceof Integer) {
	            ed.putInt(prefskey, (Integer)value);
	        } else if (value instanceof Long) {
	            ed.putLong(prefskey, (Long)value);
	        } else if (value instanceof Boolean) {
	            ed.putBoolean(prefskey, (Boolean)value);
	        } else if (value instanceof Double) {
	            // JSON decimals arrive as Double and are stored as float. Values of other types
	            // are skipped, but commit still runs.
	            ed.putFloat(prefskey, ((Double)value).floatValue());
	        }
	        ed.commit();
        }
    }

    // Retrieve any pref.
    // add to log now.
    private void doAction_logPref(JSONArray action) throws Exception {
        // Only string values in the Activity's own preferences are read. A non-string value
        // throws, is caught, and is then reported as having no value.
        String prefskey = action.getString(1);
        String value = null;
        JSONArray returnvalue = new JSONArray();

        try {
            SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            Log.i(LOG_ID, "Attempting to retrieve pref " + prefskey );
            value = prefs.getString(prefskey, null);
        } catch (Exception e) {
            Log.i(LOG_ID, "Error encountered when attempting to get shared preferences.");
            e.printStackTrace();
        }

        if (value == null) {
            Log.i(LOG_ID, "No value for key - " + prefskey );
        } else {
            Log.i(LOG_ID, "Value found for " + prefskey + " is " + value );
            // Index 0 is left null because doAction_addLogEvent reads only index 1.
            returnvalue.put(1, value);
            this.doAction_addLogEvent(returnvalue);
        }

    }

    private void doAction_vibrate(JSONArray action) throws Exception {
        // The duration defaults to 500 ms.
        long duration = action.optLong(1, 500);
        Vibrator vib = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(duration);
    }

    /**
     * Each element from index 1 is created along with its parent directories. The results are not
     * checked.
     */
    private void doAction_mkdir(JSONArray action) throws Exception {
        for (int i=1; i<action.length(); i++) {
            String path = action.getString(i);
            File pathFile = new File(path);
            pathFile.mkdirs();
        }
    }

    private void doAction_rmdir(JSONArray action) throws Exception {
        for (int i=1; i<action.length(); i++) {
            String path = action.getString(i);
            File pathFile = new File(path);

            // Each entry returned by MiscHelper.listFilesInDir is deleted. Delete results are
            // ignored.
            List<File> files = MiscHelper.listFilesInDir(pathFile);
            for (File f : files) {
                f.delete();
            }
        }
    }

    private void doAction_rm(JSONArray action) throws Exception {
        for (int i=1; i<action.length(); i++) {
            File f = new File(action.getString(i));
            f.delete();
        }
    }

    /**
     * The last element is the destination, and each element between is copied to it. Example:
     * ["cp","/a","/b","/d"] gives n=4, dest "/d", and copies /a then /b. ["cp","/d"] copies
     * nothing.
     */
    private void doAction_cp(JSONArray action) throws Exception {
        int n = action.length();
        String dest = action.getString(n-1);
        File destFile = new File(dest);
        Log.i(LOG_ID, "doAction_cp: destFile = "+destFile.getAbsolutePath());

        for (int i=1; i<n-1; i++) {
            File srcFile = new File(action.getString(i));

            Log.i(LOG_ID, "doAction_cp: srcFile = "+srcFile.getAbsolutePath());

            MiscHelper.copyFile(srcFile, destFile);
        }
    }

    private void doAction_killBackgroundApp(JSONArray action) throws Exception {
        String idref= action.getString(1);
        ActivityManager am = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(idref);
        Log.i(LOG_ID, "doAction_killBackgroundApp = "+ idref  + am);

    }

    // need system app permission for this.
    private void doAction_reboot(JSONArray action) throws Exception {
        PowerManager pm = (PowerManager)mActivity.getSystemService(Context.POWER_SERVICE);
        // The reason defaults to "DA reboot".
        pm.reboot(action.optString(1, "DA reboot"));
    }

    private void doAction_explore(JSONArray action) throws Exception {
        long timeout = -2;
        try {
            // Element 1 is an optional object. If it is missing, the null dereference is caught
            // and -2 is kept.
            timeout = action.optJSONObject(1).optLong("explore_idle_timeout", -2);
        } catch (Exception e) {
        }
        DemoActivity.mOverrideIdleRestartDelay = timeout;

        // and return home.
        //
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            this.mActivity.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Element 2 holds success actions and element 3 failure actions. Failure actions run only when
     * building or starting the intent throws. Without them, the trace is printed.
     */
    private void doAction_startActivity(JSONArray action) throws Exception {
        try {
            doAction_startActivity_(action);
        } catch (Exception e) {
            JSONArray failureActions = action.optJSONArray(3);
            if (failureActions != null)
                this.doAction(failureActions);
            else
                e.printStackTrace();
        }
    }

    private void doAction_startActivity_(JSONArray action) throws Exception {
        JSONObject intent = action.getJSONObject(1);

        Log.i(LOG_ID, "intent: "+intent.toString());
        
        Intent launchIntent;
        if (intent.has("packageName")) {
            // getLaunchIntentForPackage can return null for an unknown package. The toString below
            // then throws, which leads to the failure actions.
            String pkg = intent.getString("packageName");

            PackageManager pm = mContext.getPackageManager();
            launchIntent = pm.getLaunchIntentForPackage(pkg);
                    
        } else {

            launchIntent = new Intent(intent.getString("name"));
        }
        Log.i(LOG_ID, "intent = "+launchIntent.toString());
        
        long flags;
        // Only a positive "flags" value is applied, and it replaces the flags on the intent.
        if ((flags = intent.optLong("flags")) > 0) {
            launchIntent.setFlags((int) flags);
        }

        if (intent.has("extras")){
            JSONObject extras = intent.getJSONObject("extras");
            Log.i(LOG_ID, "extras: "+extras.toString());
            // "keys" and "values" are parallel arrays. Numbers are put as long, so 3 arrives as
            // 3L. Any other type becomes its string form.
            JSONArray keys = extras.getJSONArray("keys");
            JSONArray vals = extras.getJSONArray("values");
            Object v;

            for (int j=0; j < keys.length(); j++) {
                String k = keys.getString(j);
                v = vals.get(j);

                if (v instanceof String) {
                    launchIntent.putExtra(k, (String) v);
                } else if (v instanceof Boolean) {
                    launchIntent.putExtra(k, ((Boolean) v).booleanValue());
                } else if (v instanceof Number) {
                    launchIntent.putExtra(k, ((Number) v).longValue());
                } else {
                    launchIntent.putExtra(k, v.toString());
                }
            }
        }

        //Generate return intent.
        if (intent.has("return_intent")){
            // Builds a copy of this app's own launch intent, with an optional data URI and flags,
            // and passes it on as a string extra made by toUri(0).
            Intent returnIntent = new Intent(mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName()));
            JSONObject returnJson = intent.optJSONObject("return_intent");
            if (returnJson != null) {
                if (returnJson.has("data_uri")) {
                    returnIntent.setData(Uri.parse(returnJson.optString("data_uri", null)));
                }
                long rFlags;
                if ((rFlags = returnJson.optLong("flags")) > 0) {
                    returnIntent.setFlags((int) rFlags);
                }
            }
            launchIntent.putExtra("return_intent", returnIntent.toUri(0));
        }
        
        if (intent.has("class")) {
            JSONObject clazz = intent.getJSONObject("class");
            
            // "name" is the package and "value" is the class name passed to setClassName.
            launchIntent.setClassName(
            		clazz.getString("name"),
            		clazz.getString("value"));
        }

        // setData and setType clear each other, so when both are given
        // they have to be set at the same time.
        //
        if (intent.has("mimetype") && intent.has("data_uri")) {
            launchIntent.setDataAndType(Uri.parse(intent.optString("data_uri", null)),
                                        intent.optString("mimetype", null));
        } else {
            if (intent.has("data_uri")) {
                String uriString = intent.optString("data_uri", null);
                if (uriString != null) {
                    launchIntent.setData(Uri.parse(uriString));
                }
            }
            if (intent.has("mimetype")) {
                launchIntent.setType(intent.optString("mimetype", null));
            }
        }

        if (intent.has("categories")) {
        	// categories narrow which components the intent resolves to,
        	// e.g. android.intent.category.DEFAULT.
            JSONArray cats = intent.getJSONArray("categories");

            for (int j=0; j<cats.length(); j++) {
            	launchIntent.addCategory(cats.getString(j));
            }
        }

        // Always written, so an intent without "explore_idle_timeout" resets the override to -2.
        long timeout = intent.optLong("explore_idle_timeout", -2);
        DemoActivity.mOverrideIdleRestartDelay = timeout;

        String type = intent.optString("type", "activity");
        
        Context ac = mActivity.getApplicationContext();
        Log.i(LOG_ID, "start: intent = "+launchIntent.toUri(0));

        if (type.equals("activity")) {
            // The default flags are added only when "flags" is absent. A "flags" key of 0 still
            // suppresses them.
            if (!intent.has("flags"))
            	launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mActivity.startActivity(launchIntent);

        } else if (type.equals("activity_with_result") ||
        		   type.equals("activity_for_result")) {

            if (!intent.has("flags"))
            	launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mActivity.startActivityForResult(launchIntent, 0);
            
        } else if (type.equals("service")) {
        		
            ac.startService(launchIntent);
            
        } else if (type.equals("broadcast")) {

            // An unknown "type" launches nothing, but the success actions below still run.
            ac.sendBroadcast(launchIntent);
        }

        JSONArray successActions = action.optJSONArray(2);
        if (successActions != null)
            this.doAction(successActions);

    }

    private void doAction_debug(JSONArray action) throws Exception {
        String msg = action.getString(1);
        
		Toast.makeText(mContext, "DEBUG: "+msg, Toast.LENGTH_LONG).show();
    }

    private void doAction_restartSoon(JSONArray action) throws Exception {
        // The delay defaults to 5000 ms.
        long restartDelay = action.optLong(1, 5000);

        Log.i(LOG_ID, "doAction: exit: restartDelay = "+restartDelay);

        MiscHelper.restartSoon(mContext, restartDelay);
    }

    private void doAction_closeLogSession(JSONArray action) throws Exception {
        Logger.inst.close();
    }

    private void doAction_addLogEvent(JSONArray action) throws Exception {
        // Element 1 is required, and getString throws if it is missing.
        String value = action.getString(1);
        Logger.inst.addEvent(value);
    }
    
    private void doAction_clearLaunchIntent(JSONArray action) throws Exception {
    	updatedIntent = null;	
    }
    
    private void doAction_stopAudio(JSONArray action) throws Exception {
        try {
            // Same teardown as in explore. Errors from the player are ignored.
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    // ----------------------------------------------------
    // utils ----------------------
    // --------------------------------------------------

    private Scene targetScene(JSONArray action) throws Exception
    {
        return targetScene(action, null);
    }

    // without a scene name, a clone of topScene is used.
    
    private Scene targetScene(JSONArray action, Scene topScene) throws Exception
    {
        Scene s = null;
        String sceneName;
        // A name in element 1 builds a new Scene, with element 2 as an optional options object
        // (null when missing). Without a name, the given topScene is cloned.
        if ((sceneName = action.optString(1, null)) != null) { // load scene from name and args
            s = new Scene(mActivity, this, sceneName, action.optJSONObject(2)); // e.g. options for ad hoc content
        } else {
            s = topScene.clone();
        }
        return s;
    }

    @Override
    public Object eval(JSONArray arr) {
        Object result = null;
        
        try {
            String cmd = arr.optString(0);
            
            if (cmd.startsWith("previous_app/")) {
                if (cmd.equals("previous_app/package_name"))  {
		            ComponentName comp = MiscHelper.getPreviousApp(mContext);
		            if (comp != null) {
		                result = comp.getPackageName();
		            }
            	} else if (cmd.equals("previous_app/component_name")) {
		            ComponentName comp = MiscHelper.getPreviousApp(mContext);
		            if (comp != null) {
		                result = comp.flattenToString();
		            }
            	}	
            } else {
            	result = new MiscHelper(mContext).eval(arr);
            }
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return result;
    }
}
