// Stand-in for the simulator bridge's PluginNotFoundException: thrown when no plugin has the signature.
package com.alnoro.jxplm;

public class PluginNotFoundException extends Exception {
    public PluginNotFoundException(String message) {
        super(message);
    }
}
