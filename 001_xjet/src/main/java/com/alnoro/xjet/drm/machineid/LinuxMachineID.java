/*
 * Returns the first line of the first readable path in idPaths, tried in order, or an empty string
 * when no path yields a line.
 */
package com.alnoro.xjet.drm.machineid;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

public class LinuxMachineID {

    private final static String[] idPaths = {
            "/etc/machine-id",
            "/var/lib/dbus/machine-id",
    };

    public static String get() {
        for (String idPath : idPaths) {
            try {
                Path path = Paths.get(idPath);
                if (!Files.isReadable(path)) {
                    continue;
                }

                List<String> lines = Files.readAllLines(path);
                Iterator<String> lineIterator = lines.iterator();
                // An empty file makes next() throw, and the catch moves on to the next path.
                return lineIterator.next();
            } catch (Exception ign) {
            }
        }
        return "";
    }
}
