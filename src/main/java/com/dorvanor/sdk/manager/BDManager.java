/*
 * Holds one instance, made when the class loads, which reports the http.agent system property as
 * the user agent, or null where that property is unset.
 */
package com.dorvanor.sdk.manager;

public class BDManager {

    private static final BDManager instance = new BDManager();

    public static BDManager getStance() {
        return instance;
    }

    /**
     * The device's HTTP user agent.
     */
    public String getUserAgent() {
        return System.getProperty("http.agent");
    }
}
