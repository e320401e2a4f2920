/*
 * Wraps an Android VideoView as a scene widget driven by its JSON object. init builds the view,
 * paints a placeholder background and wires completion, error and prepared listeners whose
 * behaviour is read from that JSON. updateProps then loads files, seeks, mutes and controls
 * playback. Segment looping reuses the scene timer: setVideoLoop seeks to a segment start and
 * schedules this object to fire after the segment length, and run calls setVideoLoop again. getVar
 * exposes the playback position.
 */
package com.quatedor.devicealive.lib.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.devicealive.lib.Logger;
import com.quatedor.devicealive.lib.PackageContainer;
import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMVideo extends CMView {
	public static final String LOG_ID = "DAContent.Video";
	
	//----///----///----///----///----///----///----
	// properties
	private VideoView mWidget;
	
	@Override public VideoView getView() {
		return mWidget;
	}
	
	public CMVideo() {
		Log.i(LOG_ID, "CMVideo()");
	}
	
	@Override
	protected void init() {
		super.init();
		
		mWidget = new VideoView(mActivity);
		
		// The image or colour (default black) covers the view until playback is prepared.
		// onPrepared then clears it after bg_hide_delay.
		if (mObj.has("bg_img")) {
			try {
				Bitmap bkg = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(mObj.getString("bg_img")));
				mBgDrawable = new BitmapDrawable(bkg);
				mWidget.setBackgroundDrawable(mBgDrawable);
			} catch (Exception e) {
				Log.i(LOG_ID, e.toString());
				e.printStackTrace();
			}
		} else {
			mBgDrawable = new PaintDrawable(mObj.optInt("bg_color", Color.BLACK));
			mWidget.setBackgroundDrawable(mBgDrawable);
		}
		
		try {
			mWidget.setMediaController(null);
			
			if (mObj.has("oncomplete")) {
				mWidget.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override public void onCompletion(MediaPlayer mp) {
						if (mScene.isActive()) {
							Log.i(LOG_ID, "video complete: " + mObj.toString());
							Object oncomplete = mObj.opt("oncomplete");
							if (oncomplete != null) {
								// The string loop rewinds and replays, and action runs the
								// widget's own action entry; any other string does nothing. A JSON
								// array runs as an action list, and any other value type pops
								// through the controller.
								if (oncomplete instanceof String) {
									// convenience
									if (oncomplete.equals("loop")) {
										mWidget.seekTo(0);
										mWidget.start();
									} else if (oncomplete.equals("action")) {
										doAction(mObj.opt("action"));
									}
								} else if (oncomplete instanceof JSONArray) {
									doAction((JSONArray)oncomplete);
								} else {
									mController.doPop();
								}
							}
						}
					}
				});
			}
			
			mWidget.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override public boolean onError(MediaPlayer mp, int what, int extra) {
					
					HashMap<String, Object> errorMap = new HashMap<String, Object>();
					errorMap.put("what", new Integer(what));
					errorMap.put("extra", new Integer(extra));
					Logger.inst.addEventWithVars("video_error", errorMap);
					
					// Returning true marks the error as handled, so the MediaPlayer does not go on
					// to call the completion listener. Without an onerror entry the whole activity
					// finishes, and a non-array onerror only logs.
					Object onerror = mObj.opt("onerror");
					if (onerror != null) {
						Log.e(LOG_ID, "video error: " + mObj.toString());
						if (onerror instanceof JSONArray) {
							doAction((JSONArray)onerror);
						}
					} else {
						Log.e(LOG_ID, "video error, calling finish()");
						mActivity.finish();
					}
					return true;
				}
			});
			
			if (mObj.has("loops")) {
				setVideoLoop();
			}
			
			mWidget.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override public void onPrepared(MediaPlayer mp) {
					if (mScene.isActive()) {
						Object onprepared = mObj.opt("onprepared");
						Log.i(LOG_ID, "video prepared: " + (mObj != null ? mObj.toString() : "(null)") + ", canPause = " + mWidget.canPause() + 
							", canSeekFwd = " + mWidget.canSeekForward() + ", canSeekBack = " + mWidget.canSeekBackward()
						);
						// With no onprepared entry playback starts at once. The string play also
						// starts it, while other strings do nothing.
						if (onprepared != null) {
							if (onprepared instanceof String) {
								// convenience
								if (onprepared.equals("play")) {
									mWidget.start();
								}
							} else if (onprepared instanceof JSONArray) {
								doAction((JSONArray)onprepared);
							}
						} else {
							mWidget.start();
						}
						
						// delayed erase background bitmap
						mWidget.postDelayed(new Runnable() {
							@Override public void run() {
								mWidget.setBackgroundDrawable(null);
							}
						}, mObj.optInt("bg_hide_delay", 300));
					}
				}
			});
					
			mView = mWidget;
			
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			// An onprepared entry leaves the start decision to the prepared listener, so autostart
			// happens only without one.
			if (!mObj.has("onprepared")) {
				if (mObj.has("file")) {
					Log.i(LOG_ID, "autostarting video: " + mObj.optString("id") + ":" + mObj.optString("file"));
					mWidget.start();
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override public void updateProps(JSONObject props) {
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(props);
		
		try {
			// Muting changes the device volume through SystemConfig rather than the player, and
			// unmuting restores the scene's volume.
			if (props.has("mute")) {
				boolean muted = props.optBoolean("mute", false);
				if (muted) {
					Log.i(LOG_ID, "MUTING");
					SystemConfig.setVolume(mActivity, 0);
				} else {
					Log.i(LOG_ID, "UNMUTING");
					SystemConfig.setVolume(mActivity, mScene.getVolume());
				}
			}
			// The file is applied before the position, restart and link seeks, so those act on the
			// newly set video. stopped is checked last and overrides restart in the same update.
			if (props.has("file")) {
				String file = props.optString("file");
				if (file.length() > 0) {
					// only send non-zero length strings
					Uri videoFile = makeVideoUri(props.getString("file"));
					mWidget.setVideoURI(videoFile);
				} else {
					// otherwise free video resources
					mWidget.setVideoURI(null);
				}
			}
			if (props.has("position")) {
				int seekTime = props.getInt("position");
				mWidget.seekTo(seekTime);
			}
			if (props.optBoolean("restart", false)) {
				mWidget.start();
			}
			if (props.optBoolean("paused", false)) {
				mWidget.pause();
			}
			if (props.optBoolean("resume", false)) {
				mWidget.resume();
			}
			if (props.has("link")) {
				DAContent target = getObject(props.getString("link"));
				if (target instanceof CMSeekBar) {
					SeekBar v = ((CMSeekBar)target).getView();
					// The bar's progress goes straight to seekTo, which takes milliseconds, so a
					// progress of 4500 seeks to 4.5 s.
					mWidget.seekTo(v.getProgress());
				}
				if (target instanceof CMProgressBar) {
					ProgressBar v = ((CMProgressBar)target).getView();
					mWidget.seekTo(v.getProgress());
				}
			}
			if (props.optBoolean("stopped", false)) {
				mWidget.stopPlayback();
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void setVideoLoop() throws Exception 
	{
		// The var index (default 0) picks the segment, and a missing loops, start or end key
		// throws to the catching caller. For example, start 2000 and end 5000 seeks to 2000 and
		// fires run after 3000 ms, which seeks back to 2000 again.
		JSONArray loops = mObj.getJSONArray("loops");
		int idx = mObj.optInt("var", 0);
		JSONObject loop = loops.getJSONObject(idx);
		
		int startTime = loop.getInt("start");
		int endTime = loop.getInt("end");
		
		mWidget.seekTo(startTime);
		Log.i(LOG_ID, "VIDEO LOOP SET: [" + startTime + ", " + endTime + ")  / " + mObj.toString());
		mScene.removeTimerCallback(this);
		mScene.addTimerCallback(this, (endTime - startTime));
	}
	
	private Uri makeVideoUri(String filename) {
		String filePath = PackageContainer.resolveAssetPath(filename);
		
		// make the file and its parent directories readable for the media player
		try {
			File f = new File(filePath);
			Log.i(LOG_ID, "video file: " + filePath + " = " + f.length());
			f.setReadable(true, false);
			// Each ancestor directory up to the root also gets world read and execute, because
			// opening a file needs execute permission on every directory in its path. Failures are
			// ignored and the URI is still built.
			while ((f = f.getParentFile()) != null) {
				f.setReadable(true, false);
				f.setExecutable(true, false);
			}
		} catch (Exception e) {}
		
		return Uri.fromFile(new File(filePath));
	}
	
	@Override public Object getVar(String subtype) {
		if (mWidget != null) {
			if (subtype.equals("position_ms")) {
				return new Integer(mWidget.getCurrentPosition());
			} else if (subtype.equals("position_s")) {
				// Whole seconds by integer division, so 12345 ms gives 12.
				return new Integer(mWidget.getCurrentPosition()/1000);
			}
		}
		return super.getVar(subtype);
	}
	
	@Override
	public void run() {
		super.run();
		
		// Timer callbacks that arrive after the scene goes inactive do not rewind, so the loop
		// ends with the scene.
		if (mScene.isActive()) {
			try {
				setVideoLoop();
			} catch (Exception e) {e.printStackTrace();}
		}
	}
}
