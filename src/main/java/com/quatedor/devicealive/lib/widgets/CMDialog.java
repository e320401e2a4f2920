package com.quatedor.devicealive.lib.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An alert dialog that is created hidden and is shown or hidden through the "visible" property.
 */
public class CMDialog extends DAContent {
    public static final String LOG_ID = "DAContent.Dialog";

    protected AlertDialog mDialog;

    public CMDialog() {
        Log.i(LOG_ID, "CMDialog()");
    }

    public void init() {
        super.init();

        // set the title and message of the alert dialog, then add the configured buttons;
        // each button dismisses the dialog and runs its action
    	AlertDialog.Builder bldr = new AlertDialog.Builder(mActivity);
        mDialog = bldr.create();
        // The title defaults to an empty string.
        mDialog.setTitle(mObj.optString("title", ""));
        mDialog.setMessage(mObj.optString("message"));
        
        JSONArray buttons = mObj.optJSONArray("buttons");
        if (null != buttons) {
	        // An alert dialog keeps one button per type, so a later entry with the same type
	        // replaces an earlier one. The type defaults to positive and the label to "Close".
	        for (int i = 0; i < buttons.length(); i++) {
	            try {
	                final JSONObject button = buttons.getJSONObject(i);
	                mDialog.setButton(
	                	button.optInt("type", AlertDialog.BUTTON_POSITIVE),
	                	button.optString("label", "Close"),
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dlg, int which) {
	                        	try {
	                                // The dialog is dismissed before the action runs; an error in
	                                // the action is logged and does not reach the dialog.
	                                dlg.dismiss();
	                                doAction(button.optJSONArray("action"));
	                        	}
	                        	catch (Exception x) {
	                        		Log.e(LOG_ID, x.toString());
	                        	}
	                        }
	                    });
	            }
	            catch (Exception x) {
	                x.printStackTrace();
	            }
	        }
        }
    }

    public void updateProps(JSONObject props) {
        Log.i(LOG_ID, "updateProps()");
        super.updateProps(props);
        try {
    		if (mDialog != null) {
    			// When "visible" is absent, the current state is kept, so updating other props
    			// never toggles the dialog. hide() keeps the dialog so it can be shown again.
    			boolean wanted = props.optBoolean("visible", mDialog.isShowing());
    			boolean showing = mDialog.isShowing();
                Log.i(LOG_ID, "dialog: wanted = " + wanted + ", showing = " + showing);
                if (wanted && !showing) {
    	 	        mDialog.show();
    			}
                else if (!wanted && showing) {
    	 	        mDialog.hide();
    	        }
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
