/*
 * Holds one java.util.logging Logger for the package name, which callers share through
 * getInstance.
 */
package com.calvodex.server.websocket;

import java.util.logging.Logger;

public class NSLogger {

    private static final NSLogger INSTANCE = new NSLogger();

    private final Logger logger = Logger.getLogger("com.calvodex.server.websocket");

    public static NSLogger getInstance() {
        return INSTANCE;
    }

    public Logger getLogger() {
        return logger;
    }
}
