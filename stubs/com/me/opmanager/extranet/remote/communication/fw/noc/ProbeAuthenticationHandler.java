// Stand-in for the surrounding management server's ProbeAuthenticationHandler: not the real class.
package com.me.opmanager.extranet.remote.communication.fw.noc;

public class ProbeAuthenticationHandler {

    private static final ProbeAuthenticationHandler INSTANCE = new ProbeAuthenticationHandler();

    public static ProbeAuthenticationHandler getInstance() {
        return INSTANCE;
    }

    // Setting: -Dprobe.authkey.{regionId}={authKey}; null for an unknown region
    public Boolean validateAuthKey(String regionId, String authKey) {
        String key = System.getProperty("probe.authkey." + regionId);
        return key == null ? null : key.equals(authKey);
    }
}
