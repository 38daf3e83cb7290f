// Stand-in for the surrounding management server's NmsUtil: not the real class.
package com.adventnet.nms.util;

public class NmsUtil {

    // Setting: -Dnms.mspEdition=true
    public static boolean isMSPEdition = Boolean.getBoolean("nms.mspEdition");

    // The text of a message key: setting -D{key}=text, else the key itself
    public static String GetString(String key) {
        return System.getProperty(key, key);
    }
}
