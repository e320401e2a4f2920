package com.quatedor.devicealive.lib.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import com.quatedor.devicealive.lib.PackageContainer;
import com.quatedor.util.Log;

import org.json.JSONObject;

public class CMImage extends CMView {
    public static final String LOG_ID = "DAContent.Image";

    private ImageView mWidget;

    public CMImage() {
        Log.i(LOG_ID, "CMImage()");
    }

    /**
     * Starts without an image; the picture is set later through the "file" property.
     */
    protected void init() {
    	super.init();
    	mWidget = new ImageView(mActivity);
    	try {
    		mWidget.setBackgroundColor(mObj.optInt("bg_color", Color.TRANSPARENT)); 
	        setScaleType(mWidget, mObj);
	        mView = mWidget;
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public void updateProps(JSONObject props) {
        Log.i(LOG_ID, "updateProps()");
        super.updateProps(props);
        try {
        	// If decoding fails, the image is cleared, the error is printed and mWidth/mHeight
        	// keep their previous values.
        	if (props.has("file")) {
	    		try {
                    Bitmap bi = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(props.getString("file")));
                    mWidget.setImageBitmap(bi);
                    mWidget.setBackgroundColor(Color.TRANSPARENT);

                    mWidth = bi.getWidth();
                    mHeight = bi.getHeight();
	    		}
	    		catch (Exception x) {
	        		x.printStackTrace();
	    		}
        	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
