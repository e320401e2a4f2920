/*
 * Holds a value with no view. At init it seeds that value from the scene's default for its id, or
 * else from the item's own default key.
 */
package com.quatedor.devicealive.lib.widgets;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.util.Log;

import org.json.JSONObject;

public class CMVariable extends DAContent {
	public static final String LOG_ID = "DAContent.Variable";
	
	public CMVariable() {
		Log.i(LOG_ID, "CMVariable()");
	}
	
	@Override public void init() {
		super.init();
		
		try {
			String id = getId();
			Object o = null;
			if (id != null) {
				o = mScene.getDefault(id);
				if (o != null) {
					Log.i(LOG_ID, "default props: " + id + " = " + o);
				}
			}
			// A scene default takes priority. The JSON default is read only when none was found,
			// and with neither, setVar is not called.
			if (o == null) {
				if (mObj.has("default")) {
					o = mObj.get("default");
				}
			}
			if (o != null) {
				setVar(o);
			}
			
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override public void updateProps(JSONObject props) {
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(props);
	}
}
