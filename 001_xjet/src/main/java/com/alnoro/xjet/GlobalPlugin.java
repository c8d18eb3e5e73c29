/*
 * Entry plugin run by the host. On start it derives the simulator home from its own install path,
 * consults the product manager, builds the menu and starts the scenery manager. It then loads the
 * current user aircraft's plugin and every global plugin, all through loadPlugin. loadPlugin
 * checks the DRM status, builds a resource loader over the add-on folder or its archive, reads
 * xjet.properties and instantiates the named class. Plane load and unload messages swap the
 * aircraft plugin, and stop tears everything down, then runs the registered shutdown hooks.
 */
package com.alnoro.xjet;

import com.alnoro.jxplm.JXPLM;
import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.JXPLMPluginInfo;
import com.alnoro.jxplm.menu.JXPLMMenu;
import com.alnoro.jxplm.planes.JXPLMPlanes;
import com.alnoro.jxplm.util.JXPLMCommandRef;
import com.alnoro.xjet.drm.ActivationRequiredException;
import com.alnoro.xjet.drm.XJetDRM;
import com.alnoro.xjet.manager.ProductManager;
import com.alnoro.xjet.product.Product;
import com.alnoro.xjet.product.Version;
import com.alnoro.xjet.resource.ClasspathResourceLoader;
import com.alnoro.xjet.resource.DelegatingResourceLoader;
import com.alnoro.xjet.resource.TFileResourceLoader;
import com.alnoro.xjet.util.PluginClassLoader;
import com.alnoro.xjet.util.XJetArchiveDetectorProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import net.java.truevfs.access.TFile;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GlobalPlugin extends JXPLMPlugin {

    /**
     * These threads are never started: stop calls run() on each one in registration order, on the
     * thread that calls stop.
     */
    private static List<Thread> shutdownHooks = new LinkedList<>();

    public static void addShutdownHook(Thread thread) {
        shutdownHooks.add(thread);
    }

    static {
        // point log4j at the plugin's logger configuration before the logger is created.
        System.setProperty("log4j.configurationFile",
                new File("Resources/plugins/xjet/log4j2.xml").getAbsolutePath());
    }

    /**
     * Each label equals its constant name, so toString gives the same text as name().
     */
    public static enum Platform {
        WINDOWS("WINDOWS"), LINUX("LINUX"), MACOSX("MACOSX");

        private String label;

        Platform(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }
    }

    public static enum Architecture {
        X86_64("X86_64"), AARCH64("AARCH64");

        private String label;

        Architecture(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }
    }

    /**
     * Set by the static block below from the detected OS; it stays null if the detected type
     * matches none of its three cases.
     */
    public static Platform PLATFORM;

    /**
     * Null when os.arch is none of the four accepted spellings, for example "x86".
     */
    public static Architecture ARCHITECTURE;

    /**
     * The plugin for the current user aircraft, or null when the loaded aircraft is not an XJet
     * product or its plugin failed to load.
     */
    private XJetPlugin aircraftPlugin = null;
    private static File xplaneHome;
    private File globalXJetHome;
    /**
     * Pending background result of the update check. It is set only when the last run is more than
     * 12 hours old, and checkCurrentAircraft consumes it once.
     */
    private Future<Boolean> updatesAvailable;
    private static Version version;

    private static Logger LOG = LogManager.getLogger(GlobalPlugin.class.getSimpleName());

    /**
     * Product manager plugin, loaded lazily by loadAddonManager. Once set, it is never replaced.
     */
    private XJetPlugin manager;
    private ProductManager pm;

    /**
     * Starts empty so that stop can iterate over it even if start never reached loadGlobalPlugins.
     */
    private XJetPlugin[] globalPlugins = new XJetPlugin[0];

    /**
     * Forwards the state to the scenery manager and the aircraft plugin; the global plugins and
     * the product manager keep their own state.
     */
    public void setEnabled(boolean enabled) {
        sceneryManager.setEnabled(enabled);

        if (aircraftPlugin != null) {
            aircraftPlugin.setEnabled(enabled);
        }

        if (enabled) {
            LOG.info("XJet plugin enabled.");
        } else {
            LOG.info("XJet plugin disabled.");
        }
    }

    private static JXPLMMenu alnoroMenu;

    public static JXPLMMenu getAlnoroMenu() {
        return alnoroMenu;
    }

    public static File getXPlaneHome() {
        return xplaneHome;
    }

    public void receiveMessage(int from, long message, Object param) {
        try {
            switch ((int) message) {
                case 102: // plane loaded
                    if ((Integer) param == 0) {
                        LOG.debug("User plane loaded.");
                    }
                    // For a load message, checkCurrentAircraft runs whenever no aircraft plugin
                    // exists, whatever the index in param; it always inspects aircraft 0.
                    if (aircraftPlugin == null) {
                        checkCurrentAircraft();
                    }
                    break;
                case 106: // plane unloaded
                    if ((Integer) param == 0) {
                        LOG.debug("User plane unloaded.");
                    }
                    // Only the user plane's unload stops its plugin. Disable before stop, then clear
                    // the reference so the next plane load creates a fresh plugin.
                    if ((Integer) param == 0 && aircraftPlugin != null) {
                        aircraftPlugin.setEnabled(false);
                        aircraftPlugin.stop();
                        aircraftPlugin = null;
                    }
                    break;
            }
        } catch (Throwable e) {
            LOG.log(Level.ERROR, "Error during event handling.", e);
        }
    }

    /**
     * Reads the version on first use if start has not already done so. A failed read leaves it
     * null, so the next call tries again.
     */
    public static Version getVersion() {
        if (version == null) {
            checkVersion();
        }
        return version;
    }

    private static void checkVersion() {
        // Only the first line of the /META-INF/Version resource on this class's class path is
        // parsed.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(GlobalPlugin.class.getResourceAsStream("/META-INF/Version"))
        );
        try {
            version = new Version(reader.readLine());
        } catch (IOException e) {
            LOG.error("Could not read version file.");
        }
    }

    public boolean start() {
        // The host thread is renamed and given this class's loader as its context class loader, so
        // libraries that look up classes through the context loader can find the plugin's classes.
        Thread.currentThread().setName("X-Plane-11");
        Thread.currentThread().setContextClassLoader(GlobalPlugin.class.getClassLoader());
        JXPLM.init();
        LOG.info("XJet plugin starting.");

        try {
            JXPLMCommandRef gcCmd = JXPLMCommandRef.create("xjet/debug/forceGC", "Force garbage collection");

            gcCmd.registerCommandHandler((ref, cmdPhase) -> {
                // The collection runs only in phase 0, so one press collects once; the memory
                // command below adds a block in every phase it receives.
                if (cmdPhase == 0) {
                    System.gc();
                }
                return true;
            }, true);

            JXPLMCommandRef fillMemCmd = JXPLMCommandRef.create("xjet/debug/fillMemory", "Fill heap memory");
            fillMemCmd.registerCommandHandler((ref, cmdPhase) -> {
                fillMemory();
                return true;
            }, true);
        } catch (Exception e) {
            LOG.log(Level.WARN, "Could not init cmd.", e);
        }

        checkVersion();

        JXPLMPluginInfo pluginInfo = JXPLMPlugin.getPluginInfo(JXPLMPlugin.getMyId());

        // Worked example: for a plugin path H/R/P/X/D/F, pluginsDir is H/R/P/X/D, globalXJetHome
        // is H/R/P/X, and xplaneHome is H, five levels above the plugin file.
        File pluginsDir = new File(pluginInfo.getPath()).getParentFile();
        globalXJetHome = pluginsDir.getParentFile();
        xplaneHome = globalXJetHome.getParentFile().getParentFile().getParentFile();
        LOG.info("XPlane home: " + xplaneHome);

        pm = ProductManager.getInstance(xplaneHome);
        ProductManager.ProductManagerSettings settings = pm.getSettings();

        if (settings.getXPlaneIntegrationEnabled()) {
            if (settings.getAutomaticCheckingEnabled()) {
                LOG.info("Product Manager automatic checking enabled.");
                // 12 * 60 * 60 * 1000 is 43,200,000 ms, so the check starts only if the manager's
                // last run is more than 12 hours old; otherwise updatesAvailable stays null.
                if (System.currentTimeMillis() - pm.getLastRun() > 12 * 60 * 60 * 1000) {
                    // this call is heavy, runs it in background, we will come back later.
                    LOG.info("Checking for updates.");
                    updatesAvailable = pm.isUpdateAvailable();
                }
            } else {
                LOG.info("Product Manager automatic checking disabled.");
            }
        }

        JXPLMMenu pluginsMenu = JXPLMMenu.findPluginsMenu();

        // The top-level submenu hangs off a plugins-menu item whose own action does nothing. The
        // static getter lets other code add items to it.
        alnoroMenu = JXPLMMenu.create(
                "Alnoro",
                pluginsMenu,
                pluginsMenu.appendMenuItem("Alnoro", () -> {
                    // we don't want to do anything with this menu.
                }));

        if (settings.getXPlaneIntegrationEnabled()) {
            LOG.info("Product Manager integration enabled.");
            // The manager is loaded by the first press that succeeds; a failure is logged. Each press
            // enables it once loaded.
            alnoroMenu.appendMenuItem("Product Manager", () -> {
                LOG.debug("Product manager menu item pressed.");
                loadAddonManager();
                if (manager != null) {
                    manager.setEnabled(true);
                }
            });
        } else {
            LOG.info("Product Manager integration disabled.");
        }

        // The scenery manager needs xplaneHome, so it must start after the path derivation above.
        // setEnabled and stop rely on this field being set.
        sceneryManager = new SceneryManager(this);
        sceneryManager.start(xplaneHome);

        Collection<Product> products = pm.getInstalledProducts();
        if (products.isEmpty()) {
            LOG.info("No installed product found.");
        } else {
            LOG.info("Listing installed products:");
            for (Product product : products) {
                LOG.info(product.getSignature() + ":" + product.getVersion() + " " + product.getInstallPath().getPath());
            }
        }

        // Picks out the products from one particular store; the licence check runs only if at
        // least one of them is installed.
        List<Product> orbx = products.stream().filter(
                product -> "ORBX".equals(product.getStore())
        ).collect(Collectors.toList());

        if (!orbx.isEmpty()) {
            LOG.info("Checking ORBX managed products activation status.");
            pm.checkOrbxLicenses();
        }

        // Picks up an aircraft that was already loaded before start; aircraft loaded later arrive
        // through receiveMessage.
        checkCurrentAircraft();

        loadGlobalPlugins();

        return true;
    }

    private void checkCurrentAircraft() {
        // The update result is consulted only after the background task has finished; while it is
        // still running, this call skips it. It is cleared after one look, even if get throws, so
        // it opens the manager at most once.
        if(updatesAvailable != null && updatesAvailable.isDone()) {
            try {
                if(updatesAvailable.get() || pm.isFirstRun()) {
                   loadAddonManager();
                }
            } catch (Exception e) {
                LOG.log(Level.ERROR, "Could not load product manager.", e);
            }
            updatesAvailable = null;
        }

        // Element 0 is used as the model file name and element 1 as its path. An empty name means
        // no user aircraft is loaded, so nothing happens.
        String[] userAircraft = JXPLMPlanes.getNthAircraftModel(0);
        String modelName = userAircraft[0];
        String modelPath = userAircraft[1];
        if (modelName.length() == 0) {
            return;
        }
        // The add-on is the folder that holds the model file. Folders that are not product
        // directories are skipped without logging.
        File addonPath = new File(modelPath).getParentFile();
        if (!Product.isProductDir(addonPath)) {
            return;
        }

        try {
            aircraftPlugin = loadPlugin(addonPath);
            aircraftPlugin.setEnabled(true);
            LOG.info("Aircraft plugin" + aircraftPlugin.getPluginDirectory() + " started.");
        } catch (ActivationRequiredException e) {
            LOG.log(Level.WARN, "Could not load plugin, activation required.", e);
            pm.getSettings();

            if (pm.getSettings().getXPlaneIntegrationEnabled()) {
                loadAddonManager();
            }
            aircraftPlugin = null;
        } catch (ReflectiveOperationException e) {
            LOG.log(Level.ERROR, "Could not load plugin.", e);
        } catch (IOException e) {
            LOG.log(Level.ERROR, "Could not load plugin.", e);
        } catch (NotXJetAddonException e) {
            LOG.info("Aircraft " + modelPath + " not XJet based, ignoring.");
        }

        // The listener's reload disables, stops and drops this plugin, then calls
        // checkCurrentAircraft again. That call builds a new instance, with its own listener, if
        // an XJet aircraft is still loaded.
        if (aircraftPlugin != null) {
            aircraftPlugin.addPluginListener(new XJetPluginListener() {
                @Override
                public void reload() {
                    aircraftPlugin.setEnabled(false);
                    aircraftPlugin.stop();
                    aircraftPlugin = null;
                    checkCurrentAircraft();
                }
            });
        }
    }

    /**
     * Returns at once when the manager already exists. On failure, manager stays null, so the next
     * call tries again.
     */
    void loadAddonManager() {
        if (manager != null) {
            return;
        }

        try {
            manager = loadGlobalPlugin("manager");
        } catch (Exception e) {
            LOG.log(Level.ERROR, "Could not load addon manager.", e);
        }
    }

    /**
     * Every entry in the global folder except manager is loaded by its name. An entry that fails
     * is logged and left out of globalPlugins, and the rest still load.
     */
    private void loadGlobalPlugins() {
        List<XJetPlugin> plugins = new LinkedList<>();

        for (File folder : new File(globalXJetHome, "global").listFiles()) {
            if ("manager".equals(folder.getName())) {
                continue;
            }

            LOG.info("Loading global plugin: " + folder.getName());
            try {
                XJetPlugin plugin = loadGlobalPlugin(folder.getName());
                LOG.info("Global plugin loaded:" + folder.getName());
                plugins.add(plugin);
            } catch (Exception e) {
                LOG.log(Level.ERROR, "Error loading global plugin: " + folder.getName(), e);
            }
        }

        globalPlugins = plugins.toArray(new XJetPlugin[0]);
    }

    /**
     * The plugin is already started by loadPlugin, and it is enabled here before it is returned.
     */
    private XJetPlugin loadGlobalPlugin(String name) throws Exception {
        File globalDir = new File(globalXJetHome, "global");
        XJetPlugin xJetPlugin = loadPlugin(new File(globalDir, name));
        xJetPlugin.setEnabled(true);
        LOG.debug("Global plugin " + name + " loaded.");
        return xJetPlugin;
    }

    public static XJetPlugin loadPlugin(File addonPath) throws IOException, ReflectiveOperationException, ActivationRequiredException, NotXJetAddonException {
        File addon = null;
        Object ignore = null;

        DelegatingResourceLoader resourceLoader = new DelegatingResourceLoader();

        XJetDRM.ActivationStatus status = XJetDRM.ActivationStatus.NOT_PROTECTED;
        String password = null;
        // A folder without product data makes the Product constructor throw FileNotFoundException.
        // The status then stays NOT_PROTECTED, and the folder is loaded as plain files.
        try {
            Product product = new Product(addonPath);
            XJetDRM drm = product.getDRM();
            drm.checkStatus();
            status = drm.getStatus();
            if (status == XJetDRM.ActivationStatus.ACTIVATED) {
                password = drm.getPassword();
            }
        } catch (FileNotFoundException e) {
            LOG.log(Level.DEBUG, "Product not detected.", e);
        }

        if (status == XJetDRM.ActivationStatus.ACTIVATION_REQUIRED) {
            throw new ActivationRequiredException("Addon " + addonPath.getAbsolutePath() + " requires activation.");
        }

        TFile rootDir = null;

        // Activated products are read from the xjet.dat archive, opened with an archive detector
        // built from the DRM password. If the file is missing, nothing is added and rootDir stays
        // null.
        if (status == XJetDRM.ActivationStatus.ACTIVATED) {
            addon = new File(addonPath, "xjet.dat");
            if (addon.exists()) {
                TFile addonTFile = new TFile(addon, XJetArchiveDetectorProvider.getAddonArchiveDetector(addonPath, password));
                resourceLoader.addResourceLoader(new TFileResourceLoader(addonTFile));
                rootDir = addonTFile;
            }
        } else if (status == XJetDRM.ActivationStatus.NOT_PROTECTED) {
            // Unprotected add-ons are read from the folder itself, plus its src subfolder when one
            // exists.
            resourceLoader.addResourceLoader(new TFileResourceLoader(new TFile(addonPath)));
            if (resourceLoader.resourceDirectoryExists("src")) {
                resourceLoader.addResourceLoader(new TFileResourceLoader(new TFile(addonPath, "src")));
            }

            rootDir = new TFile(addonPath);
        }

        // If a plugins directory exists in the resources, xjet.properties is looked up under
        // plugins/xjet/ and the class root moves to plugins/xjet inside the folder or archive;
        // otherwise both stay at the root.
        String propertiesDir = "/";
        if (resourceLoader.resourceDirectoryExists("plugins")) {
            propertiesDir = "plugins/xjet/";
            TFile tplugins = new TFile(rootDir, "plugins", rootDir.getArchiveDetector());
            rootDir = new TFile(tplugins, "xjet", tplugins.getArchiveDetector());
        }

        // Each entry under res, whether a file or a directory, becomes one more resource source.
        TFile resourceDir = new TFile(rootDir, "res");
        if (resourceDir.exists()) {
            for (TFile entry : resourceDir.listFiles()) {
                resourceLoader.addResourceLoader(new TFileResourceLoader(entry));
            }
        }

        Properties pluginProperties = new Properties();

        if (!resourceLoader.resourceExists(propertiesDir + "xjet.properties")) {
            throw new NotXJetAddonException();
        }

        pluginProperties.load(resourceLoader.getResourceInputStream(propertiesDir + "xjet.properties"));

        // The class loader is rooted at the same directory that holds the properties, and lookups
        // through its class path are added last to the resource loader.
        PluginClassLoader classLoader = new PluginClassLoader(rootDir);
        resourceLoader.addResourceLoader(new ClasspathResourceLoader(classLoader));

        // The named class must implement XJetPlugin and have a public no-argument constructor;
        // otherwise the reflection call or the cast fails.
        String className = pluginProperties.getProperty("com.alnoro.xjet.plugin.class");

        LOG.info("Loading addon path: " + addonPath.getPath() + ", class: " + className);


        LOG.debug("Plugin classloader constructed.");

        XJetPlugin plugin = (XJetPlugin) classLoader.loadClass(className).getConstructor().newInstance();

        LOG.debug("Plugin instance created.");

        // These are injected before start so that the plugin's start can already read its
        // directory, resources and properties.
        plugin.setPluginDirectory(addonPath);
        plugin.setPluginResourceLoader(resourceLoader);
        plugin.setPluginProperties(pluginProperties);

        LOG.debug("Plugin starting.");

        plugin.start();

        LOG.debug("Plugin started.");

        return plugin;
    }

    private SceneryManager sceneryManager;

    @Override
    public void stop() {
        sceneryManager.stop();

        // Unlike on unload, the aircraft plugin is stopped here without first being disabled.
        if (aircraftPlugin != null) {
            aircraftPlugin.stop();
        }

        for (XJetPlugin globalPlugin : globalPlugins) {
            globalPlugin.stop();
        }

        if (!shutdownHooks.isEmpty()) {
            LOG.info("Running shutdown hooks.");
            // Because run() executes each hook on this thread, stop returns only after every hook
            // has finished.
            for(Thread thread : shutdownHooks) {
                thread.run();
            }
            LOG.info("Shutdown hooks done.");
        }

        LOG.info("XJet plugin stopped.");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getSignature() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getDescription() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    static {
        OsCheck.OSType ostype = OsCheck.getOperatingSystemType();
        switch (ostype) {
            case Linux:
                PLATFORM = Platform.LINUX;
                break;
            case MacOS:
                PLATFORM = Platform.MACOSX;
                break;
            case Windows:
                PLATFORM = Platform.WINDOWS;
                break;
        }

        // The 64-bit x86 architecture is reported under different os.arch spellings, so three are
        // accepted.
        switch (System.getProperty("os.arch")) {
            case "x86_64":
            case "amd64":
            case "x86-64":
                ARCHITECTURE = Architecture.X86_64;
                break;
            case "aarch64":
                ARCHITECTURE = Architecture.AARCH64;
                break;
        }

        try {
            // Makes English the JVM's default locale for formatting and parsing that relies on the
            // default; a failure is only logged.
            Locale.setDefault(Locale.ENGLISH);
        } catch (Exception e) {
            LOG.error("Could not set english locale.", e);
        }
    }

    ArrayList<Object> data = new ArrayList<>();
    /**
     * Each call keeps another long[102400], which is 819,200 bytes of element data. On
     * OutOfMemoryError the list is cleared so all the kept blocks can be collected.
     */
    private void fillMemory() {
        try {
            data.add(new long[100 * 1024]);
        } catch (OutOfMemoryError e) {
            data.clear();
            LOG.log(Level.WARN, "Out of memory detected.", e);
        }
    }
}
