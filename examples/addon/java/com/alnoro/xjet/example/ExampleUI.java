/*
 * Builds the example add-on's single window when the UI subsystem starts and ends it when the
 * subsystem stops. start loads one font, which the title, the list rows and the editor all share.
 * It then creates the window with its own background, gives it the window from createWindow and a
 * focus container, adds a title, a three-row list and a text editor at fixed positions, and calls
 * postInit last. stop uses the window field that start sets, so it must come after start.
 */
package com.alnoro.xjet.example;

import com.alnoro.xjet.comp.ui.BaseItemComponent;
import com.alnoro.xjet.comp.ui.BaseListBox;
import com.alnoro.xjet.comp.ui.BaseTextComponent;
import com.alnoro.xjet.comp.ui.BaseTextEditor;
import com.alnoro.xjet.comp.ui.BaseWindow;
import com.alnoro.xjet.comp.ui.DefaultFocusContainer;
import com.alnoro.xjet.font.Font;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.util.XJetLogger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.vecmath.Point4f;

import org.apache.logging.log4j.Logger;

/**
 * The example add-on's UI subsystem: one window with a text, a list and a text editor.
 */
public class ExampleUI extends AbstractUI {

    private static final Logger LOG = XJetLogger.getLogger();

    private BaseWindow window;

    @Override
    public void start() {
        Font font;
        try {
            // If the font fails to load, start ends with an unchecked exception before any window
            // exists.
            font = getFontManager().loadFont("fonts/dejavu-sans-16.fnt");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Positions are x, y, width, height with y up, relative to the parent.
        window = new BaseWindow("example", null, this) {
            @Override
            public void draw(Graphics g) {
                // Fills the window's whole area from its own origin, since z and w of the position
                // hold its width and height.
                g.fillRectangle(0, 0, position.z, position.w, 0.15f, 0.2f, 0.3f, 1);
            }
        };
        window.setInstance(window);
        window.setWindow(createWindow());
        window.setPositioningMode("WindowPositionFree");
        window.setDecorated(true);
        // The window is 360 wide and 240 high, with its lower left corner 40 from the left and 40
        // from the bottom. Every child below lies inside it: the title reaches 205 + 25 = 230, the
        // list 60 + 140 = 200 and the editor 15 + 30 = 45.
        window.setPosition(new Point4f(40, 40, 360, 240));
        // Keys reach only the focus target of a focus container; Tab moves between the focus indexes.
        DefaultFocusContainer focus = new DefaultFocusContainer();
        focus.setContainerComponent(window);
        window.setFocusContainer(focus);

        BaseTextComponent title = new BaseTextComponent("title", window, this);
        title.setFont(font);
        title.setText("XJet example add-on");
        title.setPosition(new Point4f(10, 205, 340, 25));
        window.addChild(title);

        BaseListBox<String> list = new BaseListBox<>("list", window, this);
        list.setItems(Arrays.asList("Lua: src/main.lua", "Scenery subsystem", "UI: ExampleUI"));
        list.setRowHeight(22);
        list.setFocusIndex(1);
        list.setItemComponent(new BaseItemComponent<String>("item", list, this) {
            @Override
            public void draw(Graphics g) {
                // The selection band is filled before the text, so the text is drawn over it.
                if (getSelected()) {
                    g.fillRectangle(0, 0, position.z, position.w, 0.3f, 0.4f, 0.6f, 1);
                }
                // The text starts 6 in and 6 up inside each row, which is 22 high.
                g.drawText(font, 6, 6, getItem(), 1, 1, 1, 1);
            }
        });
        list.setPosition(new Point4f(10, 60, 340, 140));
        window.addChild(list);

        BaseTextEditor editor = new BaseTextEditor("editor", window, this) {
            @Override
            public void draw(Graphics g) {
                g.fillRectangle(0, 0, position.z, position.w, 0.05f, 0.05f, 0.1f, 1);
                // The background is filled first, so whatever the base editor draws lands on top
                // of it.
                super.draw(g);
            }
        };
        editor.setFont(font);
        editor.setFocusIndex(1);
        editor.setInsets(new Point4f(6, 0, 6, 0));
        editor.setPosition(new Point4f(10, 15, 340, 30));
        editor.setText("Edit me");
        window.addChild(editor);

        window.postInit();
        LOG.info("Example window opened.");
    }

    @Override
    public void stop() {
        // The window is ended before the base class's stop runs.
        window.done();
        super.stop();
    }
}
