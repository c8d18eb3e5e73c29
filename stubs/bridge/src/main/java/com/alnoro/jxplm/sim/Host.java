// Stand-in internals, not part of the simulator bridge's API: the host side shared by the simulator
// main (Simulator) and the remote window's Client. It holds the loaded plugins, the user aircraft, the
// menu items, and runs the frame loop: GLFW events to windows, the invokeLater queue, flight loops,
// draw callbacks by phase and window drawing.
package com.alnoro.jxplm.sim;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.display.JXPLMDrawCallback;
import com.alnoro.jxplm.display.JXPLMWindow;
import com.alnoro.jxplm.processing.JXPLMFlightLoopCallback;

import org.lwjgl.opengl.GL;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

public final class Host {
    /** A registered draw callback. */
    public record Draw(int phase, boolean before, JXPLMDrawCallback callback) {
    }

    /** A registered flight loop: interval < 0 counts frames, > 0 seconds, 0 pauses it. */
    public static final class Loop {
        final JXPLMFlightLoopCallback callback;
        float interval;
        double lastCall = now();
        double due;

        public Loop(JXPLMFlightLoopCallback callback, float interval) {
            this.callback = callback;
            schedule(interval);
        }

        void schedule(float next) {
            interval = next;
            due = next < 0 ? counter - next : lastCall + next;
        }

        public JXPLMFlightLoopCallback callback() {
            return callback;
        }
    }

    public static boolean insideXPlane;
    /** Path of the user aircraft's .acf file, null when none is loaded. */
    public static String aircraft;
    /** Plugins loaded by the host; a plugin's id is its index + 1. */
    public static final List<JXPLMPlugin> PLUGINS = new ArrayList<>();
    public static final List<String> PLUGIN_PATHS = new ArrayList<>();
    /** The id getMyId reports: the plugin the host loaded last. */
    public static int myId = -1;
    /** Menu items by path, e.g. "Plugins/Alnoro/Product Manager". */
    public static final Map<String, Runnable> MENU = new LinkedHashMap<>();
    public static final List<Loop> LOOPS = new ArrayList<>();
    public static final List<Draw> DRAWS = new ArrayList<>();
    /** Windows from back to front, ordered by layer. */
    public static final List<JXPLMWindow> WINDOWS = new ArrayList<>();
    public static JXPLMWindow focus;
    public static int width, height;

    private static File home;
    private static long window;
    private static final ConcurrentLinkedQueue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();
    private static int counter;
    private static JXPLMWindow hover, pressed;
    private static boolean pressedRight;
    private static double mouseX, mouseY;
    private static final Map<Integer, Character> DOWN_CHARS = new HashMap<>();
    private static int pendingKey = -1, pendingFlags;
    private static final float[] MATRIX = new float[16];
    private static final int[] VIEWPORT = new int[4];
    private static final float[] SKY = {0.45f, 0.6f, 0.8f, 1f};

    private Host() {
    }

    /** The X-Plane folder: set by the simulator main, else the xplane.home setting or the working directory. */
    public static File xplaneHome() {
        return home != null ? home : new File(System.getProperty("xplane.home", System.getProperty("user.dir")));
    }

    public static void setXPlaneHome(File dir) {
        home = dir.toPath().toAbsolutePath().normalize().toFile();
    }

    /** Seconds since the host started. */
    public static double now() {
        return window == 0 ? 0 : glfwGetTime();
    }

