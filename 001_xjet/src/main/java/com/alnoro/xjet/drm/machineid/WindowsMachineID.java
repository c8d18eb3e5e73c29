/*
 * Reads the MachineGuid value through WinRegistry.readString, and returns an empty string on any
 * exception.
 */
package com.alnoro.xjet.drm.machineid;

public class WindowsMachineID {

    public static String get() {
        try {
            return WinRegistry.readString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Cryptography", "MachineGuid");
        } catch (Exception ign) {
        }
        return "";
    }
}
