// Stand-in for the simulator bridge's JXPLMFlightLoopCallback: called by the host's frame loop. An
// interval (the constructor's, then each callback's result) < 0 counts frames, > 0 seconds, 0 pauses.
package com.alnoro.jxplm.processing;

import com.alnoro.jxplm.sim.Host;

public abstract class JXPLMFlightLoopCallback {
    public JXPLMFlightLoopCallback(float interval) {
        Host.LOOPS.add(new Host.Loop(this, interval));
    }

    public abstract float callback(float elapsedSinceLast, float elapsedTotal, int callCount);

    public void unregister() {
        Host.LOOPS.removeIf(loop -> loop.callback() == this);
    }
}
