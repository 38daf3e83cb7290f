// Stand-in for the surrounding management server's EEFrameworkUtil: not the real class.
package com.me.opmanager.itomee.fw;

public class EEFrameworkUtil {

    // Setting: -Dunified.console.view=true
    public static boolean isUnifiedConsoleViewEnabledCentral() {
        return Boolean.getBoolean("unified.console.view");
    }
}