    /** Creates the plugin class with its plugin file and makes it the current plugin. */
    public static JXPLMPlugin load(String className, File pluginFile) throws ReflectiveOperationException {
        JXPLMPlugin plugin = (JXPLMPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        PLUGINS.add(plugin);
        PLUGIN_PATHS.add(pluginFile.getAbsolutePath());
        myId = PLUGINS.size();
        return plugin;
    }

    public static JXPLMPlugin plugin(int id) {
        return id >= 1 && id <= PLUGINS.size() ? PLUGINS.get(id - 1) : null;
    }

    /** Opens the GLFW window with an OpenGL compatibility context, current on this thread. */
    public static void open(int w, int h, String title) {
        if (!glfwInit()) {
            throw new IllegalStateException("GLFW init failed");
        }
        glfwDefaultWindowHints();
        // Fixed size: the screen never changes, so window gravity never applies.
        glfwWindowHint(GLFW_RESIZABLE, GLFW_FALSE);
        window = glfwCreateWindow(w, h, title, 0, 0);
        if (window == 0) {
            throw new IllegalStateException("Cannot open an OpenGL window");
        }
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        // The scene's fog and sun that setGraphicsState turns on: fog in the sky's colour reaching the
        // far plane, and daylight from above and behind the viewer lighting the drawn colours.
        glFogi(GL_FOG_MODE, GL_LINEAR);
        glFogf(GL_FOG_END, 100000);
        glFogfv(GL_FOG_COLOR, SKY);
        glLightModelfv(GL_LIGHT_MODEL_AMBIENT, new float[]{0.4f, 0.4f, 0.4f, 1});
        glLightfv(GL_LIGHT0, GL_POSITION, new float[]{0, 1, 1, 0});
        glEnable(GL_LIGHT0);
        glEnable(GL_COLOR_MATERIAL);
        glfwSwapInterval(1);
        width = w;
        height = h;
        glfwSetCursorPosCallback(window, (win, x, y) -> mouseMoved(x, y));
        glfwSetMouseButtonCallback(window, (win, button, action, mods) -> mouseButton(button, action));
        glfwSetScrollCallback(window, (win, dx, dy) -> mouseWheel(dx, dy));
        glfwSetKeyCallback(window, (win, key, scancode, action, mods) -> key(key, action, mods));
        glfwSetCharCallback(window, (win, codepoint) -> typed(codepoint));
    }

    /** Runs frames until the window is closed. */
    public static void run() {
        while (!glfwWindowShouldClose(window)) {
            frame();
        }
    }

    public static void quit() {
        glfwSetWindowShouldClose(window, true);
    }

    public static void close() {
        glfwDestroyWindow(window);
        glfwTerminate();
    }

    public static void invokeLater(Runnable r) {
        QUEUE.add(r);
    }

    private static void safe(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
        }
    }

