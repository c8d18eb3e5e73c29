/*
 * Starts AddonPlugin with TestUI as its subsystem inside an 800x600 window opened by Host, then
 * checks drawing and input end to end. TestUI lays out text, an image, a list, editors, an SVG and
 * dialogs in its own window. A draw callback copies each frame's pixels into a buffer, which count
 * scans in window coordinates, while click and key send raw mouse and key events to the first host
 * window. All tests share one TestUI through the static ui field. Text, focus and selection
 * therefore carry over between tests, and tests set the state they depend on first.
 */
package com.alnoro.xjet.subsys.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.display.JXPLMDrawCallback;
import com.alnoro.jxplm.display.JXPLMWindow;
import com.alnoro.jxplm.sim.Host;
import com.alnoro.xjet.AddonPlugin;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Event;
import com.alnoro.xjet.comp.SimpleEventListener;
import com.alnoro.xjet.comp.ui.BaseDialog;
import com.alnoro.xjet.comp.ui.BaseImageComponent;
import com.alnoro.xjet.comp.ui.BaseInternalDialog;
import com.alnoro.xjet.comp.ui.BaseItemComponent;
import com.alnoro.xjet.comp.ui.BaseListBox;
import com.alnoro.xjet.comp.ui.BasePagerPane;
import com.alnoro.xjet.comp.ui.BaseTextArea;
import com.alnoro.xjet.comp.ui.BaseTextAreaEditor;
import com.alnoro.xjet.comp.ui.BaseTextComponent;
import com.alnoro.xjet.comp.ui.BaseTextEditor;
import com.alnoro.xjet.comp.ui.BaseTreeBox;
import com.alnoro.xjet.comp.ui.BaseUIComponent;
import com.alnoro.xjet.comp.ui.BaseWindow;
import com.alnoro.xjet.comp.ui.DefaultFocusContainer;
import com.alnoro.xjet.comp.ui.MouseListener;
import com.alnoro.xjet.comp.ui.UIComponent;
import com.alnoro.xjet.font.Font;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.graphics.GraphicsContext;
import com.alnoro.xjet.graphics.GraphicsFactory;
import com.alnoro.xjet.graphics.g3d.GLGraphics3D;
import com.alnoro.xjet.mesh.Billboard;
import com.alnoro.xjet.mesh.Element3D;
import com.alnoro.xjet.mesh.Mesh3D;
import com.alnoro.xjet.mesh.Point3D;
import com.alnoro.xjet.resource.ClasspathResourceLoader;
import com.alnoro.xjet.svg.SVGGLyph;
import com.alnoro.xjet.svg.SVGManager;
import com.alnoro.xjet.texture.Texture;
import com.alnoro.xjet.texture.TextureLoader;
import com.alnoro.xjet.texture.TextureManager;
import com.alnoro.xjet.texture.TextureMatcher;
import com.alnoro.xjet.texture.TexturePart;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.vecmath.Point2f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector4f;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * An add-on's UI subsystem run by AddonPlugin in the simulator stand-in's window: drawing is checked
 * on the frame's pixels, input goes through the window as the stand-in delivers it.
 */
class UITest {

    /** The window (x, y, w, h): screen pixels, y up. */
    static final int X = 50, Y = 50, W = 400, H = 300;

    /**
     * Subsystem named in the plugin's properties. Its start builds the whole widget tree once and
     * publishes the instance through the static ui field, where the tests find it.
     */
    public static class TestUI extends AbstractUI {
        static TestUI ui;
        BaseWindow window;
        BaseListBox<String> list;
        BaseTextEditor editor;
        BaseTextAreaEditor area;
        BaseInternalDialog dialog;
        BaseDialog floating;

