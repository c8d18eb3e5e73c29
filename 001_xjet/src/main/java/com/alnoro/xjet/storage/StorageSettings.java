/*
 * Reads the beta-access flag from the xjet.storage.betaAccess system property; only the value
 * true, in any letter case, turns it on.
 */
package com.alnoro.xjet.storage;

public class StorageSettings {
    private static final String BETA_ACCESS = "xjet.storage.betaAccess";

    public final static boolean isBetaAccess() {
        return System.getProperty(BETA_ACCESS, "false").toLowerCase().equals("true");
    }
}
