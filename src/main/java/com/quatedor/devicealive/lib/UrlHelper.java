package com.quatedor.devicealive.lib;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.quatedor.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlHelper {
    public static final String LOG_ID = "UrlHelper";

    public static long mRequestCounter = 0;

    /**
     * Every request gets the library version, model, device id and unique id, plus two clocks as
     * decimal millisecond strings: elapsedRealtime counts from boot and does not move when the
     * wall clock is changed.
     */
    public static void addHeaders(java.net.HttpURLConnection c) {
        c.setRequestProperty("X-Lib-Version", LibVersion.version);
        c.setRequestProperty("X-Model", android.os.Build.MODEL);
        c.setRequestProperty("X-Device-ID", com.quatedor.util.SystemConfig.deviceId);
        c.setRequestProperty("X-os-elapsed-realtime", SystemClock.elapsedRealtime() + "");
        c.setRequestProperty("X-os-current-time", System.currentTimeMillis() + "");        
        c.setRequestProperty("X-Unique-ID", com.welvatro.lib.ApkConfig.getUniqueId());
    }

    /**
     * The connect timeout is 15000 ms, or 15 s. The read timeout keeps its default.
     */
    public static void configureForDownload(java.net.HttpURLConnection c) {
        c.setConnectTimeout(15000);
        addHeaders(c);
    }

    public static void configureForUpload(java.net.HttpURLConnection c) {
        c.setConnectTimeout(15000);
        addHeaders(c);
    }

    public static void uploadFile(String url, String file) {
    	uploadFile(url, new File(file));
    }

    /**
     * Returns at once; the upload runs on a background thread and its result is only logged. A
     * task can execute only once, so each call builds a new one.
     */
    public static void uploadFile(String url, File file) {
        UploadTask ul = new UploadTask(url);
    	ul.setSource(file);
    	ul.execute();
    }

    public static class UploadTask extends AsyncTask<Void, Void, Boolean> {
    	private String url;
    	private File file;

        public UploadTask(String url) {
            this.url = url;
        }

        public void setSource(File file) {
            this.file = file;
        }

        /**
         * Gives true only for HTTP 200; 201, 204 or any exception, such as a missing file, yield
         * false. The connection is disconnected on every path.
         */
        protected Boolean doInBackground(Void... params) {
            Boolean status = false;
            java.io.BufferedOutputStream output = null;
            HttpURLConnection urlConn = null;

            try {
                Log.i(LOG_ID, "------------------------------- starting file upload");

                URL myURL = new URL(url);

                // stream the file body over the http connection
                urlConn = (HttpURLConnection) myURL.openConnection();

                // Headers and setDoOutput must be set before connect(); afterwards they can no
                // longer be changed.
                configureForUpload(urlConn);
    			urlConn.setRequestProperty("X-Src-File", file.getPath());
                urlConn.setDoOutput(true);
                urlConn.connect();

                output = new java.io.BufferedOutputStream(urlConn.getOutputStream());
                java.io.BufferedInputStream input = new java.io.BufferedInputStream(new java.io.FileInputStream(file));
                byte[] buffer = new byte[8192];
                int bytes;
                try {
                    while ((bytes = input.read(buffer, 0, buffer.length)) > -1) {
                        output.write(buffer, 0, bytes);
                    }
                } finally {
                    input.close();
                }
                // Closing the output ends the request body, which has to happen before
                // getResponseCode() reads the reply. An error while closing is ignored.
                try {
                    output.close();
                }
                catch (Exception x) {
                }
                int response = urlConn.getResponseCode();
                status = (response == 200);
                Log.i(LOG_ID, "------------------------------- file upload complete response: " + response);
            } catch (Exception x) {
                Log.i(LOG_ID, "------------------------------- upload error: " + x.toString());
            } finally {
                if (urlConn != null) urlConn.disconnect();
            }
            return new Boolean(status);
        }

        protected void onPostExecute(Boolean result) {
            Log.i(LOG_ID, "------ *^*^*^*^*^*^*^*^*^*^*^*^   onPostExecute, result = " + result);
        }
    }

    public static long _debugSavedConfigRequestTime=0;
    public static long _debugConfigRequestTime=0;
    public static long _debugConfigInits=0;
    public static long _debugConfigRequests=0;
}