    private static void frame() {
        glfwPollEvents();
        flushKey();
        // Only what was queued before this frame runs now; later items wait for the next frame.
        for (int n = QUEUE.size(); n > 0; n--) {
            safe(QUEUE.poll());
        }
        double t = now();
        counter++;
        JXPLMDataRef.findInternal("sim/time/total_running_time_sec").setFloatValue((float) t);
        for (Loop loop : new ArrayList<>(LOOPS)) {
            boolean due = loop.interval < 0 ? counter >= loop.due : loop.interval > 0 && t >= loop.due;
            if (due && LOOPS.contains(loop)) {
                float since = (float) (t - loop.lastCall);
                loop.lastCall = t;
                safe(() -> loop.schedule(loop.callback.callback(since, (float) t, counter)));
            }
        }

        int[] w = new int[1], h = new int[1];
        glfwGetFramebufferSize(window, w, h);
        width = w[0];
        height = h[0];
        glViewport(0, 0, width, height);
        glClearColor(SKY[0], SKY[1], SKY[2], SKY[3]);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        setup(0); // the 3-d world's matrices hold for the whole frame
        TreeSet<Integer> phases = new TreeSet<>();
        phases.add(50); // the window phase
        for (Draw d : DRAWS) {
            phases.add(d.phase);
        }
        for (int phase : phases) {
            drawPhase(phase, true);
            if (phase == 50) {
                setup(phase);
                for (JXPLMWindow win : new ArrayList<>(WINDOWS)) {
                    if (win.isVisible() && WINDOWS.contains(win)) {
                        safe(win::draw);
                    }
                }
            }
            drawPhase(phase, false);
        }
        glfwSwapBuffers(window);
        long rest = (long) ((t + 1 / 60.0 - now()) * 1000);
        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void drawPhase(int phase, boolean before) {
        for (Draw d : new ArrayList<>(DRAWS)) {
            if (d.phase == phase && d.before == before && DRAWS.contains(d)) {
                setup(phase);
                safe(() -> d.callback.callback(phase, before));
            }
        }
    }

    /** Sets the matrices of a phase: a perspective view from the camera below 35, else window pixels. */
    private static void setup(int phase) {
        glViewport(0, 0, width, height);
        glMatrixMode(GL_PROJECTION);
        glLoadIdentity();
        boolean is3d = phase < 35;
        if (is3d) {
            double top = Math.tan(Math.toRadians(30));
            glFrustum(-top * width / height, top * width / height, -top, top, 1, 100000);
        } else {
            glOrtho(0, width, 0, height, -1, 1);
            glDisable(GL_CULL_FACE);
            glDisable(GL_LIGHTING);
        }
        glMatrixMode(GL_MODELVIEW);
        glLoadIdentity();
        if (is3d) {
            glRotatef(-view("roll"), 0, 0, 1);
            glRotatef(-view("pitch"), 1, 0, 0);
            glRotatef(view("heading"), 0, 1, 0);
            glTranslatef(-view("x"), -view("y"), -view("z"));
        }
        glGetFloatv(GL_MODELVIEW_MATRIX, MATRIX);
        setMatrix("modelview_matrix");
        if (is3d) {
            setMatrix("world_matrix");
        }
        glGetFloatv(GL_PROJECTION_MATRIX, MATRIX);
        setMatrix("projection_matrix");
        if (is3d) {
            setMatrix("projection_matrix_3d");
        }
        glGetIntegerv(GL_VIEWPORT, VIEWPORT);
        JXPLMDataRef.findInternal("sim/graphics/view/viewport").setIntArrayValue(VIEWPORT, 0, 4);
        JXPLMDataRef.findInternal("sim/graphics/view/window_width").setIntValue(width);
        JXPLMDataRef.findInternal("sim/graphics/view/window_height").setIntValue(height);
    }

    private static float view(String name) {
        return JXPLMDataRef.findInternal("sim/graphics/view/view_" + name).getFloatValue();
    }

    private static void setMatrix(String name) {
        JXPLMDataRef.findInternal("sim/graphics/view/" + name).setFloatArrayValue(MATRIX, 0, 16);
    }

    /** The front-most visible window at the point, or null. */
    private static JXPLMWindow windowAt(int x, int y) {
        int[] g = new int[4];
        for (int i = WINDOWS.size() - 1; i >= 0; i--) {
            JXPLMWindow win = WINDOWS.get(i);
            win.getGeometry(g);
            if (win.isVisible() && x >= g[0] && x < g[2] && y <= g[1] && y > g[3]) {
                return win;
            }
        }
        return null;
    }

    private static void mouseMoved(double px, double py) {
        mouseX = px;
        mouseY = py;
        int x = (int) px, y = height - (int) py;
        if (pressed != null) {
            JXPLMWindow win = pressed;
            safe(() -> click(win, x, y, 2));
            return;
        }
        JXPLMWindow win = windowAt(x, y);
        if (hover != null && hover != win) {
            safe(hover::mouseLeft);
        }
        hover = win;
        if (win != null) {
            // Status 1 hides the system cursor (the window draws its own).
            safe(() -> glfwSetInputMode(window, GLFW_CURSOR, win.cursorStatus(x, y) == 1 ? GLFW_CURSOR_HIDDEN : GLFW_CURSOR_NORMAL));
        } else {
            glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_NORMAL);
        }
    }

    private static int click(JXPLMWindow win, int x, int y, int status) {
        return pressedRight ? win.rightMouseClick(x, y, status) : win.mouseClick(x, y, status);
    }

