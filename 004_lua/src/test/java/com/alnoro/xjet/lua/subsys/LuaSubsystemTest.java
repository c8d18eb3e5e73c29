/*
 * Builds a Lua add-on folder in a temporary directory, loads it once through GlobalPlugin, and
 * checks what its scripts left behind, then runs more Lua against the same globals. The setup
 * writes the properties that pick AddonPlugin, LuaSubsystem and the Lua modules, along with a
 * component template, a main script and a module that raises an error. The first three tests only
 * read the datarefs, files and log that the main script produced while loading. Later tests share
 * the static globals and folder, run chunks through run, and drive components, datarefs and flight
 * loops from Java.
 */
package com.alnoro.xjet.lua.subsys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.sim.Host;
import com.alnoro.jxplm.util.JXPLMCommandRef;
import com.alnoro.xjet.AddonPlugin;
import com.alnoro.xjet.GlobalPlugin;
import com.alnoro.xjet.comp.BaseComponent;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.data.ArrayElementDatarefProperty;
import com.alnoro.xjet.data.DatarefManager;
import com.alnoro.xjet.data.DatarefProperty.PropertyType;
import com.alnoro.xjet.lua.comp.LuaComponent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;

/** One add-on folder, started as GlobalPlugin starts an add-on: AddonPlugin, then LuaSubsystem. */
class LuaSubsystemTest {

    /**
     * Shared by every test: it holds the add-on sources, the log and the state files the scripts
     * save.
     */
    @TempDir
    static File dir;

    /** The add-on's Lua globals. */
    static Globals lua;

    /**
     * Runs once for the class; dir and lua are filled here before any test reads them.
     */
    @BeforeAll
    static void startAddon() throws Exception {
        // The simulator's folder: Log.txt (the log) goes there. Logging starts before GlobalPlugin
        // points it at a configuration file of the run layout.
        System.setProperty("xplane.home", dir.getPath());
        // Needs xplane.home set first, so that Log.txt lands in the temporary folder where
        // scriptErrorIsReportedAndAddonGoesOn reads it.
        LogManager.getLogger();
        // Each name in the modules list is taken together with modulePrefix; the scripts below
        // rely on the xjet functions these modules provide.
        write("xjet.properties", "com.alnoro.xjet.plugin.class=com.alnoro.xjet.AddonPlugin\n"
                + "com.alnoro.xjet.subsystems=com.alnoro.xjet.lua.subsys.LuaSubsystem\n"
                + "com.alnoro.xjet.lua.LuaSupport.modulePrefix=com.alnoro.xjet.lua.module.\n"
                + "com.alnoro.xjet.lua.LuaSupport.modules=LuaData,LuaCommands,LuaComponents,LuaLogger,LuaSystem\n");
        // The template turns on persistLuaProps, so level and opts are written by saveState;
        // onToggle stores the event value both in the component and in the EVENT dataref that
        // main.lua creates.
        write("src/templates/lamp.lua", "persistLuaProps = true\nlevel = 0\nopts = { mode = 'off' }\n"
                + "function onToggle(v)\n  this.level = v\n  set(EVENT, v)\nend\n");
        // Order matters: EVENT must exist before the toggle fires, the lamp is post-initialised
        // before fireEvent, and the ping handler is registered before require "broken" so it
        // survives the module's failure. Trace: toggle with 5 sets level to 5, opts becomes auto,
        // and a fresh copy loads state.json and writes its level, 5, into test/lua/loaded.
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
        // The third line indexes the nil local x, so the module raises a Lua error after logging;
        // the log is expected to name this file and that line.
        write("src/modules/broken.lua", "xjet.logInfo('broken module')\nlocal x\nx.y = 1\n");
        // The first three tests depend on main.lua having run by the time loadPlugin returns.
        AddonPlugin plugin = (AddonPlugin) GlobalPlugin.loadPlugin(dir);
        // Kept so later tests run Lua in the same state, where get, set and the globals rung and
        // heard live.
        lua = ((LuaSubsystem) plugin.getSubsystemManager().getSubsystem(LuaSubsystem.class)).getLuaGlobals();
    }

