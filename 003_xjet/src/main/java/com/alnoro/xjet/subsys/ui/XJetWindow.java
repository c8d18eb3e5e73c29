/*
 * Wraps a native JXPLM window and connects its draw, mouse, wheel, cursor and key callbacks to a
 * tree of UIComponents rooted at rootComponent. init must run first, because it creates the window
 * subclass whose callbacks route into drawComponentTree, processMouseClick, processMouseWheel,
 * processMouseMoved and processKeyEvent. Each draw pass reads the model-view, projection and
 * viewport values from the AbstractUI data refs and compares the window geometry with the last one
 * seen. When the geometry has changed, it pushes the new geometry into the root component's
 * position. Mouse events are converted to root-local coordinates in mousePos, then passed down the
 * children, topmost first, with a TransformStack3f mapping the point into each child's space.
 * State such as the drag component, focus container, modal stack and the set of components under
 * the mouse persists between events.
 */
package com.alnoro.xjet.subsys.ui;

import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.display.JXPLMWindow;
import com.alnoro.jxplm.graphics.JXPLMGraphics;
import com.alnoro.xjet.GlobalPlugin;
import com.alnoro.xjet.comp.PropertyException;
import com.alnoro.xjet.comp.ui.Cursor;
import com.alnoro.xjet.comp.ui.FocusContainer;
import com.alnoro.xjet.comp.ui.KeyListener;
import com.alnoro.xjet.comp.ui.MouseListener;
import com.alnoro.xjet.comp.ui.NoCursor;
import com.alnoro.xjet.comp.ui.UIComponent;
import com.alnoro.xjet.data.DefaultDataContainer;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.graphics.GraphicsContext;
import com.alnoro.xjet.util.TransformStack3f;
import com.alnoro.xjet.util.XJetLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point2f;
import javax.vecmath.Point2i;
import javax.vecmath.Point4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector4f;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

/**
 * <p>The wrapper subsystem for the JXPLM window class. It is only constructed from within the package.</p>
 *
 * <p>This class presents an API to the {@link AbstractUI} tree and its constituent {@link UIComponent} objects.</p>
 *
 */
public class XJetWindow {

    /**
     * Root of the drawn and hit-tested tree, set by init; while it is null, draw and all mouse
     * processing do nothing.
     */
    private UIComponent rootComponent;

    /**
     * Supplies the modelViewRef, projectionRef and viewportRef data refs that are read at the
     * start of every draw.
     */
    private AbstractUI ui;

    private static final Logger LOG = XJetLogger.getLogger();

    /**
     * <p>After querying the window geometry (without popout) it is determined if the geometry has changed.</p>
     */
    private Geometry currentGeom = Geometry.EMPTY;

    /**
     * <p>The geometry that is currently set in the root component.</p>
     */
    private Geometry geometry = Geometry.EMPTY;

    /**
     * <p>The popout geometry that is currently set in the root component.</p>
     */
    private Geometry geometryOS = Geometry.EMPTY;

    /**
     * Fetched again from GraphicsContext at the start of every draw callback.
     */
    private Graphics graphics = null;

    /**
     * Static, so it affects every window; when true, drawTree draws a rectangle over each
     * component's position before drawing the component.
     */
    private static boolean debugDraw = false;

    private boolean wasPopedOut;
    private JXPLMWindow window;

    // Clipping rect offset. Not used for now.
    private int cox = 0, coy = 0;

    // Conversion from OpenGl coordinates to client (pixel) coordinates. Not used.
    private float cx = 0, cy = 0;

    /**
     * setEnabled and setVisible make the native window visible only when both enabled and visible
     * are true; while disabled, isVisible returns the last requested value instead of querying the
     * window.
     */
    private boolean enabled = false;
    private boolean visible = true;
    /**
     * Refreshed from window.isPoppedOut() on every draw and also set by the single-argument
     * setPositioningMode.
     */
    private boolean poppedOut = false;

    /**
     * True only while draw pushes window geometry into the root component, so any setGeometry or
     * setGeometryOS call made during that push is not written back to the native window.
     */
    private boolean updatingGeometry = false;
    /**
     * Recorded by setPositioningMode and consulted only by the optional glFinish step at the end
     * of draw.
     */
    private JXPLMWindow.PositioningMode positioningMode = JXPLMWindow.PositioningMode.WindowPositionFree;

    /**
     * Hidden roots are skipped entirely; drawEnd sits in finally so it runs even when drawing
     * throws, and such exceptions are logged rather than passed back to the window callback.
     */
    public void drawComponentTree(UIComponent component, Graphics graphics) {
        if (!component.isVisible()) {
            return;
        }

        graphics.drawBegin();
        try {
            drawTree(component, graphics);
            // Drawn after the whole tree so it appears above every component, at the position last
            // stored by cursorStatus; mouseIn is cleared by the mouseLeft callback.
            if (mouseIn && cursor.getType() == Cursor.Type.CUSTOM) {
                graphics.pushTransform();
                graphics.translateTransform(mouseX, mouseY);
                cursor.draw(graphics);
                graphics.popTransform();
            }
        } catch (Exception e) {
            LOG.log(Level.ERROR, "Exception during draw window call.", e);
        } finally {
            graphics.drawEnd();
        }
    }

