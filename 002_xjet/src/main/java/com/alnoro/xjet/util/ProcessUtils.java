package com.alnoro.xjet.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ProcessBuilder.Redirect;

public class ProcessUtils {
    /**
     * Runs the command and returns its standard output, lines joined by the platform line
     * separator with none at the end, after the process exits. Its error output is discarded, so
     * it never fills a pipe that nobody reads.
     */
    public static final String execForInput(String command) throws IOException {
        StringBuilder inputBuilder = new StringBuilder();

        Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectError(Redirect.DISCARD).start();

        try (BufferedReader bReader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String l = bReader.readLine();

            // Turns true after the first line, so separators go only between lines: "a" and "b"
            // give "a", separator, "b".
            boolean first = false;
            while (l != null) {
                if (first) {
                    inputBuilder.append(System.lineSeparator());
                } else {
                    first = true;
                }
                inputBuilder.append(l);
                l = bReader.readLine();
            }
        }

        try {
            p.waitFor();
        } catch (InterruptedException ex) {
        }// Ignore

        return inputBuilder.toString();
    }

    /**
     * Writes the input to the command's standard input, then closes it so the process sees end of
     * input before it is awaited. Its output is discarded, so it never fills a pipe that nobody
     * reads.
     */
    public static final void execForOutput(String command, String input) throws IOException {
        Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectOutput(Redirect.DISCARD)
                .redirectError(Redirect.DISCARD).start();

        try (PrintWriter pWriter = new PrintWriter(new OutputStreamWriter(p.getOutputStream()))) {

            pWriter.print(input);
        }

        try {
            p.waitFor();
        } catch (InterruptedException ex) {
        }// Ignore
    }
}
