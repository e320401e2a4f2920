package com.welvatro.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatedor.devicealive.lib.JSONLoader;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;

/** 
 * a class that manages app configuration at the preferences and assets level.
 */
public class ApkConfig {
    private static JSONObject mApkConfig;

    private static String mUniqueId;

    /** initialize the ApkConfig with the context */
    public static void init(Context ctx) {
        loadUniqueId(ctx);
        loadConfig(ctx);
    }

    /** get a config param by name, throwing exception if param not found */
    public static Object get(String key) throws Exception {
        return mApkConfig.get(key);
    }

    /** get a config param by name, returning the default param if not found */
    public static Object get(String key, Object def) {
        try {
            def = mApkConfig.get(key);
        } catch (Exception x) {
        }

        return def;
    }

    /** return the generated unique id (only valid after init() is called) */
    public static String getUniqueId() {
        return mUniqueId;
    }

    private static void loadUniqueId(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("ApkConfig", 0);
            mUniqueId = sp.getString("uniqueId", null);
            if (mUniqueId == null) {
                mUniqueId = generateUniqueId(ctx);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("uniqueId", mUniqueId);
                ed.commit();
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    private static void loadConfig(Context ctx) {
        try {
            InputStream is = ctx.getAssets().open("build_config.json");
            mApkConfig = JSONLoader.load(is);
        } catch (FileNotFoundException x) {

        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    private static String generateUniqueId(Context ctx) {
        String s = "error_id_no_md5";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            Long now = new Long(System.currentTimeMillis());
            md.update(now.toString().getBytes());
            byte[] digest = md.digest();
            BigInteger bi = new BigInteger(1, digest);
            s = bi.toString(16);
        } catch (Exception x) {
        }

        return s;
    }
}
