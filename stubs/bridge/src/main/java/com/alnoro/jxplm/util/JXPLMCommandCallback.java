// Stand-in for the simulator bridge's JXPLMCommandCallback: a command handler; phase 0 begin,
// 1 continue, 2 end. Returning false stops the handlers after it.
package com.alnoro.jxplm.util;

@FunctionalInterface
public interface JXPLMCommandCallback {
    boolean callback(JXPLMCommandRef ref, int phase);
}
