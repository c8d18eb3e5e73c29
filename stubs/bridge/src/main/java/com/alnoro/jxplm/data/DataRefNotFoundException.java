// Stand-in for the simulator bridge's DataRefNotFoundException (com.alnoro.jxplm): thrown when no dataref has the name.
package com.alnoro.jxplm.data;

public class DataRefNotFoundException extends Exception {
    public DataRefNotFoundException() {
    }

    public DataRefNotFoundException(String message) {
        super(message);
    }
}
