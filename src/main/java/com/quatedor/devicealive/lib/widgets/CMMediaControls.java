/*
 * Provides a playback control bar for the video element named in the JSON "target". init creates
 * an empty placeholder View as mView, plus a MediaController. If the target resolves to a CMVideo,
 * init attaches the controller to that video and anchors it to the placeholder. updateProps then
 * shows, hides or toggles the controller; when several flags are set, "show" wins over "hide" and
 * "toggle". destroy hides the controller.
 */
package com.quatedor.devicealive.lib.widgets;

import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.util.Log;

import org.json.JSONObject;

public class CMMediaControls extends CMView {
    public static final String LOG_ID = "DAContent.MediaControls";

    private View mWidget;
    private MediaController mMediaController;

    public CMMediaControls() {
        Log.i(LOG_ID, "CMMediaControls()");
    }

    @Override
    public void destroy() {
    	super.destroy();

    	if (null != mMediaController) {
        	mMediaController.hide();
    	}
    }

    protected void init() {
		super.init();
    	try {
			mWidget = new View(mActivity);
	        mMediaController = new MediaController(mActivity);
    		if (mObj.has("target")) {
                try {
                	// A target that is not a CMVideo leaves the controller unattached, and lookup
                	// errors are only printed.
                	DAContent target = getObject(mObj.getString("target"));
                	if (target instanceof CMVideo) {
                		final VideoView v = ((CMVideo)target).getView();
                		Runnable r = new Runnable() {
                			public void run() {
                		        Log.i(LOG_ID, "attaching video_controls");
				        		mMediaController.setMediaPlayer(v);
				        		mMediaController.setAnchorView(mWidget);
                			}
                		};
    		    		// The Runnable runs at once on the calling thread; it is not posted.
    		    		r.run();
                	}
                }
                catch (Exception x) {
            		x.printStackTrace();
                }
    		}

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
			if (props.optBoolean("show")) {
				mMediaController.show();
			}
			else if (props.optBoolean("hide")) {
				mMediaController.hide();
			}
			else if (props.optBoolean("toggle")) {
				if (mMediaController.isShowing()) {
					mMediaController.hide();
				}
				else {
					mMediaController.show();
				}
			}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
