// Stand-in for the simulator bridge's DrawCallbackCreateException (com.alnoro.jxplm): thrown when a draw callback cannot be registered.
package com.alnoro.jxplm.display;

public class DrawCallbackCreateException extends Exception {
    public DrawCallbackCreateException() {
    }

    public DrawCallbackCreateException(String message) {
        super(message);
    }
}