        @Override
        public void start() {
            ui = this;
            try {
                // One bitmap font shared by the label, the editors and the list rows.
                Font font = getFontManager().loadFont("fonts/dejavu-sans-16.fnt");
                window = new BaseWindow("main", null, this);
                window.setInstance(window);
                window.setWindow(createWindow());
                window.setPositioningMode("WindowPositionFree");
                // The window's screen rectangle comes from X, Y, W and H. The add calls below
                // place children relative to the window with y up, so the label at y 260 sits near
                // the top of the 300-high window.
                window.setPosition(X, Y, W, H);
                // Tab order follows the focus indices set below: list 1, editor 2, area 3.
                DefaultFocusContainer focus = new DefaultFocusContainer();
                focus.setContainerComponent(window);
                window.setFocusContainer(focus);

                BaseTextComponent label = add(new BaseTextComponent("label", window, this), 10, 260, 200, 20);
                label.setFont(font);
                label.setText("Hello XJet");
                BaseTextComponent df = add(new BaseTextComponent("df", window, this), 220, 260, 170, 20);
                df.setFont(font.setDrawType(Font.DrawType.DISTANCE_FIELD));
                df.setText("Distance");
                BaseImageComponent image = add(new BaseImageComponent("image", window, this), 10, 200, 32, 32);
                image.setScale(1);
                image.setImg(getTextureManager().load("ui/image.png"));

                list = add(new BaseListBox<>("list", window, this), 10, 10, 150, 100);
                list.setRowHeight(20);
                list.setFocusIndex(1);
                // One item component draws every row. A selected row gets a fill of 0.5 blue,
                // which clickSelectsListItem finds as (0, 0, 128), and the item text is drawn in
                // white 2 right and 5 up from the row's corner.
                list.setItemComponent(new BaseItemComponent<String>("item", list, this) {
                    @Override
                    public void draw(Graphics g) {
                        if (getSelected()) {
                            g.fillRectangle(0, 0, getSize().x, getSize().y, 0, 0, 0.5f, 1);
                        }
                        g.drawText(font, 2, 5, getItem(), 1, 1, 1, 1);
                    }
                });
                // Three rows of 20 take up the top 60 of the list's 100 height, from window y 110
                // down to 50.
                list.setItems(Arrays.asList("alpha", "beta", "gamma"));

                editor = add(new BaseTextEditor("editor", window, this), 200, 150, 150, 20);
                editor.setFont(font);
                editor.setFocusIndex(2);

                area = add(new BaseTextAreaEditor("area", window, this), 200, 180, 150, 60);
                area.setFont(font);
                area.setFocusIndex(3);

                // The SVG manager draws with the shared graphics from GraphicsContext. The glyph
                // comes from a classpath resource turned into a file path.
                SVGManager svgs = new SVGManager(GraphicsContext.getGraphics());
                SVGGLyph glyph = svgs.loadSVG(new File(UITest.class.getResource("/ui/shape.svg").toURI()).getPath());
                add(new BaseUIComponent("svg", window, this) {
                    @Override
                    public void draw(Graphics g) {
                        // Coordinates are relative to the component, which sits at (300, 10) in
                        // the window.
                        svgs.drawGlyph(glyph, 0, 0, 40, 40);
                    }
                }, 300, 10, 40, 40);

                // Modal and hidden at first; dialogOpensModal shows it to check that clicks no
                // longer reach the list.
                dialog = add(new BaseInternalDialog("dialog", window, this), 200, 10, 80, 60);
                dialog.setModal(true);
                dialog.setVisible(false);

                // A separate top-level dialog with its own window at screen (500, 100), outside
                // the main window's rectangle.
                floating = new BaseDialog("floating", null, this);
                floating.setInstance(floating);
                floating.setWindow(createWindow());
                floating.setPosition(500, 100, 200, 100);
                floating.setModal(true);
                floating.setVisible(false);

                window.postInit();
                floating.postInit();
            } catch (Exception e) {
                // start declares no checked exceptions, so any failure while loading fonts,
                // textures or the SVG is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        /**
         * Places a component in window coordinates and adds it to the main window. It reads the
         * window field, so it can only be used after the window has been created.
         */
        private <T extends UIComponent> T add(T c, float x, float y, float w, float h) {
            c.setPosition(x, y, w, h);
            window.addChild(c);
            return c;
        }
    }

    static AddonPlugin plugin;
    /**
     * RGBA bytes of the whole 800x600 frame, bottom row first as glReadPixels returns them.
     */
    static ByteBuffer pixels = BufferUtils.createByteBuffer(800 * 600 * 4);
    /**
     * The first host window, which receives the mouse and key events sent by click and key.
     */
    static JXPLMWindow main;

    @BeforeAll
    static void open() throws Exception {
        // The stand-in's X-Plane folder, where its Log.txt goes.
        System.setProperty("xplane.home", "target");
        Host.open(800, 600, "UITest");
        plugin = new AddonPlugin();
        Properties props = new Properties();
        // Naming TestUI here makes plugin.start create the subsystem and run its start, which sets
        // TestUI.ui.
        props.setProperty("com.alnoro.xjet.subsystems", TestUI.class.getName());
        plugin.setPluginProperties(props);
        plugin.setPluginDirectory(new File("target"));
        // Fonts, ui/image.png and the other resources are read from the test classpath.
        plugin.setPluginResourceLoader(new ClasspathResourceLoader(UITest.class.getClassLoader()));
        assertTrue(plugin.start());
        plugin.setEnabled(true);
        main = Host.WINDOWS.get(0);
        // Reads back each finished frame.
        new JXPLMDrawCallback(50, false) {
            @Override
            public int callback(int phase, boolean isBefore) {
                GL11.glReadPixels(0, 0, 800, 600, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
                return 1;
            }
        };
        // Runs two frames so the UI is laid out and drawn, and pixels filled, before the first
        // test.
        frames(2);
    }

    @AfterAll
    static void close() {
        // Tears down in the reverse order of setup: disable, stop, then close the host.
        plugin.setEnabled(false);
        plugin.stop();
        Host.close();
    }

    /** Runs n frames of the stand-in's frame loop. */
    static void frames(int n) {
        // The counter and the self-referencing step are held in one-element arrays so the lambda
        // can change the count and refer to itself.
        int[] left = {n};
        Runnable[] step = new Runnable[1];
        step[0] = () -> {
            // Each step queues the next until n steps have run, then quits, and Host.run returns
            // after the quit. With n = 2, the first step takes left to 1 and queues again; the
            // second takes it to 0 and quits.
            if (--left[0] > 0) {
                Host.invokeLater(step[0]);
            } else {
                Host.quit();
            }
        };
        Host.invokeLater(step[0]);
        Host.run();
        // Clears the GLFW close flag on the current window, so the next call to frames can run the
        // loop again.
        GLFW.glfwSetWindowShouldClose(GLFW.glfwGetCurrentContext(), false);
    }

    /** Pixels in the window-relative rectangle whose colour is close to (r, g, b). */
    static int count(int x, int y, int w, int h, int r, int g, int b) {
        int n = 0;
        // Window coordinates are shifted by X and Y, and rows count up from the bottom, matching
        // both the readback and the y-up layout.
        for (int j = Y + y; j < Y + y + h; j++) {
            for (int i = X + x; i < X + x + w; i++) {
                // Four bytes per pixel at (row * 800 + column) * 4. For example, window point (0,
                // 0) is screen (50, 50), at byte (50 * 800 + 50) * 4 = 160200.
                int p = (j * 800 + i) * 4;
                // A pixel counts as close when the summed absolute difference of its red, green
                // and blue is under 60; alpha is ignored. For example, the 0.5 blue of a selected
                // row reads as 127 or 128 and so matches (0, 0, 128).
                if (Math.abs((pixels.get(p) & 255) - r) + Math.abs((pixels.get(p + 1) & 255) - g) + Math.abs((pixels.get(p + 2) & 255) - b) < 60) {
                    n++;
                }
            }
        }
        return n;
    }

    static void click(int x, int y) {
        // Mouse states 1 and 3 are XPLM's down and up, giving a full click at one point; the
        // window-relative point is shifted to screen pixels.
        main.mouseClick(X + x, Y + y, 1);
        main.mouseClick(X + x, Y + y, 3);
    }

    static void key(char c, int flags, int virtualKey) {
        // Flags 8 and 16 are XPLM's key-down and key-up bits. Callers may add 1, the Shift bit, as
        // the tab and selection tests do.
        main.keyPressed((byte) c, flags | 8, (byte) virtualKey, false);
        main.keyPressed((byte) c, flags | 16, (byte) virtualKey, false);
    }

    @Test
    void windowDrawsTextImageListAndEditor() {
        // Set before drawing so the editor has text to show.
        TestUI.ui.editor.setText("edit me");
        frames(2);
        // Each check counts near-white text pixels inside the component's rectangle. The
        // thresholds only ask that some glyph pixels are present, not for an exact rendering.
        assertTrue(count(10, 260, 200, 20, 255, 255, 255) > 30, "label text");
        assertTrue(count(220, 260, 170, 20, 255, 255, 255) > 30, "distance-field text");
        // The image occupies window 10..42 by 200..232, so its top half is rows 216..232.
        assertTrue(count(10, 216, 32, 16, 255, 0, 0) > 400, "image top half red");
        assertTrue(count(10, 200, 32, 16, 0, 255, 0) > 400, "image bottom half green");
        assertTrue(count(10, 50, 150, 60, 255, 255, 255) > 60, "list items");
        assertTrue(count(200, 150, 150, 20, 255, 255, 255) > 30, "editor text");
    }

    @Test
    void clickSelectsListItem() {
        // The rows start at the list's top, window y 110, so row 0 spans 90..110 and row 1 spans
        // 70..90; y 70 selects row 1, beta.
        click(30, 70);
        assertEquals(1, TestUI.ui.list.getSelectionIndex());
        frames(1);
        // The 150x20 row holds 3000 pixels, so more than 1000 dark blue ones means the fill is
        // there around the text.
        assertTrue(count(10, 70, 150, 20, 0, 0, 128) > 1000, "selected row drawn");
        // Rows fill the list's top 60 of 100 units: 10 below the last row is no row.
        click(30, 40);
        assertEquals(-1, TestUI.ui.list.getSelectionIndex());
        // The first move enters the list, the second moves within it.
        main.cursorStatus(X + 30, Y + 40);
        main.cursorStatus(X + 30, Y + 40);
        // -1 means no row is under the cursor.
        assertEquals(-1, TestUI.ui.list.getMouseItemPos());
    }

    @Test
    void typingEditsText() {
        TestUI.ui.editor.setText("");
        // The point lies inside the editor's rectangle, 200..350 by 150..170, so the click focuses
        // it for typing.
        click(210, 160);
        key('a', 0, 'A');
        key('b', 0, 'B');
        // Backspace, 0x08, removes b, leaving a before c is typed.
        key('\b', 0, 0x08);
        key('c', 0, 'C');
        assertEquals("ac", TestUI.ui.editor.getText());
    }

    @Test
    void textAreaWrapsAndTypesWhereClicked() {
        // 'm' advances 15, ' ' 5 in a 150 wide area: a long word breaks after each 10 m.
        TestUI.ui.area.setText("mm " + "m".repeat(25));
        // 19 is the line height: the mm line plus 25 m split into 10, 10 and 5 make four lines, 76
        // in all.
        assertEquals(4 * 19, TestUI.ui.area.getPreferredSize().y, "lines mm, 10 m, 10 m, 5 m");
        TestUI.ui.area.setText("mmmm mmmm mmmm mmmm");
        // The second line, "mmmm mmmm", has its baseline 30 above the area's bottom.
        click(200 + 62, 180 + 35);
        key('x', 0, 'X');
        assertEquals("mmmm mmmm mmmmx mmmm", TestUI.ui.area.getText());
    }

    @Test
    void tabMovesFocus() {
        click(210, 160);
        assertTrue(TestUI.ui.editor.isFocused());
        key('\t', 0, 0x09);
        assertTrue(TestUI.ui.list.isFocused());
        assertTrue(!TestUI.ui.editor.isFocused());
        // Flag 1 is Shift, so this tab moves focus back the other way.
        key('\t', 1, 0x09);
        assertTrue(TestUI.ui.editor.isFocused());
    }

    @Test
    void dialogOpensModal() {
        TestUI.ui.list.setSelectionIndex(-1);
        // While the modal dialog shows, the same click that selects row 1 elsewhere must leave the
        // selection at -1.
        TestUI.ui.dialog.setVisible(true);
        click(30, 70);
        assertEquals(-1, TestUI.ui.list.getSelectionIndex(), "input outside the modal dialog is blocked");
        TestUI.ui.dialog.setVisible(false);
        click(30, 70);
        assertEquals(1, TestUI.ui.list.getSelectionIndex());

        TestUI.ui.floating.setVisible(true);
        // A shown top-level dialog's own window must be visible and brought to the front.
        assertTrue(TestUI.ui.floating.getWindow().isVisible() && TestUI.ui.floating.getWindow().isInFront());
        TestUI.ui.floating.setVisible(false);
    }

    @Test
    void svgDrawn() {
        frames(1);
        // Relative to the component at (300, 10): the blue band is counted in its upper rows, the
        // triangle toward its right, and a strip at its left edge must show no yellow.
        assertTrue(count(302, 32, 36, 6, 0, 0, 255) > 150, "blue top half");
        assertTrue(count(330, 12, 8, 6, 255, 255, 0) > 30, "yellow triangle");
        assertEquals(0, count(302, 2, 6, 6, 255, 255, 0), "nothing left of the triangle");
    }

    @Test
    void graphics3dDrawsElements() throws Exception {
        // Registers the view and aircraft datarefs that the 3D drawing reads, with type codes 1, 4
        // and 8 for XPLM's int, double and float array. q = (1, 0, 0, 0) is the identity
        // quaternion, so the aircraft is not rotated.
        JXPLMDataRef.registerDirectDataref("sim/graphics/view/plane_render_type", 1, 1);
        JXPLMDataRef.registerDirectDataref("sim/graphics/view/view_is_external", 1, 0);
        for (String n : new String[]{"local_x", "local_y", "local_z"}) {
            JXPLMDataRef.registerDirectDataref("sim/flightmodel/position/" + n, 4, 0.0);
        }
        JXPLMDataRef.registerDirectDataref("sim/flightmodel/position/q", 8, new float[]{1, 0, 0, 0});
        // The camera stands 100 m east of the origin, so culling sees a modelview that is not the
        // identity.
        JXPLMDataRef viewX = JXPLMDataRef.find("sim/graphics/view/view_x");
        viewX.setFloatValue(100);
        GLGraphics3D g3d = new GLGraphics3D(GraphicsContext.getGraphics());
        g3d.initDraw3d();
        Element3D quad = new Element3D() {
            @Override
            public void drawElement() {
                GL11.glBegin(GL11.GL_QUADS);
                GL11.glVertex3f(-1, -1, 0);
                GL11.glVertex3f(1, -1, 0);
                GL11.glVertex3f(1, 1, 0);
                GL11.glVertex3f(-1, 1, 0);
                GL11.glEnd();
            }
        };
        // 4 m west of the camera at x 100 and 10 m in front of it along -z.
        quad.origin = new Point3D(96, 0, -10);
        quad.color.set(1, 0, 0, 1);
        Billboard board = new Billboard();
        board.texId = TestUI.ui.getTextureManager().load("ui/image.png").getTexture().getId();
        board.x = 104;
        board.z = -10;
        board.width = board.height = 2;
        // A white tint at full alpha with texture coordinates up to (1, 1), so the whole image is
        // shown.
        board.r = board.g = board.b = board.alpha = board.u2 = board.v2 = 1;
        // Object a: two pentagons 6 m apart; object b: a triangle whose vt and vn indices, as in
        // any OBJ file, count on from object a's.
        StringBuilder obj = new StringBuilder("o a\n");
        for (int k = 0; k < 10; k++) {
            // Points at 72-degree steps from 90 degrees form a unit-radius pentagon with its tip
            // up. The first five are centred at x -3 and the next five at x +3.
            double a = Math.toRadians(90 + 72 * k);
            obj.append("v ").append((k < 5 ? -3 : 3) + Math.cos(a)).append(' ').append(Math.sin(a)).append(" 0\n");
        }
        // 1//1 names a vertex and a normal with no texture index; each pentagon is one five-vertex
        // face.
        obj.append("vt 0 0\nvn 0 0 1\nf 1//1 2//1 3//1 4//1 5//1\nf 6//1 7//1 8//1 9//1 10//1\n")
                .append("o b\nv -0.5 2 0\nv 0.5 2 0\nv 0 3 0\nvt 1 1\nvn 0 0 1\nf 11/2/2 12/2/2 13/2/2\n");
        Mesh3D mesh = Mesh3D.load(new BufferedReader(new StringReader(obj.toString())));
        // With this origin the pentagon centres lie at x 97 and 103, y -3, and the triangle spans
        // y -1 to 0. At 52 pixels a metre around screen centre (400, 300), that puts the pentagons
        // near (244, 144) and (556, 144).
        mesh.origin = new Point3D(100, -3, -10);
        mesh.color.set(0, 1, 0, 1);
        JXPLMDrawCallback draw = new JXPLMDrawCallback(25, false) {
            @Override
            public int callback(int phase, boolean isBefore) {
                g3d.drawElement(quad);
                g3d.drawBillboard(board);
                g3d.drawElement(mesh);
                g3d.draw3d(25);
                g3d.draw3d(30);
                g3d.frameFinished();
                return 1;
            }
        };
        frames(1);
        // Unregistered and the camera moved back, so later tests' frames neither draw this scene
        // nor use the moved view.
        draw.unregister();
        viewX.setFloatValue(0);
        // At 10 m a metre is 400 / (10 tan 30 * 4/3) = 52 pixels: the quad, 4 m left of the camera,
        // spans x 140..244, the billboard, 4 m right of it, 556..660.
        assertTrue(count(150 - X, 260 - Y, 80, 80, 255, 0, 0) > 6000, "element drawn red at its origin");
        assertTrue(count(570 - X, 260 - Y, 80, 80, 115, 153, 204) < 100, "billboard drawn");
        // The mesh: pentagons about (244, 144) and (556, 144), the triangle above their middle.
        assertTrue(count(224 - X, 124 - Y, 40, 40, 0, 255, 0) > 1500, "left pentagon");
        assertTrue(count(536 - X, 124 - Y, 40, 40, 0, 255, 0) > 1500, "right pentagon");
        // The gap between the two pentagons, screen x 350 to 450, must show no green.
        assertEquals(0, count(350 - X, 94 - Y, 100, 100, 0, 255, 0), "nothing between the pentagons");
        assertTrue(count(390 - X, 255 - Y, 20, 20, 0, 255, 0) > 300, "textured triangle");
    }

    @Test
    void batchDrawnWholeWhileItsBuffersGrow() throws Exception {
        // A new graphics holds 1024 vertices: 171 strips of 6 vertices grow it within one batch.
        Graphics g = GraphicsFactory.getGraphics();
        // Prepares the new graphics' buffers before the first drawBegin.
        g.init();
        JXPLMDrawCallback draw = new JXPLMDrawCallback(45, false) {
            @Override
            public int callback(int phase, boolean isBefore) {
                g.drawBegin();
                // 171 strips of 6 vertices make 1026 vertices, two more than the 1024 the graphics
                // starts with, so the buffers grow inside this one batch.
                for (int i = 0; i < 171; i++) {
                    g.fillRectangle(500, 400 + i, 100, 1, 1, 0, 0, 1);
                }
                g.drawEnd();
                return 1;
            }
        };
        frames(1);
        draw.unregister();
        // 171 rows of 100 pixels are 17100, so more than 15000 red means almost every strip was
        // drawn, including those after the buffers grew.
        assertTrue(count(500 - X, 400 - Y, 100, 171, 255, 0, 0) > 15000, "all strips drawn red");
    }

    @Test
    void renderTargetDrawsWithTextureBoundBefore() throws Exception {
        Graphics g = GraphicsContext.getGraphics();
        int image = TestUI.ui.getTextureManager().load("ui/image.png").getTexture().getId();
        // A fresh 32x32 render target, returned as a texture id that is later read back with
        // glGetTexImage.
        int target = g.getNewRenderTargetId(32, 32);
        g.drawBegin();
        // Drawn on the screen first, so the image is the graphics' current texture.
        g.drawTexturedRectangle(image, 0, 0, 0, 0, 32, 32, 1, 1, 1, 1, 1, 1);
        // Switches to the target while the image is still the graphics' current texture; the draw
        // that follows must still sample the image.
        g.setRenderTarget(target, true, true);
        g.drawTexturedRectangle(image, 0, 0, 0, 0, 32, 32, 1, 1, 1, 1, 1, 1);
        // -1 sends drawing back to the screen.
        g.setRenderTarget(-1, false, false);
        g.drawEnd();
        ByteBuffer texels = BufferUtils.createByteBuffer(32 * 32 * 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, target);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, texels);
        // Red or green, not the white of drawing with no texture.
        assertEquals(0, texels.get(2), "no blue in the first texel");
    }

    @Test
    void reloadKeepsForeignTextures() throws Exception {
        TextureManager textures = new TextureManager(new ClasspathResourceLoader(UITest.class.getClassLoader()));
        TexturePart image = textures.load("ui/image.png");
        // A texture id the manager did not create; reloadAllTextures must leave it unchanged.
        TexturePart foreign = textures.addForeignTexture(4711);
        textures.reloadAllTextures();
        // The image loaded by the manager must come out of the reload with a valid id.
        assertTrue(image.getTexture().getId() > 0);
        assertEquals(4711, foreign.getTexture().getId());
    }

    @Test
    void textureMatcherReadsReversedPartWithinTolerance() {
        // A 2x2 texture: its first row all bytes 128, its second row all 0.
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        ByteBuffer rows = BufferUtils.createByteBuffer(16);
        ByteBuffer expected = BufferUtils.createByteBuffer(16);
        // The first 8 bytes are the first row, two RGBA texels, set to 128. The buffers come
        // zeroed, so the second row stays 0. The expected first row is 127.
        for (int i = 0; i < 8; i++) {
            rows.put(i, (byte) 128);
            expected.put(i, (byte) 127);
        }
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 2, 2, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rows);
        TextureManager textures = TestUI.ui.getTextureManager();
        // The part runs from the second row to the first: the target's top shows the second row,
        // and the read-back lists the target's bottom row first.
        TexturePart part = textures.setPart(textures.addForeignTexture(tex, 2, 2, Texture.Format.RGBA), 0, 1, 1, 0);
        TextureMatcher matcher = new TextureMatcher(part, 0, 0, 2, 2);
        // Each update maps the pixels of the one before.
        matcher.update();
        matcher.update();
        // A tolerance of 1 per byte lets the read 128 match the expected 127.
        assertTrue(matcher.isMatch(new TextureLoader.Image(expected, 2, 2, Texture.Format.RGBA), 1));
    }