    /**
     * Each component draws inside its own pushed transform: translate to its position, then scale
     * from its logical size to its displayed extent; children inherit that transform, and it is
     * popped after them.
     */
    public void drawTree(UIComponent component, Graphics graphics) {
        graphics.pushTransform();
        Point4f position = component.getPosition();
        // For root components, the position of the component is the exact window size.
        if (component == rootComponent) {
            position.set(geometry.x, geometry.y, geometry.w, geometry.h);
        }

        // Draw debug rectangles.
        if (debugDraw) {
            graphics.drawRectangle(position.x, position.y, position.z, position.w, 0.0f, 1.0f, 0.0f, 0.5f);
        }
        Vector2f size = component.getSize();

        graphics.translateTransform(position.x, position.y);
        // Ratio of displayed extent to logical size, e.g. position.z 200 with size.x 100 gives sx
        // 2, so a child at local x 10 lands 20 units from the parent's origin; the scale call is
        // skipped when both ratios are 1.
        float sx = position.z / size.x;
        float sy = position.w / size.y;
        if (sx != 1.0f || sy != 1.0f) {
            graphics.scaleTransform(position.z / size.x, position.w / size.y);
        }

        // The clip rectangle is in the component's local coordinates; both corners go through the
        // current graphics transform and then modelViewToWindow, giving window pixels passed as
        // origin plus width and height.
        Point4f clipRect = component.getClipRect();
        if (clipRect != null) {
            clipPoint.set(clipRect.x, clipRect.y);
            graphics.transform(clipPoint);
            modelViewToWindow(clipPoint.x, clipPoint.y, clipCoords);
            clipPoint2.set(clipRect.x + clipRect.z, clipRect.y + clipRect.w);
            graphics.transform(clipPoint2);
            modelViewToWindow(clipPoint2.x, clipPoint2.y, clipCoords2);

            graphics.clipAreaScreen(clipCoords[0], clipCoords[1], clipCoords2[0] - clipCoords[0], clipCoords2[1] - clipCoords[1]);
        }

        // Drawn after its transform and clip are set and before its children, so children paint
        // over their parent.
        component.draw(graphics);

        // Children are drawn in index order, so later children cover earlier ones; mouse
        // processing walks them from the last index down to match.
        for (int i = 0; i < component.getChildCount(); i++) {
            UIComponent child = (UIComponent) component.getChild(i);
            if (child.isVisible()) {
                drawTree(child, graphics);
            }
        }
        graphics.popTransform();
    }
    private int mouseX;
    private int mouseY;

