/*
 * Returns a new GLGraphics on every call, with no caching between calls.
 */
package com.alnoro.xjet.graphics;

public class GraphicsFactory {
    public static Graphics getGraphics() {
        return new GLGraphics();
    }
}