    @Test
    void imagePlacedWithoutSizeTakesItsOwn() {
        UIComponent image = (UIComponent) TestUI.ui.window.getChild("image");
        // A zero width and height make the component take the image's own size. The size is copied
        // before the rectangle is restored to 32x32, so the assert sees the size taken from the
        // image.
        image.setPosition(10, 200, 0, 0);
        Vector2f size = new Vector2f(image.getSize());
        image.setPosition(10, 200, 32, 32);
        assertEquals(new Vector2f(16, 16), size, "the 16x16 image's size");
    }

    @Test
    void pagerTakesShorterAndEmptyPageLists() {
        BasePagerPane pager = new BasePagerPane("pager", null, TestUI.ui);
        pager.setPages(List.of(new BaseUIComponent("one", pager, TestUI.ui), new BaseUIComponent("two", pager, TestUI.ui)));
        // Moves to a page that a one-page list lacks, so the later setPages has to bring the page
        // back within range: page 1, which is then shown.
        pager.setPage(2);
        UIComponent only = new BaseUIComponent("only", pager, TestUI.ui);
        pager.setPages(List.of(only));
        assertTrue(only.isVisible() && pager.getPage() == 1);
        // An empty page list must be accepted and leave no pages.
        pager.setPages(List.of());
        assertEquals(0, pager.getPageCount());
    }