    /**
     * The forceWindowFinish data ref is static and registered only by the first instance; if
     * registration throws, finishRef stays null and draw skips its glFinish step.
     */
    XJetWindow(AbstractUI ui) {
        this.ui = ui;
        DefaultDataContainer container = new DefaultDataContainer(2);
        try {
            if (finishRef == null) {
                finishRef = JXPLMDataRef.register("xjet/debug/forceWindowFinish", 1, true, container, container);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Refreshed from the AbstractUI refs at the start of each draw, so modelViewToWindow only
     * gives window pixels during that draw.
     */
    private final Matrix4f modelViewMatrix = new Matrix4f();
    private final Matrix4f projectionMatrix = new Matrix4f();
    private float[] floatBuf = new float[16];
    private int[] viewport = new int[4];

    /**
     * Each result component is read down a matrix column (x uses m00, m10, m20, m30). Java
     * evaluates all four arguments before set runs, so updating the vector in place does not mix
     * old and new values.
     */
    private void multMatrixVec4f(Matrix4f matrix, Vector4f vector) {
        vector.set(
                vector.x * matrix.m00 + vector.y * matrix.m10 + vector.z * matrix.m20 + vector.w * matrix.m30,
                vector.x * matrix.m01 + vector.y * matrix.m11 + vector.z * matrix.m21 + vector.w * matrix.m31,
                vector.x * matrix.m02 + vector.y * matrix.m12 + vector.z * matrix.m22 + vector.w * matrix.m32,
                vector.x * matrix.m03 + vector.y * matrix.m13 + vector.z * matrix.m23 + vector.w * matrix.m33);
    }

    /**
     * Scratch vector reused by modelViewToWindow so no object is allocated per clip conversion.
     */
    private Vector4f tv = new Vector4f();

    /**
     * Applies model-view, then projection and the perspective divide, then maps normalized
     * coordinates from -1..1 to viewport pixels, e.g. x 0 with viewport origin 0 and width 1920
     * gives (0*0.5+0.5)*1920 = 960; the cast truncates toward zero.
     */
    private void modelViewToWindow(float x, float y, int[] out) {

        tv.set(x, y, 0, 1.0f);
        multMatrixVec4f(modelViewMatrix, tv);
        multMatrixVec4f(projectionMatrix, tv);

        tv.scale(1.0f / tv.w);

        out[0] = (int) ((tv.x * 0.5f + 0.5f) * viewport[2] + viewport[0]);
        out[1] = (int) ((tv.y * 0.5f + 0.5f) * viewport[3] + viewport[1]);
    }
    private Point2f clipPoint = new Point2f();
    private Point2f clipPoint2 = new Point2f();
    private int[] clipCoords = new int[2];
    private int[] clipCoords2 = new int[2];
    private int[] intBuf = new int[4];
    private boolean mouseIn = false;
    private Cursor cursor = NoCursor.instance;

    /**
     * Static and set at the start of the input and draw callbacks, so listener code called from
     * them can reach this window through getCurrentWindow.
     */
    private static XJetWindow currentWindow = null;

    private static JXPLMDataRef finishRef;
    /**
     * Vendor string queried once on first need and then shared by all windows.
     */
    private static String glVendor = null;

    public static XJetWindow getCurrentWindow() {
        return currentWindow;
    }

    /**
     * The four edges are passed straight to the native window; the title comes from the root's
     * "title" property when present, else from its name.
     */
    public void init(UIComponent component, int left, int top, int right, int bottom, boolean visible, boolean decorateAsFloatingWindow, JXPLMWindow.WindowLayer layer) {
        rootComponent = component;
        this.visible = visible;
        window = new JXPLMWindow(left, top, right, bottom, visible, decorateAsFloatingWindow, layer) {

            @Override
            public int mouseClick(int x, int y, int status) {
                currentWindow = XJetWindow.this;
                try {
                    // Left clicks are tagged LEFT; the callback returns 1 when a component
                    // captured the event and 0 otherwise, including after an exception.
                    boolean capture = processMouseClick(x, y, status, MouseListener.MouseButton.LEFT);
                    currentWindow = null;
                    return capture ? 1 : 0;
                } catch (Exception e) {
                    LOG.log(Level.INFO, "Error processing mouse click.", e);
                }
                return 0;
            }

            @Override
            public int rightMouseClick(int x, int y, int status) {
                currentWindow = XJetWindow.this;
                try {
                    boolean capture = processMouseClick(x, y, status, MouseListener.MouseButton.RIGHT);
                    currentWindow = null;
                    return capture ? 1 : 0;
                } catch (Exception e) {
                    LOG.log(Level.INFO, "Error processing mouse click.", e);
                }
                return 0;
            }

            @Override
            public int mouseWheel(int x, int y, int axis, int delta) {
                currentWindow = XJetWindow.this;
                // Axis 0 maps to VERTICAL and any other axis value to HORIZONTAL.
                boolean capture = processMouseWheel(x, y, axis == 0 ? MouseListener.MouseWheel.VERTICAL : MouseListener.MouseWheel.HORIZONTAL, delta);
                currentWindow = null;
                return capture ? 1 : 0;
            }

            @Override
            public void keyPressed(byte key, int flags, byte virtualKey, boolean loosingFocus) {
                currentWindow = XJetWindow.this;
                // When focus is being lost, the key is not dispatched; only the current focus
                // container is unfocused. The return value of processKeyEvent is not used here.
                if (!loosingFocus) {
                    processKeyEvent((char) key, flags, (char) virtualKey);
                } else {
                    if (focusContainer != null) {
                        focusContainer.setFocused(false);
                    }
                }
                currentWindow = null;
            }

            @Override
            public int cursorStatus(int x, int y) {
                currentWindow = XJetWindow.this;
                // Set on every cursor query and cleared only by mouseLeft.
                mouseIn = true;
                try {
                    if (rootComponent != null) {
                        // The chosen cursor is kept in the field so drawComponentTree can draw a
                        // custom cursor at the stored mouse position.
                        cursor = processMouseMoved(rootComponent, x, y);
                        currentWindow = null;
                        mouseX = x;
                        mouseY = y;
                    }

                    // CUSTOM maps to 1 and DEFAULT to 2; other types return 0. When rootComponent
                    // is null, the previously stored cursor decides the result.
                    switch (cursor.getType()) {
                        case CUSTOM:
                            return 1;
                        case DEFAULT:
                            return 2;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LOG.log(Level.INFO, "Error processing mouse move.", e);
                }
                return 0;
            }

            @Override
            public void mouseLeft() {
                mouseIn = false;
            }

            @Override
            public void draw() {
                currentWindow = XJetWindow.this;
                graphics = GraphicsContext.getGraphics();

                if (rootComponent == null) {
                    return;
                }
                JXPLMGraphics.setGraphicsState(false, 1, false, false, true, false, false);
                // floatBuf holds the 16 values for each matrix in turn; the viewport fills the
                // four-element viewport array.
                ui.modelViewRef.getFloatArrayValue(0, floatBuf);
                modelViewMatrix.set(floatBuf);
                ui.projectionRef.getFloatArrayValue(0, floatBuf);
                projectionMatrix.set(floatBuf);
                ui.viewportRef.getIntArrayValue(0, viewport);

                // The four values read into intBuf are turned into a Geometry and compared with
                // the last one seen.
                getGeometry(intBuf);
                currentGeom = Geometry.fromXplane(intBuf);
                poppedOut = window.isPoppedOut();
                if (poppedOut) {
                    cox = -currentGeom.x;
                    coy = -currentGeom.y;
                } else {
                    cox = 0;
                    coy = 0;
                }

                // geometry is updated even when popped out, and the mouse handlers subtract its
                // origin, but the root is repositioned from it only when the window is not popped
                // out.
                if (!geometry.equals(currentGeom)) {

                    geometry = currentGeom;
                    if (!poppedOut) {
                        // The guard is set around setPosition so geometry pushed into the root is
                        // not written back to the window through setGeometry.
                        updatingGeometry = true;
                        rootComponent.setPosition(geometry.x, geometry.y, geometry.w, geometry.h);
                        updatingGeometry = false;
                    }
                }


                // When popped out, the root follows the OS-level geometry instead, again only when
                // that geometry changed since the last draw.
                if (poppedOut) {
                    getGeometryOS(intBuf);
                    Geometry newGeomOS = Geometry.fromXplane(intBuf);
                    // Update window OS coordinates.
                    if (!geometryOS.equals(newGeomOS)) {
                        geometryOS = newGeomOS;
                        updatingGeometry = true;
                        rootComponent.setPosition(geometryOS.x, geometryOS.y, geometryOS.w, geometryOS.h);
                        updatingGeometry = false;
                    }
                }

                drawComponentTree(rootComponent, graphics);
                currentWindow = null;

                // A data ref value of 1 forces glFinish after every draw; 2 forces it only on
                // Linux with vendor "AMD" outside full-screen-on-monitor mode; any other value
                // does nothing.
                if (finishRef != null) {
                if (finishRef.getIntValue() == 1) {
                    GL11.glFinish();
                }
                else if (finishRef.getIntValue() == 2 && GlobalPlugin.PLATFORM == GlobalPlugin.Platform.LINUX) {
                    // On Linux with an AMD driver, force glFinish unless the window is full screen on a monitor.
                    if (glVendor == null)
                        glVendor = GL11.glGetString(GL11.GL_VENDOR);
                    if ("AMD".equals(glVendor) && positioningMode != JXPLMWindow.PositioningMode.WindowFullScreenOnMonitor) {
                                GL11.glFinish();
                    }
                }
                }
            }
        };
        // If reading the title property throws PropertyException, the error is logged at TRACE and
        // the component name stays as the title.
        String title = rootComponent.getName();
        if (rootComponent.hasProperty("title")) {
            try {
                title = rootComponent.getProperty("title").toString();
            } catch (PropertyException pe) {
                LOG.log(Level.TRACE, "Error getting window title", pe);
            }
        }
        window.setTitle(title);
    }

    /**
     * Static, so it switches debug rectangles for all windows at once.
     */
    public static void setDebugDraw(boolean debugDraw) {
        XJetWindow.debugDraw = debugDraw;
    }

    /**
     * Copied from the current click so the recursive processMouseClick can pick press, drag or
     * release handling.
     */
    private int mouseStatus;

    /**
     * Cleared at the start of each event and pushed once per visited child, so mousePos maps into
     * that child's local coordinates.
     */
    private TransformStack3f transforms = new TransformStack3f();
    private Point2i mousePos = new Point2i();

    /**
     * Components that have received mouseEntered but not yet mouseLeft; processMouseMoved uses it
     * to choose entered, moved or left.
     */
    private Set<UIComponent> compsUnderMouse = new HashSet<UIComponent>();

    /**
     * Set when a mousePressed listener captures. While it is set, click traversal reaches only
     * this component and its ancestors. It is cleared on release, by the public processMouseClick
     * and by setVisible.
     */
    private UIComponent dragComponent = null;

    private FocusContainer focusContainer = null;
    private UIComponent focusableComponent = null;
    /**
     * The top of this stack restricts mouse listeners and cursors to its own subtree.
     */
    private Stack<UIComponent> modalComponents = new Stack<UIComponent>();

    /**
     * Converts window coordinates to root-local coordinates. For example, geometry.x 100 and mouse
     * x 150, with root width 200 and size 400, give (150-100)*400/200 = 100. On status 1, focus is
     * cleared, rebuilt during traversal, and then old and new containers are notified.
     */
    public boolean processMouseClick(UIComponent component, int mouseX, int mouseY, int status, MouseListener.MouseButton button) {

        mouseStatus = status;
        float intersectX = mouseX - geometry.x;
        float intersectY = mouseY - geometry.y;

        Point4f position = component.getPosition();
        Vector2f size = component.getSize();
        intersectX *= size.x / position.z;
        intersectY *= size.y / position.w;

        mousePos.set((int) intersectX, (int) intersectY);
        transforms.clear();

        FocusContainer prevFocusContainer = focusContainer;

        if (status == 1) {
            focusContainer = null;
            focusableComponent = null;
        }
        // The raw window coordinates become the globalPos handed to listeners at the top level.
        boolean capture = processMouseClick(component, new Point2f(mouseX, mouseY), button);

        if (status == 1) {
            if (component.getFocusContainer() != null) {
                // The native window takes keyboard focus only when the root itself owns a focus
                // container.
                window.takeFocus();
            }
            if (prevFocusContainer != null && prevFocusContainer != focusContainer) {
                prevFocusContainer.setFocused(false);
            }
            if (focusContainer != null) {
                focusContainer.setFocused(true);
            }
        }
        return capture;
    }

    public boolean processMouseWheel(UIComponent component, int mouseX, int mouseY, MouseListener.MouseWheel mouseWheel, int direction) {

        float intersectX = mouseX - geometry.x;
        float intersectY = mouseY - geometry.y;

        Point4f position = component.getPosition();
        Vector2f size = component.getSize();
        intersectX *= size.x / position.z;
        intersectY *= size.y / position.w;

        mousePos.set((int) intersectX, (int) intersectY);
        transforms.clear();

        return processMouseWheel(component, new Point2f(mouseX, mouseY), mouseWheel, direction);
    }

    /**
     * A component that owns a focus container is redirected to that container's first target.
     * Otherwise the current container is unfocused, the nearest ancestor's container is looked up,
     * and the component becomes its focused target; null clears both focus fields.
     */
    public void setFocus(UIComponent component) {
        if (component == null) {
            this.focusContainer = null;
            this.focusableComponent = null;
            return;
        } else if (component.getFocusContainer() != null) {
            setFocus(component.getFocusContainer().getFirstTarget());
            return;
        } else {
            if (focusContainer != null) {
                focusContainer.setFocused(false);
            }
            setFocusContainer(component);
            if (focusContainer != null) {
                focusContainer.setFocusTarget(component);
                focusContainer.setFocused(true);
            }
        }
    }

    /**
     * Walks up the parent chain to the nearest component with a focus container; if none is found,
     * the field keeps its previous value.
     */
    private void setFocusContainer(UIComponent component) {
        if (component.getFocusContainer() != null) {
            focusContainer = component.getFocusContainer();
        } else if (component.getParent() != null) {
            setFocusContainer((UIComponent) component.getParent());
        }
    }

    private boolean processMouseClick(UIComponent component, Point2f globalPos, MouseListener.MouseButton button) {
        // mousePos mapped through every transform pushed on the way down, giving the point in this
        // component's local coordinates.
        Point2f p = new Point2f(mousePos.x, mousePos.y);
        transforms.transform(p);

        boolean capture = false;
        // On a press, the traversal is pre-order, so the outermost component on the path with a
        // focus container claims the container. The outermost eligible component with focus index
        // above 0 inside that container and the modal subtree becomes the focus target, marking
        // the click captured even without listeners.
        if (mouseStatus == 1) {
            if (focusContainer == null && component.getFocusContainer() != null) {
                focusContainer = component.getFocusContainer();
            }

            if ((dragComponent == null || dragComponent == component)
                    && component.getFocusIndex() > 0 && focusContainer != null
                    && this.focusableComponent == null
                    && isParentOf(focusContainer.getContainerComponent(), component)
                    && (getModal() == null || isParentOf(getModal(), component))) {

                this.focusableComponent = component;
                focusContainer.setFocusTarget(this.focusableComponent);
                capture = true;
            }
        }

        // The drag component's own children are not searched. Other children are tried topmost
        // first, entering any whose rectangle holds the point or that contains the drag component,
        // so drags reach it when the pointer leaves its bounds.
        if (component != dragComponent) {

            for (int i = component.getChildCount() - 1; i >= 0; i--) {
                UIComponent childComp = (UIComponent) component.getChild(i);
                if ((isInRect(p, childComp.getPosition()) || isParentOf(childComp, dragComponent))
                        && childComp.isVisible() && childComp.isEnabled()) {
                    transforms.pushTransform();

                    Point4f position = childComp.getPosition();
                    Vector2f size = childComp.getSize();

                    transforms.translateTransform(-position.x, -position.y);
                    transforms.scaleTransform(size.x / position.z, size.y / position.w);

                    boolean childCapture = processMouseClick(childComp, p, button);

                    transforms.popTransform();
                    if (childCapture) {
                        return true;
                    }
                }
            }
        }

        // While a drag is in progress, components other than the drag target get no listener
        // calls.
        if (dragComponent != null && dragComponent != component) {
            return false;
        }


        if (component.getMouseListenerCount() == 0) {
            return false;
        }
        if (getModal() != null && !isParentOf(getModal(), component)) {
            return false;
        }

        // Status 1 calls mousePressed, and a capture makes the component the drag target. Status 2
        // calls mouseDragged. Status 3 calls mouseReleased and clears the drag target whether or
        // not it captured. Other statuses reach no listener. The first listener returning true
        // ends dispatch.
        for (int i = 0; i < component.getMouseListenerCount(); i++) {
            MouseListener listener = component.getMouseListener(i);
            switch (mouseStatus) {
                case 1:
                    if (listener.mousePressed(p, globalPos, button)) {
                        dragComponent = component;
                        return true;
                    }
                    break;
                case 2:
                    if (listener.mouseDragged(p, globalPos, button)) {
                        return true;
                    }
                    break;
                case 3: {
                    boolean released = listener.mouseReleased(p, globalPos, button);
                    dragComponent = null;
                    if (released) {
                        return true;
                    }
                    break;
                }
            }
        }
        return capture;
    }

    /**
     * Same descent as clicks but without focus or drag handling: children are tried topmost first,
     * and a child is entered only if the point lies inside its rectangle.
     */
    private boolean processMouseWheel(UIComponent component, Point2f globalPos, MouseListener.MouseWheel mouseWheel, int direction) {
        Point2f p = new Point2f(mousePos.x, mousePos.y);
        transforms.transform(p);

        boolean capture = false;

        for (int i = component.getChildCount() - 1; i >= 0; i--) {
            UIComponent childComp = (UIComponent) component.getChild(i);
            if (isInRect(p, childComp.getPosition()) && childComp.isVisible() && childComp.isEnabled()) {
                transforms.pushTransform();

                Point4f position = childComp.getPosition();
                Vector2f size = childComp.getSize();

                transforms.translateTransform(-position.x, -position.y);
                transforms.scaleTransform(size.x / position.z, size.y / position.w);

                capture = processMouseWheel(childComp, p, mouseWheel, direction);

                transforms.popTransform();
                if (capture) {
                    return true;
                }
            }
        }

        if (component.getMouseListenerCount() == 0) {
            return false;
        }

        if (getModal() != null && !isParentOf(getModal(), component)) {
            return false;
        }

        for (int i = 0; i < component.getMouseListenerCount(); i++) {
            MouseListener listener = component.getMouseListener(i);
            capture = listener.mouseWheel(p, globalPos, mouseWheel, direction);
            if (capture) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same window-to-root conversion as the click and wheel entry points before the recursive hit
     * test.
     */
    private Cursor processMouseMoved(UIComponent component, int mouseX, int mouseY) {
        float intersectX = mouseX - geometry.x;
        float intersectY = mouseY - geometry.y;

        Point4f position = component.getPosition();
        Vector2f size = component.getSize();
        intersectX *= size.x / position.z;
        intersectY *= size.y / position.w;

        mousePos.set((int) intersectX, (int) intersectY);
        transforms.clear();

        return processMouseMoved(component, new Point2f(mouseX, mouseY));
    }

    /**
     * The recursive calls pass the parent's local point as globalPos, so for children, globalPos
     * is in the same parent coordinates as getPosition.
     */
    private Cursor processMouseMoved(UIComponent component, Point2f globalPos) {
        Point2f p = new Point2f(mousePos.x, mousePos.y);
        transforms.transform(p);


        Cursor cursor = NoCursor.instance;

        // Process the children first; the first child cursor that is not IGNORE wins.
        for (int i = component.getChildCount() - 1; i >= 0; i--) {
            UIComponent childComp = (UIComponent) component.getChild(i);
            // Components already in compsUnderMouse are visited even when hidden, disabled or
            // outside the point, so they still get their mouseLeft call.
            if ((childComp.isVisible() && childComp.isEnabled() || compsUnderMouse.contains(childComp))
                    && (isInRect(p, childComp.getPosition()) || compsUnderMouse.contains(childComp))) {
                transforms.pushTransform();

                Point4f position = childComp.getPosition();
                Vector2f size = childComp.getSize();


                transforms.translateTransform(-position.x, -position.y);
                transforms.scaleTransform(size.x / position.z, size.y / position.w);

                // Every matching child is still processed after a cursor is chosen, keeping enter
                // and leave state current, but only a result found while the cursor is IGNORE
                // replaces it.
                if (cursor.getType() == Cursor.Type.IGNORE) {
                    cursor = processMouseMoved(childComp, p);
                } else {
                    processMouseMoved(childComp, p);
                }

                transforms.popTransform();
            }
        }

        if (getModal() == null || isParentOf(getModal(), component)) {
            boolean contained = (component.isVisible() && isInRect(globalPos, component.getPosition()));

            boolean under = compsUnderMouse.contains(component);
            // Inside and already under the mouse gives mouseMoved; newly inside gives mouseEntered
            // and adds it to the set; outside but still in the set gives mouseLeft and removes it;
            // otherwise nothing happens.
            if (contained && under) {
                for (int i = 0; i < component.getMouseListenerCount(); i++) {
                    component.getMouseListener(i).mouseMoved(p, globalPos);
                }
            } else if (contained && !under) {
                for (int i = 0; i < component.getMouseListenerCount(); i++) {
                    component.getMouseListener(i).mouseEntered(p, globalPos);
                }
                compsUnderMouse.add(component);
            } else if (!contained && under) {
                for (int i = 0; i < component.getMouseListenerCount(); i++) {
                    component.getMouseListener(i).mouseLeft(p, globalPos);
                }
                compsUnderMouse.remove(component);
            }
            // The component's own cursor is used only when no child supplied a non-IGNORE one;
            // components outside the modal subtree supply no cursor and get no move events.
            if (cursor.getType() == Cursor.Type.IGNORE) {
                cursor = component.getCursor();
            }
        }
        return cursor;
    }

    /**
     * Tab with flag bit 8 set moves focus within the current container, to the previous target
     * when bit 1 is set and to the next otherwise, and is consumed. Every other key goes to the
     * focus target's subtree.
     */
    public boolean processKeyEvent(char key, int flags, char virtKey) {
        boolean capture = false;
        switch (key) {
            case '\t':
                if ((flags & 8) > 0) {
                    if (focusContainer != null) {
                        UIComponent neighbour;
                        if ((flags & 1) > 0) {
                            neighbour = focusContainer.getPreviousTarget();
                        } else {
                            neighbour = focusContainer.getNextTarget();
                        }

                        focusContainer.setFocusTarget(neighbour);
                        return true;
                    }
                }
                break;
        }
        if (focusContainer != null && focusContainer.getFocusTarget() != null) {
            return fireKeyEvent(focusContainer.getFocusTarget(), key, flags, virtKey);
        }

        return capture;
    }

    /**
     * Children are searched topmost first, depth first, before the component itself. Only focused
     * components call their listeners, with flag bit 8 selecting keyPressed over keyReleased, and
     * the first capture stops the search.
     */
    public boolean fireKeyEvent(UIComponent component, char key, int flags, char virtKey) {

        boolean pressed = (flags & 8) > 0;

        boolean capture = false;
        for (int i = component.getChildCount() - 1; i >= 0; i--) {
            UIComponent childComp = (UIComponent) component.getChild(i);
            if (childComp.isVisible() && childComp.isEnabled()) {
                capture = fireKeyEvent(childComp, key, flags, virtKey);
                if (capture) {
                    return true;
                }
            }
        }

        if (!component.isFocused()) {
            return false;
        }

        for (int i = 0; i < component.getKeyListenerCount(); i++) {
            KeyListener listener = component.getKeyListener(i);
            if (pressed) {
                capture = listener.keyPressed(key, flags, virtKey);
            } else {
                capture = listener.keyReleased(key, flags, virtKey);
            }
            if (capture) {
                return true;
            }
        }
        return false;
    }

    /**
     * r holds x, y, width and height, and the edges are inclusive: for r (10, 10, 20, 20), point
     * (30, 30) is inside.
     */
    private boolean isInRect(Point2f p, Point4f r) {
        if (p.x >= r.x && p.x <= r.x + r.z
                && p.y >= r.y && p.y <= r.y + r.w) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when both are the same component or parent is an ancestor of child, comparing
     * with equals; a null on either side gives false.
     */
    private boolean isParentOf(UIComponent parent, UIComponent child) {
        if (parent == null || child == null) {
            return false;
        }
        if (child.equals(parent)) {
            return true;
        }
        if (child.getParent() == null) {
            return false;
        }
        return isParentOf(parent, (UIComponent) child.getParent());
    }

    /**
     * A component already on the stack is ignored; otherwise it becomes the top modal and receives
     * focus.
     */
    public void setModal(UIComponent component) {
        if (modalComponents.contains(component)) {
            return;
        }
        modalComponents.add(component);
        setFocus(component);
    }

    /**
     * Removes the component from any stack position, then focuses the new top, or clears focus
     * through setFocus(null) when the stack is empty.
     */
    public void clearModal(UIComponent component) {
        modalComponents.remove(component);
        setFocus(getModal());
    }

    /**
     * Returns the top of the stack, or null when no modal is set.
     */
    private UIComponent getModal() {
        if (modalComponents.isEmpty()) {
            return null;
        }
        return modalComponents.peek();
    }
    /**
     * Mouse button state. False if no button is being pressed.
     */
    private boolean mouseButtonState = false;

    public boolean getMouseButtonState() {
        return mouseButtonState;
    }

    /**
     * Statuses 1 and 2 set the button state, 3 clears it, and other values leave it unchanged.
     * After a release, the drag target is cleared even if the recursive dispatch did not reach it.
     */
    public boolean processMouseClick(int mouseX, int mouseY, int status, MouseListener.MouseButton button) {
        if (rootComponent == null) {
            return false;
        }

        // The button state is managed in a stateless manner, not depending on Click/Release status of other buttons.
        // If other buttons are pressed, the status may be incorrect.
        switch (status) {
            case 1:
            case 2:
                mouseButtonState = true;
                break;
            case 3:
                mouseButtonState = false;
                break;
        }
        boolean capture = processMouseClick(rootComponent, mouseX, mouseY, status, button);
        if (status == 3) {
            dragComponent = null;
        }
        return capture;
    }

    public boolean processMouseWheel(int mouseX, int mouseY, MouseListener.MouseWheel orientation, int direction) {
        if (rootComponent == null) {
            return false;
        }
        return processMouseWheel(rootComponent, mouseX, mouseY, orientation, direction);
    }

    /**
     * Destroys the native window; if init never ran, it only logs a warning.
     */
    public void done() {
        if (window != null) {
            window.destroy();
        } else {
            LOG.warn("Empty window.");
        }
    }

    /**
     * Fills a four-element array that draw turns into a Geometry through Geometry.fromXplane.
     */
    public void getGeometry(int[] result) {
        window.getGeometry(result);
    }

    /**
     * Ignored while draw is pushing geometry into the root, so the pushed value does not loop back
     * to the window.
     */
    public void setGeometry(int left, int top, int right, int bottom) {
        if (!updatingGeometry) {
            window.setGeometry(left, top, right, bottom);
        }
    }

    /**
     * Also records the mode and whether it is WindowPopOut, and passes monitor index 0.
     */
    public void setPositioningMode(JXPLMWindow.PositioningMode positioningMode) {
        this.poppedOut = positioningMode == JXPLMWindow.PositioningMode.WindowPopOut;
        window.setPositioningMode(positioningMode, 0);
        this.positioningMode = positioningMode;
    }

    /**
     * Forwards to the native window only; the poppedOut and positioningMode fields keep their
     * values.
     */
    public void setPositioningMode(JXPLMWindow.PositioningMode positioningMode, int monitorIndex) {
        window.setPositioningMode(positioningMode, monitorIndex);
    }

    public void setTitle(String title) {
        window.setTitle(title);
    }

    public void setResizingLimits(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        window.setResizingLimits(minWidth, minHeight, maxWidth, maxHeight);
    }

    public void setGravity(float left, float top, float right, float bottom) {
        window.setGravity(left, top, right, bottom);
    }

    public boolean isPoppedOut() {
        return poppedOut;
    }

    public void getGeometryOS(int[] intBuf) {
        window.getGeometryOS(intBuf);
    }

    public void setGeometryOS(int left, int top, int right, int bottom) {
        if (!updatingGeometry) {
            window.setGeometryOS(left, top, right, bottom);
        }
    }

    /**
     * Records the requested visibility, then shows the window only when it is also enabled, and
     * drops any drag in progress.
     */
    public void setVisible(boolean visible) {
        window.setVisible(visible);
        this.visible = visible;
        window.setVisible(enabled && visible);
        dragComponent = null;
    }

    /**
     * While enabled, the value is refreshed from the native window, so a hide done on the window
     * side is seen here.
     */
    public boolean isVisible() {
        if (enabled) {
            visible = window.isVisible();
        }
        return visible;
    }

    public void takeKeyboardFocus() {
        window.takeFocus();
    }

    /**
     * Applies the combined enabled-and-visible state immediately when the window exists; before
     * init, it is only recorded.
     */
    public void setEnabled(boolean b) {
        enabled = b;
        if (window != null) {
            window.setVisible(enabled && visible);
        }

    }

    public boolean isInFront() {
        if (window != null) {
            return window.isInFront();
        }
        return false;
    }

    public void bringToFront() {
        if (window != null) {
            window.bringToFront();
        }
    }

    private boolean isEqual(int[] g1, int[] g2) {
        return g1[0] == g2[0] && g1[1] == g2[1] && g1[2] == g2[2] && g1[3] == g2[3];
    }

    private void setGeom(int[] from, int[] to) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
        to[3] = from[3];
    }

    public AbstractUI getUI() {
        return ui;
    }

    /**
     * Walks up to the root, then applies each component's inverse placement on the way down,
     * mirroring the event traversal. For example, root point (100, 50) and a child at (20, 10)
     * with width 80 and size 160 give ((100-20)*2, …). It throws if the parent chain ends before
     * reaching the root.
     */
    public Point2f getMousePos(UIComponent component) {
        if (component == rootComponent) {
            return new Point2f(mousePos.x, mousePos.y);
        }
        UIComponent parent = (UIComponent) component.getParent();
        if (parent == null) {
            throw new RuntimeException("Component does not belong to this window.");
        }
        Point2f parentPos = getMousePos(parent);
        Point4f pos = component.getPosition();
        Vector2f size = component.getSize();
        parentPos.x -= pos.x;
        parentPos.y -= pos.y;
        parentPos.x *= size.x / pos.z;
        parentPos.y *= size.y / pos.w;

        return parentPos;
    }
}
