/*
 * Keeps one shared Graphics in a static field; getGraphics returns null until setGraphics runs.
 */
package com.alnoro.xjet.graphics;

public class GraphicsContext {
    static Graphics graphics;

    public static Graphics getGraphics() {
        return graphics;
    }

    public static void setGraphics(Graphics graphics) {
        GraphicsContext.graphics = graphics;
    }
}
