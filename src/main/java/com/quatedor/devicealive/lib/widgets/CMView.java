/*
 * Wraps an Android View as a scene content item driven by the JSON object mObj. postInit sets the
 * layer type, the touch, navigation-reveal, gesture and S Pen hover handlers, and the absolute
 * layout; updateProps then applies later changes such as visibility, animation, scale, alpha,
 * pivot and z-order. makeLayout picks base dimensions from display rotation, scene orientation and
 * the scene's own layout params, then scales fractional positions and sizes against them. The
 * class is its own GestureDetector listener, and flings and taps run arrays found under
 * "ongesture". mView must be assigned, as subclasses do in init, before postInit dereferences it.
 */
package com.quatedor.devicealive.lib.widgets;

import android.animation.Animator;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.samsung.spen.lib.input.SPenEventLibrary;
import com.samsung.spensdk.applistener.SPenHoverListener;
import com.quatedor.devicealive.lib.AnimatorUtils;
import com.quatedor.devicealive.lib.Config;
import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/** Base class for view-backed DAContent widgets.
 */
public class CMView extends DAContent implements GestureDetector.OnGestureListener {
	public static final String LOG_ID = "DAContent.View";

	public CMView() {
		Log.i(LOG_ID, "CMView()");
	}

	/**
	 * Widget view assigned by subclasses; updateProps skips all property handling while it is
	 * null.
	 */
	protected View mView;
	public View getView() {
		return mView;
	}

	protected Drawable mBgDrawable;

	protected GestureDetector mGestureScanner;

	/**
	 * Fallback size passed to makeLayout when the JSON lacks "w" or "h"; zero means the full base
	 * dimension.
	 */
	protected int mWidth;
	protected int mHeight;

	@Override
	protected void init() {
		super.init();
	}

