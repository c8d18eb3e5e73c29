// Stand-in for the simulator bridge's CommandRefCreateException (com.alnoro.jxplm): thrown when a command cannot be created.
package com.alnoro.jxplm.util;

public class CommandRefCreateException extends Exception {
    public CommandRefCreateException() {
    }

    public CommandRefCreateException(String message) {
        super(message);
    }
}
