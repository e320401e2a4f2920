/*
 * Builds an Android SeekBar that can carry a custom thumb image and a tinted track. It runs the
 * item's onchanged actions when the user drags it. On props updates it follows a linked video's
 * duration and position. The touch listener and updateProps share mTrackingTouch, so syncing
 * pauses while a finger is on the bar.
 */
package com.quatedor.devicealive.lib.widgets;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.devicealive.lib.PackageContainer;
import com.quatedor.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMSeekBar extends CMView {
	public static final String LOG_ID = "DAContent.SeekBar";
	
	//----///----///----///----///----///----///----
	// attributes
	private boolean mTrackingTouch;
	
	//----///----///----///----///----///----///----
	// properties
	private SeekBar mWidget;
	
	public CMSeekBar() {
		Log.i(LOG_ID, "CMSeekBar()");
	}
	
	@Override public SeekBar getView() {
		return mWidget;
	}
	
	@Override
	protected void init() {
		super.init();
		
		mWidget = new SeekBar(mActivity);
		
		try {
			Resources res = mActivity.getResources();
			
			try {
				if (mObj.has("thumb_img")) {
					// The thumb file name from the JSON is resolved through PackageContainer to a
					// path before it is decoded into a bitmap.
					mWidget.setThumb(new BitmapDrawable(res, 
						BitmapFactory.decodeFile(
							PackageContainer.resolveAssetPath(mObj.getString("thumb_img"))
						)
					));
				}
				if (mObj.has("track_color")){
					Drawable d = mWidget.getProgressDrawable();
					d.setColorFilter(mObj.optInt("track_color"), PorterDuff.Mode.MULTIPLY);
				}
			} catch (Exception e) {e.printStackTrace();}
			
			mWidget.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				 @Override public void onStartTrackingTouch(SeekBar sb) {
					 mTrackingTouch = true;
				 }
				 @Override public void onStopTrackingTouch(SeekBar sb) {
					 mTrackingTouch = false;
				 }
				 @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					 try {
						 Log.i(LOG_ID, "onProgressChanged(): " + sb.toString() + ", " + progress + ", " + fromUser);
						 // Progress changes are dropped entirely unless the owning scene reports
						 // itself active.
						 if (mScene.isActive()) {
							 // only fire onchanged by human intervention 
							 if (fromUser) {
								 // The setProgress calls from updateProps also arrive here, with
								 // fromUser false. This check keeps video syncing from re-running
								 // the onchanged actions.
								 if (mObj.has("onchanged")) {
									 JSONArray action = mObj.getJSONArray("onchanged");
									 doAction(action);
								 }
							 }
						 }
					 } catch (Exception e) {e.printStackTrace();}
				 }
			 }
			);
			
			mView = mWidget;
			
		} catch (Exception e) {e.printStackTrace();}
		
		super.init();
	}
	
	@Override public void updateProps(JSONObject props) {
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(props);
		
		try {
			if (mView != null && mView instanceof ProgressBar) {
				// During a drag the sync is skipped. Once the touch ends, the next update snaps
				// the bar back to the video's real position.
				if (!mTrackingTouch) {
					if (props.has("link")) {
						DAContent target = getObject(props.getString("link"));
						if (target instanceof CMVideo) {
							VideoView v = ((CMVideo)target).getView();
							((ProgressBar)mView).setMax(v.getDuration());
							((ProgressBar)mView).setProgress(v.getCurrentPosition());
						}
					}
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
}
