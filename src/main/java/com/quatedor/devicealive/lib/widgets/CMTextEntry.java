/*
 * Builds a single-line EditText styled from the item's JSON with an optional hint, font size,
 * colors and background image. getVar and setVar read and replace the typed text as a string.
 */
package com.quatedor.devicealive.lib.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;

import com.quatedor.devicealive.lib.PackageContainer;
import com.quatedor.util.Log;

public class CMTextEntry extends CMView {
	public static final String LOG_ID = "DAContent.TextEntry";
	
	//----///----///----///----///----///----///----
	// properties
	private EditText mWidget;
	
	public CMTextEntry() {
		Log.i(LOG_ID, "CMTextEntry()");
	}
	
	@Override
	protected void init() {
		super.init();
		
		mWidget = new EditText(mActivity);
		
    	Resources res = mActivity.getResources();
    	
		try {
			String hint = mObj.optString("hint", null);
			if (hint != null) {
				mWidget.setHint(hint);
			}
			// Restricts input to one line of text.
			mWidget.setSingleLine(true);
			double size = mObj.optDouble("font_size", 24);
			mWidget.setTextSize((float)size);
			mWidget.setTextColor(mObj.optInt("font_color", Color.BLACK));
			mWidget.setBackgroundColor(mObj.optInt("bg_color", Color.TRANSPARENT));
			
			// img_normal takes precedence over img. If an image decodes, its pixel size is stored
			// in mWidth and mHeight.
			final String normalImg = mObj.optString("img_normal", mObj.optString("img", null));
			if (normalImg != null) {
				Bitmap bi = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normalImg));
				if (bi != null) {
					BitmapDrawable d = new BitmapDrawable(res, bi);
					mWidget.setBackgroundDrawable(d);
					mWidth = bi.getWidth();
					mHeight = bi.getHeight();
				}
			}
			
			mView = mWidget;
			
		} catch (Exception e) {e.printStackTrace();}
		
		super.init();
	}
	
	/**
	 * subtype is ignored; the current text is always returned as a String.
	 */
	@Override public Object getVar(String subtype) {
		return mWidget.getText().toString();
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
