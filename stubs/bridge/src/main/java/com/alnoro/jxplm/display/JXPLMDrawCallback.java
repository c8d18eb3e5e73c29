// Stand-in for the simulator bridge's JXPLMDrawCallback: called every frame in its drawing phase,
// before or after the simulator's drawing of that phase.
package com.alnoro.jxplm.display;

import com.alnoro.jxplm.sim.Host;

public abstract class JXPLMDrawCallback {
    private final Host.Draw draw;

    public JXPLMDrawCallback(int phase, boolean wantsBefore) throws DrawCallbackCreateException {
        if (phase < 0) {
            throw new DrawCallbackCreateException("Bad drawing phase " + phase);
        }
        draw = new Host.Draw(phase, wantsBefore, this);
        Host.DRAWS.add(draw);
    }

    public abstract int callback(int phase, boolean isBefore);

    public void unregister() {
        Host.DRAWS.remove(draw);
    }
}
