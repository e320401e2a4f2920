/*
 * Copies entries one level deep between an org.json JSONObject and a Map, in either direction. The
 * to* methods start from an empty target and call the matching merge* method, which writes into
 * the caller's target and replaces any key already there.
 */
package com.quatedor.devicealive.lib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Utils {

    public static Map<String, Object> toMap(JSONObject obj) {
		return mergeMap(obj, new HashMap<String, Object>());
	}

    public static Map<String, Object> mergeMap(JSONObject obj, Map<String, Object> map) {
    	Iterator<String> keys = obj.keys();
    	while (keys.hasNext()) {
    		String key = keys.next();
    		map.put(key, obj.opt(key));
    	}
    	return map;
	}

	public static JSONObject toJSON(Map<String, Object> props) {
		return mergeJSON(props, new JSONObject());
	}

	public static JSONObject mergeJSON(Map<String, Object> props, JSONObject obj) {
    	if (null != props) {
			try {
				Set<String> keys = props.keySet();
				for (String key : keys) {
					try {
						// A failing put skips only that key, and the remaining entries are still
						// copied.
						obj.put(key, props.get(key));
					}
					catch (Exception x1) {
					}
				}
			}
			catch (Exception x) {
			}
		}
		return obj;
	}
}