	@Override
	public void postInit() {
		// optional explicit choice between hardware and software layer
		if (mObj.has("gpu_accel")) {
			if (mObj.optBoolean("gpu_accel", false)) mView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			else mView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Default listener only notifies the scene and returns false so the view still handles the
		// event itself; it is replaced below when "ongesture" exists.
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				mScene.onTouch();
				return false;
			}
		});

		try {
			if (mObj.optBoolean("trigger_on_reveal_navigation", false)) {
				mView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Fires only while the scene is active and the new flags show the
						// navigation bar no longer hidden, that is, once it has been revealed.
						if (mScene.isActive() && (visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==0) {
							try { doAction(mObj.get("action")); } catch (Exception e) { Log.i(LOG_ID, e.toString()); }
						}
					}
				});
			}
		} catch (Exception e) { e.printStackTrace(); }

		// Layout is built from mObj itself, with mWidth and mHeight as fallback size.
		mView.setLayoutParams(makeLayout(mObj, mWidth, mHeight));

		// ongesture
		try {
			if (mObj.has("ongesture")) {
				mGestureScanner = new GestureDetector(mView.getContext(), this);
				// Replaces the earlier touch listener, so only one is installed; returning the
				// detector's result lets onDown's true claim the event stream.
				mView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent me) {
						mScene.onTouch();
						return mGestureScanner!=null?mGestureScanner.onTouchEvent(me): false;
					}
				});
			}
		} catch (Exception e) { e.printStackTrace(); }

		// S Pen hover
		try {
			final JSONObject hover = mObj.optJSONObject("onhover");
			if (hover != null) {
				SPenEventLibrary mSPenEventLibrary = new SPenEventLibrary();
				mSPenEventLibrary.setSPenHoverListener(mView, new SPenHoverListener() {
					@Override
					public boolean onHover(View view, MotionEvent event) {
						try {
							if (mScene.isActive()) {
					            final int action = event.getActionMasked();
					            if (MotionEvent.ACTION_HOVER_ENTER == action) {
									if (hover.has("start")) doAction(hover.get("start"));
					            } else if (MotionEvent.ACTION_HOVER_EXIT == action) {
									if (hover.has("stop")) doAction(hover.get("stop"));
					            }								
							}
						} catch (Exception e) { e.printStackTrace(); }
						// Reports every hover event as handled, even when the scene is inactive or
						// no action is configured.
						return true;
					}

					@Override
					public void onHoverButtonDown(View view, MotionEvent event) {
						try {
							if (mScene.isActive() && hover.has("button_down")) doAction(hover.get("button_down"));
						} catch (Exception e) { e.printStackTrace(); }
					}
					
					@Override
					public void onHoverButtonUp(View view, MotionEvent event) {
						Log.i(LOG_ID, "onHoverButtonUp()");
						try {
							if (mScene.isActive() && hover.has("button_up")) doAction(hover.get("button_up"));
						} catch (Exception e) { e.printStackTrace(); }
					}
				});
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
	public void updateProps(JSONObject json) {
		Log.i(LOG_ID, "updateProps(): "+json.toString());
		super.updateProps(json);
		
		try {
			if (mView != null) {
				if (json.has("visible")) {
					boolean visible = mEval.boolValue(mEval.eval(json.opt("visible")));
					// Hiding a "video" widget first restores mBgDrawable as its background and
					// defers GONE to a runnable posted 1 ms later; other types change visibility
					// at once.
					if (mType.equals("video") && !visible) {
						mView.setBackgroundDrawable(mBgDrawable);
						mView.postDelayed(new Runnable() {
								public void run() {
									mView.setVisibility(View.GONE);
								}
						}, 1);
					} else {
						mView.setVisibility(visible?View.VISIBLE:View.GONE);
					}
				}
				// Processed after "visible", so when both keys are present this one decides;
				// INVISIBLE keeps the layout space that GONE gives up.
				if (json.has("invisible")) {
					boolean invisible = mEval.boolValue(mEval.eval(json.opt("invisible")));
					mView.setVisibility(invisible?View.INVISIBLE:View.VISIBLE);
				}
				if (json.has("relayout")) {
					mView.setLayoutParams(makeLayout(json.optJSONObject("relayout"), mWidth, mHeight));
				}
				if (json.has("animate")) {
					JSONObject animCmd = json.getJSONObject("animate");
					// Starts unless "autostart" is false; in that case the animator is prepared
					// here but no reference is kept.
					Animator anim = AnimatorUtils.prepareAnimation(mView, animCmd);					
					if (anim != null && animCmd.optBoolean("autostart", true))
						anim.start();
				}
				if (json.has("scale")) {
					// One factor for both axes; a non-numeric value falls back to 1.0.
					mView.setScaleX((float)json.optDouble("scale",1.0));
					mView.setScaleY((float)json.optDouble("scale",1.0));
				}
				if (json.has("alpha")) {
					mView.setAlpha((float)json.optDouble("alpha",1.0));
				}
				if (json.has("pivot")) {
					final String pivot = json.optString("pivot");
					// Before the first layout both sizes are 0 and every pivot would land at the
					// origin, so setting it is retried once from a runnable posted 1 ms later.
					if (mView.getWidth() == 0 && mView.getHeight() == 0) {
						Log.i(LOG_ID, "delaying pivot setting, we don't have dimensions yet");
						mView.postDelayed(new Runnable() {
							public void run() { setPivot(pivot); }
						}, 1);
					} else setPivot(pivot);
				}
				if (json.has("z-order")) {
					if (json.optString("z-order").equals("front"))
						mView.bringToFront();
				}
			}
		} catch (Exception e) { e.printStackTrace(); }

	}
	
	/**
	 * Pivot as fractions of the current size, e.g. 0.5 and 0.5 on a 200x100 view gives 100,50.
	 */
	void setPivot(float px, float py) {
		mView.setPivotX(mView.getWidth()*px); mView.setPivotY(mView.getHeight()*py);
	}
	/**
	 * Keywords match by substring; an empty string means top-left and text without keywords
	 * centers. On 200x100, "bottom right" gives 200,100 and "center" gives 100,50.
	 */
	void setPivot(String pivot) {
		if (pivot.equals("") || pivot.contains("left")) mView.setPivotX(0);
		else if (pivot.contains("right")) mView.setPivotX(mView.getWidth());
		else mView.setPivotX(mView.getWidth()/2.0f);
		if (pivot.equals("") || pivot.contains("top")) mView.setPivotY(0);
		else if (pivot.contains("bottom")) mView.setPivotY(mView.getHeight());
		else mView.setPivotY(mView.getHeight()/2.0f);
	}
	
	/**
	 * Affects only ImageView; the default is "none" without "w" and "h", "fit_center" otherwise,
	 * and only "fit_center" changes anything.
	 */
	public void setScaleType(View view, JSONObject json) {
		if (view instanceof ImageView) {
			ImageView iv = (ImageView)view;
			try {
				String scale = json.optString("scale", !json.has("w")&&!json.has("h")?"none":"fit_center");
				if (scale.equals("fit_center")) {
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setAdjustViewBounds(true);
				}
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Values from -0.5 to 1.5 are fractions of base, others raw pixels: with base 1080, 0.25 gives
	 * 270, 1 gives 1080, 200 gives 200. A missing key yields NaN, fails the range tests, and
	 * optInt returns 0.
	 */
	private int value(String key, JSONObject json, int base) {
		double x = json.optDouble(key);
		return (x!=Double.NaN && x<=1.5 && x>=-0.5) ? (int)(x*base) : json.optInt(key);
	}

	// Absolute layout: position from x & y, sizes relative to the display or scene when given as fractions
	protected ViewGroup.LayoutParams makeLayout(JSONObject relayout, int priw, int prih) {
		ViewGroup.LayoutParams params;

		ViewGroup.LayoutParams preserveParams = mScene.getLayoutParams();
        // Display sizes follow the current rotation, so at 90 or 270 degrees they are swapped back
        // to natural orientation.
        Display d = (mActivity.getWindowManager()).getDefaultDisplay();
		int rotation = d.getRotation();
		boolean onDefaultLandscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);

		int w = onDefaultLandscape?d.getHeight():d.getWidth(), h = onDefaultLandscape?d.getWidth():d.getHeight();
		// Swapped again when the scene's orientation differs from the configured native one;
		// positive scene layout params then override both.
		if (mScene.isLandscape() != Config.getBoolean("native_landscape")) {
			int tmp = w; w=h; h=tmp;
		}
		if (preserveParams != null && preserveParams.width>0 && preserveParams.height>0) { w= preserveParams.width; h = preserveParams.height; }

		String align = relayout.optString("align","");

		int x = value("x",relayout,w), y = value("y",relayout,h);
		// Without "w", the fallback width priw is used, or the full base width when priw is 0.
		int wid = relayout.has("w") ? value("w", relayout, w) : (priw==0 ? w : priw);
		int hgt = relayout.has("h") ? value("h", relayout, h) : (prih==0 ? h : prih);
		
		// x is an anchor: empty or "left" keeps it as the left edge, "right" subtracts the full
		// width, anything else centers, e.g. x=500, wid=200, "center" gives 400.
		if (!align.equals("") && !align.contains("left")) {
			if (align.contains("right")) x -= wid;
			else x -= wid/2;
		}
		if (!align.equals("") && !align.contains("top")) {
			if (align.contains("bottom")) y -= hgt;
			else y -= hgt/2;
		}

		params = new AbsoluteLayout.LayoutParams(wid, hgt, x, y);

		return params;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// GestureDetector delivers later fling and tap callbacks only when onDown returns true.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		JSONObject j = mObj.optJSONObject("ongesture");
		if (j != null) {
			JSONArray actions = null;
			float avx = Math.abs(velocityX), avy = Math.abs(velocityY);
			// Needs over 1000 px/s on either axis; the faster axis picks the direction, e.g.
			// vx=-1500, vy=300 selects "swipe_left". Slower flings or a missing specific array
			// fall back to "swipe".
			if (avx>1000 || avy>1000) {
				if (avx>avy) actions = j.optJSONArray(velocityX>0?"swipe_right":"swipe_left");
				else actions = j.optJSONArray(velocityY>0?"swipe_down":"swipe_up");
			}
			if (actions == null) actions = j.optJSONArray("swipe");
			if (actions != null) doAction(actions);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) { }

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) { }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		JSONObject j = mObj.optJSONObject("ongesture");
		if (j != null) {
			JSONArray actions = null;
			// "up" takes precedence; "touch" is used only when "up" is absent.
			actions = j.optJSONArray("up");
			if (actions == null) actions = j.optJSONArray("touch");
			if (actions != null) doAction(actions);
		}
		return true;
	}
}
