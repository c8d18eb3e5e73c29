/*
 * Runs a reg query command for one registry value and takes the last whitespace-separated token of
 * its output as the value. exec joins the process's standard output lines with the platform line
 * separator.
 */
package com.alnoro.xjet.drm.machineid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class WinRegistry {

    static String readString(String subKey, String value) {
        try {
            String execString = "reg query " + '"' + subKey + "\" /v " + value;
            String execOutput = exec(execString);
            // For output made of a key line and then a "MachineGuid REG_SZ <value>" line, the last
            // token is the value. Fewer than three tokens means no value line was printed.
            String[] split = execOutput.split("\\s+");
            if (split.length < 3) {
                return "";
            }
            return split[split.length - 1];
        } catch (Exception ign) {
        }

        return "";
    }

    public static final String exec(String command) throws IOException {
        final StringBuilder builder = new StringBuilder();
        final Process process = Runtime.getRuntime().exec(command);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String tmp = reader.readLine();
            // addLn puts a separator only between lines, so the result has no trailing separator.
            boolean addLn = false;
            while (tmp != null) {
                if (addLn) {
                    builder.append(System.lineSeparator());
                }
                builder.append(tmp);
                tmp = reader.readLine();

                addLn = true;
            }
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {

        }

        return builder.toString();
    }
}
