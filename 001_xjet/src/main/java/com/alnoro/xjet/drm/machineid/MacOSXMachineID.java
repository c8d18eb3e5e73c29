/*
 * Runs the ioreg command and collects its standard output as lines. It returns the text after the
 * separator on the first IOPlatformUUID line that splits into exactly two parts. Any exception, or
 * no matching line, yields an empty string.
 */
package com.alnoro.xjet.drm.machineid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class MacOSXMachineID {

    public static String get() {
        try {
            String cmd = "ioreg -rd1 -c IOPlatformExpertDevice";
            return extractId(execForInput(cmd));
        } catch (Exception ign) {
        }
        return "";
    }

    private static String extractId(List<String> input) {
        for (String line : input) {
            if (line.contains("IOPlatformUUID")) {
                // The line is split on a quote, equals sign, quote separator, so split[1] holds
                // what follows the key. A line that gives any other number of parts is skipped and
                // the scan goes on.
                String[] split = line.split("\" = \"");
                if (split.length == 2) {
                    return split[1].trim();
                }
            }
        }
        return "";
    }

    /**
     * Execute a process and returns a List with every line.
     */
    private static final List<String> execForInput(String command) throws IOException {
        LinkedList<String> list = new LinkedList<>();
        Process process = Runtime.getRuntime().exec(command);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String tmp = reader.readLine();
            while (tmp != null) {
                list.add(tmp);
                tmp = reader.readLine();
            }
        }
        // waitFor is reached only after standard output hits end of stream. An interrupt is
        // ignored, and the lines already read are still returned.
        try {
            process.waitFor();
        } catch (InterruptedException e) {
        }
        return list;
    }
}