    @Test
    void textAreaBreaksBeforeAWordWhoseFirstLetterOverflows() {
        // Nine m and a space take 140 of 150: the next word starts the second line.
        TestUI.ui.area.setText("m".repeat(9) + " mm");
        assertEquals(2 * 19, TestUI.ui.area.getPreferredSize().y);
    }

    @Test
    void justifiedTextAreaWithoutWidthDrawsNothing() {
        BaseTextArea justified = new BaseTextArea("justified", null, TestUI.ui);
        justified.setFont(TestUI.ui.area.getFont());
        // Halign 2 is justified, as the test's name says. With no position set the width is zero,
        // and draw must return without failing.
        justified.setHalign(2);
        justified.setText("mm mm");
        justified.draw(GraphicsContext.getGraphics());
    }

    @Test
    void editorWithoutFontTakesText() {
        // No font has been set, yet setText must still store the text.
        BaseTextEditor plain = new BaseTextEditor("plain", null, TestUI.ui);
        plain.setText("abc");
        assertEquals("abc", plain.getText());
    }

    @Test
    void shiftArrowsMoveTheSelectionsCursorEnd() {
        TestUI.ui.editor.setText("abcd");
        click(210, 160);
        // Drops the whole-text selection of a click soon after an earlier one.
        TestUI.ui.editor.setEditing(false);
        TestUI.ui.editor.setEditing(true);
        // Home, Shift+Right twice, Shift+Left: "a" stays selected.
        key((char) 0, 0, 0x24);
        key((char) 0, 1, 0x27);
        key((char) 0, 1, 0x27);
        key((char) 0, 1, 0x25);
        // Typing replaces the selection, so x takes the place of a.
        key('x', 0, 'X');
        assertEquals("xbcd", TestUI.ui.editor.getText());
        // End, Shift+Left twice, Shift+Right: "d" stays selected.
        key((char) 0, 0, 0x23);
        key((char) 0, 1, 0x25);
        key((char) 0, 1, 0x25);
        key((char) 0, 1, 0x27);
        key('y', 0, 'Y');
        assertEquals("xbcy", TestUI.ui.editor.getText());
    }

