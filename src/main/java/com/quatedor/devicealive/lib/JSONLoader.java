/*
 * Fetches a JSON object from a file URL, or from any other URL through HttpURLConnection, either
 * directly or on an AsyncTask that hands the Response to a Callback. Both paths compare a content
 * tag with the one Persistence holds. HTTP sends that tag as If-None-Match and treats 304 as
 * unmodified, while file URLs hash the text with CRC32 and report 304 themselves on a match.
 * Loaded objects gain "__mtime" and "__ltime" entries, plus an "__etag" entry. The helpers at the
 * end read and write plain JSON files with no tags.
 */
package com.quatedor.devicealive.lib;

import android.os.AsyncTask;

import com.quatedor.util.Log;
import com.quatedor.util.Persistence;
import com.quatedor.util.TimeSync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONLoader {
	private static final String LOG_ID = "JSONLoader";

	public static File _filesDir;

	public static void setFilesDir(File dir) {
		_filesDir = dir;
	}

	public static interface Callback {
		public abstract void onJSONLoaderFetchComplete(String url, Response resp);
	}

	/**
	 * Uses the conditional loadFromUrl off the main thread; onPostExecute() passes the Response to
	 * the callback on the main thread, and that Response may be null.
	 */
	private static class DownloadTask extends AsyncTask<Void, Void, Response> {

		Callback mCallback;
		String mUrl, mEtagKey;

		DownloadTask(String etagKey, String url, Callback cb) {
			mEtagKey = etagKey;
			mUrl = url;
			mCallback = cb;
		}

		@Override
		protected Response doInBackground(Void... x) {
			return loadFromUrl(mEtagKey, mUrl);
		}

		@Override
		protected void onPostExecute(Response resp) {
			mCallback.onJSONLoaderFetchComplete(mUrl, resp);
		}
	}

	//---------------------------------------------------------------------

	public static class Response {
		public JSONObject obj;
		public long mtime;
		public int statusCode = 200;
		public boolean unmodified;
		public String etag;

		public Response(JSONObject o) {
			obj = o;
		}

		public Response(int statusCode) {
			this.statusCode = statusCode;
		}
	}


	private static Response loadFromFileUrl(final URL u, boolean conditional) {
		Response resp = null;

		try {
			Log.i(LOG_ID, "---------- JSONLoader.loadFromFileUrl(): " + u.toString());

			String path = u.getPath();
			File f = new File(_filesDir, path);

			Log.i(LOG_ID, "--- file = " + f.toString());

			String fileString = null;

			try {
				BufferedReader reader = new BufferedReader(new FileReader(f));
				StringBuilder sb = new StringBuilder();

				String line = null;

				// Each line gets a single "\n", so "a\r\nb" becomes "a\nb\n"; the CRC below covers
				// this normalized text, not the raw file bytes.
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				reader.close();

				fileString = sb.toString();
			} catch (Exception e) {
				Log.e(LOG_ID, "Error reading file " + e.toString());
				return null;
			}

			try {
				String last_etag = Persistence.getETag(u.toString());

				if (last_etag != null) {
					Log.i(LOG_ID, "------------------------------- last etag: " + last_etag + " for: " + u.toString());
				}

				// the etag of a local file is derived from its content
				CRC32 crc = new CRC32();
				crc.reset();
				crc.update(fileString.getBytes());

				// Identical text always gives the same tag, so it keeps matching the stored tag
				// until the content changes.
				String etag = "etag_crc_" + crc.getValue();

				JSONObject o = new JSONObject(fileString);
				// Built only after parsing succeeds, so invalid JSON reaches the catch with resp
				// still null, and null is returned.
				resp = new Response(200);

				// Unlike the HTTP path, a 304 here still carries the parsed object.
				if (conditional && last_etag != null && etag.equals(last_etag)) {
					Log.i(LOG_ID, "---- file is unchanged: " + u.toString());
					resp.statusCode = 304;
					resp.unmodified = true;
				}else{
					Log.i(LOG_ID, "---- file is new: " + u.toString());
				}

				o.put("__etag", etag);
				o.put("__mtime", 0);
				o.put("__ltime", TimeSync.currentTimeMillis());

				resp.obj = o;
				resp.etag = etag;
				// No modification time is read for files, so both mtime and __mtime are 0.
				resp.mtime = 0;
			} catch (Exception e) {
				Log.e(LOG_ID, "Error parsing file " + e.toString());
				return resp;
			}

		} catch (Exception e) {
			Log.e(LOG_ID, e.toString());
			e.printStackTrace();
		}

		return resp;
	}

	public static Response loadFromUrl(String url, boolean allowConditionalGets) {
		return loadFromUrl(url, url, allowConditionalGets);
	}

	public static Response loadFromUrl(String etagKey, String url, boolean allowConditionalGets) {
		Response resp = null;

		try {
			Log.i(LOG_ID, "---------- JSONLoader.loadFromUrl(): " + url + ",  " + allowConditionalGets);

			final URL u = new URL(url);

			if (u.getProtocol().equals("file")) {
				return loadFromFileUrl(u, allowConditionalGets);
			}

			HttpURLConnection urlConn = (HttpURLConnection)u.openConnection();

			if (allowConditionalGets) {
				// Looked up by etagKey; the overloads without a separate key pass the url itself.
				String last_etag = Persistence.getETag(etagKey);

				if (last_etag != null) {
					Log.i(LOG_ID, "------------------------------- last etag: " + last_etag + " for: " + url + "  /  " + etagKey);
					urlConn.setRequestProperty("If-None-Match", last_etag);
				}
			}

			UrlHelper.configureForDownload(urlConn);

			String etag = null;
			long mtime = -1;

			// c0 and c2 bracket connect(); together with the server Date header they go to
			// TimeSync.adjustError, which is skipped when there is no Date header.
			long c0 = System.currentTimeMillis();
			urlConn.connect();
			long c2 = System.currentTimeMillis();

			long stime = urlConn.getHeaderFieldDate("Date", -1);

			if (stime > 0) {
				TimeSync.adjustError(c0, stime, c2);
			}

			resp = new Response(urlConn.getResponseCode());

			// A 304 returns with obj null and unmodified set; any status other than 200 or 304
			// returns a Response carrying only statusCode.
			switch (urlConn.getResponseCode()) {
			case HttpURLConnection.HTTP_NOT_MODIFIED:

				resp.unmodified = true;

				return resp;
			case HttpURLConnection.HTTP_OK:

				etag = urlConn.getHeaderField("etag");
				// mtime is -1 when Last-Modified is missing; etag stays null when the server sends
				// none.
				mtime = urlConn.getHeaderFieldDate("last-modified", -1);

				break;
			default:
				Log.w(LOG_ID, "unexpected HTTP result: " + urlConn.getResponseCode() + " / " + url);
				return resp;
			}

			try {
				urlConn.getContentLength();
			} catch (Exception e) {
			}

			InputStream input = urlConn.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			StringBuilder sb = new StringBuilder();

			String line = null;

			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} finally {
				input.close();
			}

			String result = sb.toString();

			try {
				JSONObject o = new JSONObject(result);

				o.put("__etag", etag);
				o.put("__mtime", mtime);
				o.put("__ltime", TimeSync.currentTimeMillis());

				resp.obj = o;
				resp.etag = etag;
				resp.mtime = mtime;
			} catch (JSONException e) {
				Log.e(LOG_ID, "Error parsing data " + e.toString());
			}

		} catch (Exception e) {
			Log.e(LOG_ID, e.toString());
			e.printStackTrace();
		}

		return resp;
	}

	public static Response loadFromUrl(String url) {
		// This overload and the three below always make conditional requests; the Callback forms
		// do so through DownloadTask.
		return loadFromUrl(url, url, true);
	}

	public static Response loadFromUrl(String etagKey, String url) {
		return loadFromUrl(etagKey, url, true);
	}

	public static void loadFromUrl(String url, Callback callback) {
		loadFromUrl(url, url, callback);
	}

	public static void loadFromUrl(String etagKey, String url, Callback callback) {
		DownloadTask t = new DownloadTask(etagKey, url, callback);
		// execute() returns at once; the result arrives only through the callback.
		t.execute();
	}

	public static void writeToFile(String path, Object o){
		writeToFile(new File(path), o);
	}

	public static void writeToFile(File file, Object o){
		try{
			// Other types are ignored without error; the file is overwritten with the compact text
			// and a trailing newline.
			if(o instanceof JSONObject || o instanceof JSONArray){

				FileWriter fw = new FileWriter(file);
				fw.write(o.toString() + "\n");
				fw.close();

			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static JSONObject load(InputStream is){
		JSONObject object = null;

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();

			String line = null;

			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			// Closes the caller's stream once it has been read; any read or parse failure returns
			// null.
			is.close();

			object = new JSONObject(sb.toString());

		}catch (Exception e) {
			e.printStackTrace();
		}

		return object;
	}

	public static JSONObject loadFromFile(File f){
		// Stays null on a read or parse failure; both are logged, not thrown.
		JSONObject o = null;

		try {
			BufferedReader reader = new BufferedReader(new FileReader(f));
			StringBuilder sb = new StringBuilder();

			String line = null;

			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();

			try{					

				o = new JSONObject(sb.toString());

			}catch (Exception e) {
				Log.e(LOG_ID, "Error parsing file " + e.toString());
			}

		} catch (Exception e) {
			Log.e(LOG_ID, "Error reading file " + e.toString());
		}

		return o;
	}

}
