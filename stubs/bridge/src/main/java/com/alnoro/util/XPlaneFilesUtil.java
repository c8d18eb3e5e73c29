// Stand-in for com.alnoro.util.XPlaneFilesUtil: folders of an X-Plane installation.
package com.alnoro.util;

import java.io.File;

public class XPlaneFilesUtil {
    private final File xplaneHome;

    public XPlaneFilesUtil(File xplaneHome) {
        this.xplaneHome = xplaneHome;
    }

    /** <X-Plane>/Resources/plugins/xjet */
    public File getXJetDir() {
        return getSubDir(xplaneHome, "Resources", "plugins", "xjet");
    }

    /** The folder parent/names[0]/names[1]/..., created when missing. */
    public static File getSubDir(File parent, String... names) {
        File dir = parent;
        for (String name : names) {
            dir = new File(dir, name);
        }
        dir.mkdirs();
        return dir;
    }
}