    private static void mouseButton(int button, int action) {
        if (button != GLFW_MOUSE_BUTTON_LEFT && button != GLFW_MOUSE_BUTTON_RIGHT) {
            return;
        }
        int x = (int) mouseX, y = height - (int) mouseY;
        if (action == GLFW_PRESS && pressed == null) {
            JXPLMWindow win = windowAt(x, y);
            if (win != null) {
                pressedRight = button == GLFW_MOUSE_BUTTON_RIGHT;
                win.bringToFront();
                try {
                    // Only a window that takes the click gets its drags and release.
                    pressed = click(win, x, y, 1) != 0 ? win : null;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } else if (action == GLFW_RELEASE && pressed != null && pressedRight == (button == GLFW_MOUSE_BUTTON_RIGHT)) {
            JXPLMWindow win = pressed;
            pressed = null;
            safe(() -> click(win, x, y, 3));
        }
    }

    private static void mouseWheel(double dx, double dy) {
        int x = (int) mouseX, y = height - (int) mouseY;
        JXPLMWindow win = windowAt(x, y);
        if (win != null) {
            if (dy != 0) {
                safe(() -> win.mouseWheel(x, y, 0, (int) Math.signum(dy)));
            }
            if (dx != 0) {
                safe(() -> win.mouseWheel(x, y, 1, (int) Math.signum(dx)));
            }
        }
    }

    /** GLFW keys and the simulator's virtual key codes. */
    private static final int[] VKEYS = {
            GLFW_KEY_BACKSPACE, 0x08, GLFW_KEY_TAB, 0x09, GLFW_KEY_ENTER, 0x0D, GLFW_KEY_ESCAPE, 0x1B,
            GLFW_KEY_SPACE, 0x20, GLFW_KEY_PAGE_UP, 0x21, GLFW_KEY_PAGE_DOWN, 0x22, GLFW_KEY_END, 0x23,
            GLFW_KEY_HOME, 0x24, GLFW_KEY_LEFT, 0x25, GLFW_KEY_UP, 0x26, GLFW_KEY_RIGHT, 0x27,
            GLFW_KEY_DOWN, 0x28, GLFW_KEY_INSERT, 0x2D, GLFW_KEY_DELETE, 0x2E,
            GLFW_KEY_LEFT_SHIFT, 0x10, GLFW_KEY_RIGHT_SHIFT, 0x10, GLFW_KEY_LEFT_CONTROL, 0x11,
            GLFW_KEY_RIGHT_CONTROL, 0x11, GLFW_KEY_LEFT_ALT, 0x12, GLFW_KEY_RIGHT_ALT, 0x12};
    /** Characters of the keys that type no character. */
    private static final int[] CONTROL_CHARS = {
            GLFW_KEY_BACKSPACE, '\b', GLFW_KEY_TAB, '\t', GLFW_KEY_ENTER, '\r', GLFW_KEY_ESCAPE, 0x1B, GLFW_KEY_DELETE, 0x7F};

    private static int lookup(int[] table, int key) {
        for (int i = 0; i < table.length; i += 2) {
            if (table[i] == key) {
                return table[i + 1];
            }
        }
        return 0;
    }

    private static int virtualKey(int key) {
        boolean alnum = key >= GLFW_KEY_0 && key <= GLFW_KEY_9 || key >= GLFW_KEY_A && key <= GLFW_KEY_Z;
        return alnum ? key : key >= GLFW_KEY_F1 && key <= GLFW_KEY_F12 ? 0x70 + key - GLFW_KEY_F1 : lookup(VKEYS, key);
    }

    private static void key(int key, int action, int mods) {
        flushKey();
        int flags = ((mods & GLFW_MOD_SHIFT) != 0 ? 1 : 0) | ((mods & GLFW_MOD_ALT) != 0 ? 2 : 0)
                | ((mods & GLFW_MOD_CONTROL) != 0 ? 4 : 0);
        if (action == GLFW_RELEASE) {
            Character c = DOWN_CHARS.remove(key);
            sendKey(c == null ? 0 : c, flags | 16, key);
        } else if (key >= GLFW_KEY_SPACE && key <= GLFW_KEY_GRAVE_ACCENT && (flags & 4) == 0) {
            // The typed character follows in the char callback.
            pendingKey = key;
            pendingFlags = flags | 8;
        } else {
            char c = (char) (lookup(CONTROL_CHARS, key) != 0 ? lookup(CONTROL_CHARS, key) : key < 128 ? Character.toLowerCase(key) : 0);
            DOWN_CHARS.put(key, c);
            sendKey(c, flags | 8, key);
        }
    }

    private static void typed(int codepoint) {
        if (pendingKey >= 0) {
            DOWN_CHARS.put(pendingKey, (char) codepoint);
            int key = pendingKey;
            pendingKey = -1;
            sendKey((char) codepoint, pendingFlags, key);
        }
    }

    /** Sends a pressed key that typed no character (e.g. with a dead key). */
    private static void flushKey() {
        if (pendingKey >= 0) {
            typed(Character.toLowerCase(pendingKey));
        }
    }

    private static void sendKey(char c, int flags, int key) {
        JXPLMWindow win = focus;
        if (win != null) {
            safe(() -> win.keyPressed((byte) c, flags, (byte) virtualKey(key), false));
        }
    }
}
