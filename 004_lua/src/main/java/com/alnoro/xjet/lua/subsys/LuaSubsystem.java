package com.alnoro.xjet.lua.subsys;

import com.alnoro.xjet.XJetPlugin;
import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.LuaUtils;
import com.alnoro.xjet.lua.comp.LuaComponent;
import com.alnoro.xjet.lua.comp.LuaComponentTypeMapper;
import com.alnoro.xjet.resource.ResourceLoader;
import com.alnoro.xjet.subsys.Subsystem;
import com.alnoro.xjet.subsys.SubsystemManager;
import com.alnoro.xjet.util.ResourceUtils;
import com.alnoro.xjet.util.XJetLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaSubsystem implements Subsystem {

    public static final String XJET = "xjet";
    private static final String SRC_FILE_PREFIX_PROP = "xjet.subsys.lua.srcPrefix";
    private static final String LUA_MAIN_FILE = "main.lua";
    private static final String LUA_MODULE_DIR = "modules";
    private static final String LUA_CLASS_PREFIX = "lua.";
    private static final Logger LOG = XJetLogger.getLogger();
    private static final String LUA_MODULES_PROP_PREFIX = "com.alnoro.xjet.lua.LuaSupport.modulePrefix";
    private static final String LUA_MODULES_PROP_LIST = "com.alnoro.xjet.lua.LuaSupport.modules";
    private static final String PROP_LUA_SUBSYS_LAZY = "com.alnoro.xjet.lua.subsys.LuaSubsystem.lazyInit";
    private LuaValue xjet = LuaValue.tableOf();
    private Globals luaGlobals;
    private LuaValue main;
    private LuaUtils utils;
    private ResourceLoader resourceLoader;
    private LuaComponentTypeMapper typeMapper;
    private List<LuaModule> modules = new ArrayList<>();
    private boolean lazyInit;
    private SubsystemManager manager;
    private XJetPlugin plugin;

    @SuppressWarnings("WeakerAccess")
    public Globals getLuaGlobals() {
        return luaGlobals;
    }

    @SuppressWarnings("WeakerAccess")
    public XJetPlugin getPlugin() {
        return plugin;
    }

    @SuppressWarnings("WeakerAccess")
    public SubsystemManager getManager() {
        return manager;
    }

    @Override
    public void init(SubsystemManager manager) {
        this.manager = manager;
        this.plugin = manager.getPlugin();
        resourceLoader = plugin.getPluginResourceLoader();
        srcFilePrefix = System.getProperty(SRC_FILE_PREFIX_PROP, srcFilePrefix);
        lazyInit = "true".equals(plugin.getPluginProperties().getProperty(PROP_LUA_SUBSYS_LAZY, "false").toLowerCase());
        if (!lazyInit) doInit();
    }

    private void doInit() {
        // Initialize LUA environment
        luaGlobals = JsePlatform.debugGlobals();
        utils = new LuaUtils(luaGlobals);
        typeMapper = new LuaComponentTypeMapper(resourceLoader, this);
        luaGlobals.set(XJET, xjet);
        luaGlobals.set("this", LuaComponent.getGlobalLuaThis());
        xjet.set("NULL", LuaValue.valueOf(0));
        luaGlobals.get("require");
        // Loading modules
        String modulePrefix = plugin.getPluginProperties().getProperty(LUA_MODULES_PROP_PREFIX, "");
        for (String moduleName : plugin.getPluginProperties().getProperty(LUA_MODULES_PROP_LIST).split(",")) {
            String fullName = modulePrefix + moduleName;
            try {
                LuaModule module = (LuaModule) Class.forName(fullName).newInstance();
                modules.add(module);
                LOG.debug("LUA module loaded: " + moduleName);
            } catch (Exception e) {
                LOG.log(Level.ERROR, "Could not load LUA module: " + moduleName, e);
            }
        }
    }

    @Override
    public void start() {
        if (!lazyInit) doStart();
    }

    private void doStart() {
        for (LuaModule module : modules) module.init(this);
        main();
    }

    public LuaUtils getLuaUtils() {
        return utils;
    }

    public LuaComponentTypeMapper getTypeMapper() {
        return typeMapper;
    }

    public void main() {
        // Add a path to modules directory in resources
        LuaValue pkg = luaGlobals.get("package");
        pkg.set("path", LUA_MODULE_DIR + File.separator + "?.lua");
        pkg.get("searchers").set(4, new ResourceLoaderSearcher(luaGlobals));
        // Load main lua file
        try {
            main = loadScript(LUA_MAIN_FILE);
            main.call();
        } catch (FileNotFoundException e) {
            LOG.log(Level.WARN, "No " + LUA_MAIN_FILE + " file found.");
        } catch (Exception e) {
            LOG.log(Level.ERROR, "Error executing main file.", e);
        }
    }

    /**
     * Loads a script from the specified filename
     *
     * @throws FileNotFoundException Throws this if the script could not be loaded from its source
     */
    public LuaValue loadScript(String scriptName) throws FileNotFoundException {
        InputStreamReader reader = null;
        String scriptClass = getScriptClass(scriptName);
        Class clazz = null;
        long srcModified = 0L, classModified = 0L;
        try {
            srcModified = resourceLoader.getResourceModified(srcFilePrefix + scriptName);
        } catch (FileNotFoundException e) {
            // Ignoring...
        }
        try {
            classModified = ResourceUtils.getConnectionLastModified(LuaSubsystem.class.getClassLoader().getResource(scriptClass.replace('.', '/') + ".class").openConnection());
        } catch (Exception e) {
            // No compiled class timestamp available
        }
        // If we find the compiled Lua class from related name and this class file is newer than the source file, load it instead
        if (classModified > srcModified) {
            try {
                LuaValue value = loadClass(clazz = getClass(scriptClass));
                LOG.debug("Compiled script loaded: " + scriptClass);
                return value;
            } catch (Exception e) {
                LOG.log(Level.ERROR, "Could not load compiled script, will try source.", e);
            }
        }
        // Normal loading from source files
        try {
            reader = new InputStreamReader(resourceLoader.getResourceInputStream(srcFilePrefix + scriptName));
            try {
                LuaValue value = luaGlobals.load(reader, "@" + scriptName, luaGlobals);
                LOG.debug("Text chunk loaded: " + scriptName);
                return value;
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new FileNotFoundException("Could not load script from source: " + scriptName);
        }
    }

    /**
     * Loads a script from the specified file
     */
    public LuaValue loadScriptFromFile(File file) throws FileNotFoundException {
        try {
            FileReader reader = new FileReader(file);
            try {
                LuaValue value = luaGlobals.load(reader, "@" + file.getName(), luaGlobals);
                LOG.debug("Text chunk loaded: " + file.getName());
                return value;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            LOG.error("Could not load script from file.", e);
            throw new FileNotFoundException("Could not load script from source: " + file);
        }
    }

    private LuaValue loadClass(Class clazz) throws InstantiationException, IllegalAccessException {
        LuaFunction function = (LuaFunction) clazz.newInstance();
        function.initupvalue1(luaGlobals);
        return function;
    }

    private static Class getClass(String className) {
        try {
            LOG.debug("Extract className:" + className);
            return Class.forName(className);
        } catch (Exception e) {
            LOG.log(Level.TRACE, "Loading script as a class failed.", e);
            return null;
        }
    }

    private static String getScriptClass(String scriptName) {
        scriptName = scriptName.replace(" ", "");
        scriptName = scriptName.replace(File.separator, "_");
        if (scriptName.contains(".")) {
            scriptName = scriptName.substring(0, scriptName.indexOf('.'));
        }
        String className = LUA_CLASS_PREFIX + scriptName;
        LOG.debug("Extracted className:" + className);
        return className;
    }

    private static String srcFilePrefix = "src/";

    private static final LuaString _SENTINEL = LuaValue.valueOf("\u0001");
    private static final LuaString _SEARCHERS = LuaValue.valueOf("searchers"),
            _LOADED = LuaValue.valueOf("loaded"),
            _PATH = LuaValue.valueOf("path");

    @Override
    public void stop() {
        if (!lazyInit) doStop();
    }

    private void doStop() {
        for (LuaModule module : modules) module.done();
        modules.clear();
    }

    @Override
    public void setEnabled(boolean b) {
        if (lazyInit) {
            if (b) {
                doInit();
                doStart();
            } else {
                doStop();
            }
        }
    }

    private class ResourceLoaderSearcher extends VarArgFunction {

        LuaValue packageTable, globals;

        ResourceLoaderSearcher(LuaValue globals) {
            packageTable = globals.get("package");
            this.globals = globals;
        }

        @Override
        public Varargs invoke(Varargs args) {
            LuaString name = args.checkstring(1);
            LuaValue pathValue = packageTable.get(_PATH);
            if (!pathValue.isstring())
                return valueOf("package.path is not a string");
            String[] paths = pathValue.tojstring().split(";");
            for (String path : paths) {
                String realPath = path.replaceAll("\\?", name.tojstring());
                try {
                    LuaValue chunk = loadScript(realPath);
                    if (chunk.arg1().isfunction())
                        return varargsOf(chunk.arg1(), name);
                    else
                        return varargsOf(NIL, valueOf("'" + name + "': " + chunk.arg(2).tojstring()));
                } catch (Exception e) {
                    // Try the next path
                }
            }
            return varargsOf(NIL, valueOf("no module " + name.tojstring()));
        }
    }

    public LuaComponent getCallingComponent() {
        return LuaComponent.getCallingComponent();
    }

}
