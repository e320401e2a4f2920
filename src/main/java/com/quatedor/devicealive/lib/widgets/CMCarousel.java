package com.quatedor.devicealive.lib.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.devicealive.lib.HorizontalCarouselListView;
import com.quatedor.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * A horizontal scrolling list whose items are child contents built from the "objects" array.
 */
public class CMCarousel extends CMView {
    public static final String LOG_ID = "DAContent.Carousel";

    private HorizontalCarouselListView mWidget;

    public CMCarousel() {
        Log.i(LOG_ID, "CMCarousel()");
    }

    protected void init() {
		super.init();
    	try {
    	    mWidget = new HorizontalCarouselListView(mActivity);
    	    mWidget.setPadding(mObj.optInt("padding", 0));
    	    mWidget.setAutoscrollPeriod(mObj.optInt("autoscroll_period", 25));
    	    mWidget.setAutoscrollDelay(mObj.optInt("autoscroll_delay", 3000));

    	    if (mWidget != null) {
		        JSONArray objects = mObj.optJSONArray("objects");
		        if (null != objects) {
	                mIdMap = new HashMap<String, DAContent>();
	                final ArrayList<DAContent> children = new ArrayList<DAContent>();
			        // A child that fails to build is logged and skipped, so positions count only
			        // the children that were built. Children without an id are still listed but
			        // cannot be found through mIdMap.
			        for (int i = 0; i < objects.length(); i++) {
			            try {
			                DAContent c = DAContent.create(mActivity, mController, mScene, this, objects.getJSONObject(i));
			                children.add(c);
		            		String id = c.getId();
			            	if ((id != null) && (c != null )) {
			            		mIdMap.put(id, c);
			            	}
			            }
			            catch (Exception x) {
			                Log.i(LOG_ID, x.toString());
			                x.printStackTrace();
			            }
			        }

			        BaseAdapter adapter = new BaseAdapter() {
						@Override
						public int getCount() {
							return children.size();
						}
						@Override
						public Object getItem(int position) {
							return children.get(position);
						}
						@Override
						public long getItemId(int position) {
							return 0;
						}
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							DAContent x = children.get(position);
							// Only CMView children supply a view; other content yields null here.
							return (x instanceof CMView) ? ((CMView) x).getView() : null;
						}
			        };
			        mWidget.setAdapter(adapter);
		        }
    	    }
            // mView is set even when there is no "objects" array, giving an empty list.
            mView = mWidget;
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
		super.init();
    }
}
