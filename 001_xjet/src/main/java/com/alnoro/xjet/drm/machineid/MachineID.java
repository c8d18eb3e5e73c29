/*
 * Calls the machine-id reader matching GlobalPlugin.PLATFORM. Any other platform value returns
 * null, not the empty string the readers return on failure.
 */
package com.alnoro.xjet.drm.machineid;

import com.alnoro.xjet.GlobalPlugin;

public class MachineID {
    public static String getID() {
        switch (GlobalPlugin.PLATFORM) {
            case WINDOWS:
                return WindowsMachineID.get();
            case LINUX:
                return LinuxMachineID.get();
            case MACOSX:
                return MacOSXMachineID.get();
        }
        return null;
    }
}
