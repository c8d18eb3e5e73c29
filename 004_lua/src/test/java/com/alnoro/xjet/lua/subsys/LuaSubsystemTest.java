package com.alnoro.xjet.lua.subsys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.util.JXPLMCommandRef;
import com.alnoro.xjet.GlobalPlugin;

import java.io.File;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One add-on folder, started as GlobalPlugin starts an add-on: AddonPlugin, then LuaSubsystem. */
class LuaSubsystemTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void startAddon() throws Exception {
        // The simulator's folder: Log.txt (the log) goes there. Logging starts before GlobalPlugin
        // points it at a configuration file of the run layout.
        System.setProperty("xplane.home", dir.getPath());
        LogManager.getLogger();
        write("xjet.properties", "com.alnoro.xjet.plugin.class=com.alnoro.xjet.AddonPlugin\n"
                + "com.alnoro.xjet.subsystems=com.alnoro.xjet.lua.subsys.LuaSubsystem\n"
                + "com.alnoro.xjet.lua.LuaSupport.modulePrefix=com.alnoro.xjet.lua.module.\n"
                + "com.alnoro.xjet.lua.LuaSupport.modules=LuaData,LuaCommands,LuaComponents,LuaLogger\n");
        write("src/templates/lamp.lua", "persistLuaProps = true\nlevel = 0\nopts = { mode = 'off' }\n"
                + "function onToggle(v)\n  this.level = v\n  set(EVENT, v)\nend\n");
        write("src/main.lua", """
                EVENT = xjet.data.create("test/lua/event", xjet.PT_INT, 0)
                local tpl = xjet.comp.registerTemplates("templates")
                local lamp = xjet.comp.createComponent("lamp", tpl.lamp({}))
                xjet.comp.postInitComponent(lamp)
                lamp.fireEvent("toggle", 5)
                lamp.opts = { mode = "auto" }
                xjet.comp.saveState(lamp, "state.json")
                local copy = xjet.comp.createComponent("lamp", tpl.lamp({}))
                xjet.comp.loadState(copy, "state.json")
                set(xjet.data.create("test/lua/loaded", xjet.PT_INT, 0), copy.level)
                local ping = xjet.data.create("test/lua/ping", xjet.PT_INT, 0)
                xjet.cmd.registerHandler(xjet.cmd.create("test/lua/ping", "Ping"), false, function(phase)
                  set(ping, phase + 1)
                  return true
                end)
                require "broken"
                """);
        write("src/modules/broken.lua", "xjet.logInfo('broken module')\nlocal x\nx.y = 1\n");
        GlobalPlugin.loadPlugin(dir);
    }

    @Test
    void luaComponentFiresEventToLuaHandler() throws Exception {
        assertEquals(5, JXPLMDataRef.find("test/lua/event").getIntValue());
    }

    @Test
    void stateIsSavedAndLoaded() throws Exception {
        String state = Files.readString(new File(dir, "state.json").toPath());
        assertTrue(state.contains("\"level\" : 5") && state.contains("\"mode\" : \"auto\""), state);
        assertEquals(5, JXPLMDataRef.find("test/lua/loaded").getIntValue());
    }

    @Test
    void scriptErrorIsReportedAndAddonGoesOn() throws Exception {
        String log = Files.readString(new File(dir, "Log.txt").toPath());
        assertTrue(log.contains("modules/broken.lua:3"), log);
        JXPLMCommandRef.find("test/lua/ping").once();
        assertEquals(3, JXPLMDataRef.find("test/lua/ping").getIntValue());
    }

    private static void write(String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }
}
