/*
 * Builds a WebView content item: init creates the WebView, configures it from mObj flags, installs
 * page and chrome clients plus a JavaScript object named "_bridge_", and finally assigns it to
 * mView so CMView's postInit and updateProps act on it. Finished page loads run the
 * "on_page_finished" handler, script prompt() calls open a native dialog, and pages run scene
 * actions by passing a JSON array string to _bridge_.action. getVar and setVar expose the current
 * URL, and updateProps adds url, file and back commands on top of the base properties.
 */
package com.quatedor.devicealive.lib.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.devicealive.lib.PackageContainer;
import com.quatedor.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMWebView extends CMView {
	public static final String LOG_ID = "DAContent.WebView";

	private WebView mWidget;
	public CMWebView() {
		Log.i(LOG_ID, "new");
	}

	@Override
	protected void init() {
		super.init();

		mWidget = new WebView(mActivity);
		Log.i(LOG_ID, "adding webview...");
		// Cache clearing is on unless "clear_cache" is false.
		if (mObj.optBoolean("clear_cache",true)) mWidget.clearCache(true);

		mWidget.getSettings().setJavaScriptEnabled(mObj.optBoolean("javascript_enabled", true));
		mWidget.setWebViewClient(new DAWebViewClient(this));
		mWidget.setWebChromeClient(new DAWebChromeClient(this));
		mWidget.addJavascriptInterface(new JavaScriptBridge(this), "_bridge_");
		
		mWidget.getSettings().setBuiltInZoomControls(mObj.optBoolean("zoom_controls", false));
		mWidget.getSettings().setDomStorageEnabled(mObj.optBoolean("dom_storage_enabled", true));
		
		mWidget.setInitialScale(mObj.optInt("initial_scale", 0));	// 0 keeps the WebView's default scale
		mWidget.getSettings().setMediaPlaybackRequiresUserGesture(mObj.optBoolean("no_autoplay", false));
		// Both settings read "allow_file_access" with different defaults: when absent, universal
		// access from file URLs is off while plain file access is on.
		mWidget.getSettings().setAllowUniversalAccessFromFileURLs(mObj.optBoolean("allow_file_access", false));
		mWidget.getSettings().setAllowFileAccess(mObj.optBoolean("allow_file_access", true));
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.i(LOG_ID, "***WEBVIEW DEBUG ACTIVE***");
        	// Static setting, so it applies to every WebView in the process; only available from
        	// KitKat on.
        	WebView.setWebContentsDebuggingEnabled(mObj.optBoolean("debug", false));
        }

		// Assigned last, after all configuration.
		mView = mWidget;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		if (mWidget != null) mWidget.destroy();
	}

	@Override
	public Object getVar(String var) {
		// Ignores the variable name and always returns the current URL.
		return mWidget.getUrl();
	}

	@Override
	public void setVar(Object value) {
		try {
			// Loads the value's string form as a URL; failures are only logged.
			mWidget.loadUrl(value.toString());
		} catch (Exception e) { e.printStackTrace(); }
	}

	public class DAWebViewClient extends WebViewClient {
		CMWebView mParent;
		DAWebViewClient(CMWebView parent) {
			Log.i(LOG_ID, "new DAWebViewClient()");
			mParent = parent;
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(LOG_ID, "** webviewclient: shouldOverrideUrlLoading: "+url);
			// Returning false lets the WebView load the link itself.
			return false;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(LOG_ID, "** webviewclient: onPageFinished: "+url);
			// Runs the "on_page_finished" handler on every completed load, including each
			// navigation.
			doAction(mParent.getEventHandler("on_page_finished"));
		}
	}
	public class DAWebChromeClient extends WebChromeClient {
		CMWebView mParent;
		/**
		 * Hold the single pending prompt; a new prompt overwrites both.
		 */
		JsPromptResult mResult;
		AlertDialog mDialog;
		DAWebChromeClient(CMWebView parent) {
			Log.i(LOG_ID, "new DAWebChromeClient()");
			mParent = parent;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.i(LOG_ID, "** webchrome: "+consoleMessage.sourceId()+":"+consoleMessage.lineNumber()+" "+consoleMessage.message());
			// Marks the message handled after logging it.
			return true;
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, final String message, final String defaultValue, JsPromptResult result) {
			Log.i(LOG_ID, "** webchrome: onJsPrompt: "+url+", "+message+", "+defaultValue);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			LinearLayout l = new LinearLayout(mActivity); l.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(mActivity); tv.setText(message); tv.setTextSize(24);
			l.addView(tv);
			final EditText e = new EditText(mActivity); e.setSingleLine(true); e.setText(defaultValue);
			l.addView(e);			
			builder.setView(l).
				setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						try {
							dlg.dismiss();
							mDialog = null;
							// OK returns the typed text; Cancel returns defaultValue instead of
							// cancelling, so the page's prompt() gets the default.
							mResult.confirm(e.getText().toString());
							mResult = null;
						} catch (Exception ex) { }
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						try {
							dlg.dismiss();
							mDialog = null;
							mResult.confirm(defaultValue);
							mResult = null;
						} catch (Exception ex) { }
					}
				});
			
			// Registered on each prompt; if the WebView detaches, the pending result is cancelled
			// and the dialog closed so the page's prompt() does not stay waiting.
			view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) { }
				@Override
				public void onViewDetachedFromWindow(View v) {
					if (mResult != null) { mResult.cancel(); mResult = null; }
					if (mDialog != null) { mDialog.dismiss(); mDialog = null; }
				}
			});
			
			mResult = result;
			mDialog = builder.create();
			mDialog.show();
			// True tells the WebView the prompt is handled here and mResult will be completed
			// later.
			return true;
		}
	}
	public class JavaScriptBridge {
		DAContent mParent;
		JavaScriptBridge(DAContent parent) {
			Log.i(LOG_ID, "new JavaScriptBridge()");
			mParent = parent; 
		}
		public String toString() { Log.i(LOG_ID, "JSBridge: toString()"); return "JsBridge"; }
		public void xx() { Log.i(LOG_ID, "JSBridge: xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"); }
		/**
		 * Only this method carries the annotation; on newer targets only annotated methods are
		 * reachable from page scripts.
		 */
		@JavascriptInterface
		public void action(final String str) {
			Log.i(LOG_ID, "JSBridge: call(string): "+str);
			try {
				final JSONArray arr = new JSONArray(str);
				// Bridge calls arrive on a WebView background thread, so the parsed array is
				// posted to mController 1 ms later and doAction runs there; malformed JSON is
				// caught and logged.
				if (arr != null) mParent.mController.postDelayed(new Runnable() { public void run() { Log.i(LOG_ID, "JSBridge: action: "+arr); mParent.doAction(arr); } }, 1 );
				else Log.i(LOG_ID, "JSBridge: arr = null");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void _action(Object obj) {
			Log.i(LOG_ID, "JSBridge: call(object)!");
			Log.i(LOG_ID, "JSBridge: call(object): "+obj);
		}
	}
	
	@Override
	public void updateProps(JSONObject json) {
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(json);
		
		try {
			// "url" loads before "file", so when both are present the file load follows.
			if (json.has("url")) mWidget.loadUrl(json.optString("url",null));
			if (json.has("file")) mWidget.loadUrl("file://"+PackageContainer.resolveAssetPath(json.getString("file"))+json.optString("fileparams"));
			if (json.optBoolean("back", false)) mWidget.goBack();
		} catch (Exception e) { e.printStackTrace(); }
	}
}
