/*
 * Creates Log4j loggers named after the calling class. Each name is prefixed with the plugin's log
 * prefix property, or with its directory name if that property is absent.
 */
package com.alnoro.xjet.util;

import com.alnoro.xjet.AddonPlugin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XJetLogger {

    public static Logger getLogger() {
        // Index 0 is getStackTrace itself and index 1 is this method, so index 2 is the caller.
        String callerClass = Thread.currentThread().getStackTrace()[2].getClassName();
        // Keeps only the simple name, for example TimeUtil from com.alnoro.xjet.util.TimeUtil.
        callerClass = callerClass.substring(callerClass.lastIndexOf('.') + 1);
        return getLogger(callerClass);
    }

    public static String prefix = null;

    private static String getPrefix() {
        if (prefix == null) {
            AddonPlugin plugin = AddonPlugin.getInstance();

            if (plugin == null) {
                // Returns an empty prefix without caching it, so a later call retries once the
                // plugin exists.
                return "";
            } else {
                prefix = plugin
                        .getPluginProperties()
                        .getProperty("com.alnoro.xjet.plugin.logPrefix",
                                plugin.getPluginDirectory().getName());
                // Gives logger names like prefix/TimeUtil.
                prefix = prefix + "/";
            }
        }
        return prefix;
    }

    public static Logger getLogger(String name) {
        String prefix = getPrefix();
        return LogManager.getLogger(prefix + name);
    }

}
