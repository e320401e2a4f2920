/*
 * Builds a container widget from a JSON description and fills it with child content objects. init
 * picks the ViewGroup type from substrings of the "layout" string. It then builds the children
 * either at once or after a 1 ms post when the group starts hidden, and the widget becomes mView.
 * buildGroup creates each entry of "objects" through DAContent.create, adds the entry's view when
 * there is one, and records the entry by id in mIdMap. The inner scroll view turns vertical scroll
 * changes into the group's onscroll* actions, and updateProps can move it with a "scroller"
 * object.
 */
package com.quatedor.devicealive.lib.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMGroup extends CMView {
    public static final String LOG_ID = "DAContent.Group";

    protected ViewGroup mWidget;

    public CMGroup() {
        Log.i(LOG_ID, "CMGroup()");
    }

    protected void init() {
		super.init();
        try {
            String layout = mObj.optString("layout");
			// "linear" is checked before "scroll", so a layout string that contains both gives a
			// LinearLayout. "horiz" anywhere in the string picks horizontal orientation; otherwise
			// the layout is vertical.
			if (layout.contains("linear")) {
				mWidget = new LinearLayout(mActivity);
				((LinearLayout)mWidget).setOrientation(layout.contains("horiz") ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			}
			else if (layout.contains("scroll")) {
				if (layout.contains("horiz")) {
					mWidget = new HorizontalScrollView(mActivity);
				}
				else {
					// Only the vertical scroll uses MyScrollView, so scroll actions and "scroller"
					// props apply to it alone.
					mWidget = new MyScrollView(mActivity, this);
				}

				// The default "fade" keeps the platform defaults, and unrecognized values behave
				// the same way.
				String scrollType = mObj.optString("scrollbar", "fade");
            	if (scrollType.equals("none")) {
            		mWidget.setVerticalScrollBarEnabled(false);
    				mWidget.setHorizontalScrollBarEnabled(false);
            	}
            	else if (scrollType.equals("show")) {
                	mWidget.setScrollbarFadingEnabled(false);
                }
            	else if (scrollType.equals("fade")) {
            		// no-op
                }
			}
			else {
				mWidget = new AbsoluteLayout(mActivity);
			}

			if (mWidget != null) {
				// The group counts as hidden if "invisible" is true or "visible" is false. In that
				// case the children are built after a 1 ms post on the widget rather than inline.
				if (mObj.optBoolean("invisible", false) || !mObj.optBoolean("visible", true)) {
					final CMGroup group = this;
					mWidget.postDelayed(new Runnable() {
						@Override
						public void run() {
							group.buildGroup();
						}
					}, 1);
				}
				else {
					buildGroup();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		mView = mWidget;
    }

	public void updateProps(JSONObject props) {
		super.updateProps(props);
		try {
			if (props.has("scroller") && (mView instanceof MyScrollView)) {
				((MyScrollView)mView).setScrollerProps(props.getJSONObject("scroller"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	void buildGroup() {
        JSONArray objects = mObj.optJSONArray("objects");
        if (null != objects) {
            // Each call replaces the map; with no "objects" array, any earlier map is kept.
            mIdMap = new HashMap<String, DAContent>();
	        for (int i = 0; i < objects.length(); i++) {
	            try {
	                // A child that fails is logged and skipped, and the loop moves on to the next
	                // entry.
	                DAContent c = DAContent.create(mActivity, mController, mScene, this, objects.getJSONObject(i));
            		c.setParent(this);
            		if (c instanceof CMView) {
                		View v = ((CMView)c).getView();
                		if (v != null) {
                            Log.i(LOG_ID, "added view: " + v);
                			mWidget.addView(v);
                		}
        		        else {
        	                Log.i(LOG_ID, "group child no view: " + c);
        		        }
            		}
            		else {
        	            Log.i(LOG_ID, "c != CMView");
            		}

		            String id = c.getId();
	            	if ((id != null) && (c != null )) {
	            		// When two children share an id, the later one is kept.
	            		mIdMap.put(id, c);
	                    Log.i(LOG_ID, "added object: " + id + " = " + c);
	            	}
	            	else {
	                    Log.i(LOG_ID, "added object: " + (id == null ? "null" : id) + " = " + (c == null ? "null" : c));
	            	}
	            }
	            catch (Exception x) {
	                Log.i(LOG_ID, x.toString());
	                x.printStackTrace();
	            }
	        }
        }
        Log.i(LOG_ID, "buildGroup: mIdMap = " + mIdMap.toString());
	}

    public class MyScrollView extends ScrollView {

    	CMView obj;

        public MyScrollView(Context context, CMView obj) {
        	super(context);
			this.obj = obj;
		}

		public void onScrollChanged(int l, int t, int oldl, int oldt) {
        	if (t != oldt) {
				View v = getChildAt(0);
				if (v != null) {
					// The top is checked first, then the bottom, where the viewport height plus
					// the offset equals the content height (for example 800 + 1200 = 2000).
					// Direction actions fire only when neither case matches.
					if (t == 0) {
						if (obj.mObj.has("onscrolltop")) {
							obj.doAction(obj.mObj.optJSONArray("onscrolltop"));
						}
					}
					else if (getHeight() + t == v.getHeight()) {
						if (obj.mObj.has("onscrollbottom")) {
							obj.doAction(obj.mObj.optJSONArray("onscrollbottom"));
						}
					}
					else if (t > oldt) {
						if (obj.mObj.has("onscrolldown")) {
							obj.doAction(obj.mObj.optJSONArray("onscrolldown"));
						}
					}
					else if (t < oldt) {
						if (obj.mObj.has("onscrollup")) {
							obj.doAction(obj.mObj.optJSONArray("onscrollup"));
						}
					}
				}
        	}
        }

		public void setScrollerProps(JSONObject p) {
			if (p.has("position")) {
				int pos = p.optInt("position", 0);
				if (p.optBoolean("animated", false)) {
					smoothScrollTo(0, pos);
				}
				else {
					scrollTo(0, pos);
				}
			}
		}
    }
}
