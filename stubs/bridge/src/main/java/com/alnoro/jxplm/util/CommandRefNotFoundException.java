// Stand-in for the simulator bridge's CommandRefNotFoundException (com.alnoro.jxplm): thrown when no command has the name.
package com.alnoro.jxplm.util;

public class CommandRefNotFoundException extends Exception {
    public CommandRefNotFoundException() {
    }

    public CommandRefNotFoundException(String message) {
        super(message);
    }
}
