package com.alnoro.xjet;

import com.alnoro.xjet.drm.ActivationRequiredException;
import com.alnoro.xjet.manager.ProductManager;
import com.alnoro.xjet.product.Product;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the XJet plugins of the scenery products installed under Custom Scenery. A product that
 * needs activation opens the product manager instead; the others follow the enabled state.
 */
public class SceneryManager {

    private static final Logger LOG = LogManager.getLogger(SceneryManager.class.getSimpleName());

    private GlobalPlugin globalPlugin;
    private List<XJetPlugin> plugins = new LinkedList<>();

    public SceneryManager(GlobalPlugin globalPlugin) {
        this.globalPlugin = globalPlugin;
    }

    /**
     * Loads every product folder of Custom Scenery. A failing folder is logged and does not stop
     * the others.
     */
    public void start(File xplaneHome) {
        File[] folders = new File(xplaneHome, ProductManager.XPLANE_SCENERY_DIR).listFiles();
        if (folders == null) {
            return;
        }

        for (File folder : folders) {
            if (!new File(folder, Product.PRODUCT_PROPS_FILE).isFile()) {
                continue;
            }

            try {
                plugins.add(GlobalPlugin.loadPlugin(folder));
                LOG.info("Scenery plugin " + folder + " started.");
            } catch (ActivationRequiredException e) {
                LOG.log(Level.WARN, "Could not load scenery plugin, activation required.", e);
                if (ProductManager.getInstance(xplaneHome).getSettings().getXPlaneIntegrationEnabled()) {
                    globalPlugin.loadAddonManager();
                }
            } catch (NotXJetAddonException e) {
                LOG.info("Scenery " + folder + " not XJet based, ignoring.");
            } catch (Exception e) {
                LOG.log(Level.ERROR, "Could not load scenery plugin: " + folder, e);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        for (XJetPlugin plugin : plugins) {
            plugin.setEnabled(enabled);
        }
    }

    public void stop() {
        for (XJetPlugin plugin : plugins) {
            plugin.stop();
        }
        plugins.clear();
    }
}