    @Test
    void listPressBelowTheRowsWithNothingSelectedStartsNoDrag() {
        TestUI.ui.list.setSelectionIndex(-1);
        int[] drags = {0};
        // Counts only events whose id is dragStart.
        SimpleEventListener listener = new SimpleEventListener("dragStart") {
            @Override
            public void typedEventFired(Component comp, Event e) {
                drags[0]++;
            }
        };
        TestUI.ui.list.addEventListener(listener);
        // (30, 40) is below the three rows, as in clickSelectsListItem.
        click(30, 40);
        TestUI.ui.list.removeEventListener(listener);
        assertEquals(0, drags[0]);
    }

    @Test
    void rightAlignedTextEndsAtTheRightInset() {
        BaseTextComponent right = new BaseTextComponent("right", TestUI.ui.window, TestUI.ui);
        right.setPosition(10, 130, 180, 20);
        right.setFont(TestUI.ui.editor.getFont());
        // Halign 1 aligns right, as the test's name says. The insets (100, 0, 10, 0) make the text
        // end 10 before the component's right edge at 180.
        right.setHalign(1);
        right.setInsets(new Vector4f(100, 0, 10, 0));
        right.setText("mm");
        TestUI.ui.window.addChild(right);
        frames(1);
        // Removed after one drawn frame so that later tests draw the window without it.
        TestUI.ui.window.removeChild(right);
        // "mm" is 30 wide: it spans 140..170 of the 180.
        assertTrue(count(140, 130, 40, 20, 255, 255, 255) > 20, "text left of the right inset");
    }

