/*
 * Host plugin that uses LWJGL's OpenGL bindings to draw one opaque red line from (0,0) to
 * (100,100) in a draw callback; stop, setEnabled and receiveMessage do nothing.
 */
package com.alnoro.xjet;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.display.DrawCallbackCreateException;
import com.alnoro.jxplm.display.JXPLMDrawCallback;
import com.alnoro.jxplm.graphics.JXPLMGraphics;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.Version;
import org.lwjgl.opengl.GL;

import static org.lwjgl.opengl.GL11.*;

public class LWJGLPlugin extends JXPLMPlugin {
    private static final Logger LOG = LogManager.getLogger(LWJGLPlugin.class.getSimpleName());
    
    @Override
    public String getName() {
        return "JXPLM";
    }

    @Override
    public String getSignature() {
        return "jxplm";
    }

    @Override
    public String getDescription() {
        return "jxplm";
    }

    @Override
    public boolean start() {
        try {
            String version = Version.getVersion();

            // Binds LWJGL's OpenGL functions to the host's current context. The callback repeats
            // this on every call because LWJGL keeps capabilities per thread.
            GL.createCapabilities();

            JXPLMDrawCallback drawCallback = new JXPLMDrawCallback(50, true) {
                @Override
                public int callback(int phase, boolean before) {
                    GL.createCapabilities();
                    // Lighting and depth testing are switched off, so the line is drawn unlit and
                    // over whatever is already in the frame.
                    glDisable(GL_LIGHTING);
                    glDisable(GL_DEPTH_TEST);
                    glDisable(GL_TEXTURE_2D);

                    JXPLMGraphics.setGraphicsState(
                            false,
                            1, false, false, /* 1 texture, no lighting, no alpha test */
                            true, false, false /* blending, no depth read, no depth write */
                    );

                    // The line is drawn in immediate mode, in the coordinate system the host has
                    // set up for this drawing phase.
                    glBegin(GL_LINES);
                    glColor4d(1.0, 0.0, 0.0, 1.0);
                    glVertex2d(0.0, 0.0);
                    glVertex2d(100.0, 100.0);
                    glEnd();

                    return 1;
                }
            };


        } catch (DrawCallbackCreateException e) {
            // A draw callback that cannot be created is logged, and start reports failure to the
            // host.
            LOG.log(Level.ERROR, "Could not create draw callback", e);
            return false;
        }

        return true;
    }

    @Override
    public void stop() {
        
    }

    @Override
    public void setEnabled(boolean enabled) {
      
    }

    @Override
    public void receiveMessage(int from, long message, Object param) {
        
    }
    
}
