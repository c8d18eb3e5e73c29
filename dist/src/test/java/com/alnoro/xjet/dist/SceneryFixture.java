/*
 * A subsystem run inside the scenery add-on. init takes the ScenerySubsystem from the manager, and
 * start uses it to place the configured object, builds a component tree with an airport pattern
 * and a menu, and registers this object with the object manager so that draw is called. start
 * depends on the fields that init sets, so init must come first. draw checks that GL's modelview
 * matrix still equals the simulator's world matrix, and it logs a frame count that
 * ScenerySubsystemIT waits for.
 */
package com.alnoro.xjet.dist;

import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.xjet.comp.BaseComponent;
import com.alnoro.xjet.comp.menu.XPlaneMenu;
import com.alnoro.xjet.comp.menu.XPlaneMenuItem;
import com.alnoro.xjet.comp.scenery.apt.RectangularAirportPattern;
import com.alnoro.xjet.scenery.DSFObjects;
import com.alnoro.xjet.scenery.SceneryObject;
import com.alnoro.xjet.scenery.ScenerySubsystem;
import com.alnoro.xjet.subsys.Subsystem;
import com.alnoro.xjet.subsys.SubsystemManager;

import java.util.Arrays;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

/**
 * A subsystem of ScenerySubsystemIT's add-on (its classes go into the add-on's lib/classes): it
 * places the object named by the property test.object, draws an airport pattern and then a probe
 * that counts the frames and checks that the pattern left the modelview matrix as it found it, and
 * adds a menu under the Alnoro menu.
 */
public class SceneryFixture implements Subsystem, SceneryObject {

    private static final Logger LOG = LogManager.getLogger("SceneryFixture");
    private SubsystemManager manager;
    private ScenerySubsystem scenery;
    private int frames;

    @Override
    public void init(SubsystemManager manager) {
        this.manager = manager;
        // Kept for start, which places the object and registers this probe through it.
        scenery = (ScenerySubsystem) manager.getSubsystem(ScenerySubsystem.class);
    }

    @Override
    public void start() {
        // Map.of rejects a null key, so a missing test.object property fails start with an
        // exception.
        String object = manager.getPlugin().getPluginProperties().getProperty("test.object");
        // One instance at the origin. The DSFObjects instance itself is not kept.
        new DSFObjects(scenery, Map.of(object, new Point3d[] {new Point3d()}));

        // The root has no parent. postInit is called only after both children are attached.
        BaseComponent root = new BaseComponent("root", null);
        RectangularAirportPattern pattern = new RectangularAirportPattern("pattern", root);
        pattern.runwayCenter = new Vector2d(50, 14);
        pattern.runwayLength = 2000;
        pattern.setEnabled(true);
        XPlaneMenu menu = new XPlaneMenu("menu", root);
        menu.text = "Scenery Test";
        XPlaneMenuItem item = new XPlaneMenuItem("ping", menu);
        item.text = "Ping";
        // ScenerySubsystemIT sends the Ping menu path and waits for this line.
        item.addEventListener((c, e) -> LOG.info("Menu item picked: " + e.getValue()));
        menu.addChild(item);
        root.addChild(pattern);
        root.addChild(menu);
        root.postInit();
        scenery.getObjManager().addObject(this);
    }

    @Override
    public void draw(int planeRenderType, int worldRenderType) {
        float[] world = new float[16];
        float[] modelview = new float[16];
        // ScenerySubsystemIT sets this dataref to the identity matrix. Any difference means an
        // earlier drawing left the modelview matrix changed.
        JXPLMDataRef.findInternal("sim/graphics/view/world_matrix").getFloatArrayValue(0, world);
        GL11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, modelview);
        if (!Arrays.equals(world, modelview)) {
            LOG.error("Modelview matrix moved by an earlier object.");
        }
        // Logs at frames 60, 120 and so on; the test waits for the 120 line.
        if (++frames % 60 == 0) {
            LOG.info("Scenery drawn " + frames + " frames.");
        }
    }

    @Override
    public void localCoordsChanged() {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void stop() {
    }
}
