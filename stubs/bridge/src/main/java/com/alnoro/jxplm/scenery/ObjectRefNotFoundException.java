// Stand-in for the simulator bridge's ObjectRefNotFoundException (com.alnoro.jxplm): thrown when an object file cannot be loaded.
package com.alnoro.jxplm.scenery;

public class ObjectRefNotFoundException extends Exception {
    public ObjectRefNotFoundException() {
    }

    public ObjectRefNotFoundException(String message) {
        super(message);
    }
}
