/*
 * Builds Android property animators for a view from a JSON description. prepareAnimation reads the
 * "v1" entry and passes it to the v1 overloads, which dispatch on the value's type. A JSON object
 * becomes one ObjectAnimator, and a JSON array becomes an AnimatorSet of recursively built
 * entries. Float endpoints can be scaled by view sizes through scaledFloatValue. Those sizes read
 * as 0 before layout, so results depend on when this is called.
 */
package com.quatedor.devicealive.lib;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.quatedor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnimatorUtils {

  public final static String LOG_ID = "AnimatorUtils";

  /**
   * Returns null when animProps is null or has no "v1" key, or when building throws; exceptions
   * are printed rather than propagated.
   */
  static public Animator prepareAnimation(View v, JSONObject animProps) {
    Animator result = null;
    try {
      if (animProps != null) {
        Object v1props = animProps.opt("v1");
        if (v1props != null) {
          result = AnimatorUtils.prepareAnimation_v1(v, v1props);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * Any value that is neither a JSONObject nor a JSONArray yields null.
   */
  static Animator prepareAnimation_v1(View v, Object props) throws Exception {
    if (props != null) {
      if (props instanceof JSONObject)
        return prepareAnimation_v1(v, (JSONObject)(props));
      else if (props instanceof JSONArray)
        return prepareAnimation_v1(v, (JSONArray)(props));
    }
    return null;
  }

  /**
   * Element 0 is the play mode and the rest are nested specs, so sets can nest inside sets. For
   * example, ["sequential", {...}, {...}] plays two animators one after the other, while any other
   * first string plays them together.
   */
  static Animator prepareAnimation_v1(View v, JSONArray props) throws Exception {
    AnimatorSet a = new AnimatorSet();
    ArrayList<Animator> animators = new ArrayList<Animator>();
    for (int i = 1; i < props.length(); ++i) {
      Animator an = prepareAnimation_v1(v, props.get(i));
      animators.add(an);
    }
    String play_type = props.getString(0);
    if (play_type.equals("sequential"))
      a.playSequentially(animators);
    else
      a.playTogether(animators);
    return a;
  }

  /**
   * Any "type" other than "int" (the default) builds a float animator, and "prop" defaults to
   * alpha. Without "start", the animator runs from the property's current value to "end". "end"
   * defaults to 255 for int animators and 1 for float ones.
   */
  static Animator prepareAnimation_v1(View v, JSONObject props) throws Exception {
    String type = props.optString("type", "int");
    ObjectAnimator a;
    if (type.equals("int")) {
      if (props.has("start")) {
        a = ObjectAnimator.ofInt(v, props.optString("prop", "alpha"),
            props.optInt("start", 0), props.optInt("end", 255));
      }
      else {
        a = ObjectAnimator.ofInt(v, props.optString("prop", "alpha"),
            props.optInt("end", 255));
      }
    }
    else {
      if (props.has("start")) {
        a = ObjectAnimator.ofFloat(v, props.optString("prop", "alpha"),
            scaledFloatValue(v, props, "start", 0f),
            scaledFloatValue(v, props, "end", 1f));
      }
      else {
        a = ObjectAnimator.ofFloat(v, props.optString("prop", "alpha"),
            scaledFloatValue(v, props, "end", 1f));
      }
    }
    // Defaults are 500 ms duration, no repeats, REVERSE repeat mode and no start delay.
    a.setDuration(props.optInt("duration", 500));
    a.setRepeatCount(props.optInt("repeat_count", 0));
    a.setRepeatMode(props.optInt("repeat_mode", ObjectAnimator.REVERSE));
    a.setStartDelay(props.optInt("start_delay", 0));
    String i = props.optString("interpolator");
    Interpolator interp = null;
    // An absent or unrecognized interpolator name leaves interp null, so the animator keeps its
    // default interpolator.
    if (i.equals("accel_decel"))
      interp = new AccelerateDecelerateInterpolator();
    else if (i.equals("bounce"))
      interp = new BounceInterpolator();
    else if (i.equals("accel"))
      interp = new AccelerateInterpolator();
    else if (i.equals("decel"))
      interp = new DecelerateInterpolator();
    else if (i.equals("linear"))
      interp = new LinearInterpolator();
    else if (i.equals("overshoot"))
      interp = new OvershootInterpolator();
    else if (i.equals("anticipate_overshoot"))
      interp = new AnticipateOvershootInterpolator();
    if (interp != null)
      a.setInterpolator(interp);
    return a;
  }

  /**
   * Multiplies the number at key (or def) by a size picked by "unit", and an unrecognized unit
   * leaves it unscaled. "width" and "height" walk up through View parents to the first non-zero
   * size, or else use the topmost View's size, which may be 0. For example, end 0.5 with unit
   * "width" on a 0-wide view whose parent is 400 px wide gives 200.
   */
  static float scaledFloatValue(View view, JSONObject props, String key, float def) {
    float result = (float)props.optDouble(key, def);
    String unit = props.optString("unit");
    if (unit.equals("width")) {
      View v = view;
      for (;;) {
        int w = v.getWidth();
        ViewParent vp = v.getParent();
        v = (vp instanceof View)? (View)vp : null;
        if (w != 0 || v == null) {
          Log.i(LOG_ID, "unit width = " + w);
          result *= w;
          break;
        }
      }
    }
    else if (unit.equals("height")) {
      View v = view;
      for (;;) {
        int h = v.getHeight();
        ViewParent p = v.getParent();
        v = (p instanceof View)? (View)p : null;
        if (h != 0 || v == null) {
          Log.i(LOG_ID, "unit height = " + h);
          result *= h;
          break;
        }
      }
    }
    else if (unit.equals("screen_width")) {
      // Unlike "width", this case ignores intermediate sizes and always multiplies by the topmost
      // View ancestor's width.
      View v = view;
      for (;;) {
        int w = v.getWidth();
        ViewParent p = v.getParent();
        v = (p instanceof View)? (View)p : null;
        if (v == null) {
          Log.i(LOG_ID, "unit width = " + w);
          result *= w;
          break;
        }
      }
    }
    else if (unit.equals("screen_height")) {
      // Like screen_width, this case always uses the topmost View ancestor's height.
      View v = view;
      for (;;) {
        int h = v.getHeight();
        ViewParent p = v.getParent();
        v = (p instanceof View)? (View)p : null;
        if (v == null) {
          Log.i(LOG_ID, "unit height = " + h);
          result *= h;
          break;
        }
      }
    }
    Log.i(LOG_ID, "scaledFloatValue(" + key + "): " + result + ", props = " + props.toString());
    return result;
  }
}
