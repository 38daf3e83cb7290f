// Stand-in for the surrounding management server's EEWSNotifier: not the real class; it logs what arrives.
package com.me.opmanager.itomee.fw;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EEWSNotifier {

    private static final EEWSNotifier INSTANCE = new EEWSNotifier();
    private static final Logger LOGGER = Logger.getLogger(EEWSNotifier.class.getName());

    public static EEWSNotifier getInstance() {
        return INSTANCE;
    }

    public void sendClientData(HashMap<String, String> data) {
        LOGGER.log(Level.INFO, "EEWSNotifier received client data {0}", data);
    }
}
