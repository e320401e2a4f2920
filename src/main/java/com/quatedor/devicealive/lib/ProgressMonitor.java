/*
 * Shows one horizontal progress dialog that sums progress across several named tasks. Callers
 * report each task's current and total through trackProgress and drop it through complete; each
 * call re-sums every entry and either dismisses the dialog when the summed total is zero, or
 * creates and updates it with the sums, a rotating spinner character and, for several entries,
 * their count. One static instance is kept per Context.
 */
package com.quatedor.devicealive.lib;

import android.app.ProgressDialog;
import android.content.Context;

import com.welvatro.lib.ApkConfig;
import com.quatedor.util.Log;

import java.util.HashMap;

public class ProgressMonitor
    {
    protected static final String LOG_ID = "ProgressMonitor";
    /**
     * Shared instance returned by getProgressMonitor and checked by isDisplayed.
     */
    protected static ProgressMonitor inst;
    private ProgressDialog mDialog;
    private Context mContext;
    
    private static final String MESSAGE = "Please wait a few moments while the content loads.";
    
    /**
     * Index into mProgressTokenChars, advanced once per non-zero update so the appended character
     * cycles through the four entries and wraps back to the first.
     */
    private int mProgressToken = 0;
    private static final String[] mProgressTokenChars = { "-", "\\", "|", "/" };
    
    class Progress
        {
        public int current;
        public int total;
        };
        
    /**
     * Keyed by the caller's task name; reporting the same key again overwrites that entry instead
     * of adding another.
     */
    private HashMap<String, Progress> mProgressMap;
    
    //----------------------------------------------------------------
    public ProgressMonitor(Context ctx)
        {
        mContext = ctx;
        mProgressMap = new HashMap<String, Progress>();
        }
    
    //----------------------------------------------------------------
    public static ProgressMonitor getProgressMonitor(Context ctx)
        {
        // A different Context (by equals) dismisses the old dialog and builds a fresh instance
        // with an empty map, so tasks tracked under the old Context are dropped.
        if (inst != null
            && !inst.getContext().equals(ctx))
            {
            inst.cancel();
            inst = null;
            }
        if (inst == null)
            {
            inst = new ProgressMonitor(ctx);
            }
        Log.i(LOG_ID, "getProgressMonitor(): " + inst);
        return inst;
        }
    
    //----------------------------------------------------------------
    public static boolean isDisplayed()
        {
        // True only while a dialog object is held; cancel clears it.
        return (inst != null && inst.getDialog() != null); 
        }
    
    //----------------------------------------------------------------
    public ProgressDialog getDialog()
        {
        return mDialog;
        }

    //----------------------------------------------------------------
    public Context getContext()
        {
        return mContext;
        }
    
    //----------------------------------------------------------------
    public void cancel()
        {
        Log.i(LOG_ID, "cancel()");
        if (mDialog != null)
            {
            try {
                mDialog.dismiss();
                } catch (Exception ex) {}
            // Cleared even if dismiss threw, so the next update builds a new dialog.
            mDialog = null;
            }
        }

    //----------------------------------------------------------------
    public void trackProgress(String key, int current, int total)
        {
        Progress p = mProgressMap.get(key);
        if (p == null)
            {
            p = new Progress();
            mProgressMap.put(key, p);
            }
        p.current = current;
        p.total = total;
        updateProgress();
        }
    
    //----------------------------------------------------------------
    public void complete(String key)
        {
        Log.i(LOG_ID, "complete(): " + key);
        // Removing an unknown key changes nothing; removing the last entry makes the total zero,
        // which dismisses the dialog.
        mProgressMap.remove(key);
        updateProgress();
        }
    
    //----------------------------------------------------------------
    private void showDialog()
        {
        if (mDialog == null)
            {
            try {
                mDialog = new ProgressDialog(mContext);
                mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDialog.setTitle(
                    (String)ApkConfig.get("loadingDialogTitle", "Loading Content"));
                mDialog.setMessage(
                    (String)ApkConfig.get("loadingDialogMessage", MESSAGE));
                mDialog.setCanceledOnTouchOutside(false);

                mDialog.show();
                }
            catch (Exception ex) { }
            }
        }
    
    //----------------------------------------------------------------
    private void updateProgress()
        {
        int current = 0, total = 0, n = 0;
        for (Progress p : mProgressMap.values())
            {
            current += p.current;
            total += p.total;
            ++n;
            }
        // Example: entries (3, 10) and (5, 20) give current 8, total 30, n 2, so the bar shows 8
        // of 30 with "# packages remaining: 2". An empty map, or totals that sum to zero, dismiss
        // the dialog.
        if (total == 0)
            {
            cancel();
            }
        else
            {
            showDialog();
            mDialog.setMax(total);
            mDialog.setProgress(current);
            
            // poor man's spinner:
            mProgressToken = (mProgressToken + 1) % mProgressTokenChars.length; 
            
            // update message text:
            String message = String.valueOf(ApkConfig.get("loadingDialogMessage", MESSAGE));
            // The message is rebuilt from the configured text on every update, so the spinner and
            // count replace the previous ones instead of piling up.
            message += "\n\n" + mProgressTokenChars[mProgressToken];
            
            if (n > 1)
                message += "\n# packages remaining: " + n;
            
            mDialog.setMessage(message);
            }
        }
    } // ---- ProgressMonitor