    @Test
    void treeBoxWithoutRootDrawsAndTakesClicks() {
        BaseTreeBox<String> tree = new BaseTreeBox<>("tree", null, TestUI.ui);
        tree.draw(GraphicsContext.getGraphics());
        // Without a root, draw must not throw, and the press must return false, so the box does
        // not take the click.
        assertTrue(!tree.mousePressed(new Point2f(5, 5), new Point2f(5, 5), MouseListener.MouseButton.LEFT));
    }

    @Test
    void unnamedChildSortsBeforeANamedOne() {
        BaseUIComponent parent = new BaseUIComponent("parent", null, TestUI.ui);
        BaseUIComponent unnamed = new BaseUIComponent(null, parent, TestUI.ui);
        parent.addChild(unnamed);
        parent.addChild(new BaseUIComponent("named", parent, TestUI.ui));
        // A child with a null name must sort before a named one rather than fail the comparison.
        assertEquals(unnamed, parent.getChild(0));
    }

    @Test
    void tabSkipsDisabledComponentsAndFocusClears() {
        click(210, 160);
        // With the list disabled, tab from the editor must land on the area.
        TestUI.ui.list.setEnabled(false);
        key('\t', 0, 0x09);
        TestUI.ui.list.setEnabled(true);
        assertTrue(TestUI.ui.area.isFocused(), "the disabled list is skipped");
        // Clearing the focus target leaves no component focused.
        TestUI.ui.window.getFocusContainer().setFocusTarget(null);
        assertTrue(!TestUI.ui.area.isFocused());
    }

    @Test
    void windowWithoutSizeTakesItsPreferredSizeAtInit() {
        BaseWindow sized = new BaseWindow("sized", null, TestUI.ui);
        sized.setInstance(sized);
        sized.setWindow(TestUI.ui.createWindow());
        sized.setPositioningMode("WindowPositionFree");
        // A zero size at postInit makes the window take its preferred 100x50, centred on the given
        // point.
        sized.setPosition(500, 300, 0, 0);
        sized.setPreferredSize(new Vector2f(100, 50));
        sized.postInit();
        int[] geometry = new int[4];
        sized.getWindow().getGeometry(geometry);
        // The window is released after its geometry has been read.
        sized.done();
        // Centred on (500, 300): left, top, right, bottom.
        assertArrayEquals(new int[]{450, 325, 550, 275}, geometry);
    }

    @Test
    void windowCreatedWhileDisabledShowsNoWindow() {
        TestUI.ui.setEnabled(false);
        TestUI.ui.createWindow();
        boolean shown = main.isVisible();
        // The UI is enabled again before the assert, so a failed check does not leave it disabled
        // for later tests.
        TestUI.ui.setEnabled(true);
        assertTrue(!shown, "the main window stays hidden while the UI is disabled");
    }
}
