/*
 * Resolves Typeface objects from either an integer style or a face string, caching the faces
 * loaded from files in a shared singleton. String lookups try a package asset path first, then the
 * app's assets through the manager supplied by setContext.
 */
package com.welvatro.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.quatedor.devicealive.lib.PackageContainer;

import java.util.HashMap;

/** manage a collection of loaded typefaces */
public class TypefaceManager
{
    public static final String LOG_ID = "TypefaceManager";

    /**
     * Shared instance, so faces cached through inst are reused by every caller.
     */
    public static TypefaceManager inst = new TypefaceManager();

    /**
     * Keyed by the exact face string; only successful loads are stored, so failing names are
     * retried on every call.
     */
    private HashMap<String, Typeface> mTypefaceCache = new HashMap<String, Typeface>();

    private AssetManager mAssetMgr;

    public void setContext(Context ctx)
    {
        mAssetMgr = ctx.getAssets();
    }

    public Typeface getTypeface(Object x)
    {
        Typeface t = null;

        // Any other argument type, including null, yields null.
        if (x instanceof Integer)
            t = getTypeface( ((Integer) x).intValue() );
        else if (x instanceof String)
            t = getTypeface( (String) x );

        return t;
    }

    public android.graphics.Typeface getTypeface(int style)
    {
        Typeface t = null;

        // Negative styles return null.
        if (style >= 0) {
            t = Typeface.defaultFromStyle(style);
        }

        return t;
    }

    public android.graphics.Typeface getTypeface(String face)
    {
        Typeface t = null;

        if (face == null) 
            return null;

        // look for the face in the face cache
        t = mTypefaceCache.get(face);

        // nope, need to load the typeface
        if (t == null)
        {
            if (t == null) {
                // look in the package asset'ed area
                try {    
                    // Any exception here is printed and the asset-folder lookup below is tried
                    // next.
                    t = Typeface.createFromFile( PackageContainer.resolveAssetPath(face) );
                }
                catch (Exception x) {
                    x.printStackTrace();
                }
            }

            // look in the asset folder
            if (t == null) {
                try {    
                    t = Typeface.createFromAsset(mAssetMgr, face);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

            // cache the face for later
            if (t != null)
                mTypefaceCache.put(face, t);
        }

        return t;
    }
}
