/*
 * Keeps local copies of named packages in step with a remote manifest. sync refuses a package that
 * is already busy or was refreshed too recently, marks it busy, resolves its base and manifest
 * URLs through selectPackage and Config, and hands the manifest fetch to JSONLoader with a Session
 * as callback. Session compares each listed file's etag with the stored one; if any file needs
 * fetching, it starts a Downloader whose background task fetches, retries and unzips files.
 * Completion flows back through a MirrorListener that clears the busy flag, stores the manifest
 * etag and runs "onchanged" expressions. The busy set is static and shared by all instances, while
 * _lastRefresh belongs to one instance.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.welvatro.lib.ZipExpander;
import com.welvatro.lib.eval.Eval;
import com.quatedor.util.Log;
import com.quatedor.util.Persistence;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageMirror
    {
    protected static final String LOG_ID = "PackageMirror";
    
    //----------------------------------------------------------------
    // --- singleton ---
    public static PackageMirror inst = new PackageMirror();
    
    //----------------------------------------------------------------
    // --- mirror events that the program can listen to ---
    public interface MirrorListener
        {
        void onComplete(String packageName, boolean allOk);
        /**
         * sync itself reports -1 here when it ignores a request because the package is busy or was
         * refreshed too recently; Session passes real HTTP statuses of 400 and above.
         */
        void onError(String packageName, int httpStatus);
        /**
         * num is the zero-based index of the current file, total the file count, and percent
         * covers only the bytes of the current file.
         */
        void onProgress(String packageName, int num, int total, int percent);
        };
    
    //----------------------------------------------------------------
    // --- member vars ---
    private static HashSet<String> _busyPackages = new HashSet<String>();
    /**
     * Holds the millisecond time of the last check that ended with a 304 or with nothing to
     * download; sync compares it with package_reload_min_period, given in seconds.
     */
    private HashMap<String, Long> _lastRefresh = new HashMap<String, Long>();
    
    //----------------------------------------------------------------
    private Context mContext;
    
    //----------------------------------------------------------------
    public PackageMirror() {}
    /**
     * The context feeds the MiscHelper given to Eval in selectPackage, and the Session, which uses
     * it for dialogs and progress.
     */
    public PackageMirror(Context ctx)
        {
        mContext = ctx;
        }
        
    //----------------------------------------------------------------
    private static String fileUrl(String baseUrl, JSONObject fobj)
        {
        // An explicit "url" wins; otherwise the base and the name are joined with a slash, e.g.
        // base "B" and name "a.zip" give "B/a.zip", and a missing name gives "B/".
        return fobj.optString("url", baseUrl
            + "/" + fobj.optString("name", ""));
        }

    //----------------------------------------------------------------
    // --- return whether a file, specified by JSONObject fobj,
    //     needs to be downloaded: either it is not present,
    //     or different, i.e. e-tag mismatch ---
    private static boolean isNeedingDownload(String baseUrl, JSONObject fobj)
        {
        // Any JSON error, including a malformed alternate, is swallowed and falls through to
        // returning true, so the file is downloaded.
        try {
            String url = fileUrl(baseUrl, fobj);
            String etag = fobj.optString("etag", null);
            // A file without an etag is never skipped on its own account; only a matching
            // alternate can spare it.
            if (etag != null)
                {
                // Stored etags are keyed by the file's resolved URL, the same key doFileUnzip
                // clears on failure.
                String last_etag = Persistence.getETag(url);
                Log.i(LOG_ID, "  last_etag: " + last_etag + ",  cur_etag: " + etag);
                if (last_etag != null && last_etag.equals(etag))
                    {
                    Log.i(LOG_ID, " etag match: " + url);
                    return false;
                    }
                }
            JSONArray alts = fobj.optJSONArray("alts");
            if (alts != null)
                {
                for (int i = 0; i < alts.length(); ++i)
                    {
                    JSONObject alt = alts.getJSONObject(i);
                    // If any alternate's etag matches its stored value, the main entry counts as
                    // present; the recursion also lets an alternate carry its own alts.
                    if (!isNeedingDownload(baseUrl, alt))
                        return false;
                    }
                }
            }
        catch (Exception ex) {}
        // Reached when no etag matched or an exception occurred.
        return true;
        }
    
    //----------------------------------------------------------------
    public static void showWifiAlert(Context ctx)
        {
        // Only an Activity can host the dialog; with any other context nothing is shown.
        if (ctx instanceof Activity)
            {
            final Activity activity = (Activity)ctx;
            AlertDialog.Builder bldr = new AlertDialog.Builder(activity);
            AlertDialog dlg = bldr.create();
            dlg.setTitle("Error");
            dlg.setMessage(
                "This device needs to have a network connection in order to run."
                + " Please connect to the mobile or Wi-Fi network and then run again."
            );
            
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Try Again",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        
                        // The restart is scheduled 3000 ms ahead before the process exits on the
                        // next line, so the app comes back after System.exit.
                        MiscHelper.restartSoon(activity, 3000L);
                        System.exit(0);
                        }
                    });
            dlg.show();
            }
        }

    //----------------------------------------------------------------
    // --- select the package according to source list and filters ---
    public JSONObject selectPackage(String packageName) throws Exception
        {
        // When a package map exists, a source is chosen from it; otherwise the package spec comes
        // straight from the "packages" config object.
        JSONObject packages = Config.getPackageMap();
        if (packages != null)
            {
            // A package missing from the map throws here, and the throw reaches the caller; sync
            // and Session catch it and fall back to default URLs.
            JSONObject pkg = packages.getJSONObject(packageName);
            JSONArray sources = pkg.getJSONArray("sources");
            Eval e = new Eval(new MiscHelper(mContext));
            for (int i = 0; i < sources.length(); ++i)
                {
                JSONObject source = sources.getJSONObject(i);
                // do we have filters defined?
                JSONArray filter = source.optJSONArray("filter");
                // Sources are checked in order, so the first one without a filter ends the search
                // and any sources after it are never evaluated.
                if (filter == null) return source;  // no filters, pick first and get out
                
                // The filter is evaluated by Eval with a MiscHelper over mContext, and the first
                // source whose result is true is chosen.
                Object result = e.eval(filter);
                if (e.boolValue(result))
                    return source;
                }
            // A null return makes the callers' pkg.optString throw; the callers catch it and use
            // the default URLs.
            return null;
            }
        return Config.getObject("packages").getJSONObject(packageName);        
        }
    
    //----------------------------------------------------------------
    public void sync(Activity ctx, String packageName, boolean showDialog, MirrorListener listener)
        throws Exception
        {
        // Replaces the context held by this instance, so later selectPackage calls and the Session
        // use this Activity.
        mContext = ctx;
        sync(packageName, showDialog, listener);
        }
    
    //----------------------------------------------------------------
    // --- the main sync function ---
    
    public void sync(String packageName, boolean showDialog, MirrorListener listener)
        throws Exception
        {
        // already busy with this package? don't run it again:
        if (_busyPackages.contains(packageName))
            {
            // A duplicate request is not queued; the listener hears onError with -1 and the
            // running sync goes on.
            Log.i(LOG_ID, "=== sync(): " + packageName + " -- already running, ignoring extra request");
            if (listener != null)
                listener.onError(packageName, -1);
            return;
            }
        // last successful refresh too recent?
        Long l = _lastRefresh.get(packageName);
        if (l != null)
            {
            // dt is in whole seconds, e.g. a refresh 12,500 ms ago gives 12, which is below the
            // default of 30, so the check is skipped.
            long dt = (System.currentTimeMillis() - l.longValue())/1000L;
            if (dt < Config.getInt("package_reload_min_period", 30))
                {
                Log.i(LOG_ID, "=== sync(): " + packageName + " -- skipping check, too recent: " + dt);
                if (listener != null)
                    listener.onError(packageName, -1);
                return;
                }
            }
        
        Log.i(LOG_ID, "=== sync(): " + packageName);
        // Set before the fetch starts; each outcome branch in Session removes it again.
        _busyPackages.add(packageName);

        // establish which package we are syncing to and from where:
        String baseUrl = null, manifestUrl = null;
        
        // look for this package in our set list:
        try {
            JSONObject pkg = selectPackage(packageName);
            // extract package URL and manifest URL from a JSON spec:
            baseUrl = pkg.optString("url", null);
            manifestUrl = pkg.optString("manifestUrl", null);
            }
        catch (Exception ex) {}

        // With no spec URL the base is packagesUrl plus "/" plus the package name, and the
        // manifest defaults to base plus "/manifest.json".
        if (baseUrl == null) baseUrl =
            Config.getString("packagesUrl") + "/" + packageName;
        if (manifestUrl == null) manifestUrl = baseUrl + "/manifest.json";
        Log.i(LOG_ID, "=== sync(): manifest = " + manifestUrl);

        // Only an explicit empty manifestUrl in the spec reaches the else branch, which reports
        // success without fetching anything.
        if (manifestUrl.length() > 0)
            {
            // The same "manifest_" plus package-name form is used later as the key when the
            // manifest etag is stored.
            JSONLoader.loadFromUrl(
                "manifest_" + packageName,
                manifestUrl,
                new Session(this, mContext, packageName, showDialog, listener)
                );
            }
        else
            {
            if (listener != null)
                listener.onComplete(packageName, true);
            }            
        }   // ---- sync() ---
    
    // ---------------------------------------------------------------
    private class Session implements JSONLoader.Callback
        {
        protected final String LOG_ID = "PackageMirror.Session"; 
        
        Context mCtx;
        PackageMirror mPackageMirror;
        String mPackageName;
        boolean mShowDialog;
        MirrorListener mListener;
        
        Session(PackageMirror mirror, Context ctx, String packageName, boolean showDialog, MirrorListener listener)
            {
            mPackageMirror = mirror;
            mCtx = ctx;
            mPackageName = packageName;
            mShowDialog = showDialog;
            mListener = listener;
            }
        
        @Override
        public void onJSONLoaderFetchComplete(final String manifestUrl, final JSONLoader.Response jsonResp)
            {
            // A null response becomes -1, which matches none of the later branches and ends in
            // onComplete(false).
            int statusCode = (jsonResp != null ? jsonResp.statusCode : -1);
            // handle the manifest:
            
            Log.i(LOG_ID, "=== sync(): " + mPackageName + ": manifest -> HTTP " + statusCode);
            JSONObject _manifest = null;
            final ArrayList<JSONObject> pendingFiles = new ArrayList<JSONObject>();
    
            // establish our package base url
            String baseUrl = null;
    
            // looks for this package in our set list:
            try {
                // The base URL is resolved again here with the same rules as sync, because only
                // the package name is carried over.
                JSONObject pkg = PackageMirror.this.selectPackage(mPackageName);
                // extract package url
                baseUrl = pkg.optString("url", null);
                }
            catch (Exception ex)
                {
                } 
            
            if (baseUrl == null) baseUrl =
                Config.getString("packagesUrl") + "/" + mPackageName;
    
            // got new manifest.json?:
            if (statusCode == 200)
                {
                try {
                    _manifest = jsonResp.obj;
                    JSONArray files = _manifest.getJSONArray("files");
                    for (int i = 0; i < files.length(); ++i)
                        {
                        JSONObject file = files.getJSONObject(i);
                        if (isNeedingDownload(baseUrl, file))
                            pendingFiles.add(file);
                        }
                    }
                catch (Exception ex)
                    {
                    // If "files" is missing, _manifest is already set and pendingFiles stays
                    // empty, so the flow lands in the nothing-to-download branch.
                    Log.e(LOG_ID, ex.toString());
                    ex.printStackTrace();
                    }
                }
            final JSONObject manifest = _manifest;
            final ConcurrentLinkedQueue<JSONObject> downloadedFiles = new ConcurrentLinkedQueue<JSONObject>();  // thread-safe
        
            // new manifest came in AND new files pending?:
            if (manifest != null && pendingFiles.size() > 0)
                {
                // need to show dialog regardless?:
                if (PackageContainer.getContainer(mPackageName).ready()
                    && manifest.optBoolean("quietUpdates"))
                    {
                    Log.i(LOG_ID, "manifest quiet update, no dialog");
                    mShowDialog = false;
                    }
                
                Config.clearETag();
        
                // A progress monitor exists only when a dialog is wanted, and every later use
                // checks it for null.
                final ProgressMonitor progressMonitor = mShowDialog ?
                    ProgressMonitor.getProgressMonitor(mCtx) : null;
                    
                // launch download task:
                new Downloader(mCtx, baseUrl, mPackageName, pendingFiles, downloadedFiles, jsonResp.obj, new MirrorListener()
                    {
                    @Override
                    public void onProgress(String packageName, int current, int total, int percent)
                        {
                        if (mListener != null)
                            mListener.onProgress(packageName, current, total, percent);
                        
                        if (progressMonitor != null)
                            progressMonitor.trackProgress(mPackageName, current, total); 
                        }
        
                    @Override
                    public void onComplete(String packageName, boolean allOk)
                        {
                        // The busy flag is cleared whether or not every file succeeded, so a
                        // failed package can be synced again.
                        _busyPackages.remove(packageName);
                        
                        PackageContainer.flushContainer(packageName);
                        
                        Log.i(LOG_ID, "onComplete(): " + packageName + " , allOk = " + allOk
                            + ", etag = " + jsonResp.etag + ", manifestUrl = " + manifestUrl
                            + ", # downloaded files = " + downloadedFiles.size());
                            
                        // only update etag when we had total success:
                        if (allOk && jsonResp.etag != null)
                            Persistence.putETag("manifest_" + mPackageName, "manifest.json",
                                jsonResp.mtime, jsonResp.etag);
                        
                        // fire onchanged event(s) for downloaded files:
                        boolean modified = false;
                        if (downloadedFiles != null)
                            {
                            JSONObject fobj;
                            // The queue is drained in full; for each downloaded file its own
                            // onchanged expression runs first, then DemoActivity.downloadComplete
                            // is called.
                            while ((fobj = downloadedFiles.poll()) != null)
                                {
                                modified = true;
                                try {
                                    // fire onchanged event for this file:
                                    JSONArray onchanged = fobj.optJSONArray("onchanged");
                                    if (onchanged != null)
                                        {
                                        Eval e = new Eval(new MiscHelper(mCtx));
                                        e.eval(onchanged);
                                        }
                                    } catch (Exception ex) { ex.printStackTrace(); }
                                
                                DemoActivity.downloadComplete(mCtx, fobj);
                                }

                            // Fire onchanged trigger for modified files
                            if (modified)
                                {
                                // The manifest's onchanged runs once, after every per-file
                                // handler, and only when at least one file was taken from the
                                // queue.
                                try {
                                    // fire onchanged event for the manifest:
                                    JSONArray onchanged = manifest.optJSONArray("onchanged");
                                    if (onchanged != null)
                                        {
                                        Log.i(LOG_ID, "onChanged: " + onchanged);
                                        Eval e = new Eval(new MiscHelper(mCtx));
                                        e.eval(onchanged);
                                        }
                                    } catch (Exception ex) { ex.printStackTrace(); }
                                } 
                            }
                            
                        // With a monitor, a failure shows the network alert instead of telling the
                        // listener; without one, the listener always gets onComplete with allOk.
                        if (progressMonitor != null)
                            {
                            progressMonitor.complete(mPackageName);
                            if (!allOk)
                                {
                                // couldn't load package, let the user know
                                PackageMirror.showWifiAlert(mCtx);
                                }
                            else if (mListener != null)
                                mListener.onComplete(packageName, allOk);
                            }
                        else if (mListener != null)
                            mListener.onComplete(packageName, allOk);
                        }
        
                    @Override
                    public void onError(String packageName, int errorCode)
                        {
                        // Clears the busy flag and closes any monitor, just as onComplete does.
                        _busyPackages.remove(packageName);
                        
                        // let caller know
                        if (mListener != null)
                            mListener.onError(packageName, errorCode);
                        
                        if (progressMonitor != null)
                            progressMonitor.complete(mPackageName);
                        }
            });
                
                }   // files for download found
            else if (statusCode == 304 || manifest != null)
                {
                // A 304, or a manifest with nothing pending, counts as a successful refresh and
                // starts the throttle window used by sync.
                Log.i(LOG_ID, "=== sync(): HTTP_NOT_MODIFIED or nothing to download: " + mPackageName);  
                
                _busyPackages.remove(mPackageName);
                _lastRefresh.put(mPackageName, new Long(System.currentTimeMillis()));

                // let caller know
                if (mListener != null)
                    mListener.onComplete(mPackageName, true);
                }
            else if (statusCode >= 400)
                {
                _busyPackages.remove(mPackageName);
                // HTTP errors go to the listener with the real status code.
                Log.i(LOG_ID, "=== sync(): HTTP_ERROR: " + mPackageName + ", " + statusCode);

                if (mListener != null)
                    mListener.onError(mPackageName, statusCode);
                }
            else
                {
                _busyPackages.remove(mPackageName);
                // Covers -1 and any status other than 200, 304 or 400 and above; the caller is
                // told the sync finished but not fully ok.
                Log.w(LOG_ID, "=== sync(): unexpected error, trying to plow ahead anyway");

                if (mListener != null)
                    mListener.onComplete(mPackageName, false);
                }

            }
        }
    // ---------------------------------------------------------------
    // --- Downloader -- a utility class that downloads files
    //     specified in JSONObject fobj:
    
    private class Downloader
        {
        /**
         * All fields are set once in the constructor; mManifest is read by downloadFile for its
         * "source" object.
         */
        private Context _ctx;
        
        // ----
        private String _baseUrl;
        private String _packageName;
        private ArrayList<JSONObject> _files;
        private ConcurrentLinkedQueue<JSONObject> _downloadedFiles;
        private MirrorListener _listener;
        public JSONObject mManifest;
        
        /**
         * doInBackground runs on a worker thread, while onProgressUpdate and onPostExecute run on
         * the UI thread, which is why the listener sees progress there.
         */
        private class DownloadFilesTask extends AsyncTask<ArrayList<JSONObject>, Integer, Boolean>
            {
            //-------
            File mTargetFile;
            /**
             * mTargetFile and mPackage describe the file currently being fetched; downloadFile
             * sets them before doFileUnzip reads them, so the two must run in that order.
             */
            String mPackage;
            
            private void doFileUnzip(JSONObject fobj) throws Exception
                {
                try {
                    JSONObject unzip = fobj.getJSONObject("unzip");
                    // The destination is resolved against mPackage, which may be a force_package
                    // name rather than the package being synced.
                    String destPath = PackageContainer.resolveAssetPath(
                        mPackage, unzip.getString("dest"), true);

                    // make sure the destination path ends with slash:
                    if(!destPath.endsWith("/")) destPath += "/";
                    File destFile = new File(destPath);
        
                    Log.i(LOG_ID, "doFileUnzip(): " + destFile.getAbsolutePath() + " <-- " + mTargetFile.getAbsolutePath());
                    ZipExpander.expandZip(
                        new BufferedInputStream(new FileInputStream(mTargetFile)),
                        destFile);
                    }
                catch (Exception ex)
                    {
                    ex.printStackTrace();
                    // Clearing the stored etag makes the next sync download the file again; the
                    // rethrow makes downloadFile return false.
                    Persistence.putETag(PackageMirror.fileUrl(_baseUrl, fobj), fobj.optString("name"), -1, null);
                    throw ex;
                    }
                }

            // ---
            private void doFilePostInstallActions(JSONObject fobj) throws Exception
                {
                // Unzipping is the only post-install action, and it runs only when the entry has
                // an "unzip" object.
                if (fobj.has("unzip"))
                    doFileUnzip(fobj);
                }

            // ----
            protected boolean downloadFile(JSONObject fobj, final int idx, final int max)
                {
                try {
                    // Each file starts at 0 percent with its zero-based index, e.g. the third of
                    // five files reports 2, 5, 0.
                    publishProgress(new Integer(idx), new Integer(max), 0);
                    
                    // fully resolve package name for forcePackage:
                    mPackage = fobj.optString("force_package", _packageName);

                    // An entry without a name throws here and makes this attempt return false.
                    String fname = fobj.getString("name");
                    // resolve local file name
                    mTargetFile = new File(PackageContainer.resolveAssetPath(mPackage, fname, true));
                    
                    RemoteFile rfile = new RemoteFile(mTargetFile);
                    rfile.setAttrs(fobj);
                    rfile.setSources(mManifest.optJSONObject("source"));
                    rfile.setDefaultUrl(
                        new URL(PackageMirror.fileUrl(_baseUrl, fobj)));
                    rfile.setProgressListener(new RemoteFile.ProgressListener() {

                        @Override
                        public void onProgress(long size, long total)
                            {
                            // percent is 100 times size divided by total, e.g. 512 of 2048 bytes
                            // gives 25.
                            publishProgress(new Integer(idx), new Integer(max),
                                    new Integer((int)(100L*size/total)));
                            }
                        });
                    boolean rslt = rfile.sync();
                    // Only a successful sync that changed the file triggers unzip and queueing; an
                    // unchanged file still counts as success.
                    if (rslt && rfile.getModified())
                        {
                        // download success...
                        
                        // process post install actions:
                        doFilePostInstallActions(fobj);
                        
                        _downloadedFiles.add(fobj);
                        }
                    return rslt;
                    }
                catch (Exception ex)
                    {
                    ex.printStackTrace();
                    }
                return false;
                }
            
            // ----
            @Override
            protected Boolean doInBackground(ArrayList<JSONObject>... params)
                {
                Log.i(LOG_ID, "doInBackground(): " + _packageName);
                // The results of all files are ANDed together, so one failure makes the whole run
                // false, but every file is still attempted.
                boolean result = true;
                ArrayList<JSONObject> files = params[0];
                int max = files.size();
                int fileIndex = 0;
                for (JSONObject f : files)
                    {
                    boolean sub_result = false;
                    // Each round tries the main entry and then every alternate; e.g. with 2
                    // attempts and all sources failing, the main entry is tried twice.
                    int tries = Config.getInt("download_attempts", 1);
                    // The loop stops on the first success, whether the main entry or an alternate
                    // succeeded.
                    while (tries-- > 0 && !sub_result)
                        {
                        // make a bunch of attempts to download the main file:
                        sub_result = downloadFile(f, fileIndex, max);
                        
                        // did it fail? then try the alternates:
                        if (!sub_result)
                            {
                            try {
                                if (f.has("alts"))
                                    {
                                    JSONArray alts = f.getJSONArray("alts");
                                    Log.i(LOG_ID, "--- download failed, trying alts: " + f.toString());
                                    // try alternative urls:
                                    for (int j = 0; !sub_result && j < alts.length(); ++j)
                                        sub_result = downloadFile(alts.getJSONObject(j), fileIndex, max);
                                    }
                                }
                            catch (Exception ex)
                                {
                                Log.e(LOG_ID, ex.toString());
                                ex.printStackTrace();
                                sub_result = false;
                                }                            
                            }
                        }
                    result &= sub_result;
                    ++fileIndex;
                    }
                return new Boolean(result);
                }
            
            // ---
            @Override
            protected void onProgressUpdate(Integer... progress)
                {
                // The three values are file index, file count and percent, in the order
                // downloadFile publishes them.
                if (_listener != null)
                    _listener.onProgress(_packageName, progress[0], progress[1], progress[2]);
                }
            
            // ----
            @Override
            protected void onPostExecute(Boolean result)
                {
                Log.i(LOG_ID, "-------- downloading finished, package: "
                    + _packageName + ", result = " + result);
                
                // Passes the overall result to Session's listener, which clears the busy flag and
                // fires the change handlers.
                if (_listener != null)
                    _listener.onComplete(_packageName, result);
                }
            }
            
        // ---------------------------------------------------------------
        //
        // ----
        private DownloadFilesTask _dltask;
        
        public Downloader(Context ctx, String baseUrl, String packageName, ArrayList<JSONObject> files,
                ConcurrentLinkedQueue<JSONObject> downloadedFiles, JSONObject manifest,
                MirrorListener listener)
            {
            _ctx = ctx;
            _baseUrl = baseUrl;
            _packageName = packageName;
            _files = files;
            _downloadedFiles = downloadedFiles;
            _listener = listener;           
            mManifest = manifest;
            // The task starts as soon as the constructor runs; the caller keeps no reference to
            // the Downloader, and this field holds the task.
            _dltask = new DownloadFilesTask();
            _dltask.execute(files);
            }
        
        }   // --- Downloader
    
    } // ---- PackageMirror
