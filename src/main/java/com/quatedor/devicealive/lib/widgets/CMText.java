/*
 * Builds a TextView styled from the item's JSON: label, font size, color, background color or
 * image, and typeface. On props updates it can show a linked video's duration, position or
 * remaining time as mm:ss, or a new label. setVar lets other content replace the displayed text.
 */
package com.quatedor.devicealive.lib.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;
import android.widget.VideoView;

import com.welvatro.lib.TypefaceManager;
import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.devicealive.lib.PackageContainer;
import com.quatedor.util.Log;

import java.util.Formatter;

import org.json.JSONObject;

public class CMText extends CMView {
	public static final String LOG_ID = "DAContent.Text";
	
	//----///----///----///----///----///----///----
	// properties
	private TextView mWidget;
	
	public CMText() {
		Log.i(LOG_ID, "CMText()");
	}
	
	@Override
	protected void init() {
		super.init();
		
		mWidget = new TextView(mActivity);
		
		try {
			Resources res = mActivity.getResources();
			
			String label = mObj.optString("label", "");
			mWidget.setText(label);
			// Without font_size the text uses 24, which setTextSize(float) treats as scaled
			// pixels.
			double size = mObj.optDouble("font_size", 24);
			mWidget.setTextSize((float)size);
			mWidget.setTextColor(mObj.optInt("font_color", Color.BLACK));
			mWidget.setBackgroundColor(mObj.optInt("bg_color", Color.TRANSPARENT));
			
			// img_normal takes precedence over img. If neither key exists the value is null and no
			// background image is applied.
			final String normalImg = mObj.optString("img_normal", mObj.optString("img", null));
			if (normalImg != null) {
				Bitmap bi = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normalImg));
				if (bi != null) {
					BitmapDrawable d = new BitmapDrawable(res, bi);
					mWidget.setBackgroundDrawable(d);
					// A decoded image also stores its pixel width and height in mWidth and
					// mHeight.
					mWidth = bi.getWidth();
					mHeight = bi.getHeight();
				}
			}
			
			try {
				// The font lookup sits in its own try, so a typeface failure still lets mView be
				// assigned.
				Typeface tf = TypefaceManager.inst.getTypeface(mObj.opt("font"));
				if (tf != null) {
					mWidget.setTypeface(tf);
				}
			} catch (Exception e) {e.printStackTrace();}
					
			mView = mWidget;
			
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override public void updateProps(JSONObject props) {
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(props);
		
		try {
			if (props.has("link")) {
				// Here link is an object. Its key picks what to show and its value names the
				// video. Only the first present key of duration, position, remaining is used.
				JSONObject l = props.getJSONObject("link");
				
				if (l.has("duration")) {
					DAContent target = getObject(l.getString("duration"));
					if (target instanceof CMVideo) {
						VideoView v = ((CMVideo)target).getView();
						// Milliseconds are truncated to whole seconds: 125000 ms gives t=125, m=2,
						// s=5 and "02:05". Minutes never roll into hours, so 3725 s shows "62:05".
						int t = v.getDuration()/1000;
						int m = t/60;
						int s = t%60;
						Formatter f = (new Formatter()).format("%02d:%02d", m, s);
						mWidget.setText(f.toString());
					}
				} else if (l.has("position")) {
					DAContent target = getObject(l.getString("position"));
					if (target instanceof CMVideo) {
						VideoView v = ((CMVideo)target).getView();
						int t = v.getCurrentPosition()/1000;
						int m = t/60;
						int s = t%60;
						Formatter f = (new Formatter()).format("%02d:%02d", m, s);
						mWidget.setText(f.toString());
					}
				} else if (l.has("remaining")) {
					DAContent target = getObject(l.getString("remaining"));
					if (target instanceof CMVideo) {
						VideoView v = ((CMVideo)target).getView();
						// Duration 90000 and position 30500 give 59500/1000 = 59 s, which shows as
						// "00:59".
						int t = (v.getDuration() - v.getCurrentPosition())/1000;
						int m = t/60;
						int s = t%60;
						Formatter f = (new Formatter()).format("%02d:%02d", m, s);
						mWidget.setText(f.toString());
					}
				}
			}
			
			// The label is applied after the link text, so when both arrive in one update the
			// label wins.
			if (props.has("label")){
				mWidget.setText(props.getString("label"));
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Any value is shown through its toString form.
	 */
	@Override public void setVar(Object value) {
		try {
			mWidget.setText(value.toString());
		} catch (Exception e) {e.printStackTrace();}
	}

}
