// Stand-in for the surrounding management server's AgentUtil: not the real class.
package com.calvodex.opmanager.agent.utils;

import java.util.Arrays;

public class AgentUtil {

    // Setting: -Dagent.devices=101,102 (the known agent device ids)
    public static boolean isAgentDevice(String id) {
        return Arrays.asList(System.getProperty("agent.devices", "").split(",")).contains(id);
    }
}
