/*
 * Publishes an xjet.plugin table through which Lua controls the owning plugin: reloading,
 * disabling, finding its directory and resources, listing aircraft models and switching a
 * development mode. init stores the plugin and subsystem first, and the Lua functions read them
 * later. In development mode every .lua file under the plugin directory is watched, and a change
 * schedules a reload on the async task processor. Switching the mode also re-registers datarefs
 * with the new flag, and done stops the watcher while the mode is on.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.planes.JXPLMPlanes;
import com.alnoro.xjet.PluginReloadException;
import com.alnoro.xjet.XJetPlugin;
import com.alnoro.xjet.data.DatarefManager;
import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.processing.AsyncTaskProcessor;
import com.alnoro.xjet.util.WatchFileService;
import com.alnoro.xjet.util.WatchFileServiceListener;
import com.alnoro.xjet.util.XJetLogger;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public class LuaPlugin implements LuaModule {

    private Logger LOG = XJetLogger.getLogger();
    private XJetPlugin plugin;
    private LuaSubsystem support;

    /**
     * Starts off and changes only in setDevelMode; wfs is created when the mode is turned on and
     * cleared when it is turned off.
     */
    private boolean develMode = false;
    private WatchFileService wfs;

    @Override
    public void init(LuaSubsystem luaSubsys) {
        this.plugin = luaSubsys.getPlugin();
        this.support = luaSubsys;
        LuaValue pluginTable = LuaValue.tableOf();
        pluginTable.set("requestReload", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                luaSubsys.getPlugin().requestReload();
                return LuaValue.NIL;
            }
        });

        pluginTable.set("setDevelMode", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                try {
                    // Errors from switching mode, such as I/O while registering watches, are
                    // logged, and the call still returns nil.
                    setDevelMode(arg.toboolean());
                } catch (Exception e) {
                    LOG.log(Level.ERROR, "Could not set debug mode.", e);
                }
                return LuaValue.NIL;
            }
        });

        pluginTable.set("getDevelMode", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(develMode);
            }
        });

        pluginTable.set("isInsideXPlane", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(JXPLMPlugin.isInsideXPlane());
            }
        });

        pluginTable.set("disable", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                luaSubsys.getPlugin().setEnabled(false);
                return LuaValue.NIL;
            }
        });

        pluginTable.set("getPluginDir", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(plugin.getPluginDirectory().getAbsolutePath());
            }
        });

        pluginTable.set("getNthAircraftModel", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                // models[0] is the model name and models[1] its path; dir is the parent of that
                // path and is set only when the file exists.
                String[] models = JXPLMPlanes.getNthAircraftModel(arg.toint());
                LuaTable t = LuaValue.tableOf();
                t.set("model", LuaValue.valueOf(models[0]));
                t.set("path", LuaValue.valueOf(models[1]));
                File f = new File(models[1]);
                if (f.exists()) {
                    t.set("dir", f.getParent());
                }
                return t;
            }
        });


        pluginTable.set("resourceExists", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                return LuaValue.valueOf(plugin.getPluginResourceLoader().resourceExists(arg.tojstring()));
            }
        });

        luaSubsys.getLuaGlobals().get("xjet").set("plugin", pluginTable);
    }

    @Override
    public void done() {
        // Stops the watcher only while development mode is on, because turning the mode off has
        // already stopped and cleared it.
        if (develMode && wfs != null) {
            wfs.stop();
        }
    }

    public void setDevelMode(boolean develMode) throws IOException {
        // Passing the current value does nothing, so datarefs and watchers are not set up twice.
        if (this.develMode == develMode) {
            return;
        }
        // Datarefs are re-registered with the new mode before the flag and the watcher change.
        DatarefManager.getInstance(plugin.getPluginDirectory()).registerDatarefs(develMode);

        this.develMode = develMode;

        if (develMode) {
            wfs = new WatchFileService();
            wfs.setListener(new WatchFileServiceListener() {
                @Override
                public void fileChanged(String filePath) {
                    // The reload runs later as a task on AsyncTaskProcessor, not inside the
                    // watcher callback; the task requests the reload and then throws
                    // PluginReloadException.
                    AsyncTaskProcessor.getInstance().invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            plugin.requestReload();
                            throw new PluginReloadException("Plugin reload requested.");
                        }
                    });
                }
            });
            // Watches are added by walking down from the plugin directory.
            watchDir(plugin.getPluginDirectory());
        } else {
            // Reached only when switching from on to off, so wfs was created by the earlier call
            // that turned the mode on.
            wfs.stop();
            wfs = null;
        }
    }

    /**
     * Depth-first walk that follows subdirectories and registers every file whose name ends in
     * .lua; other files are ignored.
     */
    private void watchDir(File dir) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                watchDir(f);
            } else if (f.getName().endsWith(".lua")) {
                wfs.watchFile(f.getAbsolutePath());
            }
        }
    }

}
