package com.calvodex.server.websocket;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.logging.Level;

public class NSAuthKeyGenerator {

    // The central reads the server auth key from this file, under the container's base folder
    private static final File AUTH_KEY_FILE = new File(System.getProperty("catalina.base"), "NSAuthKey.txt");

    /**
     * Created on first class load; a failed write leaves the class uninitialized, so every later
     * use fails
     */
    private static final NSAuthKeyGenerator INSTANCE = new NSAuthKeyGenerator();

    // Letters and digits only, so that the key fits NSFilter's uniqueid pattern
    private final String authKey = new BigInteger(160, new SecureRandom()).toString(36);

    private NSAuthKeyGenerator() {
        try {
            // Overwrites the previous run's key; without catalina.base the file goes to the
            // working directory
            Files.writeString(AUTH_KEY_FILE.toPath(), authKey);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NSLogger.getInstance().getLogger().log(Level.INFO, "NS server auth key written to {0}", AUTH_KEY_FILE.getAbsolutePath());
    }

    public static NSAuthKeyGenerator getInstance() {
        return INSTANCE;
    }

    public boolean isValidAuthKey(String key) {
        return authKey.equals(key);
    }
}
