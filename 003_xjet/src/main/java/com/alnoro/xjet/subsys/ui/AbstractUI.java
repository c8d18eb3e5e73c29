/*
 * Base for UI subsystems. It sets up the drawing stack for X-Plane and keeps the windows it
 * creates in step with its own enabled state. init looks up three view datarefs into static fields
 * that every instance shares. It then initialises the graphics object, publishes it through
 * GraphicsContext, and installs the X-Plane texture binder and id generator. Last, it builds the
 * texture and font managers on the plugin's resource loader. setEnabled forwards each state change
 * to every window made by createWindow. stop releases fonts, textures and the panel grabber, so
 * init must run first or stop throws a NullPointerException.
 */
package com.alnoro.xjet.subsys.ui;

import com.alnoro.jxplm.data.DataRefNotFoundException;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.xjet.XJetPlugin;
import com.alnoro.xjet.font.FontManager;
import com.alnoro.xjet.font.FontManagerImpl;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.graphics.GraphicsContext;
import com.alnoro.xjet.graphics.GraphicsFactory;
import com.alnoro.xjet.resource.ResourceLoader;
import com.alnoro.xjet.subsys.Subsystem;
import com.alnoro.xjet.subsys.SubsystemManager;
import com.alnoro.xjet.texture.TextureManager;
import com.alnoro.xjet.texture.XPlanePanelTextureGrabber;
import com.alnoro.xjet.texture.XPlaneTextureBinder;
import com.alnoro.xjet.texture.XPlaneTextureIdGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class to extend from when creating a new UI subsystem.
 *
 */
public abstract class AbstractUI implements Subsystem {

    private XJetPlugin plugin;
    private TextureManager textureManager;
    private FontManagerImpl fontManager;
    private Graphics graphics;
    private boolean isEnabled;

    /**
     * These are static, so all subclasses share one set, and each init call overwrites them.
     */
    static JXPLMDataRef modelViewRef;
    static JXPLMDataRef viewportRef;
    static JXPLMDataRef projectionRef;

    private List<XJetWindow> windows = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    public void init(SubsystemManager manager) {

        // If any of the three lookups fails, init stops here with a RuntimeException, before any
        // graphics or managers are created.
        try {
            modelViewRef = JXPLMDataRef.find("sim/graphics/view/modelview_matrix");
            viewportRef = JXPLMDataRef.find("sim/graphics/view/viewport");
            projectionRef = JXPLMDataRef.find("sim/graphics/view/projection_matrix");
        } catch (DataRefNotFoundException e) {
            throw new RuntimeException("Coulnd not init subsys.", e);
        }

        plugin = manager.getPlugin();
        graphics = GraphicsFactory.getGraphics();
        // The graphics object is initialised and registered globally before the binder and id
        // generator are set on it.
        graphics.init();
        GraphicsContext.setGraphics(graphics);
        graphics.setTexureBinder(new XPlaneTextureBinder());
        graphics.setTextureIdGenerator(new XPlaneTextureIdGenerator());

        ResourceLoader pluginResourceLoader = plugin.getPluginResourceLoader();
        textureManager = new TextureManager(pluginResourceLoader);
        fontManager = new FontManagerImpl(textureManager, pluginResourceLoader);

    }

    /**
     * {@inheritDoc}
     */
    public void start() {
        // nothing here

    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
        // The font manager was built on the texture manager, so it is shut down before that
        // manager unloads all its textures.
        fontManager.done();
        textureManager.unloadAll();
        XPlanePanelTextureGrabber.done();
    }

    /**
     * {@inheritDoc}
     */
    public void setEnabled(boolean isEnabled) {

        // Returning on an unchanged state keeps the windows from being toggled again.
        if(isEnabled == this.isEnabled)
            return;

        // The parameter is replaced by the result of enable(), so this.isEnabled stores what
        // enabling actually achieved; enable() currently returns true.
        if(isEnabled)
            isEnabled = enable();
        else
            disable();

        this.isEnabled = isEnabled;

    }

    /**
     * Gets the plugin instance that owns this subsystem.
     *
     * @return The plugin instance.
     */
    public XJetPlugin getPlugin() {
        return plugin;
    }

    /**
     * Gets the texture manager implementation.
     *
     * @return The default texture manager.
     */
    public TextureManager getTextureManager() {
        return textureManager;
    }

    /**
     * Gets the font manager implementation.
     *
     * @return The default font manager.
     */
    public FontManager getFontManager() {
        return fontManager;
    }

    private boolean enable() {

        for(XJetWindow window : windows) {
            window.setEnabled(true);
        }

        return true;

    }

    private void disable() {

        for(XJetWindow window : windows) {
            window.setEnabled(false);
        }

    }

    /**
     * Each window is kept in the list, so later setEnabled calls reach it; nothing here removes
     * windows.
     */
    public XJetWindow createWindow() {

        XJetWindow window = new XJetWindow(this);
        // A new window takes the subsystem's state: enabled only while the subsystem is.
        window.setEnabled(isEnabled);
        windows.add(window);

        return window;
    }

}
