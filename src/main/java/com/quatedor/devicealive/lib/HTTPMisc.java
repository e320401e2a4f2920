/*
 * Fetches a URL's body as a string over HttpURLConnection, optionally as a conditional GET that
 * sends the ETag Persistence stored for that URL. Each connect also feeds the server's Date header
 * to TimeSync. The Response carries status, body, ETag and Last-Modified time; a 304 is flagged
 * unmodified, and other non-200 codes return with no body. The callback form runs the fetch on an
 * AsyncTask and hands the result back on the UI thread.
 */
package com.quatedor.devicealive.lib;

import android.os.AsyncTask;

import com.quatedor.util.Log;
import com.quatedor.util.Persistence;
import com.quatedor.util.TimeSync;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPMisc {

  /**
   * The 200 default matters only for the String constructor; obj stays null except after a fully
   * read 200.
   */
  public static class Response {
    public String  obj;
    public String  etag;
    public long    mtime;
    public int     statusCode = 200;
    public boolean unmodified;
    public Response(String o) { obj = o; }
    public Response(int sc) { statusCode = sc; }
  }

  private static final String LOG_ID = "HTTPMisc";

  public static File 		_filesDir;

	/**
	 * Returns null if an exception happens before the status is read. A later failure while
	 * reading returns a Response with its status but a null obj.
	 */
	public static Response loadFromUrl(String url, boolean doConditionalGet) {
		Response result = null;
		HttpURLConnection urlConn = null;
		try {
      Log.i(LOG_ID, "---------- HTTPMisc.loadFromUrl(): " + url + ",  " + doConditionalGet);
			urlConn = (HttpURLConnection)(new URL(url)).openConnection();
      String etag = null;
      if (doConditionalGet) {
        String last_etag = Persistence.getETag(url);
        if (last_etag != null) {
          Log.i(LOG_ID, "------------------------------- last etag: " + last_etag + " for: " + url);
          urlConn.setRequestProperty("If-None-Match", last_etag);
        }
      }
      UrlHelper.configureForDownload(urlConn);
      long c0 = System.currentTimeMillis();
      urlConn.connect();
      long c2 = System.currentTimeMillis();
      // The Date header is bracketed by the c0 and c2 timestamps so TimeSync can estimate clock
      // error; it is skipped when absent (-1).
      long stime = urlConn.getHeaderFieldDate("Date", -1);
      if (stime > 0L) TimeSync.adjustError(c0, stime, c2);
			result = new Response(urlConn.getResponseCode());
      long mtime = -1;
			switch (urlConn.getResponseCode()) {
      case HttpURLConnection.HTTP_OK:
        etag = urlConn.getHeaderField("etag");
        // Stays -1 when the server sends no Last-Modified header.
        mtime = urlConn.getHeaderFieldDate("last-modified", -1);
        break;
      case HttpURLConnection.HTTP_NOT_MODIFIED:
        result.unmodified = true;
        return result;
      default:
        Log.w(LOG_ID, "unexpected HTTP result: " + urlConn.getResponseCode() + " / " + url);
        return result;
			}

      try { urlConn.getContentLength(); } catch (Exception ex) {}
			
			InputStream input = urlConn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			int cnt;
			try {
				// read returns -1 at end of stream, which ends the loop.
				while ((cnt = reader.read(buf)) > 0) {
					sb.append(buf, 0, cnt);
				}
			} finally {
				input.close();
			}
			result.obj = sb.toString();
      result.etag = etag;
      result.mtime = mtime;
		}
		catch (Exception ex) {
			Log.e(LOG_ID, ex.toString());
			ex.printStackTrace();
		}
		finally {
			// Runs on every path, including the early 304 and error returns.
			if (urlConn != null) urlConn.disconnect();
		}
		return result;
	}

	public static Response loadFromUrl(String url) {
		// Plain GET: no If-None-Match header is sent.
		return loadFromUrl(url, false);
	}

  // -------------------------------------------------------------------------
  // Load data off of URL
  // -------------------------------------------------------------------------

  static public interface Callback {
    void onHTTPMiscFetchComplete(String url, Response result);
  }

  /**
   * The callback receives a null Response when the fetch threw before a status code was read.
   */
  static public void loadFromUrl(String url, Callback cb) {
    new DownloadTask(url, cb).execute();
  }

  static private class DownloadTask extends AsyncTask<Void, Void, Response> {
    String mUrl;
    Callback mCallback;

    DownloadTask(String url, Callback cb) {
      mUrl = url;
      mCallback = cb;
    }

    @Override protected Response doInBackground(Void... v) {
      return loadFromUrl(mUrl);
    }
 
    @Override protected void onPostExecute(Response result) {
      mCallback.onHTTPMiscFetchComplete(mUrl, result);
    }
  }

}
