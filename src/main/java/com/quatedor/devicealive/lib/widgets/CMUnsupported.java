/*
 * Content object with no view or behavior of its own beyond DAContent; it only logs its
 * construction.
 */
package com.quatedor.devicealive.lib.widgets;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.util.Log;

// unsupported items
public class CMUnsupported extends DAContent {
	public static final String LOG_ID = "DAContent.Unsupported";
	
	public CMUnsupported(){
		Log.i(LOG_ID, "CMUnsupported(): ");
	}
}
