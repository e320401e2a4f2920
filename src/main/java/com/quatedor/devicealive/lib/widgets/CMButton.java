package com.quatedor.devicealive.lib.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.quatedor.devicealive.lib.PackageContainer;
import com.quatedor.util.Log;

/**
 * Builds one of three widgets from the JSON object: a text Button when "label" is present,
 * otherwise a RadioButton when "radio_group" is present, otherwise an ImageButton. "label" takes
 * priority over "radio_group".
 */
public class CMButton extends CMView {
    public static final String LOG_ID = "DAContent.Button";

    public CMButton() {
        Log.i(LOG_ID, "CMButton()");
    }

    protected void init() {
		super.init();
        Resources res = mActivity.getResources();

    	try {
            String label = mObj.optString("label", null);
            String radio_group = mObj.optString("radio_group", null);
    		if (label != null) {
                Button view = new Button(mActivity);
        		view.setText(label);
        		double size = mObj.optDouble("font_size", 24);
                view.setTextSize((float)size);
        		view.setTextColor(mObj.optInt("font_color", Color.BLACK));

                view.setBackgroundColor(mObj.optInt("bg_color", Color.TRANSPARENT));
                
                // "img_normal" falls back to "img"; with neither, the button keeps only its color
                // background.
                String normalImg = mObj.optString("img_normal", mObj.optString("img", null));

                if (normalImg != null) {
            		Bitmap bi = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normalImg));
            		// decodeFile returns null for an unreadable or non-image file. In that case no
            		// image is set and mWidth/mHeight are left as they were.
            		if (bi != null) {
                		BitmapDrawable d = new BitmapDrawable(res, bi);
                        view.setBackgroundDrawable(d);
                        // The widget size becomes the bitmap's pixel size.
                        mWidth = bi.getWidth();
                        mHeight = bi.getHeight();
            		}
                }
                mView = view;
    		}
            else if (radio_group != null) {
        		RadioButton view = new RadioButton(mActivity);

        		view.setBackgroundColor(Color.TRANSPARENT); 

                String normalImg = mObj.optString("img_normal", mObj.optString("img", null));
                String pressedImg = mObj.optString("img_selected", null);

                if (normalImg != null) {

	        		Bitmap bi = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normalImg));
	        		Bitmap pbi = null;
	                if (pressedImg != null)
	            		pbi = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(pressedImg));
	        		
	        		if (bi != null) {

            			// The selected image shows while checked and the normal one otherwise. The
            			// negated attribute matches the unchecked state, and the first matching
            			// entry wins.
            			if (pbi != null) {
                            StateListDrawable sld = new StateListDrawable();
                            int stateChecked = android.R.attr.state_checked;
                    		BitmapDrawable bd = new BitmapDrawable(res, bi);
                    		BitmapDrawable pbd = new BitmapDrawable(res, pbi);
                    		sld.addState(new int[] {stateChecked}, pbd);
                    		sld.addState(new int[] {-stateChecked}, bd);

                            view.setButtonDrawable(sld);
            			}
            			else {
                    		BitmapDrawable d = new BitmapDrawable(res, bi);
                            view.setButtonDrawable(d);
                		}
                        mWidth = bi.getWidth();
                        mHeight = bi.getHeight();
	        		}
                }
                else {
                    view.setBackgroundColor(Color.TRANSPARENT); 
                    view.setBackgroundDrawable(null);
                }
       	        setScaleType(view, mObj);
       	        
                // Without a parent the radio joins no group and starts unchecked. Otherwise the
                // group's answer decides its initial checked state.
                if (mParent != null) {
	       	        boolean selected = mParent.addObjectToRadioGroup(radio_group, this);
	       	        Log.i(LOG_ID, "selected = " + selected);
	       	        view.setChecked(selected);
                }
                mView = view;
    		}
            else {
                ImageButton view = new ImageButton(mActivity);
                
                String normalImg = mObj.optString("img_normal", mObj.optString("img", null));
                // Image buttons read "img_pressed", while radios read "img_selected".
                String pressedImg = mObj.optString("img_pressed", null);

                if (normalImg != null) {

	        		Bitmap bi = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normalImg));
	        		Bitmap pbi = null;
	                if (pressedImg != null)
	            		pbi = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(pressedImg));
	        		
	        		if (bi != null) {

            			if (pbi != null) {
                            StateListDrawable sld = new StateListDrawable();
                            int statePressed = android.R.attr.state_pressed;
                    		BitmapDrawable bd = new BitmapDrawable(res, bi);
                    		BitmapDrawable pbd = new BitmapDrawable(res, pbi);
                    		sld.addState(new int[] {statePressed}, pbd);
                    		sld.addState(new int[] {-statePressed}, bd);

                            view.setImageDrawable(sld);
            			}
            			else {
                    		BitmapDrawable d = new BitmapDrawable(res, bi);
                            view.setImageDrawable(d);
                		}

	        			mWidth = bi.getWidth();
	        			mHeight = bi.getHeight();
	                    // The background is cleared only when the normal image decoded.
	                    view.setBackgroundColor(Color.TRANSPARENT);
	        		}
               }
               else {
                   view.setBackgroundColor(Color.TRANSPARENT); 
                   view.setBackgroundDrawable(null);
               }

       	        setScaleType(view, mObj);

                mView = view;
    		}

            if (mView != null) {
	        	mView.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        	    	try {
	        	    		// The group is cleared before this radio is checked, so only one stays
	        	    		// checked. If clearing fails, the radio is still checked.
	        	    		if (v instanceof android.widget.RadioButton) {
	        			    	try {
									mParent.clearRadioGroup(mObj.getString("radio_group"));
								} catch (Exception e) {
								}
	   		        	    	((RadioButton)v).setChecked(true);
	        	    		}
	        	    		// A disabled radio still changes the selection but runs no action.
	        	    		if (!mDisabled) {
	        	    			Log.i(LOG_ID, "You clicked the button " + mObj.toString());
	        	    			// get() throws when "action" is absent; the exception is caught
	        	    			// and logged below.
	        	    			doAction(mObj.get("action"));
	        	    		}
	        	    		else {
	        	    			Log.i(LOG_ID, "clicked, disabled: " + mObj.toString());
	        	    		}
	        	    	} catch (Exception e) {
	                		Log.i(LOG_ID, e.toString());
	        	    	}
	        	    }
	        	});
            }
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