    @Test
    void luaComponentFiresEventToLuaHandler() throws Exception {
        // 5 is the value sent with the toggle event and written by onToggle.
        assertEquals(5, JXPLMDataRef.find("test/lua/event").getIntValue());
    }

    @Test
    void stateIsSavedAndLoaded() throws Exception {
        String state = Files.readString(new File(dir, "state.json").toPath());
        // Checks the pretty-printed JSON: both the toggled level and the opts table replaced after
        // the event were saved.
        assertTrue(state.contains("\"level\" : 5") && state.contains("\"mode\" : \"auto\""), state);
        assertEquals(5, JXPLMDataRef.find("test/lua/loaded").getIntValue());
    }

    @Test
    void scriptErrorIsReportedAndAddonGoesOn() throws Exception {
        String log = Files.readString(new File(dir, "Log.txt").toPath());
        assertTrue(log.contains("modules/broken.lua:3"), log);
        // The handler registered before the failing require still answers. The expected 3 means
        // the last phase the handler got was 2, since it stores phase + 1.
        JXPLMCommandRef.find("test/lua/ping").once();
        assertEquals(3, JXPLMDataRef.find("test/lua/ping").getIntValue());
    }

    @Test
    void luaPropertiesKeepTheirTypeThroughSaveAndLoad() throws Exception {
        // "007" checks that a numeric-looking string is not turned into a number; note set to nil
        // must save as null, and the Java list as an object naming its class.
        LuaValue copy = run("""
                local tpl = { persistLuaProps = true, code = "007", note = "x", list = 0 }
                local box = xjet.comp.createComponent("box", tpl)
                box.note = nil
                box.list = luajava.newInstance("java.util.ArrayList")
                xjet.comp.saveState(box, "box.json")
                local copy = xjet.comp.createComponent("box", tpl)
                xjet.comp.loadState(copy, "box.json")
                return copy""");
        String state = Files.readString(new File(dir, "box.json").toPath());
        assertTrue(state.contains("\"code\" : \"007\"") && state.contains("\"note\" : null")
                && state.contains("\"class\" : \"java.util.ArrayList\""), state);
        // The loaded copy holds "007" as a string and nil for note, not the template's "x".
        assertEquals(LuaValue.valueOf("007"), copy.get("code"));
        assertEquals(LuaValue.NIL, copy.get("note"));
    }

    @Test
    void eventValuesReachJavaAndLuaListeners() throws Exception {
        // rung and heard are globals that each Lua function sets to whether its value was nil, so
        // they show what the last event delivered.
        LuaComponent bell = LuaComponent.fromLua(run("""
                local bell = xjet.comp.createComponent("bell", { onRing = function(v) rung = v == nil end })
                xjet.comp.postInitComponent(bell)
                xjet.comp.registerListener(bell, "ring", function(v) heard = v == nil end)
                return bell"""));
        List<Object> values = new ArrayList<>();
        bell.addEventListener((source, event) -> values.add(event.getValue()));
        // The Lua string "on" must reach the Java listener as a Java String.
        bell.fireEventFromLua("ring", LuaValue.valueOf("on"), true);
        // Fired last with null, which must arrive at both Lua functions as nil for rung and heard
        // to be TRUE.
        bell.fireSimpleEvent("ring", null);
        assertEquals("on", values.get(0));
        assertEquals(LuaValue.TRUE, lua.get("rung"));
        assertEquals(LuaValue.TRUE, lua.get("heard"));
    }

    @Test
    void nilAndNullPropertiesConvert() throws Exception {
        // The class key names Holder. Setting persistCategories to a table and then to nil checks
        // that Lua nil becomes Java null.
        LuaComponent holder = LuaComponent.fromLua(run("""
                local holder = xjet.comp.createComponent("holder", { class = "%s" })
                holder.persistCategories = { "a" }
                holder.persistCategories = nil
                return holder""".formatted(Holder.class.getName())));
        assertNull(holder.getPersistCategories());
        // names is never set, so its Java null must come back as Lua nil.
        assertEquals(LuaValue.NIL, holder.getPropertyToLua("names"));
    }

