/*
 * Sorts the running operating system into Windows, MacOS, Linux or Other by substring tests on the
 * os.name property. Lowercasing with Locale.ENGLISH keeps those tests independent of the default
 * locale.
 */
package com.alnoro.xjet;

import java.util.Locale;

/**
 * The operating system, from the os.name property.
 */
public class OsCheck {

    public enum OSType {
        Windows, MacOS, Linux, Other
    }

    public static OSType getOperatingSystemType() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.contains("win")) {
            return OSType.Windows;
        } else if (os.contains("mac") || os.contains("darwin")) {
            return OSType.MacOS;
        } else if (os.contains("nux") || os.contains("nix")) {
            return OSType.Linux;
        }
        return OSType.Other;
    }
}
