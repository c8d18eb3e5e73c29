/*
 * Reads a file line by line through LineReader, keeping the current line and its zero-based index.
 */
package com.alnoro.xjet.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FileLineReader implements LineReader {

    /**
     * Starts at -1 so the first nextLine makes the index 0.
     */
    private int lineNumber = -1;
    private BufferedReader reader;
    private String line = null;
    
    public FileLineReader(File f) throws FileNotFoundException {
        reader = new BufferedReader(new FileReader(f));
    }

    @Override
    public int lineNumber() {
        return lineNumber;
    }

    @Override
    public String currentLine() {
        return line;
    }

    @Override
    public String nextLine() throws IOException {
        line = reader.readLine();
        // The reader closes itself at end of file, and lineNumber still increments on that final
        // null read.
        if (line == null) {
            reader.close();
        }
        lineNumber++;
        return line;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

}
