/*
 * Exposes a directory of Lua template scripts as a lazily filled Lua table. Indexing the table
 * with a name loads dir/name.lua and yields a function that stores the loaded template under
 * "template" on the table it is given. If no such file is found, the name is taken as a
 * sub-directory and yields another such table, so lookups chain: templates.ui.button loads
 * dir/ui/button.lua. Results are cached per instance by name.
 */
package com.alnoro.xjet.lua.comp;

import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.resource.ResourceLoader;
import com.alnoro.xjet.util.XJetLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaTemplates {
    private static final Logger LOG = XJetLogger.getLogger();

    private String templateDir;
    private LuaValue luaThis;
    private Map<String, LuaValue> templates = new HashMap<>();
    private ResourceLoader loader;
    private LuaSubsystem support;
    private Globals luaGlobals;

    public LuaTemplates(String dir, ResourceLoader loader, LuaSubsystem support) {
        this.templateDir = dir;
        this.loader = loader;
        this.support = support;
        this.luaGlobals = support.getLuaGlobals();

        luaThis = LuaValue.tableOf();

        LuaTable meta = LuaValue.tableOf();
        meta.set("__index", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue table, LuaValue key) {
                String templateName = key.tojstring();

                String templatePath = templateDir + File.separator + templateName;

                // The Java map, not the Lua table, holds the cache, so __index runs on every
                // access but each name is loaded only once. A sub-directory result is cached too,
                // so a file added later under that name is not picked up.
                if (templates.containsKey(templateName))
                    return templates.get(templateName);

                LuaValue result;
                try {
                    final LuaValue componentTemplate = loadTemplate(templateName, templateDir);
                    result = new OneArgFunction() {
                        @Override
                        public LuaValue call(LuaValue luaThis) {
                            luaThis.set("template", componentTemplate);

                            return luaThis;
                        }
                    };
                } catch (FileNotFoundException ex) {
                    // No template file with this name; treat it as a sub-directory of templates
                    result = new LuaTemplates(templatePath, loader, support).luaThis;
                }

                templates.put(templateName, result);

                return result;
            }
        });

        luaThis.setmetatable(meta);
    }

    public LuaValue lua() {
        return luaThis;
    }

    private LuaValue loadTemplate(String luaFile, String templateDir) throws FileNotFoundException {
        LOG.debug("Loading template: " + luaFile);

        StringBuffer filename = new StringBuffer(templateDir);
        filename.append(File.separator);
        filename.append(luaFile);
        filename.append(".lua");

        // Compile the template script
        LuaValue script = support.loadScript(filename.toString());

        LuaValue t = LuaValue.tableOf();
        LuaValue mt = LuaValue.tableOf();
        mt.set(LuaValue.INDEX, templateIndexFunction);
        t.setmetatable(mt);

        // The script runs with t as its environment, so the globals it assigns become the
        // template's fields, while reads of missing names fall back to the shared globals through
        // templateIndexFunction.
        support.getLuaUtils().setfenv(script, t);
        script.call();
        return t;
    }


    public final LuaValue templateIndexFunction = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue table, LuaValue key) {
            // A field set to nil counts as missing, so its lookup falls through to the globals.
            LuaValue result = table.rawget(key);
            if (result != LuaValue.NIL)
                return result;

            return luaGlobals.get(key);
        }
    };
}
