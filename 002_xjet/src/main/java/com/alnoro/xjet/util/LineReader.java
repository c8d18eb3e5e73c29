/*
 * Sequential line source exposing the current line and its index.
 */
package com.alnoro.xjet.util;

import java.io.IOException;

public interface LineReader {
    
    public int lineNumber();
    
    public String currentLine();
    
    public String nextLine() throws IOException;
    
    public void close() throws IOException;

}
