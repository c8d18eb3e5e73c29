/*
 * Runs a standalone window that hosts an add-on plugin. main sets the English locale and builds
 * the window. The constructor applies a bundled log4j2 configuration, creates the client window
 * from system properties and, when addon.home is set, queues loading of the add-on through
 * client.invokeLater. Each load disables and stops the current plugin before loading a new one,
 * and it runs again whenever the plugin asks for a reload. run calls client.run and, once that
 * returns, disables and stops whatever plugin is loaded.
 */
package com.alnoro.xjet.remote;

import com.alnoro.jxplm.client.Client;
import com.alnoro.xjet.GlobalPlugin;
import com.alnoro.xjet.NotXJetAddonException;
import com.alnoro.xjet.XJetPlugin;
import com.alnoro.xjet.XJetPluginListener;
import com.alnoro.xjet.drm.ActivationRequiredException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.java.truevfs.access.TFile;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

public class XJetRemoteWindow {
    private static final Logger LOG = LogManager.getLogger(XJetRemoteWindow.class.getSimpleName());

    private XJetPlugin plugin;
    private Client client;
    private File addonDir;

    public static void main(String[] args) {
        try {
            Locale.setDefault(Locale.ENGLISH);
        } catch (Exception e) {
            LOG.error("Could not set english locale.", e);
        }
        new XJetRemoteWindow().run();
    }

    public XJetRemoteWindow() {
        InputStream log4j2xml = XJetRemoteWindow.class.getResourceAsStream("/log4j2.xml");
        if (log4j2xml != null) {
            try {
                // Applied only when the resource is found; a read failure is printed and
                // construction continues.
                Configurator.initialize(null, new ConfigurationSource(log4j2xml));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        String windowTitle = System.getProperty("xjet.remote.window.title", "XJet Remote Window");
        final String geometry = System.getProperty("xjet.remote.window.geometry", "1024x768");
        // Geometry must be WIDTHxHEIGHT, so "1024x768" gives width 1024 and height 768; a value
        // without a number on both sides makes the array access or Integer.valueOf throw.
        String[] dims = geometry.split("x");
        this.client = Client.init(Integer.valueOf(dims[0]), Integer.valueOf(dims[1]), windowTitle);

        String addonHome = System.getProperty("addon.home");     // Can be set from command line with -Daddon.home=...

        if(addonHome!=null) {
            // Queued through the client rather than loaded directly in the constructor.
            setAddonDir(new File(addonHome));
        }
    }

    private void run() {
        client.run();
        // Once the client loop returns, the plugin is shut down with the same disable-then-stop
        // order used before a reload.
        if(plugin!=null) {
            plugin.setEnabled(false);
            plugin.stop();
        }
    }

    public void setAddonDir(final File addonDir) {
        client.invokeLater(new Runnable() {
            @Override
            public void run() {
                setAddonDirInt(addonDir);
            }
        });
    }

    private void setAddonDirInt(final File addonDir) {
        String xplaneDir = System.getProperty("xplane.home");
        String xjetLogConf = System.getProperty("xjet.logConfigFile");

        LOG.info("Current thread: " + Thread.currentThread());

        // The old plugin is shut down before the field is replaced, so a reload does not leave the
        // previous instance enabled.
        if(plugin!=null) {
            plugin.setEnabled(false);
            plugin.stop();
        }

        this.addonDir = addonDir;

        final File jar = new File(addonDir, "xjet.jar");
        TFile passportDir = null;
        // A xjet.jar inside the add-on directory is opened as an archive; otherwise the directory
        // itself is used.
        if(jar.exists()) {
            passportDir = new TFile(jar);
        }
        else {
            passportDir = new TFile(addonDir);
        }
        if(passportDir!=null) {
            try {
                // The plugin is loaded from addonDir, not from passportDir.
                plugin = GlobalPlugin.loadPlugin(addonDir);

                plugin.setEnabled(true);
                plugin.addPluginListener(new XJetPluginListener() {

                    @Override
                    public void reload() {
                        // A reload repeats the whole load for the same directory, which first
                        // stops this plugin.
                        setAddonDirInt(addonDir);
                    }
                });
            } catch (IOException e) {
                // Each failure is logged and swallowed, and plugin keeps its previous, already
                // stopped value, if any.
                LogManager.getLogger(Client.class.getName()).log(Level.ERROR, "", e);
            } catch (ReflectiveOperationException e) {
                LogManager.getLogger(Client.class.getName()).log(Level.ERROR, "", e);
            } catch (ActivationRequiredException e) {
                LogManager.getLogger(XJetRemoteWindow.class.getName()).log(Level.ERROR, "", e);
            } catch (NotXJetAddonException e) {
                LogManager.getLogger(XJetRemoteWindow.class.getName()).log(Level.ERROR, "", e);
            }
        }

    }
}
