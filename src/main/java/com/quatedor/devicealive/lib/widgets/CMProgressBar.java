/*
 * Builds a horizontal Android ProgressBar for a content item and tints its progress drawable from
 * the item's JSON. On each props update it copies a linked video's duration and current position
 * into the bar's max and progress.
 */
package com.quatedor.devicealive.lib.widgets;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.util.Log;

import org.json.JSONObject;

public class CMProgressBar extends CMView {
	public static final String LOG_ID = "DAContent.ProgressBar";
	
	//----///----///----///----///----///----///----
	// properties
	private ProgressBar mWidget;
	
	public CMProgressBar() {
		Log.i(LOG_ID, "CMProgressBar()");
	}
	
	@Override public ProgressBar getView() {
		return mWidget;
	}
	
	@Override
	protected void init() {
		super.init();
		
		// The horizontal style attribute gives a determinate bar, so setMax and setProgress have a
		// visible effect.
		mWidget = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
		
		try {
			mActivity.getResources();
			
			try {
				if (mObj.has("track_color")){
					Drawable d = mWidget.getProgressDrawable();
					// MULTIPLY scales the drawable's existing colors by track_color, so the
					// original shading is kept under the tint.
					d.setColorFilter(mObj.optInt("track_color"), PorterDuff.Mode.MULTIPLY);
				}
			} catch (Exception e) {e.printStackTrace();}
					
			mView = mWidget;
			
		} catch (Exception e) {e.printStackTrace();}
		
		super.init();
	}
	
	@Override public void updateProps(JSONObject props) {
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(props);
		
		try {
			if (mView != null && mView instanceof ProgressBar) {
				if (props.has("link")) {
					// Here "link" is a plain string id. The bar uses the video's millisecond
					// scale: max 90000 with progress 45000 draws half full.
					DAContent target = getObject(props.getString("link"));
					if (target instanceof CMVideo) {
						VideoView v = ((CMVideo)target).getView();
						((ProgressBar)mView).setMax(v.getDuration());
						((ProgressBar)mView).setProgress(v.getCurrentPosition());
					}
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
}