    @Test
    void getAndSetOnBareDatarefProperties() throws Exception {
        // The datarefs are registered directly with the host: test/lua/both holds 2.5, and
        // test/lua/values holds {3, 7}.
        JXPLMDataRef.registerDirectDataref("test/lua/both", 6, 2.5);
        JXPLMDataRef.registerDirectDataref("test/lua/values", 0x10, new int[] {3, 7});
        DatarefManager manager = DatarefManager.getInstance(dir);
        LuaValue both = LuaValue.userdataOf(manager.findProperty("test/lua/both", PropertyType.DOUBLE));
        ArrayElementDatarefProperty second = (ArrayElementDatarefProperty) manager.findProperty("test/lua/values", PropertyType.INT_ARRAY_ELEMENT);
        // Points the property at the second array element, whose value is 7.
        second.setIndex(1);
        // get and set are the same globals the scripts call; here they take bare property
        // userdata.
        assertEquals(2.5, lua.get("get").call(both).todouble());
        lua.get("set").call(both, LuaValue.valueOf(4.5));
        assertEquals(4.5, JXPLMDataRef.find("test/lua/both").getDoubleValue());
        assertEquals(7, lua.get("get").call(LuaValue.userdataOf(second)).toint());
    }

    @Test
    void systemGivesNilForWhatIsNotThere() throws Exception {
        // Both an unset property and the parent of a bare file name come back as Lua nil.
        assertEquals(LuaValue.NIL, run("return xjet.system.getSystemProperty('test.lua.unset')"));
        assertEquals(LuaValue.NIL, run("return xjet.system.parentFile('a.txt')"));
    }

    @Test
    void failedDownloadIsReportedOnTheFlightLoop() throws Exception {
        // The download starts inside an event handler, and its callback records the name of the
        // thread it runs on.
        run("""
                local fetcher = xjet.comp.createComponent("fetcher", { onFetch = function()
                  xjet.system.downloadURL("http://127.0.0.1:1/", "fetched", function(total, loaded, failed)
                    fetchedOn = luajava.bindClass("java.lang.Thread"):currentThread():getName()
                  end)
                end })
                xjet.comp.postInitComponent(fetcher)
                fetcher.fireEvent("fetch", true)""");
        // Polls at most 500 times, 10 ms apart (about five seconds), and stops once the callback
        // has set fetchedOn.
        for (int i = 0; i < 500 && lua.get("fetchedOn").isnil(); i++) {
            Thread.sleep(10);
            // A frame of the simulator: the flight loops once.
            for (Host.Loop loop : new ArrayList<>(Host.LOOPS)) {
                loop.callback().callback(0.01f, 0.01f, 0);
            }
        }
        // Equal names show the callback ran on the thread that drove the flight loops, which is
        // the test thread.
        assertEquals(Thread.currentThread().getName(), lua.get("fetchedOn").tojstring());
    }

    /** A component with a list property, null until set. */
    public static class Holder extends BaseComponent {
        /**
         * Left null; nilAndNullPropertiesConvert reads it through getPropertyToLua.
         */
        @Property
        public List<String> names;

        public Holder(String name, Component parent) {
            super(name, parent);
        }
    }

    /** Runs Lua code in the add-on's globals and returns its result. */
    private static LuaValue run(String code) {
        // Compiles the chunk against the shared globals and calls it; only its first return value
        // comes back, and NIL when it returns nothing.
        return lua.load(code).call();
    }

    private static void write(String name, String text) throws Exception {
        File f = new File(dir, name);
        // Creates parent folders so nested names such as src/templates/lamp.lua can be written
        // into the fresh folder; an existing file is overwritten.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }
}
