// Stand-in for the simulator bridge's DataRefCreateException (com.alnoro.jxplm): thrown when a dataref cannot be registered.
package com.alnoro.jxplm.data;

public class DataRefCreateException extends Exception {
    public DataRefCreateException() {
    }

    public DataRefCreateException(String message) {
        super(message);
    }
}
