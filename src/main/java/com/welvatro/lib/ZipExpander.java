/*
 * Copies files bundled in the app's assets into app storage and unpacks zip archives. expandAssets
 * scans the asset root once and picks an action by suffix: .zip and .pkg archives are expanded
 * entry by entry into private files, .json and .jar assets are copied unchanged, and .db assets go
 * to the database path. .cpkg archives are counted and expanded separately by countPackages and
 * expandPackages. Every path ends in copyFile(InputStream, OutputStream), which closes the output
 * it is given but not the input. The expandZip(InputStream, File) overload writes into a chosen
 * directory instead of private files.
 */
package com.welvatro.lib;

import android.content.Context;
import android.content.res.AssetManager;

import com.quatedor.devicealive.AssetHelper;
import com.quatedor.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExpander
{
    public static final String LOG_ID = "ZipExpander";

    public static void expandAssets(Context ctx) throws Exception
    {
        AssetManager amgr = ctx.getAssets();

        // list("") returns only the top-level asset names, and only those names are matched
        // against the suffixes below.
        String files[] = amgr.list("");
        String file = null;
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            Log.i(LOG_ID, "file: "+file);
            if (file.endsWith(".zip")) {
                // Entries of a .zip asset keep their own names because no group is passed.
                expandZip(amgr, ctx, file, null);
            }
            else if (file.endsWith(".pkg")) {
                // The base name becomes the group, e.g. "maps.pkg" gives "maps". replace removes
                // every ".pkg" in the name, not only the suffix.
                expandZip(amgr, ctx, file, file.replace(".pkg", ""));                
            }
            else if (file.endsWith(".json") || 
                     file.endsWith(".jar")) {
                copyFile(amgr, ctx, file);
            }
            else if (file.endsWith(".db")) {
                InputStream is = amgr.open(file);
                // The asset stream is closed here because copyDbFile closes only the file it
                // writes.
                try { copyDbFile(ctx, is, file); } finally { is.close(); }
            }
        }
    }

    public static int countPackages(Context ctx)
    {
        // Any failure while listing is printed, and the count reached so far is returned, which is
        // 0 if listing itself failed.
        int np = 0;

        try {
            AssetManager amgr = ctx.getAssets();

            String files[] = amgr.list("");
            String file = null;
            for (int i = 0; i < files.length; i++) {
                file = files[i];
                Log.i(LOG_ID, "file: "+file);
                if (file.endsWith(".cpkg")) {
                    np++;
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }

        return np;
    }

    public static void expandPackages(Context ctx) throws Exception
    {
        AssetManager amgr = ctx.getAssets();

        String files[] = amgr.list("");
        String file = null;
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            Log.i(LOG_ID, "file: "+file);
            if (file.endsWith(".cpkg")) {
                expandZip(amgr, ctx, file, file.replace(".cpkg", ""));                
            }
        }
    }

    /**
     * With a null AssetManager nothing is opened and the call returns without error. The opened
     * asset stream is closed by the inner overload when it closes its ZipInputStream.
     */
    public static void expandZip(AssetManager amgr, Context ctx, String file, String uniqueGroup) throws Exception
    {
        InputStream is = null;

        // open the zip file from the assets
        if (amgr != null) 
            is = amgr.open(file);

        if (is != null) {
            expandZip(ctx, is, uniqueGroup);
        }
    }

    public static void expandZip(Context ctx, InputStream is, String uniqueGroup) throws Exception
    {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        try {
            ZipEntry ze = null;
            // Each copyFile call reads the ZipInputStream until read returns -1 at the end of the
            // current entry, so each output file receives exactly one entry's bytes.
            while ((ze = zis.getNextEntry()) != null) {
                
                String outputFilename = null;
                if (uniqueGroup != null) { 
                    // With a group, the output name is derived by AssetHelper.mungedName from the
                    // group and the entry name. Without a group, the entry name is used as the
                    // file name.
                    outputFilename = AssetHelper.mungedName(uniqueGroup, ze.getName());
                } else {
                    outputFilename = ze.getName();
                }

                copyFile(ctx, zis, outputFilename);
            }            
        }
        finally {
            zis.close();        
        }                
    }

    public static void expandZip(InputStream is, File destDir) throws Exception
    {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        try {
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {

                String fname = ze.getName();  

                // The canonical check below adds a trailing separator so that a sibling such as
                // "dest2" does not pass as a prefix of "dest".
                File fout = new File(destDir.getAbsolutePath()+"/"+fname);

                // skip entries that would land outside the destination directory
                if (!fout.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    continue;
                }

                if (ze.isDirectory()) {
                    fout.mkdirs();
                } else {
                    // Parent directories are created for each file entry, because the archive may
                    // not contain separate directory entries for them.
                    fout.getParentFile().mkdirs();
                    Log.i(LOG_ID, "expandZip(): "+fout.getAbsolutePath()+" <- "+fname);
                    copyFile(zis, new BufferedOutputStream(new FileOutputStream(fout)));
                }

                // allow open of files and paths
                fout.setReadable(true, false); 

                // The loop climbs to the filesystem root, not just to destDir. It marks every
                // ancestor readable and searchable for all users so that the expanded files can be
                // opened.
                while ((fout = fout.getParentFile()) != null) {
                    fout.setReadable(true, false); 
                    fout.setExecutable(true, false); 
                }
            }
        }
        finally {
            zis.close();        
        }     
    }

    public static void copyFile(AssetManager amgr, Context ctx, String file) throws Exception
    {
        InputStream is = amgr.open(file);
        try { copyFile(ctx, is, file); } finally { is.close(); }
    }

    public static void copyFile(Context ctx, InputStream is, String outputFilename) throws Exception
    {
        // MODE_PRIVATE replaces any existing file of the same name. copyFile closes this output
        // stream, but the caller keeps ownership of is.
        FileOutputStream output = ctx.openFileOutput(outputFilename, Context.MODE_PRIVATE);
        copyFile(is, output);
    }

    public static void copyDbFile(Context ctx, InputStream is, String outputDbFilename) throws Exception
    {
        File f = ctx.getDatabasePath(outputDbFilename);
        try {
            // A failure to create the directory is only printed. The FileOutputStream below then
            // throws if the directory is still missing.
            f.getParentFile().mkdirs();
        } catch (Exception x) {
            x.printStackTrace();
        }

        FileOutputStream output = new FileOutputStream( ctx.getDatabasePath(outputDbFilename) );
        copyFile(is, output);
    }

    public static void copyFile(InputStream is, OutputStream output) throws Exception
    {
        byte[] buffer = new byte[8192];
        int byteCount = 0;
        int bytes = 0;

        try {
            // Only -1 ends the loop, so a read that returns 0 bytes just writes nothing and the
            // loop continues. The output is closed in the finally block even if a read or write
            // fails.
            while ((bytes = is.read(buffer, 0, buffer.length)) > -1) {
                output.write(buffer, 0, bytes);
                byteCount += bytes; 
            }
        } finally {
            output.close();
        }
    }
}
