/*
 * Exposes the library version as string and integer constants.
 */
package com.quatedor.devicealive.lib;

public class LibVersion {

    public final static String version = "1055";
    public final static String date = "";    
    /**
     * Holds the same number as version, for numeric comparison.
     */
    public final static int intVersion = 1055;

}
