// Stand-in for the simulator bridge's JXPLMWindow: a window inside the host's screen, geometry as
// left, top, right, bottom with y up. The host draws it each frame and sends it mouse and keys.
// The stand-in has no OS windows, so a window never pops out and its OS geometry is its geometry.
package com.alnoro.jxplm.display;

import com.alnoro.jxplm.sim.Host;

public abstract class JXPLMWindow {
    public enum WindowLayer {
        WindowLayerFlightOverlay, WindowLayerFloatingWindows, WindowLayerModal, WindowLayerGrowlNotifications
    }

    public enum PositioningMode {
        WindowPositionFree, WindowCenterOnMonitor, WindowFullScreenOnMonitor, WindowFullScreenOnAllMonitors,
        WindowPopOut, WindowVR
    }

    private final int[] geometry = new int[4];
    private final int[] limits = {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};
    private boolean visible;
    private final WindowLayer layer;
    private String title = "";

    public JXPLMWindow(int left, int top, int right, int bottom, boolean visible, boolean decorateAsFloatingWindow, WindowLayer layer) {
        setGeometry(left, top, right, bottom);
        this.visible = visible;
        this.layer = layer;
        insert();
    }

    public abstract int mouseClick(int x, int y, int status);

    public abstract int rightMouseClick(int x, int y, int status);

    public abstract int mouseWheel(int x, int y, int axis, int delta);

    public abstract void keyPressed(byte key, int flags, byte virtualKey, boolean losingFocus);

    public abstract int cursorStatus(int x, int y);

    public abstract void mouseLeft();

    public abstract void draw();

    public void destroy() {
        Host.WINDOWS.remove(this);
        if (Host.focus == this) {
            Host.focus = null;
        }
    }

    public void getGeometry(int[] out) {
        System.arraycopy(geometry, 0, out, 0, 4);
    }

    /** Keeps the top left corner and holds the size within the resizing limits. */
    public void setGeometry(int left, int top, int right, int bottom) {
        int w = Math.max(limits[0], Math.min(limits[2], right - left));
        int h = Math.max(limits[1], Math.min(limits[3], top - bottom));
        geometry[0] = left;
        geometry[1] = top;
        geometry[2] = left + w;
        geometry[3] = top - h;
    }

    public void getGeometryOS(int[] out) {
        getGeometry(out);
    }

    public void setGeometryOS(int left, int top, int right, int bottom) {
        setGeometry(left, top, right, bottom);
    }

    /** Full screen modes fill the screen; the others keep the geometry. */
    public void setPositioningMode(PositioningMode mode, int monitor) {
        if (mode == PositioningMode.WindowFullScreenOnMonitor || mode == PositioningMode.WindowFullScreenOnAllMonitors) {
            setGeometry(0, Host.height, Host.width, 0);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setResizingLimits(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        limits[0] = minWidth;
        limits[1] = minHeight;
        limits[2] = maxWidth;
        limits[3] = maxHeight;
        setGeometry(geometry[0], geometry[1], geometry[2], geometry[3]);
    }

    /** The host's screen has a fixed size, so gravity never moves a window. */
    public void setGravity(float left, float top, float right, float bottom) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isPoppedOut() {
        return false;
    }

    /** Whether this is the front-most visible window of its layer. */
    public boolean isInFront() {
        for (int i = Host.WINDOWS.size() - 1; i >= 0; i--) {
            JXPLMWindow w = Host.WINDOWS.get(i);
            if (w.visible && w.layer == layer) {
                return w == this;
            }
        }
        return false;
    }

    /** Moves the window in front of the others of its layer. */
    public void bringToFront() {
        if (Host.WINDOWS.remove(this)) {
            insert();
        }
    }

    private void insert() {
        int i = 0;
        while (i < Host.WINDOWS.size() && Host.WINDOWS.get(i).layer.ordinal() <= layer.ordinal()) {
            i++;
        }
        Host.WINDOWS.add(i, this);
    }

    /** Takes the keyboard; the window that had it is told it loses focus. */
    public void takeFocus() {
        JXPLMWindow old = Host.focus;
        Host.focus = this;
        if (old != null && old != this) {
            old.keyPressed((byte) 0, 0, (byte) 0, true);
        }
    }
}
