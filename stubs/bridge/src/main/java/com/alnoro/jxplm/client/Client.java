// Stand-in for the simulator bridge's Client: a window of its own (outside the simulator) running the
// same frame loop as the simulator stand-in.
package com.alnoro.jxplm.client;

import com.alnoro.jxplm.sim.Host;

public class Client {
    private Client() {
    }

    /** Opens a GLFW window with an OpenGL compatibility context on this thread. */
    public static Client init(int width, int height, String title) {
        Host.insideXPlane = false;
        Host.open(width, height, title);
        return new Client();
    }

    /** Runs the frame loop until the window closes. */
    public void run() {
        Host.run();
    }

    /** Runs r on the frame loop's thread at the start of the next frame; callable from any thread. */
    public void invokeLater(Runnable r) {
        Host.invokeLater(r);
    }
}
