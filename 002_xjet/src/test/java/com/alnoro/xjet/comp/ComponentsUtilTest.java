/*
 * Saves a two-level Gauge tree to a JSON file, loads it into a fresh tree and checks which
 * @Property fields come back. Persisted fields in the saved category take the file's values. The
 * ui-category field and the field without persist keep the fresh tree's values. The loaded child
 * receives exactly one post-load event. A second test checks which child goes when two children
 * share a name.
 */
package com.alnoro.xjet.comp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector4f;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentsUtilTest {

    public static class Gauge extends BaseComponent {
        @Property(persist = true)
        public float value;
        /**
         * Persisted only under the ui category, which treeStateIsSavedAndLoaded leaves out of the
         * save.
         */
        @Property(persist = true, persistCategories = "ui")
        public String label = "";
        @Property
        public int notSaved;
        /**
         * An object-valued property, checked to round-trip through the file with Vector4f.equals.
         */
        @Property(persist = true)
        public Vector4f color = new Vector4f();

        public Gauge(String name, Component parent) {
            super(name, parent);
        }
    }

    @Test
    void treeStateIsSavedAndLoaded(@TempDir File dir) {
        File state = new File(dir, "state.json");
        Gauge panel = tree(2.5f, "fuel", 7);
        // Only the default category is saved, so label does not reach the file.
        ComponentsUtil.saveComponentTreeState(panel, state, new String[] {Component.PROP_CAT_DEFAULT});

        // The target tree starts from zero and empty values, so any non-zero value seen after
        // loading came from the file.
        Gauge copy = tree(0, "", 0);
        List<Object> loaded = new ArrayList<>();
        // The listener is attached before loading, so the events fired during
        // loadComponentTreeState are recorded.
        copy.getChild("needle").addEventListener((c, e) -> loaded.add(e.getId()));
        ComponentsUtil.loadComponentTreeState(copy, state);

        Gauge needle = (Gauge) copy.getChild("needle");
        assertEquals(2.5f, copy.value);
        // The saved needle held 2 x 2.5 = 5.
        assertEquals(5f, needle.value);
        assertEquals(new Vector4f(1, 0, 0, 2.5f), copy.color);
        assertEquals("", needle.label); // category "ui" was not saved
        assertEquals(0, needle.notSaved);
        assertEquals(List.of(BaseComponent.EVENT_POST_LOAD), loaded);
    }

    @Test
    void removingTheLaterOfTwoSameNamedChildrenKeepsTheEarlier() {
        Gauge panel = new Gauge("panel", null);
        Gauge first = new Gauge("needle", panel);
        panel.addChild(first);
        panel.addChild(new Gauge("needle", panel));
        // getChild(1) is the second needle added. Removing it must leave the first in place, not
        // drop the first child that bears the same name.
        panel.removeChild(panel.getChild(1));
        assertSame(first, panel.getChild(0));
    }

    private static Gauge tree(float value, String label, int notSaved) {
        Gauge panel = new Gauge("panel", null);
        Gauge needle = new Gauge("needle", panel);
        panel.addChild(needle);
        panel.value = value;
        panel.color.set(1, 0, 0, value);
        needle.value = 2 * value;
        needle.label = label;
        needle.notSaved = notSaved;
        return panel;
    }
}
